/*
 * Carries a status code and a vehicle list. The status-only constructor supplies an empty list, so
 * getVehicles is never null on that path. The second constructor stores whatever list reference it
 * is given.
 */
package events;

import java.util.Collections;
import java.util.List;

import ua.in.citybus.model.Vehicle;

/**
 * The state of the live vehicle poll, as an HTTP-like status code, with the vehicles on success.
 */
public class NetworkStatusEvent {

    private final int statusCode;
    private final List<Vehicle> vehicles;

    public NetworkStatusEvent(int statusCode) {
        // Collections.emptyList is immutable, so adding to the list from this constructor throws
        // UnsupportedOperationException.
        this(statusCode, Collections.emptyList());
    }

    public NetworkStatusEvent(int statusCode, List<Vehicle> vehicles) {
        this.statusCode = statusCode;
        this.vehicles = vehicles;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }
}
