// Stand-in for Google Maps' PatternItem (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    protected PatternItem(float length) {
        this.length = length;
    }
}
