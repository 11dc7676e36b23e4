// Stand-in for the Google Maps SDK's Dash pattern item (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    /**
     * Negative lengths are kept here; the Maps SDK clamps them to zero.
     */
    public Dash(float length) {
        super(length);
    }
}
