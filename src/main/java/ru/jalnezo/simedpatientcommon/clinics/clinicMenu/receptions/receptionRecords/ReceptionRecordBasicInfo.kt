/*
 * Builds the scrollable block of basic details for one reception record: date and branch, doctor
 * or document title, totals with discount and payment or cancellation status, then caller-supplied
 * slots, the questionnaire card, the service list and preparation notes. The main composable
 * collects a service catalogue from ServiceRepository as state. An effect keyed on that catalogue
 * and the record copies the record's services that have preparation text into a remembered state
 * list, and the last section draws that list. A flag in remembered state links the
 * online-reception button to the install-app dialog. Two private helpers fix the 14sp text style
 * used throughout.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ServiceContextRow
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Bold 14sp text whose colour defaults to the black-text resource; used for dates, totals,
 * headings and per-service prices.
 */
@Composable
private fun TextBold(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Plain 14sp counterpart of TextBold, used for secondary details and status words, with the same
 * default colour.
 */
@Composable
private fun TextInfo(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp
    )
}

@Composable
fun ReceptionRecordBasicInfo(
    receptionType: ReceptionRecordType,
    record: ReceptionRecord,
    showQuestionnaires: Boolean,
    modifier: Modifier = Modifier,
    paymentContent: (@Composable () -> Unit)? = null,
    noDocumentContent: (@Composable () -> Unit)? = null,
    onQuestionnaireClick: (() -> Unit)? = null,
) {
    // The cast needs the composable to be hosted in a ComponentActivity; any other host, or no
    // activity, makes it throw here.
    val ctx = LocalActivity.current as ComponentActivity
    // Each new catalogue emission recomposes this function and, because serviceList is an effect
    // key, reruns the preparation lookup below.
    val serviceList by ServiceRepository(ctx).service.collectAsState()
    // A state list, so that additions made inside the effect recompose the preparation section;
    // remember keeps it across recompositions.
    val servicesWithPrepare = remember {
        mutableStateListOf<ServiceModel>()
    }

    val partiallyPaid = record.partiallyPaid
    val dateString = record.dateString
    val isCancelled = record.isCancelled

    // Диалог для установки приложения для онлайн приёма
    var showInstallAppForOnlineReceptionDialog by remember {
        mutableStateOf(false)
    }
    // The dialog stays composed while the flag is true; its dismiss callback resets the flag, and
    // the online-reception button sets it.
    if (showInstallAppForOnlineReceptionDialog) {
        InstallAppForOnlineReceptionDialog {
            showInstallAppForOnlineReceptionDialog = false
        }
    }

    // Получение списка услуг с инструкциями по подготовке
    LaunchedEffect(serviceList, record) {
        // Clearing first makes each run rebuild the list, so a new catalogue never appends
        // duplicates. The effect is keyed on serviceList and record.
        servicesWithPrepare.clear()
        // Rows are matched to catalogue entries by id, and null catalogue entries are tolerated; a
        // row with no match or without preparation text is skipped. Example: rows with servId 5
        // and 9, where only service 5 has a message, leave just service 5 in the list. Two rows
        // with the same servId add that service twice.
        record.services?.forEach { row ->
            val service = serviceList.find { it?.id == row.servId }
            if (service?.message_to_prepare != null) {
                servicesWithPrepare.add(service)
            }
        }
    }

    // Children are spaced by the default padding, and the whole block scrolls vertically inside
    // the given modifier.
    Column(
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        modifier = modifier.verticalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The non-null assertion throws if the record has no date string.
            TextBold(dateString!!)
            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))
            TextInfo(record.branchName, color = colorResource(R.color.colorTextSecondary))
        }
        //Врач и его специальность, либо название документа
        if (record.docId == null || record.documentType == 7) {
            Column {
                TextH3(record.doctorName)
                Text(record.workerName, fontSize = 18.sp)
            }
        } else {
            TextH3(record.documentName)
        }
        // The total and status row appears only for a positive discounted total, so a free record
        // shows no payment status at all. Example: sum 1000 and sumDiscount 850 give "Итого:
        // 850.00 ₽" and "(скидка: 150.00 ₽)". Locale.US keeps a dot as the decimal separator.
        if (record.sumDiscount > 0.0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                verticalAlignment = Alignment.Top
            )
            {
                TextBold((String.format(Locale.US, "Итого: %.2f ₽", record.sumDiscount)))
                if (record.sum > record.sumDiscount) {
                    TextBold(String.format(Locale.US, "(скидка: %.2f ₽)", (record.sum - record.sumDiscount)))
                }
                // Status precedence runs: cancellation in progress, then cancelled, then paid,
                // then unpaid. A cancelled record with an internetRecordState outside 2–4 shows
                // empty text. When paid with partiallyPaid 300, the text becomes "оплачено 300.00
                // ₽".
                if (record.processOfCancellation)
                    TextInfo("В процессе отмены", color = colorResource(R.color.colorTextSecondary))
                else if (isCancelled)
                    TextInfo(
                        when (record.internetRecordState) {
                            2 -> "Отклонено клиникой"
                            3 -> "Отменено"
                            4 -> "Отменено клиникой"
                            else -> ""
                        },
                        color = colorResource(R.color.colorWarning)
                    )
                else if (record.paymentStatus) {
                    //показываем сколько уже оплачено (если частичная оплата)
                    TextInfo(
                        "оплачено" + (if (partiallyPaid > 0.0) String.format(Locale.US, " %.2f ₽", partiallyPaid) else ""),
                        color = colorResource(R.color.colorGreen)
                    )
                } else {
                    // Reached only when the record is not paid and is neither cancelled nor being
                    // cancelled.
                    TextInfo("не оплачено", color = colorResource(R.color.colorWarning))
                }
            }
        }
        //Кнока оплаты
        if (!record.paymentStatus && record.sumDiscount > 0.0 && !isCancelled && record.getPaymentState() == PaymentState.Allow) {
            paymentContent?.invoke()
        }
        //показываем инфу о счёте, если счёт оплачен
        record.order?.let {
            // The invoice line needs a non-blank order date and a paid order, not just a paid
            // record. The date text passes through DateUtils.reformatDate.
            it.orderDate?.let { orderDate ->
                if (orderDate.isNotBlank() && it.paymentStatus)
                    TextInfo(
                        "Счёт №${it.orderNumber} от ${DateUtils.reformatDate(orderDate)}",
                        color = colorResource(R.color.colorPrimary)
                    )
            }
        }
        //кнока для онлайн конференции
        if (!record.conferenceUrl.isNullOrEmpty() && (record.paymentStatus || record.sumDiscount == 0.0)) {
            // The button appears when a conference URL exists and the record is paid or costs
            // exactly 0.0. Its callback raises the install-dialog flag.
            StartOnlineReceptionButton(
                record, { showInstallAppForOnlineReceptionDialog = true },
                modifier = Modifier.fillMaxWidth(0.65f)
            )
        }
        //когда запись без документа
        if (record.docId == null && !isCancelled) {
            // The caller's no-document content appears only when docId is null and the record is
            // not cancelled.
            noDocumentContent?.invoke()
        }
        //показываем плашку с опросниками
        if (showQuestionnaires) {
            // This card is controlled only by showQuestionnaires, independent of payment or
            // cancellation state.
            Card(
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = colorResource(R.color.colorBackgroundGray),
                    contentColor = colorResource(R.color.colorBlackText)
                ),
                border = BorderStroke(1.dp, colorResource(R.color.colorLine))
            ) {
                Column(
                    modifier = Modifier.padding(
                        start = dimensionResource(R.dimen.default_padding),
                        top = dimensionResource(R.dimen.default_padding),
                        end = dimensionResource(R.dimen.default_padding),
                        bottom = dimensionResource(R.dimen.default_padding) / 2
                    )
                ) {
                    Text(
                        text = stringResource(R.string.questionnaires_info),
                        color = colorResource(R.color.colorBlackText)
                    )
                    // When onQuestionnaireClick is null, the button still renders but does
                    // nothing. The negative offset equal to the card's start padding lines the
                    // button's label up with the info text above it.
                    TextButton(
                        onClick = {
                            onQuestionnaireClick?.invoke()
                        },
                        modifier = Modifier.offset(x = -dimensionResource(R.dimen.default_padding)),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = colorResource(R.color.colorBackgroundGray),
                            contentColor = colorResource(R.color.colorPrimary)
                        ),
                        content = fillButtonLabel
                    )
                }
            }
        }
        //показываем список услуг
        record.services?.let { services ->
            if (services.isNotEmpty()) {
                // The heading and list are skipped both when services is null and when it is
                // empty.
                TextBold("Услуги")
                Column {
                    // mapIndexed serves only as an indexed loop here; its result is discarded.
                    services.mapIndexed { i: Int, row: ServiceContextRow ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // A weight of 0.7 lets long service names wrap while leaving room for
                            // the price on the right.
                            TextInfo(
                                text = row.servName,
                                modifier = Modifier.weight(0.7f)
                            )
                            // The line total is cost times count; for example, cost 500 and count
                            // 2 show "1000.00 ₽".
                            TextBold(String.format(Locale.US, "%.2f ₽", row.cost * row.count))
                        }
                        //divider
                        if (i < services.size - 1) {
                            // Dividers go only between rows; with three services, they follow
                            // indices 0 and 1.
                            Divider()
                        }
                    }
                }
            }
        }
        //показываем информацию о подготовке, если она есть
        if (record.internetRecordState == 1 && !record.processOfCancellation) {
            // Preparation notes require internetRecordState 1 with no cancellation in progress,
            // and only Waiting or Approved types show them; every other type renders nothing.
            when (receptionType) {
                ReceptionRecordType.Waiting, ReceptionRecordType.Approved -> {
                    // The list is filled by the effect after composition, so it can be empty on
                    // the first frame and appear on a later recomposition.
                    if (servicesWithPrepare.isNotEmpty()) {
                        TextBold(
                            stringResource(R.string.services_has_prepare),
                            color = colorResource(R.color.colorWarning),
                            modifier = Modifier.padding(top = dimensionResource(R.dimen.default_padding))
                        )
                        // Each service gets its name in bold followed by its preparation text; the
                        // effect guarantees that text is non-null.
                        servicesWithPrepare.map { s: ServiceModel ->
                            TextBold(s.name)
                            TextInfo(s.message_to_prepare)
                        }
                    }
                }

                else -> {
                }
            }

        }
    }
}
