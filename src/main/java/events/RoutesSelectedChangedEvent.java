/*
 * Stores a route id list exactly as given; getRouteIds and getRoutes both return that same list,
 * so a change made through either is seen by every holder.
 */
package events;

import java.util.ArrayList;

/**
 * The current route selection, posted sticky so that a new subscriber starts from it.
 */
public class RoutesSelectedChangedEvent {

    private final ArrayList<Long> routeIds;

    public RoutesSelectedChangedEvent(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;
    }

    public ArrayList<Long> getRouteIds() {
        return routeIds;
    }

    public ArrayList<Long> getRoutes() {
        return routeIds;
    }
}
