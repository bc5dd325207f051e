package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.ModalBottomSheetWithTextButton

/**
 * Asks for the identity document of the payer (forPayer) or of the patient before a certificate
 * is requested; the button opens the document editor.
 */
@Composable
fun TaxationIdentityDocumentDialog(
    onHideDialog: () -> Unit,
    onChangeButtonClick: () -> Unit,
    forPayer: Boolean
) {
    ModalBottomSheetWithTextButton(
        title = "Оформление справки",
        message = if (forPayer)
            "Для оформления справки необходимо указать сведения о документе, удостоверяющем личность налогоплательщика"
        else
            "Для оформления справки необходимо указать сведения о документе, удостоверяющем личность пациента",
        acceptText = "Ввести документ, удостоверяющий личность",
        onHide = onHideDialog,
        onAccept = onChangeButtonClick
    )
}
