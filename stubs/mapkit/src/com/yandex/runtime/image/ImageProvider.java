// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.runtime.image;

import android.content.Context;

// Nothing is drawn, so the image is never loaded.
public class ImageProvider {
    private ImageProvider() {
    }

    public static ImageProvider fromResource(Context context, int resourceId) {
        return new ImageProvider();
    }
}
