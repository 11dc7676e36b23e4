/*
 * Holds one city's settings as they arrive in JSON and are stored through ObjectBox, and derives
 * working values from them. The comma-separated route and availability strings are parsed on first
 * request and cached. The same holds for the centre built from lat and lng and for the search
 * bounds built from that centre and the radius. Version checks compare locally recorded database
 * versions with dbVersion and with remote config values. Colours, URLs and the broadcast Bundle
 * are recomputed from the raw strings on every call.
 */
package ua.in.citybus.model;

import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.SphericalUtil;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Locale;

import app.core.AppPrefs;
import ua.in.citybus.CityBusApplication;
import util.BundleAdapterFactory;
import app.core.RemoteConfigValues;

@Entity
public class City {
	@Expose private long        id;
	              /**
	               * Not exposed to JSON; getCenter builds it from lat and lng on first use and
	               * keeps it, so later changes to lat or lng are not reflected here.
	               */
	              private LatLng center;
	@Expose private float       lat;
	@Expose private float       lng;
	@Expose private float       zoom;
	@Expose private int         radius;

	@Expose @SerializedName("api_url")
	private String apiUrl;
	@Expose
	private byte   beta;
	@Expose
	private String availability;
	private ArrayList<Integer> availabilities;
	@Expose private String region;
	@Expose private String name;
	@Expose private String logo;
	// default routes
	@Expose private String routes;
	private ArrayList<Long> defaultRoutes;
	// interval between likes in days
	@Expose @SerializedName("likes_interval")
	private int likesInterval;
	// database version
	@Expose @SerializedName("db_version")
	private long dbVersion;
	@Expose private String        url;
	@Expose private int           quality;
	@Expose @SerializedName("broadcast_message")
	private String broadcastMessage;
	@Expose @SerializedName("color_start")
	private String colorStart;
	@Expose @SerializedName("color_end")
	private String colorEnd;

	@Expose private byte display = 1;

	// coordinates bounds for Places API
	private RectangularBounds bounds;

	public String getRegion() {
		return region;
	}

	public String getRoutes() {
		return routes;
	}

	public String getUrl() {
		return url;
	}

	public float getZoom() { return zoom; }

	/**
	 * True only if the locally stored current version reaches both this record's dbVersion and the
	 * remote value for this city with flag true, and the stored major version reaches the remote
	 * value with flag false; isDbVersionCurrent checks just the first of these.
	 */
	public boolean isUpToDate() {
		long currentVersion = AppPrefs.getDbCurrentVersion(id);
		return currentVersion >= dbVersion
				&& currentVersion >= RemoteConfigValues.getCityDbVersion(id, true)
				&& AppPrefs.getDbMajorVersion(id) >= RemoteConfigValues.getCityDbVersion(id, false);
	}

	public boolean isDbVersionCurrent() {
		return AppPrefs.getDbCurrentVersion(id) >= dbVersion;
	}

	public void setDbVersion(long dbVersion) {
		this.dbVersion = dbVersion;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFullUrl() {
		// Plain concatenation: no separator is inserted between apiUrl and url, and a trailing
		// slash is always appended.
		return apiUrl + url + "/";
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public ArrayList<Integer> getAvailabilities() {
		if ( null == availabilities ) {
			// Every comma-separated token must parse as an integer, so "1,3" gives [1, 3], while a
			// blank token or a space makes Integer.valueOf throw.
			String[] defsStr = availability.split(",");
			availabilities = new ArrayList<>(defsStr.length);
			for ( String def : defsStr ) availabilities.add(Integer.valueOf(def));
		}
		return availabilities;
	}

	public String getAvailability() {
		return availability;
	}

	public byte getBeta() {
		return beta;
	}

	public RectangularBounds getBounds() {
		if ( null == bounds ) {
			// Offsetting the centre by radius times about the square root of two along headings 45
			// and 225 gives the corners of a square enclosing the circle of that radius; a radius
			// of 10000 m puts each corner about 14142 m away, a box about 20 km wide.
			LatLng northEast = SphericalUtil.computeOffset(getCenter(), 1.4142 * radius, 45);
			LatLng southWest = SphericalUtil.computeOffset(getCenter(), 1.4142 * radius, 225);
			bounds = RectangularBounds.newInstance(southWest, northEast);
		}
		return bounds;
	}

	public String getBroadcastMessage() {
		return broadcastMessage;
	}

	public Bundle parseBroadcastMessage() {
		// An empty message gives null, and malformed JSON also gives null instead of throwing.
		if ( 0 == broadcastMessage.length() ) return null;
		Gson gson =
				new GsonBuilder().registerTypeAdapterFactory(new BundleAdapterFactory()).create();
		try {
			return gson.fromJson(broadcastMessage, Bundle.class);
		} catch ( JsonSyntaxException ex ) {
			return null;
		}
	}

	public LatLng getCenter() {
		if ( null == center )
			center = new LatLng(lat, lng);
		return center;
	}

	public String getColorEnd() {
		return colorEnd;
	}

	public int getColorEndValue() {
		// An empty colorEnd falls back to a fixed hex colour; any other text must be something
		// Color.parseColor accepts, or it throws IllegalArgumentException.
		return Color.parseColor(colorEnd.length() > 0 ? colorEnd : "#FFC107");
	}

	public String getColorStart() {
		return colorStart;
	}

	public int getColorStartValue() {
		return Color.parseColor(colorStart.length() > 0 ? colorStart : "#CDDC39");
	}

	public long getDbVersion() {
		return dbVersion;
	}

	/**
	 * The first stop of the city's first default route, which the stops page opens on.
	 */
	public long getDefaultStopId() {
		Route route = CityBusApplication.getDataRepository().findFirstRoute(getDefaultRoutes());
		return route.getStopIdsByDirection(Route.DIRECTION_FORWARD).get(0);
	}

	public ArrayList<Long> getDefaultRoutes() {
		if ( null == defaultRoutes ) {
			String[] defsStr = routes.split(",");
			defaultRoutes = new ArrayList<>(defsStr.length);
			for ( String def : defsStr ) defaultRoutes.add(Long.valueOf(def));
		}
		return defaultRoutes;
	}

	public byte getDisplay() {
		return display;
	}

	public long getId() {
		return id;
	}

	public float getLat() {
		return lat;
	}

	public int getLikesInterval() {
		return likesInterval;
	}

	/**
	 * The long literal keeps the multiplication in long arithmetic; as int it would overflow from
	 * 25 days on. A 7-day interval gives 604800000 ms.
	 */
	public long getLikesIntervalMillis() { return likesInterval * 86400000L; }

	@Override
	public String toString() {
		return String.format(Locale.US, "%d %s [%s]", id, name, url);
	}

	public float getLng() {
		return lng;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoUrl() {
		return String.format(RemoteConfigValues.getLogoUrlFormat(), id, logo);
	}

	public String getName() {
		return name;
	}

	public int getQuality() {
		return quality;
	}

	public int getRadius() {
		return radius;
	}
}
