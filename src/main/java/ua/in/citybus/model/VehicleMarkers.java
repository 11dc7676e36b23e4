package ua.in.citybus.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.MapMarkerIcon;
import app.core.RouteCache;

/**
 * Base component for putting {@linkplain VehicleMarker VehicleMarkers} on map, managing icon recycling,
 * and feeding data to each VehicleMarker
 */
public class VehicleMarkers {
	/**
	 * Keyed by vehicle id. The icon maps below are keyed by route id.
	 */
	private final androidx.collection.LongSparseArray<VehicleMarker> markers = new androidx.collection.LongSparseArray<>();
	private final androidx.collection.LongSparseArray<Bitmap> plainIcons = new androidx.collection.LongSparseArray<>();
	private final androidx.collection.LongSparseArray<Bitmap> highlightIcons = new androidx.collection.LongSparseArray<>();
	private final ArrayList<Long> routeIds = new ArrayList<>();
	private boolean compactMode = false, hasFavorite;
	private MapMarkerIcon iconFactory;
	private float zoom;
	private LatLngBounds viewBounds;
	private long selectedVehicleId = 0L;

	/**
	 * Expands bounds by 25% from every side
	 *
	 * @param oldBounds bounds to expand
	 * @return new bounds
	 */
	public static LatLngBounds expandBounds(LatLngBounds oldBounds) {
		// Each side grows by a quarter of the span, so the span becomes 1.5 times larger. Latitude
		// 50.0 to 50.4 becomes 49.9 to 50.5.
		double latDelta = (oldBounds.northeast.latitude - oldBounds.southwest.latitude) * .25;
		double lngDelta = (oldBounds.northeast.longitude - oldBounds.southwest.longitude) * .25;
		return oldBounds.including(new LatLng(oldBounds.northeast.latitude + latDelta, oldBounds.northeast.longitude + lngDelta))
				.including(new LatLng(oldBounds.southwest.latitude - latDelta, oldBounds.southwest.longitude - lngDelta));
	}

	/**
	 * Returns icon for route specified. Recycles existing bitmap or creates new one
	 *
	 * @param routeId     ID of route
	 * @param lowFloor    whether the highlighted (low-floor) icon variant is needed
	 * @return bitmap icon
	 */
	private Bitmap getIcon(Long routeId, boolean lowFloor) {
		androidx.collection.LongSparseArray<Bitmap> icons = lowFloor ? highlightIcons : plainIcons;
		Bitmap icon = icons.get(routeId);
		if (icon == null) {
			// Icons created here use color index -1, the same index given to routes dropped from
			// the list.
			getIconFactory().applyColorIndex(-1);
			if (lowFloor) {
				icon = getIconFactory().renderLabelWithColor(getRouteName(routeId), -2659);
				highlightIcons.put(routeId, icon);
			} else {
				icon = getIconFactory().renderLabel(getRouteName(routeId));
				plainIcons.put(routeId, icon);
			}
		}
		return icon;
	}

	/**
	 * Returns instance of icon factory
	 *
	 * @return initialized icon factory
	 */
	private MapMarkerIcon getIconFactory() {
		if (iconFactory == null) {
			iconFactory = new MapMarkerIcon(CityBusApplication.getInstance());
		}
		return iconFactory;
	}

	/**
	 * Pulls name from route cache, that will be used to render new icon
	 *
	 * @param routeId ID of route
	 * @return name of route
	 */
	private String getRouteName(Long routeId) {
		Route route = CityBusApplication.getInstance().getRouteCache().getRoute(routeId);
		// A route missing from the cache gets an empty label.
		return route == null ? "" : route.getName();
	}

	/**
	 * Refreshes icons of all markers
	 */
	private void refreshIcons() {
		Route route;
		ArrivalPredictor predictor;
		VehicleMarker marker;
		// Must be recomputed before setFollowing below reads it.
		hasFavorite = anyFavorite(routeIds);

		for (int i = 0; i < markers.size(); i++) {
			marker = markers.valueAt(i);
			predictor = marker.getVehicle();
			route = predictor.getRoute();
			marker.setIcon(getIcon(route.getId(), predictor.isLowFloor()));
			marker.setFollowing(!hasFavorite || route.isSelected());
			com.google.android.gms.maps.model.Marker googleMarker = marker.getMarker();
			if (googleMarker != null) googleMarker.setZIndex(zIndex(predictor));
		}

	}

