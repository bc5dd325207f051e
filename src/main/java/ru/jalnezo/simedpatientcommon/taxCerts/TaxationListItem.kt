/*
 * Renders Compose list rows that show the state of tax certificate requests. A row is built either
 * from a single certificate or from a history of requests collapsed into one entry. Both paths
 * pass optional overrides into one shared row renderer, which falls back to the certificate's own
 * fields for any override left null. Small helpers derive the title and decide from the action
 * status and the file status whether the info and timestamp sections appear. A row is clickable
 * only when a successfully loaded file exists.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import java.util.Locale

/**
 * The order of the branches decides the result. Sent is checked first. Any other non-Success
 * status, including null, gets the rejected title. A Success with a missing or unfinished file
 * gets the ready title. Only Success with a Success file uses the file's own title, or a generic
 * one if that title is null.
 */
private fun getTitle(certificate: TaxCertificate): String {
    return when {
        certificate.status == ActionStatus.Sent -> "Справка запрошена"
        certificate.status != ActionStatus.Success -> "Запрос на получение справки отклонен"
        certificate.file?.status != ReceptionDocumentStatus.Success -> "Справка готова"
        else -> certificate.file?.title ?: "Справка"
    }
}

/**
 * A null file makes the last clause true, because null is not Success. The info row is therefore
 * hidden only when the status is not Sent or an error, there is no error text, and the file has
 * loaded successfully.
 */
private fun needShowInfo(status: ActionStatus?, file: ReceptionDocumentEntity?, error: String?): Boolean {
    val action = file?.status
    return status == ActionStatus.Sent
        || status == ActionStatus.Error
        || status == ActionStatus.InternalError
        || error != null
        || action != ReceptionDocumentStatus.Success
}

/**
 * The timestamp is shown only when it is positive and the request or its file ended in an error.
 * It is never shown for Sent or successful entries.
 */
private fun needShowTimestamp(timestamp: Long, status: ActionStatus?, file: ReceptionDocumentEntity?): Boolean {
    val action = file?.status
    return timestamp > 0 && (status == ActionStatus.Error || status == ActionStatus.InternalError || action == ReceptionDocumentStatus.Error)
}

@Composable
private fun SmallErrorText(text: String) {
    // Shows a warning icon followed by small warning-coloured text, used for every error message
    // in the row.
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Image(
            painter = painterResource(R.drawable.ic_baseline_error_outline_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(text, color = colorResource(R.color.colorWarning), fontSize = 12.sp)
    }
}

@Composable
private fun TaxationItemContent(
    certificate: TaxCertificate,
    title: String? = null,
    error: String? = null,
    status: ActionStatus? = null,
    file: ReceptionDocumentEntity? = null,
    sum: Float? = null,
    timestamp: Long? = null,
    payerFIO: String? = null,
    isCorrection: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Each override wins when it is non-null. Otherwise the value comes from the certificate, so
    // callers pass only what differs.
    val action = file ?: certificate.file
    val _status = status ?: certificate.status
    val _sum = sum ?: certificate.sum
    val _error = error ?: certificate.error
    val _timestamp = timestamp ?: certificate.timestamp
    
    // The click modifier is attached only when a handler exists, so rows without one get no click
    // behaviour.
    return Row(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        Column(
            Modifier.pagePadding(10.dp).weight(0.9F, false),
            Arrangement.spacedBy(10.dp),
            Alignment.Start
        ) {
            Text(
                title ?: getTitle(certificate), fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Налогоплательщик:")
                Text(
                    payerFIO ?: certificate.payerFIO, color = colorResource(R.color.colorPrimary)
                )
            }
            // The sum row is shown only for positive sums. Locale.US forces a dot separator, so
            // 1234.5 renders as "1234.50 ₽".
            if (_sum > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("Cумма оказанных услуг:")
                    Text(String.format(Locale.US, "%.2f ₽", _sum), fontWeight = FontWeight.Bold)
                }
            }
            if (needShowInfo(_status, action, _error)) {
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.SpaceBetween,
                ) {
                    // Sent shows the waiting note, worded for a correction when isCorrection is
                    // set. With no error status and no error text, the message depends on the
                    // file. A null or Loading file shows the loading placeholder. A finished file
                    // shows text only if its status is Error. Any remaining case shows the error
                    // text, or a generic message when the error is null.
                    if (_status == ActionStatus.Sent) {
                        Text(
                            if (isCorrection) "Запрос на корректировку справки отправлен в клинику. Ожидается ответ ..."
                            else "Запрос на получение справки отправлен в клинику. Справка станет доступна в приложении через некоторое время.",
                            Modifier.weight(0.9F, false),
                            colorResource(R.color.placeholderText),
                            fontSize = 12.sp
                        )
                    } else if (_status != ActionStatus.Error && _status != ActionStatus.InternalError && _error == null) {
                        if (action != null && action.status != ReceptionDocumentStatus.Loading) {
                            if (action.status == ReceptionDocumentStatus.Error) {
                                SmallErrorText("Не удалось загрузить файл. Попробуйте запросить справку заново.")
                            }
                        } else {
                            Text(
                                "Данные загружаются ...",
                                Modifier.weight(0.9F, false),
                                colorResource(R.color.placeholderText),
                                fontSize = 12.sp,
                            )
                        }
                    } else {
                        SmallErrorText(_error ?: "Неизвестная ошибка. Попробуйте запросить справку заново.")
                    }
                    Spacer(modifier = Modifier.width(5.dp))
                    // The spinner shows while the request is Sent, or while it succeeded but its
                    // file is absent or still loading.
                    if (_status == ActionStatus.Sent || (_status == ActionStatus.Success && (action == null || action.status == ReceptionDocumentStatus.Loading))) {
                        LoadingIndicator()
                    }
                }
            }
            if (needShowTimestamp(_timestamp, certificate.status, action)) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        "Последний запрос:",
                        color = colorResource(R.color.placeholderText),
                        fontSize = 12.sp,
                    )
                    Text(
                        DateUtils.fromTimestamp(_timestamp),
                        color = colorResource(R.color.placeholderText),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // The PDF icon appears only when both the request and its file succeeded, which matches
        // the condition that makes the rows clickable.
        if (_status == ActionStatus.Success && action?.status == ReceptionDocumentStatus.Success) {
            Image(
                painter = painterResource(R.drawable.ic_file_pdf),
                contentDescription = null,
                modifier = Modifier.padding(top = 10.dp, end = 15.dp).size(32.dp)
            )
        }
    }
}

