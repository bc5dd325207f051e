/*
 * Shows text whose links can be tapped. findLinks runs Android's Linkify over a SpannableString to
 * collect each URLSpan's target and character range. LinkifyText then underlines those ranges in
 * an AnnotatedString and converts each tap position to a character offset using the last
 * TextLayoutResult. A tap inside a link range opens that URL through the UriHandler, and a long
 * toast appears if opening throws. Any other tap goes to onTap. The layout result is shared state:
 * onTextLayout writes it and the tap handler reads it.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import ru.jalnezo.simedpatientcommon.R

/**
 * A character range in the original text with end exclusive, taken directly from the span start
 * and end, so the same indices are valid in the AnnotatedString.
 */
private data class LinkInfo(
    val url: String,
    val start: Int,
    val end: Int
)

/**
 * Web addresses, e-mail addresses and phone numbers found by Linkify, with the URL it gives them
 * (http..., mailto:..., tel:...).
 */
private fun findLinks(text: String): List<LinkInfo> {
    val spannable = SpannableString(text)
    Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
    /**
     * The links are sorted by start so the list follows text order, which makes firstOrNull pick
     * the leftmost match.
     */
    return spannable.getSpans(0, spannable.length, URLSpan::class.java).map {
        LinkInfo(it.url, spannable.getSpanStart(it), spannable.getSpanEnd(it))
    }.sortedBy { it.start }
}

/**
 * Text whose links, e-mails and phone numbers are underlined in the link color and open on a tap
 * (browser, mail app, dialer). A tap anywhere else goes to onTap with its position.
 */
@Composable
fun LinkifyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText),
    fontSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    onTap: ((Offset) -> Unit)? = null
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val linkColor = colorResource(R.color.colorLink)
    // Linkify runs again only when the text changes, not on every recomposition.
    val links = remember(text) { findLinks(text) }
    // The link color is part of the key, so a change of color resource rebuilds the styling even
    // when the text is unchanged.
    val annotatedText = remember(text, links, linkColor) {
        buildAnnotatedString {
            append(text)
            links.forEach {
                addStyle(
                    SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
                    it.start,
                    it.end
                )
            }
        }
    }
    // Stays null until the first layout. A tap before then gets no offset, matches no link and
    // goes to onTap.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The gesture block is restarted only when links change, so it reads onTap through this state
    // and always calls the latest lambda.
    val currentOnTap by rememberUpdatedState(onTap)

    // Taps are only taken when there is something to do with them, so a plain text leaves them to
    // its parent.
    val tapModifier = if (links.isNotEmpty() || onTap != null) {
        // Using links as the key restarts the detector when the ranges change, so it never tests
        // stale offsets.
        Modifier.pointerInput(links) {
            detectTapGestures { position ->
                val offset = layoutResult.value?.getOffsetForPosition(position)
                // The end is exclusive. For a link at start 10 and end 15, offsets 10 to 14 open
                // it, and offset 15 falls through to onTap.
                val link = offset?.let { o -> links.firstOrNull { o >= it.start && o < it.end } }
                if (link != null) {
                    try {
                        uriHandler.openUri(link.url)
                    } catch (_: Exception) {
                        // Any exception from openUri becomes a long toast, so a link that cannot
                        // be opened does not end the gesture with an error.
                        Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show()
                    }
                } else {
                    currentOnTap?.invoke(position)
                }
            }
        }
    } else {
        Modifier
    }

    Text(
        text = annotatedText,
        modifier = modifier.then(tapModifier),
        color = color,
        fontSize = fontSize,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layoutResult.value = it }
    )
}
