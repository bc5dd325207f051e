package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.Context
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/**
 * Префикс логина для /token ("<телефон>@<префикс>"): домен пользователей клиники (userDomain).
 * Запоминается, чтобы вход работал и до загрузки клиник.
 */
class TokenPhonePrefixPreferences(private val context: Context) {
    private val preferences = context.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE)

    /** Сохраняет домен клиники по умолчанию (если он известен) и возвращает префикс ("" - без префикса). */
    fun setPhonePrefix(): String {
        val domain = ClinicRepository.getInstance(context).defaultClinic.value?.userDomain
        if (domain != null) preferences.edit().putString(KEY_PHONE_PREFIX, domain).apply()
        return preferences.getString(KEY_PHONE_PREFIX, null).orEmpty()
    }

    private companion object {
        const val KEY_PHONE_PREFIX = "token_phone_prefix"
    }
}
