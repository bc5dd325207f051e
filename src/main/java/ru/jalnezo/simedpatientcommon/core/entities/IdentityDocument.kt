package ru.jalnezo.simedpatientcommon.core.entities

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Данные документа, удостоверяющего личность
 */
data class IdentityDocument(
    val docType: Int,                   // Код типа документа
    val docTypeName: String,            // Наименование типа документа
    val serial: String,                 // Серия документа
    val number: String,                 // Номер документа
    val date: String,                   // Дата выдачи документа
    val organization: String?,          // Наименование организации
    val organizationCode: String?       // Код организации
) {
    fun asString(): String {
        return "$docTypeName $serial $number от $date"
    }

    fun dateString(): String {
        // Keeps only the digits, so 05.03.2021 gives 05032021.
        return date.filter { it.isDigit() }
    }

    /**
     * Returns a copy with the date rewritten as yyyy-MM-dd, so 05.03.2021 becomes 2021-03-05. A
     * date that does not start in dd.MM.yyyy form throws ParseException.
     */
    @Throws(ParseException::class)
    fun toRequest(): IdentityDocument {
        return this.copy(
            date = this.reformatDate("yyyy-MM-dd")
        )
    }

    // Дата хранится в формате dd.MM.yyyy
    @Throws(ParseException::class)
    private fun reformatDate(newFormat: String): String {
        // Locale.US keeps the digits and their parsing the same whatever the device locale is.
        val parsed = SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(this.date)
        return SimpleDateFormat(newFormat, Locale.US).format(parsed)
    }
}
