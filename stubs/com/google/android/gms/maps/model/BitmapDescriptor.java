// Stand-in for Google Maps' BitmapDescriptor (Google Play services are not on these machines):
// it keeps the bitmap that the stand-in map draws.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The Maps SDK's BitmapDescriptor exposes no bitmap getter.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
