// Stand-in for Yandex MapKit (com.yandex.android:maps.mobile), which no registry serves: a plain
// replacement with only the members this project calls. No rendering, no network.
package com.yandex.mapkit.map;

// The stand-in has no gestures, so every camera update comes from the application.
public enum CameraUpdateReason { APPLICATION }
