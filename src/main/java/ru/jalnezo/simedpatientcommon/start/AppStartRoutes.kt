package ru.jalnezo.simedpatientcommon.start

import kotlinx.serialization.Serializable

/** Заставка при запуске (AppStartPage). */
@Serializable
data object AppStartRoute

/** Страница ошибки инициализации с кнопкой "Повторить попытку". */
@Serializable
data object AppStartErrorRoute

/** Приветственная страница. */
@Serializable
data object WelcomeRoute

/** Повторный ввод пароля, когда сервер не принял сохранённую учётную запись. */
@Serializable
data object PasswordRoute
