// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit;

public final class Animation {
    public enum Type { SMOOTH }

    private final float duration;

    public Animation(Type type, float duration) {
        this.duration = duration;
    }

    /** Seconds. */
    public float getDuration() {
        return duration;
    }
}
