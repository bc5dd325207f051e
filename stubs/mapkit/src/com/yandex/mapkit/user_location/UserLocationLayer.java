// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit.user_location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.MapWindow;

// The user's position is the last known location of the device's enabled location providers.
public final class UserLocationLayer {
    private final MapWindow mapWindow;
    private boolean visible;

    public UserLocationLayer(MapWindow mapWindow) {
        this.mapWindow = mapWindow;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // The stand-in never sets an anchor, so there is none to reset.
    public void resetAnchor() {
    }

    /** The current camera aimed at the user's position, or null while that position is unknown. */
    public CameraPosition cameraPosition() {
        LocationManager locationManager = (LocationManager) mapWindow.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    CameraPosition camera = mapWindow.getMap().getCameraPosition();
                    return new CameraPosition(new Point(location.getLatitude(), location.getLongitude()),
                            camera.getZoom(), camera.getAzimuth(), camera.getTilt());
                }
            }
        } catch (SecurityException e) {
            // No location permission: the position stays unknown.
        }
        return null;
    }
}
