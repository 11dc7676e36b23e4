// Stand-in for the Google Maps SDK's Dot pattern item (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(0);
    }
}
