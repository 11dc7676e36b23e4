// Stand-in for Google Places (the Places service can't be had here): its requests answer that the service is unavailable.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.Collections;
import java.util.List;

public final class FindAutocompletePredictionsResponse {
    public List<AutocompletePrediction> getAutocompletePredictions() {
        return Collections.emptyList();
    }
}
