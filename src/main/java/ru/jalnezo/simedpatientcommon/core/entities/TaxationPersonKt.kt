@file:JvmName("TaxationPersonKt")

package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Photo fields are never set here and stay null. Barcode, document and INN default to null.
 */
fun UserDataModel.toTaxationPerson(barcode: String? = null, identityDocument: IdentityDocument? = null, inn: String? = null) : TaxationPerson {
    return TaxationPerson(barcode = barcode, surname = Surname, name = Name, patronimic = Patronymic, bornDate = birthdateString, inn = inn, identityDocument = identityDocument)
}
