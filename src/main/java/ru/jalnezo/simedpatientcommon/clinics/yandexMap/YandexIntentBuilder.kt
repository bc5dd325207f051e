package ru.jalnezo.simedpatientcommon.clinics.yandexMap

import android.content.Intent
import android.net.Uri
import com.yandex.mapkit.geometry.Point

/**
 * Intents that open the Yandex.Maps app on [point]: a route to it, or the point itself. Without
 * the app installed, startActivity throws ActivityNotFoundException.
 */
class YandexIntentBuilder(private val point: Point) {
    fun getIntentRoute(): Intent =
        intent("yandexmaps://maps.yandex.ru/?rtext=~${point.latitude},${point.longitude}&rtt=auto")

    fun getIntentPoint(): Intent =
        intent("yandexmaps://maps.yandex.ru/?pt=${point.longitude},${point.latitude}&z=16&l=map")

    private fun intent(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
        setPackage(YANDEX_MAPS_PACKAGE)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    companion object {
        const val YANDEX_MAPS_PACKAGE = "ru.yandex.yandexmaps"
    }
}
