// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public final class PlacemarkMapObject extends MapObject {
    private final Point geometry;

    PlacemarkMapObject(Point geometry) {
        this.geometry = geometry;
    }

    public Point getGeometry() {
        return geometry;
    }

    /**
     * Stand-in only (the real placemark is tapped on screen): passes a tap on this placemark to its
     * tap listeners in the order they were added, until one consumes it. Returns whether one did.
     */
    public boolean tap() {
        for (MapObjectTapListener listener : tapListeners) {
            if (listener.onMapObjectTap(this, geometry)) {
                return true;
            }
        }
        return false;
    }
}
