// Stand-in for Google Places (the Places service can't be had here): address search hands on to Android's Geocoder;
// where the Geocoder has nothing, requests answer that the service is unavailable.
package com.google.android.libraries.places.api.model;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getPrimaryText(CharacterStyle style) {
        // The style is ignored and plain text returned, while Places marks the matched parts with
        // it.
        return primaryText;
    }

    public CharSequence getSecondaryText(CharacterStyle style) {
        return secondaryText;
    }
}
