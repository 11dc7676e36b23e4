// Stand-in for Google Maps' BitmapDescriptorFactory (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Only fromBitmap exists here; the Maps SDK's factory also builds descriptors from resources
     * and default markers.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // The caller may recycle its bitmap right after, so the descriptor keeps a copy.
        return new BitmapDescriptor(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }
}
