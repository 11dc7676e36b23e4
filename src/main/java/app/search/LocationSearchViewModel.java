/*
 * Holds the state of a two-point location search: the two marker positions and their
 * reverse-geocoded addresses, the search radius, the camera position and the Places autocomplete
 * session. Searches are limited per rolling day. Each ended session adds a timestamp that is saved
 * through AppPrefs, and canSearch compares the number of stored timestamps with a
 * remote-configured limit. Reverse-geocoding calls run as subscriptions kept in one
 * CompositeDisposable, so they are dropped when the model is cleared.
 */
package app.search;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.RefreshableLiveData;
import app.core.RemoteConfigValues;

public class LocationSearchViewModel extends ViewModel {

    private CompositeDisposable disposables = new CompositeDisposable();

    AutocompleteSessionToken sessionToken;
    /**
     * The open Places session, set when the address-search row starts one and cleared with it:
     * while it is set, address predictions follow the stops.
     */
    AutocompleteSessionToken activeSessionToken;
    private RefreshableLiveData<ArrayList<Long>> searchTimes;
    RefreshableLiveData<Integer> searchRadius;
    MutableLiveData<LatLng> positionA;
    MutableLiveData<LatLng> positionB;
    RefreshableLiveData<String> addressA;
    RefreshableLiveData<String> addressB;
    RefreshableLiveData<CameraPosition> cameraPosition;

    public LocationSearchViewModel() {
        super();
        positionA = new MutableLiveData<>();
        positionB = new MutableLiveData<>();
        addressA = new RefreshableLiveData<>("");
        addressB = new RefreshableLiveData<>("");
        searchTimes = new RefreshableLiveData<>(AppPrefs.getSearchTimestamps());
        searchRadius = new RefreshableLiveData<>(AppPrefs.getSearchRadius());
        cameraPosition = new RefreshableLiveData<>(AppPrefs.getInitialCameraPosition());
    }

    /**
     * Marker id 0 selects addressA; any other id, not only 1, selects addressB.
     */
    private void setAddress(int position, String address) {
        (position == 0 ? addressA : addressB).setValue(address);
    }

    /**
     * Reverse-geocoding failures are dropped, so the address keeps its previous value.
     */
    private static void onError(Throwable exception) {
        // nothing to do
    }

    /**
     * Drops entries older than 24 hours before adding the current time, so the list holds only the
     * last day's searches. The pruned list is both published and saved, so it outlasts the
     * process.
     */
    private void recordSearch() {
        ArrayList<Long> timestamps = searchTimes.getValue();
        Iterator<Long> iterator = timestamps.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) {
                iterator.remove();
            }
        }
        timestamps.add(System.currentTimeMillis());
        searchTimes.setValue(timestamps);
        AppPrefs.setSearchTimestamps(timestamps);
    }

    /**
     * The count still includes entries older than a day until the next recordSearch prunes them.
     * With a limit of 5 and five stored entries, this returns false.
     */
    boolean canSearch() {
        return RemoteConfigValues.isSearchSuggestsEnabled() &&
                searchTimes.getValue().size() < RemoteConfigValues.getSearchSuggestsLimit();
    }

    void resolveAddress(LatLng position, final int markerId) {
        disposables.add(CityBusUtils.reverseGeocode(position)
                .subscribe(address -> setAddress(markerId, address),
                        LocationSearchViewModel::onError));
    }

    /**
     * Reuses one token until resetSession, so repeated calls within a session share it. Each call
     * also marks that token as the active one.
     */
    AutocompleteSessionToken getSessionToken() {
        if (sessionToken == null) {
            sessionToken = AutocompleteSessionToken.newInstance();
        }
        activeSessionToken = sessionToken;
        return sessionToken;
    }

    void resetSession() {
        sessionToken = null;
        activeSessionToken = null;
        recordSearch();
    }

    /**
     * Counts a session that is still open when the model goes away, since resetSession was never
     * called for it. Clearing the disposables stops pending geocode callbacks from writing to this
     * model.
     */
    @Override
    protected void onCleared() {
        if (sessionToken != null) {
            recordSearch();
        }
        disposables.clear();
        super.onCleared();
    }
}
