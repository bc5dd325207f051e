package ru.jalnezo.simedpatientcommon.core.constants

/**
 * Используется для запроса списков талонов и приемов
 */
enum class ReceptionRecordType(val type: Int) {
    /**
     * Codes equal ordinals here, but callers should still send type, not ordinal.
     */
    Invalid(0),

    /** Ожидающие подтверждения и подтвержденные записи, то есть предстоящие */
    Waiting(1),

    /** Подтвержденные записи, то есть которые ожидают только прихода пациента в клинику */
    Approved(2),

    /** Завершенные записи, то есть завершенные приемы и отмененные приемы */
    History(3)
}