	/**
	 * Returns depth of specific marker
	 *
	 * @param arrivalPredictor marker on map
	 * @return depth value
	 */
	private float zIndex(ArrivalPredictor arrivalPredictor) {
		Route route = arrivalPredictor.getRoute();
		int index = routeIds.indexOf(route.getId());
		// Layering: the selected key adds 10000, a selected route adds 1000, then list order. With
		// 5 routes, index 0 gets 5 and index 4 gets 1. Routes not in the list get 0 whatever the
		// bonuses.
		int z = route.isSelected() ? 1000 : 0;
		if (arrivalPredictor.getVehicleId() == selectedVehicleId) {
			z += 10000;
		}
		// reverse z-index to maintain initial order
		return index >= 0 ? z + routeIds.size() - index : 0;
	}

	/**
	 * Checks if there's at least one favorite route
	 *
	 * @param routeIds routes to check
	 * @return <b>true</b> if there's favorite route, false otherwise
	 */
	private boolean anyFavorite(ArrayList<Long> routeIds) {
		if (AppPrefs.isQuickFiltersEnabled()) {
			Route route;
			// The loop body runs once; the break ends it.
			for (RouteCache cache = CityBusApplication.getInstance().getRouteCache(); ; ) {
				for (Long id : routeIds) {
					if ((route = cache.getRoute(id)) != null && route.isSelected()) {
						return true;
					}
				}

				break;
			}
		}
		return false;
	}

