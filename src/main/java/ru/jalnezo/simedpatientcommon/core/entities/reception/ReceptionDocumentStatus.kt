package ru.jalnezo.simedpatientcommon.core.entities.reception

/**
 * Состояние загрузки файла документа (RECEPTION_DOCUMENT.document_status).
 * Unknown (0) - файл ещё не запрошен.
 */
enum class ReceptionDocumentStatus(val status: Int) {
    Unknown(0),
    Loading(1),
    Success(2),
    Error(3);

    companion object {
        /**
         * Неизвестный код даёт Unknown.
         */
        fun fromInt(status: Int): ReceptionDocumentStatus {
            return entries.firstOrNull { it.status == status } ?: Unknown
        }
    }
}
