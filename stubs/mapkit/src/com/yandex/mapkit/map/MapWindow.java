// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit.map;

import android.content.Context;

public final class MapWindow {
    private final Context context;
    private final Map map;

    public MapWindow(Context context, Map map) {
        this.context = context;
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    /** Stand-in only: the context of the map view, for the user location layer. */
    public Context getContext() {
        return context;
    }
}
