/*
 * Stores and reads the app's settings in one static SharedPreferences handle, which init must set
 * before any other method runs, since every accessor reads the prefs field directly. Keys are
 * either global or per-city, and per-city keys are built by cityKey as "city_" plus the id plus a
 * suffix; withCityPrefix fills in the id stored under "city_id". Getters supply defaults when a
 * key is absent. Several numeric choices are stored as strings and parsed with Integer.parseInt.
 * Route colours are kept as a per-city JSON map mirrored in an in-memory cache, and every city
 * switch clears that cache.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.ApiKeyHasher;
import ua.in.citybus.model.City;

public abstract class AppPrefs {

	private static SharedPreferences prefs;
	/**
	 * Filled on first use and then reused until the city changes. setRouteColor writes through this
	 * same map, so the map and the stored JSON stay in step.
	 */
	private static HashMap<Long, Integer> routeColorsCache;

	/**
	 * The value is stored as a string, which setMapType matches, so a non-numeric stored string
	 * makes parseInt throw NumberFormatException.
	 */
	public static int getMapType() {
		String type = prefs.getString("map_type", null);
		return type == null ? 1 : Integer.parseInt(type); // default is MAP_TYPE_NORMAL
	}

	/**
	 * A negative value removes the route's entry, which getRouteColor then reports as -1. The
	 * whole map is re-serialised and written under the current city's key each time.
	 */
	public static void setRouteColor(long routeId, int value) {
		HashMap<Long, Integer> map = getRouteColorMap();
		if (value >= 0) {
			map.put(routeId, value);
		} else {
			map.remove(routeId);
		}
		String json = CityBusApplication.getGson().toJson(map);
		prefs.edit().putString(withCityPrefix("_permanent_route_colors"), json).apply();
	}

	public static int getMarkerColoringScheme() {
		String type = prefs.getString("marker_coloring_scheme", null);
		return type == null ? 0 : Integer.parseInt(type);
	}

	/**
	 * Must run before any other accessor. Each default below is written only when its key is
	 * absent, so existing user choices survive. All the writes share one editor that is applied
	 * once, and only if something was added.
	 */
	public static void init(SharedPreferences prefs) {
		AppPrefs.prefs = prefs;
		boolean hasChanged = false;

		if (!hasCity()) {
			// The city id is set before the migration because migrateLegacyMapCamera builds its
			// keys with withCityPrefix, so the legacy values land under city 10's keys.
			setCityId(10L);
			migrateLegacyMapCamera();
		}

		SharedPreferences.Editor e = prefs.edit();

		if (!prefs.contains("app_style")) {
			e.putString("app_style", Build.VERSION.SDK_INT >= 21 ? "1" : "0");
			hasChanged = true;
		}

		if (!prefs.contains("smooth_animation_enabled")) {
			// The default depends on the value CityBusUtils.getDensity returns: 2.0 or more turns
			// smooth animation on.
			e.putBoolean("smooth_animation_enabled", CityBusUtils.getDensity(null) >= 2.0f);
			hasChanged = true;
		}

		if (!prefs.contains("whats_new_version")) {
			// users who haven't seen the tutorial skip the current what's new
			int whatsNewVal = prefs.contains("tutorial") ? 0 :
					CityBusApplication.getInstance().getResources().getInteger(R.integer.whats_new_version);
			e.putInt("whats_new_version", whatsNewVal);
			hasChanged = true;
		}

		if (hasChanged) {
			e.apply();
		}
	}

	public static boolean isMarkerPointerEnabled() {
		return prefs.getBoolean("marker_pointer_enabled", false);
	}

	/**
	 * Stored as a comma-joined string under the current city, for example [3, 7] becomes "3,7",
	 * and getSelectedRouteIds parses it back.
	 */
	public static void setSelectedRouteIds(List<Long> routeIds) {
		prefs.edit().putString(withCityPrefix("_routes_ids_selected"), TextUtils.join(",", routeIds)).apply();
	}

	public static float getMarkerRingWidth() {
		return prefs.getFloat("marker_ring_width", 2.5f);
	}

	public static void setSearchRadius(int radius) {
		prefs.edit().putInt("search_radius_value", radius).apply();
	}

	public static int getMarkerSize() {
		return prefs.getInt("marker_size", 28);
	}

	/**
	 * Only the timestamps are stored; getSearchTimestamps filters out entries older than 24 hours
	 * when it reads them back.
	 */
	public static void setSearchTimestamps(List<Long> value) {
		prefs.edit().putString("search_timestamps", TextUtils.join(",", value)).apply();
	}

	public static float getMarkerSpeedMultiplier() {
		return prefs.getFloat("marker_speed_multiplier", 2.0f);
	}

	public static void setSearchVehicleTypes(Set<String> value) {
		prefs.edit().putStringSet("search_vehicle_types", value).apply();
	}

	public static int getMarkerZeroSpeedAngle() {
		return prefs.getInt("marker_zero_speed_angle", 5);
	}

	public static void setStopsSmartHintEnabled(boolean value) {
		prefs.edit().putBoolean("stops_smart_hint_enabled", value).apply();
	}

	public static boolean isMultiplePathsEnabled() {
		return prefs.getBoolean("multiple_paths_enabled", true);
	}

	public static void setTutorialShown(boolean value) {
		prefs.edit().putBoolean("tutorial", value).apply();
	}

	public static boolean isPathsAutoShow() {
		return prefs.getBoolean("paths_auto_show", false);
	}

	public static void setUserName(String value) {
		prefs.edit().putString("user_name", value).apply();
	}

	/**
	 * Returns -1 when the route has no stored colour, and RouteCache only applies values of 0 or
	 * more.
	 */
	public static int getRouteColor(long routeId) {
		Integer val = getRouteColorMap().get(routeId);
		return val == null ? -1 : val;
	}

	public static void setToken(String value) {
		prefs.edit().putString("token", value).apply();
	}

	@SuppressWarnings("unchecked")
	private static HashMap<Long, Integer> getRouteColorMap() {
		if (routeColorsCache == null) {
			try {
				String json = prefs.getString(withCityPrefix("_permanent_route_colors"), "{}");
				routeColorsCache = (HashMap<Long, Integer>) CityBusApplication.getGson().fromJson(json,
						new com.google.gson.reflect.TypeToken<HashMap<Long, Integer>>() {
						}.getType());
			} catch (Exception ignored) {
			} finally {
				if (routeColorsCache == null) {
					routeColorsCache = new HashMap<>();
				}
			}
		}
		return routeColorsCache;
	}

	public static boolean isCitiesUpdateDue() {
		// The threshold is one day, 86,400,000 ms. A missing timestamp reads as 0, so a first run
		// is always due.
		return prefs.getLong("cities_last_checked", 0) + 1000L * 60 * 60 * 24 < System.currentTimeMillis();
	}

	public static boolean isQuickFiltersEnabled() {
		return prefs.getBoolean("quick_filters_enabled", false);
	}

	/**
	 * Id 0 never shows. An id different from the last one shown for that city always shows. The
	 * same id shows again only after interval seconds, so interval 3600 waits 3,600,000 ms after
	 * setBroadcastShown.
	 */
	public static boolean shouldShowBroadcast(int id, int interval, long cityId) {
		if (id == 0) {
			return false;
		}

		boolean res;

		if (id == prefs.getInt(cityKey("_broadcast_last_id", cityId), 0)) {
			long lastShown = prefs.getLong(cityKey("_broadcast_shown_at", cityId), 0);
			res = lastShown + 1000 * interval < System.currentTimeMillis();
		} else {
			res = true;
		}

		return res;
	}

	public static ArrayList<Long> getSelectedRouteIds() {
		// With no stored list, routes 1 through 20 are returned. A stored empty string gives an
		// empty list, and any non-numeric part throws NumberFormatException.
		String val = prefs.getString(withCityPrefix("_routes_ids_selected"), "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20");
		String[] parts = TextUtils.split(val, ",");
		ArrayList<Long> res = new ArrayList<>(parts.length);
		for (String item : parts) {
			res.add(Long.valueOf(item));
		}
		return res;
	}

	/**
	 * Interval 0 disables the dialog. The first call only records the current time and returns
	 * false, so the dialog first appears one full interval after that call.
	 */
	public static boolean shouldShowLikeDialog(long interval) {
		if (interval == 0) {
			return false;
		}

		boolean res;
		long last = prefs.getLong(withCityPrefix("_like_dialog_shown_at"), 0);
		if (last == 0) {
			setLikeDialogShownAt(System.currentTimeMillis());
			res = false;
		} else {
			res = last + interval < System.currentTimeMillis();
		}
		return res;
	}

	public static int getSearchRadius() {
		return prefs.getInt("search_radius_value", 250);
	}

	/**
	 * Only ever raises the stored version: it returns true and saves when the version is higher,
	 * and returns false for an equal or lower one.
	 */
	public static boolean updateWhatsNewVersion(int version) {
		if (version > prefs.getInt("whats_new_version", 0)) {
			prefs.edit().putInt("whats_new_version", version).apply();
			return true;
		} else {
			return false;
		}
	}

	public static ArrayList<Long> getSearchTimestamps() {
		String val = prefs.getString("search_timestamps", "");
		String[] parts = TextUtils.split(val, ",");
		ArrayList<Long> res = new ArrayList<>(parts.length);
		// An empty stored string splits into no parts, giving an empty list. Stale entries are
		// dropped only from the returned list and not from storage.
		for (String item : parts) {
			long value = Long.parseLong(item);
			// ignore timestamps older than 24 hours
			if (value > System.currentTimeMillis() - 1000 * 60 * 60 * 24) {
				res.add(value);
			}
		}
		return res;
	}

	public static boolean toggleQuickFilters() {
		boolean newState = !prefs.getBoolean("quick_filters_enabled", false);
		prefs.edit().putBoolean("quick_filters_enabled", newState).apply();
		return newState;
	}

	public static Set<String> getSearchVehicleTypes() {
		// Without a stored set, every value in the resource array counts as selected.
		String[] values = CityBusApplication.getInstance().getResources().getStringArray(R.array.search_vehicle_type_values);
		Set<String> allOn = new HashSet<>(Arrays.asList(values));
		return prefs.getStringSet("search_vehicle_types", allOn);
	}

	public static boolean isShowAllStops() {
		return prefs.getBoolean("show_all_stops", true);
	}

	public static boolean isShowFavStops() {
		return prefs.getBoolean("show_fav_stops", true);
	}

	public static boolean isShowStops() {
		return prefs.getBoolean("show_stops", true);
	}

	public static boolean isShowVehiclesCount() {
		return prefs.getBoolean("show_vehicles_count", false);
	}

	public static boolean isStopsSmartHintEnabled() {
		return prefs.getBoolean("stops_smart_hint_enabled", true);
	}

	private static boolean isSmartViewEnabled() {
		return prefs.getBoolean("smart_view_enabled", true);
	}

	public static boolean isSmoothAnimationEnabled() {
		return prefs.getBoolean("smooth_animation_enabled", true);
	}

	public static int getStopSize() {
		// The stored size is shifted down by one, so the default of 12 returns 11.
		return prefs.getInt("stop_size", 12) - 1;
	}

	static long hashWithSeed(long value, String seed) {
		return new ApiKeyHasher(seed).makeHash(value);
	}

	public static int getTimeFilterThresholdMs() {
		String type = prefs.getString("time_filter_threshold_ms", null);
		// Stored as a string of milliseconds, and the default is five minutes, which is 300,000
		// ms.
		return type == null ? 5 * 60 * 1000 : Integer.parseInt(type);
	}

	/**
	 * True only when smart view is on and the zoom is at or above the clamped threshold, for
	 * example 16.5 against the default of 16.
	 */
	public static boolean shouldTrackAtZoom(float current) {
		return isSmartViewEnabled() && current >= getTrackingZoomThreshold();
	}

	public static boolean isTutorialShown() {
		return prefs.getBoolean("tutorial", false);
	}

	public static String withCityPrefix(String key) {
		return cityKey(key, getCityId());
	}

	public static String getUserName() {
		return prefs.getString("user_name", "");
	}

	/**
	 * Example: cityKey("_broadcast_last_id", 7) gives "city_7_broadcast_last_id".
	 */
	public static String cityKey(String key, long cityId) {
		return "city_" + cityId + key;
	}

	public static String getToken() {
		return prefs.getString("token", "");
	}

	public static int getAnimationFramerate() {
		String type = prefs.getString("animation_framerate", null);
		return type == null ? 1 : Integer.parseInt(type);
	}

	/**
	 * The stored threshold is clamped to 14..21, so a stored 10 acts as 14 and 25 acts as 21.
	 */
	private static float getTrackingZoomThreshold() {
		float res = prefs.getFloat("tracking_zoom_threshold", 16);
		if (res < 14) {
			res = 14;
		} else if (res > 21) {
			res = 21;
		}
		return res;
	}

	public static String getAppLanguage() {
		return prefs.getString("app_language", "default");
	}

	public static boolean isZoomToFit() {
		return prefs.getBoolean("zoom_to_fit", false);
	}

	public static int getAppStyle() {
		String style = prefs.getString("app_style", null);
		return style == null ? 0 : Integer.parseInt(style); // default is 0
	}

	public static boolean hasCity() {
		return getCityId() > 0;
	}

	public static int getAppTheme() {
		switch (prefs.getString("app_theme", "0")) {
			case "1":
				return 1; // light
			case "2":
				return 2; // dark
			default:
				// follow system on API 29+, otherwise follow battery saver
				return Build.VERSION.SDK_INT >= 29 ? -1 : 3;
		}
	}

	/**
	 * Method 1 uses the network only when a ConnectivityManager exists and the active network is
	 * not metered. Method 2 always uses it, and any other value never does.
	 */
	public static boolean shouldUseNetwork(Context context) {
		switch (getDbUpdateMethod()) {
			case 1:
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				return cm != null && !androidx.core.net.ConnectivityManagerCompat.isActiveNetworkMetered(cm);
			case 2: // always
				return true;
			default:
				return false;
		}
	}

	public static long getCitiesVersion() {
		return prefs.getLong("cities_version", 0);
	}

	public static boolean isFastInitEnabled() {
		return prefs.getBoolean("fast_init_enabled", true);
	}

	public static long getCityId() {
		return prefs.getLong("city_id", 0);
	}

	/**
	 * Runs only when the legacy camera key exists. It copies the legacy camera, selected routes
	 * and like-dialog time into per-city keys, renames the vehicles-count flag, then removes the
	 * legacy keys in the same editor.
	 */
	private static void migrateLegacyMapCamera() {
		if (prefs.contains("buses_map_camera_lat")) {
			prefs.edit()
					.putFloat(withCityPrefix("_map_camera_lat"), prefs.getFloat("buses_map_camera_lat", 50.45f))
					.putFloat(withCityPrefix("_map_camera_lng"), prefs.getFloat("buses_map_camera_lng", 30.523f))
					.putFloat(withCityPrefix("_map_camera_zoom"), prefs.getFloat("buses_map_camera_zoom", 11f))
					.putFloat(withCityPrefix("_map_camera_bearing"), prefs.getFloat("buses_map_camera_bearing", 0f))
					.putString(withCityPrefix("_routes_ids_selected"), prefs.getString("routes_ids_selected", ""))
					.putLong(withCityPrefix("_like_dialog_shown_at"), prefs.getLong("like_dialog_show_at", 0))
					.putBoolean("show_vehicles_count", prefs.getBoolean("show_buses_count", false))
					.remove("show_buses_count")
					.remove("buses_map_camera_lat")
					.remove("buses_map_camera_lng")
					.remove("buses_map_camera_zoom")
					.remove("buses_map_camera_bearing")
					.remove("routes_ids_selected")
					.remove("like_dialog_show_at")
					.remove("data_box_version")
					.remove("db_version")
					.remove("db_mapping")
					.remove("broadcast_last_id")
					.remove("broadcast_show_at")
					.apply();
		}
	}

	public static long getCityDbVersion() {
		return getDbCurrentVersion(getCityId());
	}

	public static void setBroadcastShown(int id, long cityId) {
		prefs.edit()
				.putInt(cityKey("_broadcast_last_id", cityId), id)
				.putLong(cityKey("_broadcast_shown_at", cityId), System.currentTimeMillis())
				.apply();
	}

	public static long getDbCurrentVersion(long cityId) {
		return prefs.getLong(cityKey("_db_current_version", cityId), 0);
	}

	public static void setCitiesLastChecked(long time) {
		prefs.edit().putLong("cities_last_checked", time).apply();
	}

	public static long getDbMajorVersion(long cityId) {
		return prefs.getLong(cityKey("_db_major_version", cityId), 0);
	}

	public static void setCitiesVersion(long val) {
		prefs.edit().putLong("cities_version", val).apply();
	}

	public static int getDbUpdateMethod() {
		String type = prefs.getString("db_update_method", null);
		return type == null ? 2 : Integer.parseInt(type); // default is always
	}

	/**
	 * The new city id is only staged in the editor here, so the keys use cityKey with the explicit
	 * id rather than withCityPrefix, which would still read the previous city.
	 */
	public static void saveCity(City city) {
		long cityId = city.getId();
		SharedPreferences.Editor e = prefs.edit().putLong("city_id", cityId);
		// The colours are kept per city: the next read loads the new city's map.
		routeColorsCache = null;
		// first selection of this city: seed camera and routes from the city defaults
		if (!getPreferences().contains(cityKey("_routes_ids_selected", cityId))) {
			// Seeding happens only when this city has no stored route selection. The bearing is
			// not seeded, so getInitialCameraPosition falls back to 0.
			e.putFloat(cityKey("_map_camera_lat", cityId), city.getLat())
					.putFloat(cityKey("_map_camera_lng", cityId), city.getLng())
					.putFloat(cityKey("_map_camera_zoom", cityId), city.getZoom())
					.putString(cityKey("_routes_ids_selected", cityId), city.getRoutes());
		}
		e.apply();
	}

	public static SharedPreferences getPreferences() {
		return prefs;
	}

	public static void setCityId(long cityId) {
		prefs.edit().putLong("city_id", cityId).apply();
		routeColorsCache = null;
	}

	public static int getDrawMode() {
		String type = prefs.getString("draw_mode", null);
		return type == null ? 2 : Integer.parseInt(type);
	}

	public static void setDbCurrentVersion(long time, long cityId) {
		prefs.edit().putLong(cityKey("_db_current_version", cityId), time).apply();
	}

	public static boolean isKeepScreenOn() {
		return prefs.getBoolean("keep_screen_on", false);
	}

	/**
	 * Sets the major and the current version together to the same time, while setDbCurrentVersion
	 * moves only the current one.
	 */
	public static void setDbVersions(long time, long cityId) {
		prefs.edit()
				.putLong(cityKey("_db_major_version", cityId), time)
				.putLong(cityKey("_db_current_version", cityId), time)
				.apply();
	}

	public static int getLatestFavTypeIndex() {
		return prefs.getInt("latest_fav_type_index", 0);
	}

	public static void setFastInitEnabled(boolean enabled) {
		prefs.edit().putBoolean("fast_init_enabled", enabled).apply();
	}

	public static int getLatestRouteTypeIndex() {
		return prefs.getInt("latest_route_type_index", 0);
	}

	public static void setLatestFavTypeIndex(int index) {
		prefs.edit().putInt("latest_fav_type_index", index).apply();
	}

	public static boolean isMapAutoFocusEnabled() {
		return prefs.getBoolean("map_auto_focus_enabled", false);
	}

	public static void setLatestRouteTypeIndex(int index) {
		prefs.edit().putInt("latest_route_type_index", index).apply();
	}

	public static boolean isMapAutoRotateEnabled() {
		return prefs.getBoolean("map_auto_rotate_enabled", false);
	}

	public static void setLikeDialogShownAt(long val) {
		prefs.edit().putLong(withCityPrefix("_like_dialog_shown_at"), val).apply();
	}

	/**
	 * Starts from the stored camera, or from the city's defaults when nothing is stored. With no
	 * current city, fixed coordinates and zoom 11 stand in.
	 */
	public static CameraPosition getInitialCameraPosition() {
		City city = CityBusApplication.getCurrentCity();
		boolean isCityDetected = city != null;

		float cityLat = isCityDetected ? city.getLat() : 50.45f;
		float cityLng = isCityDetected ? city.getLng() : 30.523f;
		float cityZoom = isCityDetected ? city.getZoom() : 11f;

		float cameraLat = prefs.getFloat(withCityPrefix("_map_camera_lat"), cityLat);
		float cameraLng = prefs.getFloat(withCityPrefix("_map_camera_lng"), cityLng);

		// CityBusUtils.isWithin is called with a tolerance of 2 on each axis. If either axis is
		// outside it, both the target and the zoom reset to the city's values.
		boolean isNearCity = CityBusUtils.isWithin(cameraLat, cityLat, 2) &&
				CityBusUtils.isWithin(cameraLng, cityLng, 2);

		// if camera is far away from the city, center to it
		if (!isNearCity) {
			cameraLat = cityLat;
			cameraLng = cityLng;
		}

		LatLng camera = new LatLng(cameraLat, cameraLng);
		float zoom = isNearCity ?
				prefs.getFloat(withCityPrefix("_map_camera_zoom"), cityZoom) : cityZoom;
		float bearing = prefs.getFloat(withCityPrefix("_map_camera_bearing"), 0f);
		// The NaN checks keep a corrupt stored zoom or bearing from reaching the CameraPosition
		// builder.
		if (Float.isNaN(zoom)) {
			zoom = cityZoom;
		}
		if (Float.isNaN(bearing)) {
			bearing = 0f;
		}
		return CameraPosition.builder().target(camera).zoom(zoom).bearing(bearing).build();
	}

	/**
	 * The same tolerance check as getInitialCameraPosition applies, so a position outside it is
	 * dropped and the last saved position stays.
	 */
	public static void saveCameraPosition(CameraPosition cp) {
		City city = CityBusApplication.getCurrentCity();
		boolean isCityDetected = city != null;

		float cityLat = isCityDetected ? city.getLat() : 50.45f;
		float cityLng = isCityDetected ? city.getLng() : 30.523f;

		// never save camera beyond the city
		if (CityBusUtils.isWithin(cp.target.latitude, cityLat, 2) &&
				CityBusUtils.isWithin(cp.target.longitude, cityLng, 2)) {
			prefs.edit()
					.putFloat(withCityPrefix("_map_camera_lat"), (float) cp.target.latitude)
					.putFloat(withCityPrefix("_map_camera_lng"), (float) cp.target.longitude)
					.putFloat(withCityPrefix("_map_camera_zoom"), cp.zoom)
					.putFloat(withCityPrefix("_map_camera_bearing"), cp.bearing)
					.apply();
		}
	}

	public static String getCameraPositionString() {
		// Missing values format as 0. For example, lat 50.45, lng 30.523, zoom 11, bearing 0, map
		// type 1 and traffic off give "50.45000,30.52300,11.0;0;1;0".
		return String.format(Locale.US, "%.5f,%.5f,%.1f;%.0f;%d;%d",
				prefs.getFloat(withCityPrefix("_map_camera_lat"), 0),
				prefs.getFloat(withCityPrefix("_map_camera_lng"), 0),
				prefs.getFloat(withCityPrefix("_map_camera_zoom"), 0),
				prefs.getFloat(withCityPrefix("_map_camera_bearing"), 0),
				getMapType(),
				isMapTrafficEnabled() ? 1 : 0);
	}

	public static void setMapPoiEnabled(boolean val) {
		prefs.edit().putBoolean("map_poi_enabled", val).apply();
	}

	public static boolean isMapPoiEnabled() {
		return prefs.getBoolean("map_poi_enabled", true);
	}

	public static void setMapRotationEnabled(boolean val) {
		prefs.edit().putBoolean("map_rotation_enabled", val).apply();
	}

	public static boolean isMapRotationEnabled() {
		return prefs.getBoolean("map_rotation_enabled", true);
	}

	public static void setMapScaleEnabled(boolean val) {
		prefs.edit().putBoolean("map_scale_enabled", val).apply();
	}

	public static boolean isMapScaleEnabled() {
		return prefs.getBoolean("map_scale_enabled", true);
	}

	public static void setMapTrafficEnabled(boolean val) {
		prefs.edit().putBoolean("map_traffic_enabled", val).apply();
	}

	public static boolean isMapTrafficEnabled() {
		return prefs.getBoolean("map_traffic_enabled", false);
	}

	public static void setMapType(int type) {
		prefs.edit().putString("map_type", String.valueOf(type)).apply();
	}
}
