/*
 * Wraps Material3 Text in a fixed set of styled text composables (headers, body, error, link,
 * secondary and placeholder text) so screens share one font scale and colour palette. Each wrapper
 * only fixes size, weight, colour and line limits, then hands everything to Text. Colours come
 * from app colour resources read during composition. PrimaryHeaderDefaultPaddings supplies
 * TextH1's default spacing and can be called with overrides to change one side only.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun TextH1(
    text: String,
    modifier: Modifier = Modifier,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    padding: PaddingValues = PrimaryHeaderDefaultPaddings()
) {
    // Padding is applied before the caller's modifier, so it sits outside it; a background or
    // click area passed in covers only the text, not the 11dp top and 15dp end gap.
    Text(
        text, modifier = Modifier.padding(padding).then(modifier),
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = onTextLayout
    )
}


@Composable
fun TextH3(
    text: String,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    align: TextAlign? = null
) {
    // Weight goes through style but size through the fontSize argument; Text lets explicit
    // arguments override style, so both apply.
    Text(
        text, modifier = modifier,
        fontSize = 18.sp,
        textAlign = align,
        minLines = minLines,
        style = TextStyle(
            fontWeight = FontWeight.Bold
        )
    )
}

/**
 * Same styling as the String overload; change both together so plain and annotated headers match.
 */
@Composable
fun TextH3(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    align: TextAlign? = null
) {
    Text(
        text, modifier = modifier,
        fontSize = 18.sp,
        textAlign = align,
        minLines = minLines,
        style = TextStyle(
            fontWeight = FontWeight.Bold
        )
    )
}

@Composable
fun TextH4(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier,
        fontSize = 16.sp
    )
}

@Composable
fun PrimaryText(text: String, modifier: Modifier = Modifier, align: TextAlign? = null,
                weight: FontWeight? = null,
                color: Color = colorResource(R.color.colorBlackText)) {
    // The default colour is a composable call, which is allowed here because defaults are
    // evaluated inside the composable caller.
    Text(
        text, modifier = modifier, color = color,
        fontSize = 15.sp, fontWeight = weight,
        textAlign = align
    )
}

@Composable
fun PrimaryTextError(text: String, modifier: Modifier = Modifier, align: TextAlign? = null) {
    // No fontSize is given, so the size comes from the surrounding LocalTextStyle rather than the
    // 15sp of PrimaryText.
    Text(
        text, modifier = modifier, color = colorResource(R.color.colorWarning),
        textAlign = align
    )
}

@Composable
fun ClickableText(text: String, modifier: Modifier = Modifier, align: TextAlign? = null,
                   decoration: TextDecoration? = null,
                   unit: TextUnit? = null,
                   singleLine: Boolean = false,
                   onClick: (String) -> Unit) {
    // Remembered so the same interaction source survives recomposition; passing null indication
    // below means taps show no ripple.
    val interact = remember { MutableInteractionSource() }
    // onClick receives the shown text, so one handler can serve several links; a null unit falls
    // back to 15sp.
    Text(text, modifier = modifier.clickable(interact, null) { onClick(text) }, color = colorResource(R.color.colorLink),
        fontSize = unit ?: 15.sp, textDecoration = decoration,
        textAlign = align,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE
    )
}

@Composable
fun PrimaryBoldText(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier, fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun SecondaryText(text: String, modifier: Modifier = Modifier, align: TextAlign? = null) {
    Text(
        text, modifier = modifier, color = colorResource(R.color.colorTextSecondary),
        textAlign = align
    )
}

@Composable
fun PlaceholderText(text: String, modifier: Modifier = Modifier, singleLine: Boolean = true) {
    // Single-line mode ellipsizes after one line; multi-line mode reserves at least two lines and
    // adds 4dp on top, e.g. a short hint still takes two lines of height.
    Text(
        text, modifier = if (singleLine) modifier else modifier.padding(top = 4.dp), fontSize = 14.sp,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        minLines = if (singleLine) 1 else 2,
        style = TextStyle(
            color = colorResource(R.color.placeholderText)
        )
    )
}

/**
 * A plain function, not composable, so it can build PaddingValues anywhere; defaults give 11dp top
 * and 15dp end, zero elsewhere.
 */
fun PrimaryHeaderDefaultPaddings(
    top: Dp = 11.dp,
    start: Dp = 0.dp,
    end: Dp = 15.dp,
    bottom: Dp = 0.dp,
): PaddingValues = PaddingValues(start = start, top = top, end = end, bottom = bottom)
