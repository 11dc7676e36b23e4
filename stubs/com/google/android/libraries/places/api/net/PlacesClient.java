// Stand-in for Google Places (the Places service can't be had here): address search hands on to Android's Geocoder;
// where the Geocoder has nothing, requests answer that the service is unavailable.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A prediction's place id is its address line, which fetchPlace looks up again for the position.
 * The app calls both from a background thread, so the Geocoder is asked on the caller's thread.
 */
public class PlacesClient {
    private static final int MAX_PREDICTIONS = 5;

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    /**
     * Unlike the Places SDK, where PlacesClient is an interface got from Places.createClient and
     * the task finishes when the service answers, this stub asks the Geocoder at once and returns
     * a task that is already complete or failed. The bounds' southwest and northeast corners
     * become the Geocoder's lower-left and upper-right limits.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        RectangularBounds bounds = request.getLocationRestriction();
        List<AutocompletePrediction> predictions = new ArrayList<>();
        try {
            for (Address address : answer(geocoder().getFromLocationName(request.getQuery(), MAX_PREDICTIONS,
                    bounds.getSouthwest().latitude, bounds.getSouthwest().longitude,
                    bounds.getNortheast().latitude, bounds.getNortheast().longitude))) {
                String line = address.getAddressLine(0);
                predictions.add(new AutocompletePrediction(line, line,
                        address.getLocality() == null ? "" : address.getLocality()));
            }
        } catch (IOException e) {
            return Tasks.forException(unavailable());
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        try {
            List<Address> found = answer(geocoder().getFromLocationName(request.getPlaceId(), 1));
            if (found.isEmpty()) {
                return Tasks.forException(unavailable());
            }
            Address address = found.get(0);
            return Tasks.forResult(new FetchPlaceResponse(new Place(new LatLng(address.getLatitude(), address.getLongitude()))));
        } catch (IOException e) {
            return Tasks.forException(unavailable());
        }
    }

    private Geocoder geocoder() throws IOException {
        if (!Geocoder.isPresent()) {
            throw new IOException("No geocoder on this device");
        }
        return new Geocoder(context);
    }

    private static List<Address> answer(List<Address> addresses) {
        return addresses == null ? new ArrayList<>() : addresses;
    }

    private static ApiException unavailable() {
        return new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "The Places service is not available"));
    }
}
