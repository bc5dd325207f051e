/*
 * Shows a confirmation dialog for the EGISZ data-transfer decision, using refusal wording when
 * docType is EGISZRefusal and consent wording otherwise. Both callbacks pass straight to
 * ConfirmationDialog.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

@Composable
fun UserEGISZConfirmDialog(
    docType: SignDocumentType,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only EGISZRefusal selects the refusal title and message. Every other type, Contract
    // included, falls through to the consent text, so the two separate conditions must stay in
    // step.
    ConfirmationDialog(
        title = if (docType == SignDocumentType.EGISZRefusal) {
            "Отказ от передачи сведений в ЕГИСЗ и Госуслуги"
        } else {
            "Согласие на передачу сведений в ЕГИСЗ и Госуслуги"
        },
        message = if (docType == SignDocumentType.EGISZRefusal) {
            "Вы отказываетесь от передачи сведений в ЕГИСЗ. В результате информация об оказанной медицинской помощи, включая протоколы медицинских консультаций и результаты анализов не будут приходить в Ваш личный кабинет на портале Госуслуг."
        } else {
            "Вы соглашаетесь на передачу сведений в ЕГИСЗ. В результате информация об оказанной медицинской помощи, включая протоколы медицинских консультаций и результаты анализов будут приходить в Ваш личный кабинет на портале Госуслуг."
        },
        acceptText = "ПРОДОЛЖИТЬ",
        dismissText = "ЗАКРЫТЬ",
        onAccept = onAccept,
        onDismiss = onDismiss
    )
}
