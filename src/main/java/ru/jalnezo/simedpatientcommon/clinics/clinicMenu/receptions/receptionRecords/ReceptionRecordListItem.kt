/*
 * Draws one reception record as a clickable row. The left column stacks the date and branch, a
 * document or doctor name, the worker, a statement badge, the total with its payment or
 * cancellation status, a rating, and the online-reception and payment buttons. A trailing arrow
 * sits at the right. The status text is built before layout from the payment flag, the partially
 * paid amount and the cancellation state. The only callbacks are onClick for a tap on the row,
 * onPaymentClick from the pay button and onAppInstallClick, which is passed to the
 * online-reception button.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.rememberBranchFontSize
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun ReceptionRecordListItem(
    type: ReceptionRecordType,
    record: ReceptionRecord,
    showMedicalData: Boolean,
    onClick: (ReceptionRecord, ReceptionRecordType) -> Unit,
    onPaymentClick: (ReceptionRecord, ReceptionRecordType) -> Unit,
    onAppInstallClick: () -> Unit,
    paymentEnabled: Boolean = true
) {
    // Both values are read once per composition and reused below, so the status line and the
    // buttons agree on the cancellation state.
    val cancelled = record.isCancelled()
    val partiallyPaid = record.getPartiallyPaid()

    // This text is shown only when sumDiscount is above zero, so the cancellation suffix here is
    // the only place a cancellation appears for a record with a total.
    val statusText = buildString {
        // Locale.US fixes the decimal point, so a partiallyPaid of 1500.5 renders as "оплачено
        // 1500.50 ₽". A partiallyPaid of zero or less shows only the word.
        append(
            if (record.paymentStatus) {
                "оплачено" + if (partiallyPaid > 0) " %.2f ₽".format(Locale.US, partiallyPaid) else ""
            } else {
                "не оплачено"
            }
        )
        // The cancellation-in-progress flag takes priority over the cancelled state. A cancelled
        // record whose internetRecordState is not 2, 3 or 4 gets no suffix.
        if (record.processOfCancellation) {
            append(" | В процессе отмены")
        } else if (cancelled) {
            when (record.internetRecordState) {
                2 -> append(" | Отклонено клиникой".uppercase())
                3 -> append(" | Отменено".uppercase())
                4 -> append(" | Отменено клиникой".uppercase())
            }
        }
    }

    // The branch name uses the size returned by rememberBranchFontSize for this record.
    val fontSize = rememberBranchFontSize(record, 74.dp, true)

    // The null indication removes the ripple. remember keeps the same interaction source across
    // recompositions. The whole padded row area passes the record and its type to onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pagePadding(15.dp)
            .clickable(
                remember { MutableInteractionSource() },
                null
            ) { onClick(record, type) },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This is the only weighted child, so it takes all width left after the arrow icon is
        // measured.
        Column(
            Modifier.weight(0.9f),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
            horizontalAlignment = Alignment.Start
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PrimaryBoldText(record.getDateString())
                    Text(
                        text = record.branchName,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // A record with a docId shows its document name, unless its documentType is 7,
                // which falls back to the doctor name like a record without a docId.
                PrimaryBoldText(
                    if (record.docId != null && record.documentType != 7) {
                        record.documentName
                    } else {
                        record.doctorName
                    }
                )
            }

            // This uses the same condition as the name choice above, so the worker name appears
            // only alongside the doctor name.
            if (record.docId == null || record.documentType == 7) {
                Text(
                    text = record.workerName,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal
                )
            }

            // The statement badge needs both the caller's showMedicalData flag and the record's
            // own flag.
            if (showMedicalData && record.hazMedicalData) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
                ) {
                    Icon(
                        tint = colorResource(id = R.color.colorBlackText),
                        modifier = Modifier.size(24.dp),
                        painter = painterResource(id = R.drawable.ic_file_text),
                        contentDescription = null
                    )
                    Text(
                        text = "Доступна выписка"
                    )
                }
            }

            // These branches are exclusive. With a positive total, the status text carries any
            // cancellation suffix. With a zero total, a standalone cancellation label is shown
            // instead. Green marks a paid record and the warning colour marks an unpaid one.
            if (record.sumDiscount > 0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Итого: %.2f ₽".format(Locale.US, record.sumDiscount), fontWeight = FontWeight.Bold)
                    Text(
                        text = statusText,
                        color = colorResource(
                            id = if (record.paymentStatus) {
                                R.color.colorGreen
                            } else {
                                R.color.colorWarning
                            }
                        )
                    )
                }
            } else if (record.processOfCancellation) {
                Text("В процессе отмены", color = colorResource(R.color.colorTextSecondary))
            } else if (cancelled) {
                // An unexpected internetRecordState yields an empty, still-laid-out Text.
                Text(
                    color = colorResource(R.color.colorWarning),
                    text = when (record.internetRecordState) {
                        2 -> "Отклонено клиникой".uppercase()
                        3 -> "Отменено".uppercase()
                        4 -> "Отменено клиникой".uppercase()
                        else -> ""
                    }
                )
            }
            // The rating bar is drawn only when both review and rating are non-null.
            record.review?.rating?.let {
                SmallRatingBar(rating = it.toFloat())
            }

            // Unspecified removes Material3's minimum touch-target padding, so the buttons keep
            // their own height inside the list item.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides Dp.Unspecified
            ) {
                // The online-reception button needs a non-empty conference URL and either a paid
                // record or a total of exactly 0.0.
                if (!record.conferenceUrl.isNullOrEmpty()
                    && (record.paymentStatus || record.sumDiscount == 0.0)
                ) {
                    StartOnlineReceptionButton(
                        receptionRecord = record,
                        onInstallAppClick = onAppInstallClick,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // The pay button appears only for a positive total on a non-cancelled record whose
                // payment state is Allow. paymentEnabled only greys it out and does not hide it.
                if (record.sumDiscount > 0 && !cancelled
                    && record.getPaymentState() == PaymentState.Allow
                ) {
                    PaymentButton(
                        text = "Оплатить",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = paymentEnabled,
                        onClick = { onPaymentClick(record, type) }
                    )
                }
            }
        }
        // The arrow is decorative, so it has no content description.
        Icon(imageVector = Icons.Default.KeyboardArrowRight, contentDescription = null)
    }
}
