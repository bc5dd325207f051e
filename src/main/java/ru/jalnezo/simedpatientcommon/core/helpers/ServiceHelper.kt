/*
 * Starts and stops a service by its class, and checks whether one is running by comparing class
 * names in the running-services list.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Запуск, остановка и проверка фоновых служб приложения.
 */
object ServiceHelper {
    @JvmStatic
    fun StartService(context: Context, serviceClass: Class<*>, extras: Bundle?) {
        val intent = Intent(context, serviceClass)
        // With null extras, the service is started with a bare intent.
        if (extras != null) intent.putExtras(extras)
        context.startService(intent)
    }

    @JvmStatic
    fun StopService(context: Context, serviceClass: Class<*>) {
        context.stopService(Intent(context, serviceClass))
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun ServiceIsStarted(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE lifts the limit on how many entries come back; a match on the fully
        // qualified class name counts as running.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
