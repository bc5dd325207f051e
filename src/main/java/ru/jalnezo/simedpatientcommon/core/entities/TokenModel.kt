package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Ответ /token. Непустой [error] означает отказ.
 */
data class TokenModel(
    val access_token: String,
    val userName: String?,
    val error: String?
) {
    companion object {
        /**
         * Имя SharedPreferences с учётной записью и временем запуска приложения.
         */
        const val SharedPreferencesName = "simed_account"
    }
}
