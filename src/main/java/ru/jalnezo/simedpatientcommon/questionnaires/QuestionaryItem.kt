/*
 * Renders one questionnaire entry as a bordered card with an icon, a title, an optional
 * description, a status line and an action button. Input comes from a Questionary, a
 * CompletedFormInfo or both, and isPassed switches the icon, the status wording, the description's
 * visibility and the button's label and style. The button hands both objects back unchanged
 * through onButtonClick, so the caller decides what to open. The composable keeps no state of its
 * own and rebuilds everything from its parameters.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.ExpandableText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Both questionary and info may be null, so every value shown is derived with a null fallback.
 * With both null, the card shows an empty title, no description and the not-passed status.
 */
@Composable
fun QuestionaryItem(
    modifier: Modifier = Modifier,
    questionary: Questionary? = null,
    info: CompletedFormInfo?,
    onButtonClick: (Questionary?, CompletedFormInfo?) -> Unit,
    isPassed: Boolean = false,
) {
    val description = questionary?.comment
    // An empty string rather than null, so name is always a non-null String for Text even when
    // questionary and info are both missing.
    val complitedFormName = info?.name ?: ""
    // Falls back to the completed form's name when the questionary has none
    val name = questionary?.name ?: complitedFormName

    Card(
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),

        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(R.color.colorWhite),
            contentColor = colorResource(R.color.colorBlackText)
        ),
        elevation = CardDefaults.elevatedCardElevation(),
        border = BorderStroke(1.dp, colorResource(R.color.colorLine))
    ) {

        Row(
            modifier = Modifier.padding(
                all = dimensionResource(R.dimen.default_padding)
            ),
            horizontalArrangement = Arrangement
                .spacedBy(
                    dimensionResource(R.dimen.default_padding)
                ),
            verticalAlignment = Alignment.Top
        ) {

            // The icon depends only on isPassed, not on whether info exists, so a passed card with
            // no info still shows the check mark.
            val icon = if (isPassed) R.drawable.ic_baseline_check_24 else R.drawable.ic_questionary

            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(R.color.colorPrimary)

            )

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Text(
                    text = name,
                    color = colorResource(R.color.colorBlackText),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )

                // The description is shown only for an unpassed entry and only when it has visible
                // characters. A null, empty or whitespace-only comment is skipped entirely.
                if (!description.isNullOrBlank() && !isPassed)
                    ExpandableText(
                        text = description,
                        color = colorResource(R.color.colorTextSecondary),
                        maxLines = 4
                    )

                Row(
                    modifier = Modifier.padding(
                        top = 5.dp
                    )
                        .heightIn(min = 40.dp),
                    horizontalArrangement = Arrangement
                        .spacedBy(
                            dimensionResource(R.dimen.default_padding)
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // With no info the status is the not-passed label, whatever isPassed says.
                    // Otherwise a prefix chosen by isPassed is joined by a space to the date. For
                    // example, isPassed = true with an info gives the passed label, a space and
                    // the formatted date.
                    val text = if (info == null) {
                        "Не пройдено"
                    }
                    else {
                        var text = if (isPassed) "Пройдено" else "Последнее прохождение"
                        // The date comes from parsing info.inputDate with DateTimeHelper and
                        // formatting it with getDateTime().
                        text += " ${
                            DateTimeHelper.fromString(
                                info.inputDate
                            ).getDateTime()
                        }"
                        text
                    }

                    // This is the only weighted child in the row, so it takes all the width left
                    // after the button is measured. Long status text wraps instead of pushing the
                    // button out.
                    Text(
                        text = text,
                        modifier = Modifier.weight(0.9f),
                        color = colorResource(R.color.colorBlackText),
                        fontWeight = FontWeight.SemiBold
                    )

                    // A passed entry gets the view label on a bordered button, and an unpassed one
                    // gets the take-survey label without the border style.
                    val buttonTitle = if (isPassed) "Просмотреть" else "Пройти опрос"
                    PrimaryButton(
                        text = buttonTitle,
                        bordered = isPassed,
                        borderWidth = 1.dp,
                        onClick = {
                            onButtonClick(questionary, info)
                        }
                    )

                }

            }


        }

    }

}
