// Stand-in for Google Places (the Places service can't be had here): address search hands on to Android's Geocoder;
// where the Geocoder has nothing, requests answer that the service is unavailable.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String id = UUID.randomUUID().toString();

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }

    @Override
    public String toString() {
        return id;
    }
}
