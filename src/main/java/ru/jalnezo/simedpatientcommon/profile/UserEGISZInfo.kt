/*
 * Renders the patient's ЕГИСЗ block: a title with an explanatory tooltip, the current consent or
 * refusal with its signing status and errors, and the action buttons. The caller passes in the
 * stored choice, the status of the signing request and the load status of the documents.
 * isAgreement reconciles the stored choice with the type of the signed document to pick consent or
 * refusal wording. isNotError, which treats Sent and Success as healthy, also picks between
 * past-tense and intent headers. User actions leave only through the two callbacks, and the only
 * local state is the tooltip state and a coroutine scope.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * Because the receiver is nullable, a null status compares unequal to both values, so null, Error
 * or any other status yields false.
 */
fun ActionStatus?.isNotError(): Boolean {
    return this == ActionStatus.Sent || this == ActionStatus.Success
}

/**
 * Decides whether consent wording is shown. The signed document type wins over the caller's flag
 * only when a status exists and is Sent or Success. For example, sendToEGISZ=true with a Success
 * status of a non-consent type yields false, so refusal text appears. With a null or Error status,
 * the flag is returned unchanged.
 */
private fun isAgreement(status: UserEGISZStatus?, sendToEGISZ: Boolean): Boolean {
    if (status == null) return sendToEGISZ
    if (!status.status.isNotError()) return sendToEGISZ

    return status.type == SignDocumentType.EGISZConsent
}

