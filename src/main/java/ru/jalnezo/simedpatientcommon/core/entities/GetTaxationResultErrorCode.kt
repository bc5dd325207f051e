/*
 * Maps raw certificate-result error codes to display texts, with a generic fallback.
 */
package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Коды ошибок получения результата формирования справки
 */
enum class GetTaxationResultErrorCode(val code: Int, val text: String) {
    None(0, ""),
    InsufficientlyData(1, "Недостаточно данных для оформления справки"),
    NoService(2, "Отсутствуют оказанные услуги"),
    RejectedByOperator(3, "Отклонено оператором"),
    InternalError(10, "Внутренняя ошибка");

    companion object {
        fun getErrorText(code: Int): String {
            // Linear search by code, so an unlisted value such as 5 yields the fallback, while 0
            // yields None's empty text.
            val error = GetTaxationResultErrorCode.entries.find { it.code == code }
            return error?.text ?: "Неизвестная ошибка"
        }
    }
}
