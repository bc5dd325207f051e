/*
 * Two stateless Compose list items for a reception's questionaries: one for a questionary still to
 * be filled in, one for a completed form. The first shows an icon and the questionary name above a
 * full-width button that calls onClick. The second shows a check icon, the form's name as a link
 * that passes its CompletedFormInfo to onClick, and its parsed input date. A repeat button appears
 * only when a Questionary is supplied. Every action goes back through the caller's callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton

@Composable
fun ReceptionQuestionaryItem(item: Questionary, onClick: (() -> Unit)) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // IntrinsicSize.Min sets the row height to its tallest child's minimum intrinsic height,
        // so CenterVertically centres the 24dp icon against the name text.
        Row(
            modifier = Modifier
                .padding(vertical = 5.dp, horizontal = 0.dp)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_questionary),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(id = R.color.colorBlackText)
            )
            Text(text = item.name, color = colorResource(id = R.color.colorBlackText))
        }
        PrimaryButton(
            text = "Пройти опрос",
            onClick = onClick,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * When questionary is null, only the repeat button is left out and the completed-form details
 * still show.
 */
@Composable
fun ReceptionCompleteQuestionaryItem(
    questionary: Questionary?,
    info: CompletedFormInfo,
    onRepeat: ((Questionary) -> Unit),
    onClick: ((CompletedFormInfo) -> Unit)
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp, horizontal = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // align(Alignment.Top) overrides the row's centring for this icon alone, so it stays
            // beside the name when the text column spans two lines.
            Icon(
                painter = painterResource(id = R.drawable.ic_baseline_check_24),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.Top),
                tint = colorResource(id = R.color.colorBlackText)
            )
            // As the only weighted child, this column fills the width left after the icon and
            // spacing.
            Column(
                modifier = Modifier.weight(0.9f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only the name box is clickable, and it fills the width so a tap anywhere on that
                // line counts; the date below does not respond.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onClick.invoke(info) },
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(text = info.name, color = colorResource(id = R.color.colorPrimary))
                }
                // DateTimeHelper.fromString parses inputDate again on every recomposition.
                Text(
                    text = "пройден ${DateTimeHelper.fromString(info.inputDate).dateTimeLong}",
                    color = colorResource(id = R.color.colorBlackText)
                )
            }
        }
        if (questionary != null) {
            // The smart-cast, non-null questionary is captured in the lambda, so onRepeat receives
            // this same instance.
            SecondaryButton(
                title = "Пройти заново",
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                onClick = { onRepeat.invoke(questionary) }
            )
        }
    }
}
