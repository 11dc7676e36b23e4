// Stand-in for Google Places (the Places service can't be had here): address search hands on to Android's Geocoder;
// where the Geocoder has nothing, requests answer that the service is unavailable.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final RectangularBounds locationRestriction;

    private FindAutocompletePredictionsRequest(String query, RectangularBounds locationRestriction) {
        this.query = query;
        this.locationRestriction = locationRestriction;
    }

    public String getQuery() {
        return query;
    }

    public RectangularBounds getLocationRestriction() {
        return locationRestriction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String query;
        private RectangularBounds locationRestriction;

        public Builder setLocationRestriction(RectangularBounds bounds) {
            locationRestriction = bounds;
            return this;
        }

        /**
         * The country, type filter and session token are dropped in this stub, and build keeps
         * only the query and bounds, unlike the Places SDK request, which carries them.
         */
        public Builder setCountry(String country) {
            return this;
        }

        public Builder setTypeFilter(TypeFilter filter) {
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken token) {
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(query, locationRestriction);
        }
    }
}
