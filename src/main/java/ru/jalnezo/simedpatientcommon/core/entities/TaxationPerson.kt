package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Service recipient data. Only barcode, INN, document and photo fields may be null, and the photo
 * fields default to null.
 */
data class TaxationPerson(
    // Штрих-код
    val barcode: String?,
    // Фамилия получателя услуги
    val surname: String,
    // Имя получателя услуги
    val name: String,
    // Отчество получателя услуги
    val patronimic: String,
    // Дата рождения получателя услуги
    val bornDate: String,
    // ИНН получателя услуги
    val inn: String?,
    // Документ, удостоверяющий личность получателя
    val identityDocument: IdentityDocument?,
    // Фото удостоверения личности получателя
    val identityPhoto: String? = null,
    val identityPhotoFileName: String? = null
)

/**
 * Photo fields are never set here and stay null. Barcode, document and INN default to null.
 */
fun UserDataModel.toTaxationPerson(barcode: String? = null, identityDocument: IdentityDocument? = null, inn: String? = null) : TaxationPerson {
    return TaxationPerson(barcode = barcode, surname = Surname, name = Name, patronimic = Patronymic, bornDate = birthdateString, inn = inn, identityDocument = identityDocument)
}
