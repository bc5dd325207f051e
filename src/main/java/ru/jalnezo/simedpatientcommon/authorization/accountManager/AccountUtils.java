/*
 * Keeps the app user's phone, password and access token as three string entries in the private
 * SharedPreferences file named by TokenModel.SharedPreferencesName. Every write goes through
 * commit, so a setter returns only after the values are written to disk. An account exists exactly
 * when the phone entry is present. createAccount and updateAccount write all three entries
 * together, and removeAccount deletes all three.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Pair;

import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;

/**
 * Учётная запись пользователя приложения: телефон (логин), пароль и токен доступа.
 * Хранится в SharedPreferences.
 */
public class AccountUtils {
    private static final String KEY_PHONE = "account_phone";
    private static final String KEY_PASSWORD = "account_password";
    private static final String KEY_TOKEN = "account_token";

    private final SharedPreferences preferences;

    public AccountUtils(Context context) {
        preferences = context.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE);
    }

    /**
     * true, если учётная запись создана.
     */
    public boolean getHasUser() {
        // A missing phone counts as no user even if a token or password is stored; putString with
        // a null phone removes the entry, so updateAccount(null, ...) also leaves no user.
        return preferences.getString(KEY_PHONE, null) != null;
    }

    public String getPhone() {
        return preferences.getString(KEY_PHONE, null);
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).commit();
    }

    /**
     * Логин (телефон) и пароль учётной записи.
     */
    public Pair<String, String> getCredentials() {
        // The pair itself is never null, but either member is null when its entry is missing.
        return new Pair<>(preferences.getString(KEY_PHONE, null), preferences.getString(KEY_PASSWORD, null));
    }

    public void createAccount(String phone, String password, String token) {
        // Creation adds nothing beyond updateAccount: both write the same three keys.
        updateAccount(phone, password, token);
    }

    public void updateAccount(String phone, String password, String token) {
        preferences.edit()
                .putString(KEY_PHONE, phone)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_TOKEN, token)
                .commit();
    }

    public void removeAccount() {
        preferences.edit()
                .remove(KEY_PHONE)
                .remove(KEY_PASSWORD)
                .remove(KEY_TOKEN)
                .commit();
    }
}
