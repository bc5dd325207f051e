/*
 * Fetches per-clinic options from the server, stores them in the settings database, and reads them
 * back as typed values. loadSettingsAndSaveInDb takes clinic ids from the main database, or the
 * configured clinic id if there are none. On a shared IO scope it requests each clinic in turn,
 * upserts each response by option name, then broadcasts SETTINGS_UPDATED_BROADCAST. The getters
 * read one stored string by clinic id and setting name, falling back to a default when it is
 * missing, empty or unreadable.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ConfirmationRecordDialogStructure
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.core.api.responses.GetOptionsResponse

/**
 * Менеджер настроек клиента.
 * Настройки хранятся в БД и загружаются с сервера.
 * Значения можно получить по ключу [SettingType] через
 * [SettingsManager.getBooleanOption] и [SettingsManager.getIntOption].
 */
object SettingsManager {
    /**
     * Бродкаст, отправляемый после загрузки настроек
     */
    const val SETTINGS_UPDATED_BROADCAST: String = "ru.jalnezo.SETTINGS_UPDATED_BROADCAST"
    /**
     * Never cancelled, so load jobs outlive whatever component started them.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Запрашивает настройки у сервера и сохраняет их в базу данных.
     */
    @JvmStatic
    fun loadSettingsAndSaveInDb(context: Context) {
        val dbHelper = ApplicationDataManager.getInstance(context).database
        val service = ApiClient.getService(context)

        // The nullable element type lets the database ids be added as they are; a null id throws
        // at clinicId!! inside the try and is only logged.
        val needUpload: MutableList<Int?> = ArrayList()

        //Грузит настройки для отделений, которые содержатся в БД
        val clinics = dbHelper.clinicIds
        // Example: ids [3, 7] in the database give two requests; a null or empty list gives one
        // request for the configured clinic id.
        if (clinics != null && clinics.size > 0) {
            needUpload.addAll(clinics)
        }
        else {
            //Если нет подразделений, то грузит настройки для клиники
            val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
            needUpload.add(clinicId)
        }

        scope.launch {
            for (clinicId in needUpload) {
                try {
                    // A failed request or save is only logged, and the loop moves on to the next
                    // clinic.
                    val response = service.getOptions(GetOptionsRequest(clinicId!!))
                    saveSettingsInDb(context, response, true)
                } catch (e: Exception) {
                    Log.e("SettingsManager", "Unable to save settings: $e")
                }
            }

            // Sent after the loop even if every request failed, so the broadcast alone does not
            // signal success.
            val intent = Intent(SETTINGS_UPDATED_BROADCAST)
            context.sendBroadcast(intent)
        }
    }

    /**
     * toInt throws NumberFormatException on a non-numeric stored value; only a missing or empty
     * value returns defaultValue.
     */
    fun getIntOption(context: Context, medorgId: Int, setting: SettingType, defaultValue: Int = 0): Int {
        val str = getSettingValue(context, medorgId, setting.name)
        if (str != null) {
            return str.toInt()
        }
        return defaultValue
    }

    /**
     * Same lookup as the overload above, but for the clinic id loaded from configuration.
     */
    fun getIntOption(context: Context, setting: SettingType, defaultValue: Int = 0): Int {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        val str = getSettingValue(context, clinicId, setting.name)
        if (str != null) {
            return str.toInt()
        }
        return defaultValue
    }

    fun getBooleanOption(
        context: Context, medorgId: Int, setting: SettingType,
        defaultValue: Boolean = false
    ): Boolean {
        val str = getSettingValue(context, medorgId, setting.name)
        if (str != null) {
            // toBoolean returns true only for "true" in any letter case; any other stored text
            // gives false, not defaultValue.
            return str.toBoolean()
        }
        return defaultValue
    }

    fun getBooleanOption(context: Context, setting: SettingType, defaultValue: Boolean = false): Boolean {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        val str = getSettingValue(context, clinicId, setting.name)
        if (str != null) {
            return str.toBoolean()
        }
        return defaultValue
    }

    /**
     * Opens a new SettingsDBHelper for each lookup; any exception during the read yields null, so
     * callers fall back to their default.
     */
    private fun getSettingValue(context: Context, medorgId: Int, name: String): String? {
        try {
            val settingsDBHelper = SettingsDBHelper(context)
            val setting = settingsDBHelper.readClinicSettingsAtName(medorgId, name)
            if (setting != null && !TextUtils.isEmpty(setting.value)) {
                return setting.value
            } else {
                return null
            }
        } catch (ex: Exception) {
            return null
        }
    }

    /**
     * Unlike the other getters, this throws when the setting row is absent, because of setting!!.
     */
    fun getConfirmationRecordDialogStructure(context: Context, medorgId: Int): ConfirmationRecordDialogStructure? {
        val dbHelper = SettingsDBHelper(context)
        val setting =
            dbHelper.readClinicSettingsAtName(medorgId, "ConfirmationRecordDialogStructure")
        val jsonHelper = JsonHelper<ConfirmationRecordDialogStructure>()
        return jsonHelper.ImportFromJSON(
            setting!!.value,
            ConfirmationRecordDialogStructure::class.java
        )
    }

    private fun saveSettingsInDb(context: Context, settings: GetOptionsResponse, system: Boolean) {
        // A response with null options stores nothing.
        if (settings.options != null) {
            val clinicId = settings.medorgId
            val dbHelper = SettingsDBHelper(context)
            // Existing rows are read once before the loop, so an option name repeated within one
            // response reaches writeSetting twice.
            val settingsDb = dbHelper.readClinicSettings(clinicId)
            for (option in settings.options) {
                val optionDbSettingEntity = settingsDb
                    .stream()
                    .filter { t: MobileSettingsEntity -> t.name == option.name }
                    .findFirst()
                    .orElse(null)
                // Inserts when no stored row has the same name, otherwise updates; for example,
                // stored [A] and received [A, B] updates A and writes B.
                if (optionDbSettingEntity == null) {
                    dbHelper.writeSetting(option, clinicId, system)
                } else {
                    dbHelper.updateSetting(option, clinicId, system)
                }
            }
        }
    }
}
