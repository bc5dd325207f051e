/*
 * Shows a confirmation dialog for cancelling an appointment and passes the accept and dismiss
 * callbacks straight through to ConfirmationDialog. The body text is picked from three cases,
 * checked in order. If showRules is false, only the question is shown. If it is true but there is
 * no rules link, a note about the refund application is added, with that phrase in bold. Otherwise
 * the note ends with a clickable link to the refund rules.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

@Composable
fun CancelRecordConfirmDialog(
    data: MedOrganizationData?,
    showRules: Boolean,
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    ConfirmationDialog(
        title = "Отмена записи",
        onAccept = onAccept,
        onDismiss = onDismiss
    ) {
        when {
            !showRules -> PrimaryText(
                text = "Вы действительно хотите отменить запись на прием?"
            )
            // isNullOrBlank is true when data is null, the link is null, or the link is blank, so
            // the else branch runs only with a non-blank URL.
            data?.paymentReturnRulesLink.isNullOrBlank() -> Text(
                text = buildAnnotatedString {
                    append("Вы действительно хотите отменить запись на прием?\n\nДля возврата денег вам потребуется оформить ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("заявление на возврат")
                    }
                    append(".")
                },
                fontSize = 15.sp
            )
            else -> Text(
                text = buildAnnotatedString {
                    append("Вы действительно хотите отменить запись на прием?\n\nДля возврата денег вам потребуется оформить заявление на возврат. Подробнее о правилах возврата денежных средств можно узнать ")
                    // pushLink starts a URL annotation that covers everything appended until
                    // pop(). Because the branch above needs a non-blank link, the empty-string
                    // fallback is not reached here.
                    pushLink(
                        LinkAnnotation.Url(
                            url = data?.paymentReturnRulesLink ?: "",
                            styles = TextLinkStyles(
                                SpanStyle(
                                    color = colorResource(id = R.color.colorLink)
                                )
                            )
                        )
                    )
                    append("по ссылке")
                    // Closing the link here keeps the final period out of the clickable span.
                    pop()
                    append(".")
                },
                fontSize = 15.sp
            )
        }
    }
}
