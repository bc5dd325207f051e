// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public final class MapKit {
    MapKit() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public UserLocationLayer createUserLocationLayer(MapWindow mapWindow) {
        return new UserLocationLayer(mapWindow);
    }
}
