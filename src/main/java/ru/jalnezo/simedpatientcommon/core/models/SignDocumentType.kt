/*
 * Lists the kinds of document a sign request can ask for; onSignRequest defaults to Contract.
 */
package ru.jalnezo.simedpatientcommon.core.models

enum class SignDocumentType {
    Contract,
    EGISZConsent,
    EGISZRefusal
}
