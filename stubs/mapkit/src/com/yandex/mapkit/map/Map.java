// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public final class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapObjectCollection mapObjects = new MapObjectCollection();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final List<InputListener> inputListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new Point(0.0, 0.0), 0f, 0f, 0f);

    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    /** Stand-in only: MapView creates its map. */
    public Map() {
    }

    public MapObjectCollection getMapObjects() {
        return mapObjects;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void move(CameraPosition position) {
        cameraPosition = position;
        notifyCameraListeners();
    }

    // The camera reaches the position once the animation's duration has passed on the main looper;
    // then the listeners hear of it as finished and the callback, if any, is called.
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        handler.postDelayed(() -> {
            cameraPosition = position;
            notifyCameraListeners();
            if (callback != null) {
                callback.onMoveFinished(true);
            }
        }, (long) (animation.getDuration() * 1000));
    }

    private void notifyCameraListeners() {
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, cameraPosition, CameraUpdateReason.APPLICATION, true);
        }
    }

    public void addCameraListener(CameraListener listener) {
        cameraListeners.add(listener);
    }

    public void addInputListener(InputListener listener) {
        inputListeners.add(listener);
    }

    /** Stand-in only: a tap on the map view, at the camera's target. */
    public void tap() {
        for (InputListener listener : new ArrayList<>(inputListeners)) {
            listener.onMapTap(this, cameraPosition.getTarget());
        }
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
