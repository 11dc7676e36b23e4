// Stand-in for the Google Maps SDK's Gap pattern item (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /**
     * Negative lengths are kept here; the Maps SDK clamps them to zero.
     */
    public Gap(float length) {
        super(length);
    }
}
