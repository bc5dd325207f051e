/*
 * Gives two request kinds the Int codes 1 and 2 and maps each to a SignDocumentType.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType

enum class SignEGISZRefusalRequestType(val type: Int) {
    SignRefusal(1),
    SignAgreement(2);

    /**
     * As an expression, this when must cover every constant, so adding one requires a mapping
     * here.
     */
    fun toSignDocumentType() = when (this) {
        SignEGISZRefusalRequestType.SignRefusal -> SignDocumentType.EGISZRefusal
        SignEGISZRefusalRequestType.SignAgreement -> SignDocumentType.EGISZConsent
    }
}
