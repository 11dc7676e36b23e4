/*
 * Owns one DetailedViewUpdater, created with this model as its listener, and drives it from bus
 * events. A route selection stops it, replaces its ids and restarts it; bounds changes are passed
 * on; config changes refresh its API URL. Updater callbacks become NetworkStatusEvent posts with
 * HTTP-like codes, and vehicles are attached only on success. Registration on the default EventBus
 * happens in the constructor and ends in onCleared, so events reach the model only during its
 * lifetime.
 */
package ui.map;

import androidx.lifecycle.ViewModel;

import org.greenrobot.eventbus.EventBus;

import events.BoundsChangedEvent;
import events.ConfigChangedEvent;
import events.NetworkStatusEvent;
import events.RoutesSelectedChangedEvent;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.model.Vehicle;
import ua.in.citybus.networking.BaseUpdater;
import ua.in.citybus.networking.DetailedViewUpdater;

/**
 * Turns updater callbacks into NetworkStatusEvent codes posted on the bus.
 */
public class VehicleUpdatesViewModel extends ViewModel implements BaseUpdater.UpdateListener {

    /**
     * The status codes that get posted; 1 is outside the HTTP range and marks a load in progress.
     */
    private static final int HTTP_LOADING = 1;
    private static final int HTTP_OK = 200;
    private static final int HTTP_NO_CONTENT = 204;
    private static final int HTTP_TIMEOUT = 408;
    private static final int HTTP_ERROR = 503;

    /**
     * Declared as BaseUpdater but only ever assigned a DetailedViewUpdater, which the cast in
     * onConfigChangedEvent relies on.
     */
    private BaseUpdater loader;

    public VehicleUpdatesViewModel() {
        loader = new DetailedViewUpdater(this);
        // Registering delivers the sticky route selection immediately, so this has to come after
        // loader is assigned.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onFailure() {
        // Every failure is reported as 408, whatever its cause.
        EventBus.getDefault().post(new NetworkStatusEvent(HTTP_TIMEOUT));
    }

    @Override
    public void onSuccess(List<Vehicle> vehicles) {
        // A null or empty list is reported as 204 without vehicles, so subscribers can tell it
        // apart from a result.
        if (vehicles == null || vehicles.size() == 0) {
            EventBus.getDefault().post(new NetworkStatusEvent(HTTP_NO_CONTENT));
        } else {
            EventBus.getDefault().post(new NetworkStatusEvent(HTTP_OK, vehicles));
        }
    }

    @Override
    public void onStarted() {
        EventBus.getDefault().post(new NetworkStatusEvent(HTTP_LOADING));
    }

    @Override
    public void onHttpError(int code) {
        // The received code is dropped; every HTTP error is posted as 503.
        EventBus.getDefault().post(new NetworkStatusEvent(HTTP_ERROR));
    }

    /**
     * Package-private, so only code in ui.map can start loading directly.
     */
    void startLoading() {
        loader.start();
    }

    public void cancelLoading() {
        loader.stop();
    }

    @Subscribe
    public void onBoundsChangedEvent(BoundsChangedEvent event) {
        // The bounds and the shown and forced flags are passed to the loader unchanged.
        loader.updateBounds(event.getBounds(), event.isShown(), event.isForced());
    }

    @Override
    protected void onCleared() {
        // Unregisters first so no bus event can restart the loader after it is stopped. Clearing
        // the listener drops the loader's reference to this model.
        EventBus.getDefault().unregister(this);
        loader.stop();
        loader.setListener(null);
        super.onCleared();
    }

    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        ((DetailedViewUpdater) loader).refreshApiUrl();
    }

    /**
     * Because it is sticky, the last posted selection is delivered during registration in the
     * constructor, so loading begins with the current routes.
     */
    @Subscribe(sticky = true)
    public void onRoutesSelectedChangedEvent(RoutesSelectedChangedEvent event) {
        // Stop, update and start always run together, so a new selection restarts loading even
        // after cancelLoading has stopped it.
        loader.stop();
        loader.updateIds(event.getRouteIds());
        loader.start();
    }
}