@Composable
fun TaxationItemOrder824(
    items: List<TaxCertificate>,
    onClick: (TaxCertificate) -> Unit
) {
    // The list must not be empty, because last() throws otherwise. The last entry is treated as
    // the newest request.
    val certificate = items.last()
    // Latest certificate whose file has been received successfully
    var prev: TaxCertificate? = null
    // Scans from newest to oldest and stops at the first entry whose request and file both
    // succeeded.
    for (i in items.lastIndex downTo 0) {
        val item = items[i]
        if (item.status ==  ActionStatus.Success && item.file?.status == ReceptionDocumentStatus.Success) {
            prev = item
            break
        }
    }

    var status = certificate.status;
    if (prev != null) {
        // A failed newest request does not hide an earlier usable file. For example, with [A:
        // Success with loaded file, B: Error], the status becomes A's Success. B's error and
        // timestamp are still shown, because the timestamp check reads B's own status. Non-error
        // statuses such as Sent keep the newest value.
        status = if (certificate.status == ActionStatus.Error || certificate.status == ActionStatus.InternalError) {
            prev.status ?: certificate.status
        } else {
            certificate.status
        }
    }

    val title = if (prev != null) getTitle(prev) else getTitle(certificate)
    val error = certificate.error
    // The file and sum come only from the successful entry. When there is none they stay null, so
    // the row falls back to the newest certificate's file and sum.
    val action = prev?.file
    val sum = prev?.sum
    val timestamp = certificate.timestamp
    // The predicate always returns true, so this counts every item. With two or more requests, the
    // later ones are treated as corrections.
    val isCorrection = items.count { true } > 1
    val payerFIO = if (status == ActionStatus.Success && prev != null) prev.payerFIO ?: certificate.payerFIO else certificate.payerFIO
    // A click opens the last successful certificate, not the newest request. The row is not
    // clickable when no such certificate exists.
    val onItemClick = if (prev != null) {
        {
            onClick(prev)
        }
    } else {
        null
    }
    
    return TaxationItemContent(
        certificate = certificate,
        title = title,
        error = error,
        status = status,
        file = action,
        sum = sum,
        timestamp = timestamp,
        payerFIO = payerFIO,
        isCorrection = isCorrection,
        onClick = onItemClick
    )
}

@Composable
fun TaxationItem(
    item: TaxCertificate,
    onClick: (TaxCertificate) -> Unit
) {
    val action = item.file
    // A single certificate is clickable only once its file has loaded successfully.
    val onItemClick = if (action?.status == ReceptionDocumentStatus.Success) {
        { onClick(item) }
    } else {
        null
    }
    return TaxationItemContent(certificate = item, onClick = onItemClick)
}
