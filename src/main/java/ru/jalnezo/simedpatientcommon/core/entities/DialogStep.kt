package ru.jalnezo.simedpatientcommon.core.entities

/**
 * All fields are mutable with defaults, so a step can be created empty and filled in field by
 * field. A button's next step stays 0, the same as the default stepNumber, unless it is set.
 */
data class DialogStep(
    var stepNumber: Int = 0,                        // Номер шага для продолжения работы
    var questionText: String? = null,               // Текст вопроса для пользователя
    var leftButtonText: String? = null,             // Текст кнопки
    var middleButtonText: String? = null,           // Текст кнопки
    var rightButtonText: String? = null,            // Текст кнопки
    var leftButtonActionText: String? = null,       // Текст действия
    var middleButtonActionText: String? = null,     // Текст действия
    var rightButtonActionText: String? = null,      // Текст действия
    var leftButtonNextStep: Int = 0,                // Шаг при нажатии левой кнопки
    var middleButtonNextStep: Int = 0,              // Шаг при нажатии средней кнопки
    var rightButtonNextStep: Int = 0,               // Шаг при нажатии правой кнопки
    var lastStep: Boolean = false,                  // Признак завершения диалога
    var allowUserInput: Boolean = false,            // Признак необходимости использования пользователем поля для ввода
    var userInputFieldPlaceholder: String? = null,
)
