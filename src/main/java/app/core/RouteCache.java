/*
 * Keeps a per-instance cache of routes loaded from BusRepository, keyed by id. On first load each
 * route gets its stored permanent colour index from AppPrefs and the marker colour. dropUnselected
 * evicts given ids and re-saves the application's route selection when needed.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;

public class RouteCache {

	private final BusRepository repository;
	private final LongSparseArray<Route> routeCache = new LongSparseArray<>();

	public RouteCache(BusRepository repository) {
		this.repository = repository;
	}

	public Route getRoute(Long routeId) {
		// Only found routes are cached, so a null result is looked up in the repository again on
		// the next call.
		if (routeCache.indexOfKey(routeId) < 0) {
			Route route = repository.findRoute(routeId);
			if (route != null) {
				int permanentColor = AppPrefs.getRouteColor(routeId);
				if (permanentColor >= 0) {
					route.setPermanentColorIndex(permanentColor);
				}
				// The colour is set on every first load, even when a permanent colour index was
				// applied above.
				route.setColor(androidx.core.content.ContextCompat.getColor(CityBusApplication.getInstance(), R.color.markerColor));
				routeCache.put(routeId, route);
			}
			return route;
		} else {
			return routeCache.get(routeId);
		}
	}

	public void clear() {
		routeCache.clear();
	}

	/**
	 * Mutates the caller's list: after eviction it keeps only ids that are still selected. If any
	 * remain, the current selection is saved again through the application.
	 */
	public void dropUnselected(List<Long> timestampRoutes) {
		for (Long routeId : timestampRoutes) {
			routeCache.remove(routeId);
		}
		ArrayList<Long> selectedRoutes = CityBusApplication.getInstance().getSelectedRoutes();
		timestampRoutes.retainAll(selectedRoutes);
		if (!timestampRoutes.isEmpty()) {
			CityBusApplication.getInstance().saveSelectedRoutes(selectedRoutes);
		}
	}
}
