// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit.map;

public enum CameraUpdateSource { APPLICATION }
