// Stand-in for the Google Maps SDK's OnMapReadyCallback (Google Play services are not on these machines).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
