package ru.jalnezo.simedpatientcommon.mainScreen.banners

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Enum для типов баннеров, с возможностью скрытия навсегда.
 */
enum class BannerType( private val settingName: String ) {
    /**
     * Each setting name is a stored preference key; renaming one loses the saved hidden flag.
     */
    IdentityDoc("hide_id_banner"),
    DMS("hide_banner"),
    Taxation("hide_taxation_banner");

    companion object {
        /**
         * All banner types share this one private preferences file.
         */
        val PREFS_NAME = "dms_banner_preferences"
    }

    /**
     * Проверяет, установлена ли глобальная настройка "не показывать больше".
     * @param context Контекст.
     * @return `true`, если баннер был навсегда скрыт пользователем.
     */
    fun isBannerGloballyHidden(context: Context): Boolean {
        val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as false, so a banner shows until it is hidden.
        return sharedPrefs.getBoolean(settingName, false)
    }

    /**
     * Устанавливает настройку, что баннер больше не должен показываться.
     * @param context Контекст.
     */
    fun setBannerGloballyHidden(context: Context) {
        // The flag is only ever set to true here; nothing in this type clears it.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                putBoolean(settingName, true)
            }
    }
}
