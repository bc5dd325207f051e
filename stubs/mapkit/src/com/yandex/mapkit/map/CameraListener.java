// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit.map;

public interface CameraListener {
    void onCameraPositionChanged(Map map, CameraPosition cameraPosition,
                                 CameraUpdateReason cameraUpdateReason, boolean finished);
}
