/*
 * An immutable carrier whose three values are fixed in the constructor and returned unchanged by
 * its getters.
 */
package events;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The visible map area after the camera settled: whether vehicles are polled by area, and whether
 * the poll restarts at once.
 */
public class BoundsChangedEvent {

    private final LatLngBounds bounds;
    /**
     * Exposed by isShown. When false, vehicles are not polled by area.
     */
    private final boolean show;
    /**
     * Exposed by isForced. When true, the poll restarts at once.
     */
    private final boolean force;

    public BoundsChangedEvent(LatLngBounds bounds, boolean show, boolean force) {
        this.bounds = bounds;
        this.show = show;
        this.force = force;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isShown() {
        return show;
    }

    public boolean isForced() {
        return force;
    }
}
