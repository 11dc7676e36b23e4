/*
 * Shared base for vehicle updaters: holds the API client, a container of running subscriptions,
 * the listener that receives results and a running flag. start() only raises the flag and leaves
 * the requests to subclasses. stop() lowers the flag and clears the container, which cancels
 * whatever subclasses added.
 */
package ua.in.citybus.networking;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.Vehicle;

public abstract class BaseUpdater
{
    ApiClient retrofit;
    /**
     * Subclasses add their subscriptions here; clear() in stop() disposes them but leaves the
     * container usable for the next start().
     */
    io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    UpdateListener listener;
    private boolean running = false;

    /**
     * Edges of the map area as strings; all null means no area is sent.
     */
    static class BoundsParams {
        String north;
        String east;
        String south;
        String west;

        BoundsParams(String north, String east, String south, String west) {
            this.north = north;
            this.east = east;
            this.south = south;
            this.west = west;
        }
    }

    public interface UpdateListener {
        void onStarted();
        void onFailure();
        void onSuccess(List<Vehicle> vehicles);
        void onHttpError(int code);
    }

    BaseUpdater(UpdateListener listener)
    {
        this.listener = listener;
    }

    public boolean isRunning() { return running; }

    public abstract void updateBounds(LatLngBounds visibleBounds, boolean show, boolean forceUpdate);

    public void setListener(UpdateListener newListener)
    {
        listener = newListener;
    }

    public abstract void updateIds(ArrayList<Long> newIds);

    public void start()
    {
        running = true;
    }

    /**
     * The flag drops before clear(), so a following start() passes its isRunning check.
     */
    public void stop()
    {
        running = false;
        disposables.clear();
    }
}
