// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static MapKit instance;

    private MapKitFactory() {
    }

    // The stand-in loads no tiles, so the key is not used.
    public static void setApiKey(String apiKey) {
    }

    public static void initialize(Context context) {
    }

    public static synchronized MapKit getInstance() {
        if (instance == null) {
            instance = new MapKit();
        }
        return instance;
    }
}
