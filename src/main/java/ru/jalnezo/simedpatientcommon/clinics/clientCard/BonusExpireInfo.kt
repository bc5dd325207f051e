/*
 * Shows the nearest upcoming bonus expiry as one line of text, and opens a dialog with the full
 * expiry list when its link is tapped. The input list is parsed, past entries are dropped and the
 * rest are sorted by date. The points of every entry that shares the earliest date are summed into
 * a single ExpirePoints. The format picks the layout: ClientCard puts a separate link after the
 * sentence, while MainScreen makes the whole sentence the link. Both links set the same remembered
 * flag, which makes the dialog appear.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun BonusExpireInfo(
    list: List<ExpirePoints>?,
    format: BonusExpireInfoFormat = BonusExpireInfoFormat.ClientCard,
    color: Color = colorResource(R.color.colorTextSecondary)
) {
    // Dialog visibility flag. It survives recomposition and both link listeners share it.
    val dialogOpened = remember { mutableStateOf(false) }

    // Ближайшая дата сгорания и сумма бонусов, сгорающих в эту дату.
    val expirePoints = remember(list) {
        // Recomputed only when the list instance changes, and a null list yields null. Example:
        // 100 and 50 points on one future date, 30 on a later date and 20 already past give 150
        // points on the first date, while the later and past entries are ignored.
        list?.map {
            ParsedExpirePoints(
                points = it.points,
                expireDateTime = DateUtils.fromString(it.expireDateTime)
            )
        }
            ?.filter { it.expireDateTime >= DateUtils.getCurrentDate() }
            ?.sortedBy { it.expireDateTime }
            ?.let { sorted ->
                val points = sorted
                    .takeWhile { it.expireDateTime == sorted.first().expireDateTime }
                    .sumOf { it.points }
                // The sum above runs before this check but cannot fail on an empty list, because
                // takeWhile never calls its predicate, and so never calls sorted.first(), when
                // there are no elements.
                if (sorted.isNotEmpty()) {
                    // The date is stored back as a yyyy-MM-dd string, which the text below passes
                    // through DateUtils.reformatDate for display.
                    ExpirePoints(
                        points,
                        DateUtils.toString(sorted.first().expireDateTime, "yyyy-MM-dd")
                    )
                } else {
                    // Every entry was already past, so no text line is shown.
                    null
                }
            }
    }

    // The dialog gets the full unfiltered list, past entries included. Dismissing it clears the
    // flag.
    if (dialogOpened.value)
        BonusExpireDialog(
            data = list ?: emptyList(),
            onDismiss = { dialogOpened.value = false }
        )

    expirePoints?.let {
        Text(
            text = buildAnnotatedString {
                when (format) {
                    BonusExpireInfoFormat.ClientCard -> {
                        withStyle(
                            style = SpanStyle(
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append("${it.points}")
                        }
                        append(" бонусов сгорят ${DateUtils.reformatDate(it.expireDateTime)}. ")
                        withLink(
                            link = LinkAnnotation.Clickable(
                                tag = "more",
                                styles = TextLinkStyles(
                                    style = SpanStyle(color = colorResource(R.color.colorPrimary))
                                ),
                                linkInteractionListener = remember({
                                    // Remembered without keys. It only writes to the remembered
                                    // flag, so the same listener serves every recomposition.
                                    LinkInteractionListener {
                                        dialogOpened.value = true
                                    }
                                })
                            )
                        ) {
                            append("Подробнее")
                        }
                    }

                    BonusExpireInfoFormat.MainScreen -> {
                        withLink(
                            link = LinkAnnotation.Clickable(
                                tag = "more",
                                styles = TextLinkStyles(
                                    style = SpanStyle(
                                        color = colorResource(
                                            R.color.colorMainPageClientCardText
                                        )
                                    )
                                ),
                                linkInteractionListener = remember({
                                    LinkInteractionListener {
                                        dialogOpened.value = true
                                    }
                                })
                            )
                        ) {
                            withStyle(
                                style = SpanStyle(
                                    fontWeight = FontWeight.Bold
                                )
                            ) {
                                append("${it.points}")
                            }
                            append(" бонусов сгорят ${DateUtils.reformatDate(it.expireDateTime)} ")
                        }
                    }
                }
            },
            modifier = Modifier.padding(top = dimensionResource(R.dimen.default_padding)),
            color = color,
            fontSize = 14.sp
        )
    }
}
