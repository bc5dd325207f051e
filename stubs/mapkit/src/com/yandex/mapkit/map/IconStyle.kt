// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit.map

// The project sets the scale both ways: IconStyle().setScale(0.5f) as a fluent call, and
// IconStyle().apply { scale = 0.45f } as a property.
class IconStyle {
    var scale: Float? = null

    fun setScale(scale: Float): IconStyle {
        this.scale = scale
        return this
    }
}
