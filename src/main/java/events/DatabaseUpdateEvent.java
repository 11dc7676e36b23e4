/*
 * Copies the given ids into its own list, so later changes to the caller's list do not show in the
 * event. A null list throws.
 */
package events;

import java.util.ArrayList;
import java.util.List;

/**
 * Posted after a city database download or upgrade with the ids of the routes that changed.
 */
public class DatabaseUpdateEvent {

    public final ArrayList<Long> routeIds;

    public DatabaseUpdateEvent(List<Long> routeIds) {
        this.routeIds = new ArrayList<>(routeIds);
    }
}
