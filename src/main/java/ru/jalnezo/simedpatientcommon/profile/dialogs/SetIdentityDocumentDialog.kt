/*
 * Builds the prompt asking the user to enter an identity document before a document of the given
 * type can be signed, and shows it as a modal bottom sheet. The title depends only on docType, the
 * message on both docType and isMinor, and the button label only on isMinor. The accept callback
 * is forwarded unchanged, and onDismiss is wired to the sheet's onHide.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.ui.ModalBottomSheetWithTextButton

/**
 * isMinor defaults to true, so a caller that omits it gets the wording about a legal
 * representative's document.
 */
@Composable
fun SetIdentityDocumentDialog(
    onAccept: () -> Unit = {},
    onDismiss: () -> Unit = {},
    isMinor: Boolean = true,
    docType: SignDocumentType
) {
    // This when is used as a value and has no else branch, so it compiles only while it covers
    // every SignDocumentType. Adding a new type therefore requires a title here and text in both
    // message branches below.
    val title = when (docType) {
        SignDocumentType.Contract -> "Оформление договора"
        SignDocumentType.EGISZConsent -> "Оформление согласия"
        SignDocumentType.EGISZRefusal -> "Оформление отказа"
    }
    val text = if (isMinor) {
        when (docType) {
            SignDocumentType.Contract -> "Для оформления договора с несовершеннолетним необходимо указать сведения о документе, удостоверяющем личность законного представителя"
            SignDocumentType.EGISZConsent -> "Для оформления согласия на передачу данных для несовершеннолетнего необходимо указать сведения о документе, удостоверяющем личность законного представителя"
            SignDocumentType.EGISZRefusal -> "Для оформления отказа от передачи данных для несовершеннолетнего необходимо указать сведения о документе, удостоверяющем личность законного представителя"
        }
    } else {
        when (docType) {
            SignDocumentType.Contract -> "Для оформления договора необходимо указать сведения о документе, удостоверяющем личность"
            SignDocumentType.EGISZConsent -> "Для оформления согласия на передачу данных необходимо указать сведения о документе, удостоверяющем личность"
            SignDocumentType.EGISZRefusal -> "Для оформления отказа от передачи данных необходимо указать сведения о документе, удостоверяющем личность"
        }
    }
    val buttonText = if (isMinor) {
        "Ввести документ законного представителя"
    } else {
        "Ввести документ, удостоверяющий личность"
    }

    ModalBottomSheetWithTextButton(
        title = title,
        message = text,
        acceptText = buttonText,
        onAccept = onAccept,
        onHide = onDismiss
    )
}
