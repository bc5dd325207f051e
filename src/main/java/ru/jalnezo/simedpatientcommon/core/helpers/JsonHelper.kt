package ru.jalnezo.simedpatientcommon.core.helpers

import com.google.gson.Gson

/**
 * Чтение и запись JSON через Gson.
 */
class JsonHelper<T> {
    private val gson = Gson()

    /**
     * null, если строка пуста или не разбирается в [cls].
     */
    fun ImportFromJSON(json: String?, cls: Class<T>): T? {
        return try {
            gson.fromJson(json ?: return null, cls)
        } catch (e: Exception) {
            null
        }
    }

    fun ExportToJSON(obj: Any?): String {
        return gson.toJson(obj)
    }
}
