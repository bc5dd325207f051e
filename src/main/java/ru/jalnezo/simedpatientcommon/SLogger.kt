/*
 * Forwards info, warning and error messages to android.util.Log under the given tag; a null
 * message is logged as "null".
 */
package ru.jalnezo.simedpatientcommon

import android.util.Log

/**
 * Журнал приложения поверх android.util.Log.
 */
object SLogger {
    @JvmStatic
    fun i(tag: String, msg: String?) {
        Log.i(tag, msg.toString())
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        Log.w(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }
}
