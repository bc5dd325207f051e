package ru.jalnezo.simedpatientcommon.core.constants

enum class WorkerPostType(val type: Int) {
    None(0),
    Administration(1),

    /** Старший медицинский работник, например старший врач */
    MedicalSenior(2),

    Support(3),

    /** Средний медицинский работник, например медсестра */
    MedicalMidLevel(4),

    /** Младший медицинский работник, например младшая медсестра */
    MedicalJunior(5);

    companion object {
        fun fromInt(value: Int): WorkerPostType {
            // Unknown codes fall back to None; the medical grades are 2, 4 and 5, not consecutive.
            return entries.firstOrNull { it.type == value } ?: None
        }
    }
}
