/*
 * Holds the map's LiveData state and a sorted set of status codes that TrackingStatusController
 * reads and writes. Because the set is a TreeSet, duplicates are dropped and codes stay ordered,
 * so its last element is the highest-priority status. panelState forwards each value from
 * vehicleInfoVisible and controlsVisible, so it reflects whichever of the two changed last. The
 * CompositeDisposable is disposed when the view model is cleared.
 */
package ui.map;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.TreeSet;

import androidx.collection.LongSparseArray;

import io.reactivex.disposables.CompositeDisposable;

import ua.in.citybus.model.ArrivalPredictor;
import ua.in.citybus.model.VehicleMarkers;

import app.core.AppPrefs;
import app.core.RefreshableLiveData;

/**
 * Holds the map's LiveData state. statusCodes is a plain set, so every change must be followed by
 * statusCode.refreshAsync() to reach observers.
 */
public class TrackingViewModel extends ViewModel {

    public boolean tutorialShown = false;

    public MutableLiveData<ArrivalPredictor> selectedVehicle;
    public RefreshableLiveData<ArrayList<Long>> selectedRoutes;
    public RefreshableLiveData<LongSparseArray<Integer>> vehicleCounts;
    RefreshableLiveData<Boolean> locationEnabled;
    public RefreshableLiveData<Boolean> controlsVisible;
    VehicleMarkers vehicleMarkers;
    public MediatorLiveData<Boolean> panelState;
    Boolean showStops;
    MutableLiveData<LatLng> cameraTarget;
    RefreshableLiveData<Integer> networkStatus;
    public RefreshableLiveData<Boolean> vehicleInfoVisible;
    public RefreshableLiveData<Boolean> followMode;
    public RefreshableLiveData<Boolean> serverError;
    public RefreshableLiveData<Integer> statusCode;
    TreeSet<Integer> statusCodes;

    public TrackingViewModel() {
        selectedVehicle = new MutableLiveData<>();
        vehicleMarkers = new VehicleMarkers();
        cameraTarget = new MutableLiveData<>();
        // networkStatus starts at 0, which matches none of the explicit cases in the status
        // controller, so if that value reaches it, it is handled as an error.
        networkStatus = new RefreshableLiveData<>(0);
        selectedRoutes = new RefreshableLiveData<>(new ArrayList<>(0));
        vehicleCounts = new RefreshableLiveData<>(new LongSparseArray<>());
        locationEnabled = new RefreshableLiveData<>(false);
        controlsVisible = new RefreshableLiveData<>(true);
        // Read once from preferences at construction and not observed afterwards.
        showStops = AppPrefs.isShowStops();
        vehicleInfoVisible = new RefreshableLiveData<>(false);
        followMode = new RefreshableLiveData<>(false);
        serverError = new RefreshableLiveData<>(false);
        statusCode = new RefreshableLiveData<>(0);
        statusCodes = new TreeSet<>();

        panelState = new MediatorLiveData<>();
        // Both sources write straight into panelState without combining values, so the later
        // update overrides the earlier one.
        panelState.addSource(vehicleInfoVisible, panelState::setValue);
        panelState.addSource(controlsVisible, panelState::setValue);
    }

    /**
     * True when the warning (4) or error (5) code is present; server error (6) is not counted.
     */
    public boolean hasBlockingStatus() {
        return statusCodes.contains(TrackingStatusController.STATUS_WARNING) ||
                statusCodes.contains(TrackingStatusController.STATUS_ERROR);
    }

    /**
     * Adding a code already present or removing one that is absent changes nothing, so callers can
     * repeat a flag safely. Observers are not notified here.
     */
    public void setStatus(int flagId, boolean status) {
        if (status) {
            statusCodes.add(flagId);
        } else {
            statusCodes.remove(flagId);
        }
    }

    private boolean dialogShown;

    /**
     * The like dialog is offered at most once per view model: the first call returns false and
     * marks it shown.
     */
    public boolean isDialogShown() {
        boolean shown = dialogShown;
        dialogShown = true;
        return shown;
    }

    /**
     * Anything added here is disposed with the view model in onCleared.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCleared() {
        disposables.dispose();
        super.onCleared();
    }
}