	/**
	 * Pulls routes by their ID from cache, and creates new {@link ArrivalPredictor vehicle}
	 *
	 * @param vehicle vehicle data
	 * @param googleMap map instance
	 * @param currentTime current timestamp
	 */
	private void addMarker(Vehicle vehicle, com.google.android.gms.maps.GoogleMap googleMap, long currentTime) {
		// set time for vehicles without timestamp
		if (vehicle.getTimeMs() == 0) vehicle.setTimeMs(currentTime - 5000);
		// create vehicle
		Route route = CityBusApplication.getInstance().getRouteCache().getRoute(vehicle.getRouteId());
		// Vehicles whose route is not cached get no marker, so the next update tries to add them
		// again.
		if (route != null) {
			ArrivalPredictor predictor = new ArrivalPredictor(vehicle);
			long routeId = route.getId();
			predictor.setRoute(route);
			VehicleMarker marker = new VehicleMarker(predictor);
			// add icon, add marker
			Bitmap icon = getIcon(routeId, predictor.isLowFloor());
			com.google.android.gms.maps.model.Marker googleMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
					.rotation(AppPrefs.isSmoothAnimationEnabled() ? 0.000000001f : 0)
					.position(predictor.getPosition())
					.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon))
					.anchor(.5f, .5f)
					.zIndex(zIndex(predictor)));
			googleMarker.setTag(predictor);
			// attachMarker must come first, because refreshIcon in setIcon returns early without a
			// map marker.
			marker.attachMarker(googleMarker);
			marker.setFollowing(!hasFavorite || route.isSelected());
			marker.setIcon(icon);
			// set data and store vehicle
			marker.update(vehicle);
			// Stored only after update has stamped and applied the data.
			markers.put(vehicle.getId(), marker);
		}
	}

	/**
	 * Marks the marker stored under the given key as selected and unmarks the previous one.
	 *
	 * @param vehicleId key of the marker to select, <b>0</b> to clear the selection
	 */
	public void selectVehicle(long vehicleId) {
		// The previous selection is cleared first. Passing 0 only clears it.
		final long previousID = selectedVehicleId;
		selectedVehicleId = vehicleId;
		VehicleMarker marker = markers.get(previousID);

		// refresh icons
		if (marker != null && marker.getMarker() != null) {
			marker.selected = false;
			marker.getMarker().setZIndex(zIndex(marker.getVehicle()));
			marker.refreshIcon();
		}
		if ((marker = markers.get(vehicleId)) != null && marker.getMarker() != null) {
			marker.selected = true;
			marker.refreshIcon();
			marker.getMarker().setZIndex(zIndex(marker.getVehicle()));
		}
	}

	private void updateRouteIcons(ArrayList<Long> routeIds) {
		int schemeIndex = AppPrefs.getMarkerColoringScheme();
		RouteCache cache = CityBusApplication.getInstance().getRouteCache();
		Route route;

		MapMarkerIcon factory = getIconFactory();
		for (int i = 0, color; i < routeIds.size(); i++) {
			Long routeId = routeIds.get(i);
			if ((route = cache.getRoute(routeId)) != null) {
				// wrap into the color palette
				color = (schemeIndex == 0 ? i : route.getType()) % 12;
				// Colors wrap into a 12-entry palette, so index 14 becomes 2. A permanent color
				// index overrides both list order and route type.
				if (route.getPermanentColorIndex() > -1)
					color = route.getPermanentColorIndex() % 12;
				route.setColor(factory.resolveColor(color));
				factory.applyColorIndex(color);
			}

			Bitmap icon = factory.renderLabel(getRouteName(routeId));
			plainIcons.put(routeId, icon);
			icon = factory.renderLabelWithColor(getRouteName(routeId), -2659);
			highlightIcons.put(routeId, icon);
		}

		// Compares against the old list, so this must run before setRoutes replaces routeIds.
		for (int i = 0; i < this.routeIds.size(); i++) {
			Long oldRouteId = this.routeIds.get(i);

			if (!routeIds.contains(oldRouteId)) {
				Bitmap icon = plainIcons.get(oldRouteId);

				if (icon != null) {
					icon.recycle();
					plainIcons.remove(oldRouteId);
				}

				if ((icon = highlightIcons.get(oldRouteId)) != null) {
					icon.recycle();
					highlightIcons.remove(oldRouteId);
				}

				if ((route = cache.getRoute(oldRouteId)) != null) {
					route.setColor(factory.resolveColor(-1));
					route.setSelected(false);
				}
			}
		}
	}

	/**
	 * Releases all markers. See {@link VehicleMarker#release() release}.
	 */
	public void releaseAll() {
		for (int i = 0; i < markers.size(); i++) {
			markers.valueAt(i).release();
		}
	}

	/**
	 * Computes count of markers by routes
	 *
	 * @return list of route IDs with related marker count
	 */
	public androidx.collection.LongSparseArray<Integer> countByRoute() {
		androidx.collection.LongSparseArray<Integer> result = new androidx.collection.LongSparseArray<>();
		int counter;
		long routeId;
		for (int i = 0; i < markers.size(); i++) {
			routeId = markers.valueAt(i).getVehicle().getRoute().getId();
			Integer temp = result.get(routeId);
			counter = 1 + (temp != null ? temp : 0);
			result.put(routeId, counter);
		}
		return result;
	}

	/**
	 * Callback for bearing update
	 *
	 * @param newBearing map's new bearing
	 */
	public void onBearingChanged(float newBearing) {
		if (VehicleMarker.setBearingIfChanged(newBearing)) {
			for (int i = 0; i < markers.size(); i++) {
				markers.valueAt(i).refreshIcon();
			}
		}
	}

	/**
	 * Sets new list of routes.
	 *
	 * @param newRoutes array of IDs of selected routes
	 */
	public void setRoutes(ArrayList<Long> newRoutes) {
		// Icons are built against the old list, stale markers are removed against the new one,
		// then the remaining markers get their icons.
		updateRouteIcons(newRoutes);
		routeIds.clear();
		routeIds.addAll(newRoutes);
		removeStale(false);
		refreshIcons();
	}

	/**
	 * Processes and displays received {@link List list} of {@linkplain Vehicle vehicles}
	 *
	 * @param data      new list of vehicles
	 * @param googleMap map instance
	 */
	public void updateVehicles(List<Vehicle> data, com.google.android.gms.maps.GoogleMap googleMap) {
		// time-filter vehicles
		final int timeFilterThreshold = AppPrefs.getTimeFilterThresholdMs();
		final long currentTime = CityBusUtils.currentServerTime();
		for (int i = 0; i < data.size(); i++) {
			Vehicle vehicle = data.get(i);
			long vehicleId = vehicle.getId();
			boolean exists = this.markers.indexOfKey(vehicleId) >= 0;

			// Vehicles without a timestamp are kept and stamped on add or update. Others must be
			// newer than the threshold.
			if (vehicle.getTimeMs() == 0 || currentTime - vehicle.getTimeMs() < timeFilterThreshold) {
				if (!exists) {
					addMarker(vehicle, googleMap, currentTime);
				} else {
					VehicleMarker marker = this.markers.get(vehicleId);
					if (marker.getVehicle().getRoute().getId() == vehicle.getRouteId()) {
						marker.update(vehicle);
					} else {
						// A route change replaces the marker. addMarker puts a new entry under the
						// same vehicle id, unless the new route is not cached.
						marker.release();
						marker.getVehicle().setRoute(null);
						this.markers.remove(vehicleId);
						addMarker(vehicle, googleMap, currentTime);
					}
				}
			} else if (exists) {
				// Data too old for an existing marker removes it.
				this.markers.get(vehicleId).release();
				this.markers.remove(vehicleId);
			}
		}

		// Also recomputes refresh rates for the markers that remain.
		removeStale(true);
	}

	/**
	 * Redraws all map markers, e.g. when map type changes
	 *
	 * @param googleMap map instance
	 */
	public synchronized void redrawAll(com.google.android.gms.maps.GoogleMap googleMap) {
		for (int i = 0; i < markers.size(); i++) {
			VehicleMarker marker = markers.valueAt(i);
			ArrivalPredictor vehicle = marker.getVehicle();
			// add icon, add marker
			Bitmap icon = getIcon(vehicle.getRoute().getId(), vehicle.isLowFloor());
			com.google.android.gms.maps.model.Marker googleMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
					.rotation(AppPrefs.isSmoothAnimationEnabled() ? 0.000000001f : 0)
					.position(vehicle.getPosition())
					.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon))
					.anchor(.5f, .5f)
					.zIndex(zIndex(vehicle)));
			googleMarker.setTag(vehicle);
			// The old map marker is removed before the new one is attached.
			if (marker.getMarker() != null) marker.getMarker().remove();
			marker.attachMarker(googleMarker);
			marker.setFollowing(!hasFavorite || vehicle.getRoute().isSelected());
			marker.setIcon(icon);
		}
	}

	/**
	 * Gets whether this manager is in compact mode
	 *
	 * @return <b>true</b>, if is in compact mode, <b>false</b> otherwise
	 */
	public boolean isCompact() {
		return compactMode;
	}

	/**
	 * Removes vehicles that are not present in current filter settings
	 *
	 * @param lazyRemove whether to also remove vehicles with outdated data
	 */
	public void removeStale(boolean lazyRemove) {
		final int timeFilterThreshold = AppPrefs.getTimeFilterThresholdMs();
		boolean isNearby;
		for (int j = 0; j < markers.size(); j++) {
			VehicleMarker marker = markers.valueAt(j);
			isNearby = marker.isVisible(viewBounds);
			if (marker.shouldRemove(routeIds, compactMode, isNearby, lazyRemove, timeFilterThreshold)) {
				marker.release();
				// j-- because removing index j shifts the next entry into it.
				markers.removeAt(j--);
			} else {
				marker.updateRefreshRate(isNearby, zoom);
			}
		}
	}

	/**
	 * Sets new camera view params
	 *
	 * @param bounds    current camera bounds
	 * @param zoomLevel current zoom level
	 */
	public void setView(LatLngBounds bounds, float zoomLevel) {
		// Expanded so vehicles just off screen still count as near.
		viewBounds = expandBounds(bounds);
		zoom = zoomLevel;
		compactMode = AppPrefs.shouldTrackAtZoom(zoom);
	}

	/**
	 * Updates following property for all vehicles. Updates favorite routes.
	 */
	public void updateFavorites() {
		hasFavorite = anyFavorite(routeIds);
		for (int i = 0; i < markers.size(); i++) {
			VehicleMarker marker = markers.valueAt(i);
			Route route = marker.getVehicle().getRoute();
			marker.setFollowing(!hasFavorite || route.isSelected());
		}
	}

	/**
	 * Refreshes marker z-index for markers of specific route.
	 *
	 * @param route route to find markers of
	 */
	public void refreshRoute(Route route) {
		for (int j = 0; j < markers.size(); j++) {
			VehicleMarker marker = markers.valueAt(j);
			ArrivalPredictor vehicle = marker.getVehicle();
			if (route.equals(vehicle.getRoute())) {
				com.google.android.gms.maps.model.Marker googleMarker = marker.getMarker();
				if (googleMarker != null) {
					googleMarker.setZIndex(zIndex(vehicle));
				}
			}
		}
	}
}
