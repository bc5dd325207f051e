package ru.jalnezo.simedpatientcommon.core.actions.models

/**
 * The numbering skips 3 through 9, so InternalError is 10.
 */
public enum class SendIdentityDataResultErrorCodeType(public val type: Int) {
    //Ошибки нет
    None(type = 0),
    //Введённые паспортные данные не совпадают
    IdentityNumberMismatch(type = 1),
    //Введённый СНИЛС не совпадает
    SnilsMismatch(type = 2),
    //Внутренняя ошибка
    InternalError(type = 10);
}
