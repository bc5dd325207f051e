/*
 * Shows text clipped to maxLines and, when its layout overflows, overlays a "more" label that
 * expands it to full length, ending with a tappable collapse phrase. Expanding relies on
 * animateContentSize growing the box; its end callback stores the full height in contentHeight.
 * Collapsing pins the box height to an animated Dp running from that stored height down to
 * maxLines times the label's line height, keeping every line laid out until the animation ends and
 * clears isSwitching.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text

@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    fontStyle: FontStyle? = null,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = 4,
    moreText: String = "Подробнее",
    lessText: String = " Свернуть",
) {
    // True while the full text plus the collapse phrase is shown.
    var isViewMore by remember { mutableStateOf(false) }
    // True only during the collapse animation; while set, taps are ignored and the box uses the
    // fixed animated height.
    var isSwitching by remember { mutableStateOf(false) }
    // Refreshed on each text layout and decides whether the more label is drawn.
    var havingOverflow by remember { mutableStateOf(false) }

    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // The label's height stands in for one line height, and its width sizes the fade overlay.
    val textMeasure = remember(textMeasurer, moreText, style) {
        textMeasurer.measure(moreText, style).size
    }
    val textMeasureHeightDp: Dp = remember(textMeasure, density) {
        with(density) { textMeasure.height.toDp() }
    }
    val textMeasureWidthDp: Dp = remember(textMeasure, density) {
        with(density) { textMeasure.width.toDp() }
    }

    // Starts at the collapsed height, e.g. maxLines 4 with a 20dp label gives 80dp, and resets
    // when either key changes.
    var contentHeight by remember(textMeasureHeightDp, maxLines) {
        mutableStateOf(maxLines * textMeasureHeightDp)
    }
    // Follows contentHeight even while unused, so after expanding it already sits at the full
    // height and a collapse animates down from there.
    val expansionTransition by animateDpAsState(
        targetValue = contentHeight,
        animationSpec = tween(500),
        finishedListener = { isSwitching = false },
    )

    val annotatedText = buildAnnotatedString {
        if (isViewMore) {
            append(text)

            withStyle(
                style = SpanStyle(fontWeight = FontWeight.SemiBold),
            ) { append(lessText) }

            // Marks the appended collapse phrase so a tap on it can be told apart from taps on the
            // body text.
            addStringAnnotation(
                tag = "tag",
                annotation = lessText,
                start = text.length,
                end = text.length + lessText.length - 1,
            )
        } else {
            append(text)
        }
    }

    Box(
        modifier = modifier
            .then(
                if (!isSwitching) Modifier.animateContentSize { _, targetSize ->
                    if (isViewMore) {
                        // Runs when the expand animation finishes and records the full height as
                        // the starting point for a later collapse.
                        contentHeight = with(density) { targetSize.height.toDp() }
                    }
                }
                else Modifier
            )
            .then(if (isSwitching) Modifier.height(expansionTransition) else Modifier),
    ) {
        // During collapse every line stays laid out, so the text does not snap to maxLines before
        // the animated height shrinks the box.
        val newMaxLines = if (!isViewMore && !isSwitching) maxLines else Int.MAX_VALUE
        ClickableText(
            text = annotatedText,
            maxLines = newMaxLines,
            style = style.copy(fontStyle = fontStyle),
            onTextLayout = { result: TextLayoutResult ->
                havingOverflow = result.hasVisualOverflow
            },
            onClick = { offset ->
                if (isViewMore && !isSwitching) {
                    // Only a tap inside an annotated range, the collapse phrase, has an effect;
                    // taps on body text find no annotation.
                    annotatedText
                        .getStringAnnotations(offset, offset)
                        .firstOrNull()
                        ?.let {
                            // collapse after the less text is clicked
                            isViewMore = false
                            isSwitching = true
                            // The new target starts the animated shrink back to the collapsed
                            // size.
                            contentHeight = textMeasureHeightDp * maxLines
                        }
                }
            },
        )

        // Hidden while expanded, where unlimited maxLines reports no overflow anyway.
        if (havingOverflow && !isViewMore) {
            Row(
                modifier = Modifier.align(Alignment.BottomEnd),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Fades the last visible text into white over a width matching the label plus its
                // 4dp start padding.
                Spacer(
                    modifier = Modifier
                        .width(textMeasureWidthDp + 4.dp)
                        .height(textMeasureHeightDp)
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(Color.Transparent, Color.White)
                            )
                        )
                )
                // The white background hides text underneath; the click has no ripple and is
                // ignored during a collapse.
                Text(
                    text = moreText,
                    modifier = Modifier
                        .background(color = Color.White)
                        .padding(start = 4.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                if (isSwitching.not()) {
                                    // action after more btn clicked
                                    isViewMore = isViewMore.not()
                                }
                            },
                        ),
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = style,
                )
            }
        }
    }
}