@Composable
fun UserEGISZInfo(
    sendToEGISZ: Boolean?,
    userEGISZStatus: UserEGISZStatus?,
    documentStatus: ReceptionDocumentStatus?,
    onUpdateEGISZ: (Boolean) -> Unit,
    onShowEGISZContract: () -> Unit,
) {
    // A persistent tooltip does not hide on a timer. The link click below opens it with show(),
    // which suspends, so it needs the remembered scope on the next line.
    val tooltipState = rememberTooltipState(isPersistent = true)
    val scope = rememberCoroutineScope()

    // Loading covers both a signature still pending (Sent) and documents still loading. While it
    // is true, the action buttons are replaced by a waiting row.
    val isLoading = userEGISZStatus?.status == ActionStatus.Sent || documentStatus == ReceptionDocumentStatus.Loading

    Column(
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
    ) {
        TooltipBox(
            positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
            tooltip = {
                PlainTooltip {
                    Column {
                        Text(
                            text = "Что такое \"ЕГИСЗ и Госуслуги\"?",
                            color = colorResource(id = R.color.colorTextInvert),
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "ЕГИСЗ — Единая государственная информационная система в сфере здравоохранения (ранее ЕГР или ЕСИА и т.д).\n" +
                                    "\n" +
                                    "Обеспечивает единую авторизацию для медицинских информационных систем, медицинских учреждений, учета пользователей и обеспечения доступа к их сведениям, для превичной и дополнительной идентификации существующих и новых пользователей и предоставления им доступа к различным услугам и информационным системам через Электронное правительство (Портал Госуслуг) или учетные записи медицинских информационных систем. ",
                            color = colorResource(id = R.color.colorTextInvert),
                            fontWeight = FontWeight.Normal,
                            fontSize = 14.sp
                        )
                    }

                }
            },
            state = tooltipState
        ) {
            TextH3(
                buildAnnotatedString {
                    // Only the word ЕГИСЗ is clickable. Its listener launches tooltipState.show()
                    // in the remembered scope, because show cannot be called directly from this
                    // non-suspending callback.
                    val link = LinkAnnotation.Clickable(
                        tag = "egisz",
                        styles = TextLinkStyles(
                            style = SpanStyle(color = colorResource(id = R.color.colorLink))
                        ),
                        linkInteractionListener = {
                            scope.launch {
                                tooltipState.show()
                            }
                        }
                    )
                    withLink(link = link) { append("ЕГИСЗ") }
                    append(" и Госуслуги")
                }
            )
        }
        // A null flag means there is no stored choice. Only a notice is shown, and no status,
        // error, loading row or buttons are rendered.
        if (sendToEGISZ == null) {
            Text(
                text = "Нет данных о согласии ${stringResource(id = R.string.user_egisz_agree_text)}"
            )
        } else {
            // The mode picks consent or refusal text. The headers inside each branch then pick a
            // past-tense form ("Оформлено"/"Оформлен") when the status is Sent or Success, and a
            // first-person form when the status is null or Error.
            val sendToEGISZMode = isAgreement(userEGISZStatus, sendToEGISZ)
            val text = if (sendToEGISZMode) buildAnnotatedString {
                withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                    val headerText = when {
                        userEGISZStatus?.status.isNotError() -> "Оформлено согласие "
                        else -> "Согласен "
                    }
                    append(headerText)
                }

                append(stringResource(id = R.string.user_egisz_agree_text))

            } else buildAnnotatedString {
                withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                    val headerText = when {
                        userEGISZStatus?.status.isNotError() -> "Оформлен отказ "
                        else -> "Отказываюсь "
                    }
                    append(headerText)
                }
                append(stringResource(id = R.string.user_egisz_refuse_text))
            }
            Text(text = text)
            // The safe-call comparison is true only for a non-null status, so userEGISZStatus is
            // smart-cast here. A null or empty error string falls back to a generic message. For
            // example, type EGISZConsent with error "timeout" gives "Не удалось оформить согласие.
            // Ошибка: timeout".
            if (userEGISZStatus?.status == ActionStatus.Error) {
                val header = if (userEGISZStatus.type == SignDocumentType.EGISZConsent) "согласие" else "отказ"
                val errorText: String = when (userEGISZStatus.error.isNullOrEmpty()) {
                    true -> " Неизвестная ошибка"
                    else -> " Ошибка: ${userEGISZStatus.error}"
                }
                PrimaryTextError(text = "Не удалось оформить $header.$errorText")
            }
            // This check is independent of the signing status, so this warning can appear together
            // with the signing error above.
            if (documentStatus == ReceptionDocumentStatus.Error) {
                Text(
                    text = "Не удалось загрузить документы",
                    color = colorResource(id = R.color.colorWarning),
                    fontSize = 12.sp
                )
            }

            if (isLoading) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // As the only weighted child, the text fills the width left over after the
                    // indicator takes its own size.
                    SecondaryText("Ожидается подтверждение из клиники ...", Modifier.weight(0.9f))
                    LoadingIndicator()
                }
            } else {
                Spacer(Modifier.height(10.dp))
                // With the documents loaded, two buttons share the row evenly. Otherwise only the
                // toggle button is shown, centred.
                val horizontalArrangement = if (documentStatus == ReceptionDocumentStatus.Success) Arrangement.SpaceEvenly
                else Arrangement.Center
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = horizontalArrangement,
                    verticalAlignment = Alignment.Top
                ) {
                    if (documentStatus == ReceptionDocumentStatus.Success) {
                        // The label follows the type of the signed document, not sendToEGISZ. A
                        // null status or type shows "отказ".
                        PrimaryButton(
                            "Показать " + if (userEGISZStatus?.type == SignDocumentType.EGISZConsent) "согласие" else "отказ",
                            Modifier.weight(1f),
                            onClick = onShowEGISZContract,
                        )
                        Spacer(Modifier.width(dimensionResource(id = R.dimen.default_padding)))
                    }
                    // The label offers the opposite of the current flag. The callback, however,
                    // receives the current value, so the caller must derive the new choice from
                    // it.
                    PrimaryButton(
                        stringResource(id = if (sendToEGISZ) R.string.egisz_refuse else R.string.egisz_agree),
                        Modifier.weight(1f), onClick = { onUpdateEGISZ(sendToEGISZ) }
                    )
                }
            }
        }
    }
}
