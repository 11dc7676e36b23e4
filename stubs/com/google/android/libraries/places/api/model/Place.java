// Stand-in for Google Places (the Places service can't be had here): address search hands on to Android's Geocoder;
// where the Geocoder has nothing, requests answer that the service is unavailable.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    /**
     * Only NAME and LAT_LNG exist here, and no name is kept.
     */
    public enum Field { NAME, LAT_LNG }

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
