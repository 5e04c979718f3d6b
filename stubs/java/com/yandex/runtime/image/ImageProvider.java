// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

import java.util.UUID;

public class ImageProvider {
    private final Bitmap image;
    private final boolean cacheable;
    private final String id;

    private ImageProvider(Bitmap image, boolean cacheable, String id) {
        this.image = image;
        this.cacheable = cacheable;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap, false, UUID.randomUUID().toString());
    }

    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider(bitmap, cacheable, id);
    }
}
