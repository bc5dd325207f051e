package ru.jalnezo.simedpatientcommon.core.constants

/**
 * Тип объекта уведомления (objectType в push-данных и в NOTIFICATION.object_type).
 */
enum class ApplicationNotificationType(val value: Int) {
    //Уведомление
    notification(0),
    //Обращение (обратная связь)
    SiMedMobileProblem(1),
    //Запись на приём
    reception_record(2),
    //Медицинские документы
    emr_documents(3),
    //Документ для ознакомления (оценка приёма)
    DocumentForReview(4),
    //Напоминание о приёме
    ReceptionRecordReminder(5),
    //Документ для ознакомления с уведомлением
    DocumentForReviewAdvanced(6);

    companion object {
        fun getValue(value: Int): ApplicationNotificationType? {
            return entries.firstOrNull { it.value == value }
        }
    }
}
