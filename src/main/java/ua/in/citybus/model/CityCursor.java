/*
 * Writes a City into ObjectBox by handing its stored properties to the native cursor in a series
 * of collect calls, then puts the id the store used back on the entity. Property ids are read once
 * from CityEntityInfo into static fields. Only the values passed here are stored; center, bounds
 * and the parsed route and availability lists are not.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class CityCursor extends Cursor<City> {
	private final static CityEntityInfo.CityIdGetter idGetter = CityEntityInfo.__ID_GETTER;

	private final static int nameOffset = CityEntityInfo.name.id;
	private final static int regionOffset = CityEntityInfo.region.id;
	private final static int latOffset = CityEntityInfo.lat.id;
	private final static int lngOffset = CityEntityInfo.lng.id;
	private final static int zoomOffset = CityEntityInfo.zoom.id;
	private final static int radiusOffset = CityEntityInfo.radius.id;
	private final static int urlOffset = CityEntityInfo.url.id;
	private final static int apiUrlOffset = CityEntityInfo.apiUrl.id;
	private final static int logoOffset = CityEntityInfo.logo.id;
	private final static int colorStartOffset = CityEntityInfo.colorStart.id;
	private final static int colorEndOffset = CityEntityInfo.colorEnd.id;
	private final static int broadcastOffset = CityEntityInfo.broadcastMessage.id;
	private final static int likesIntervalOffset = CityEntityInfo.likesInterval.id;
	private final static int dbVersionOffset = CityEntityInfo.dbVersion.id;
	private final static int routesOffset = CityEntityInfo.routes.id;
	private final static int availabilityOffset = CityEntityInfo.availability.id;
	private final static int qualityOffset = CityEntityInfo.quality.id;
	private final static int displayOffset = CityEntityInfo.display.id;
	private final static int betaOffset = CityEntityInfo.beta.id;

	public CityCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, CityEntityInfo.__INSTANCE, boxStore);
	}

	@Override
	public final long getId(City entity) {
		return idGetter.getId(entity);
	}

	@Override
	public final long put(City entity) {
		String name = entity.getName();
		// A property id of 0 tells the collect call to skip that slot, so null strings are not
		// written; the same 0 with null fills unused slots in later calls.
		int __id1 = name != null ? nameOffset : 0;
		String region = entity.getRegion();
		int __id2 = region != null ? regionOffset : 0;
		String url = entity.getUrl();
		int __id3 = url != null ? urlOffset : 0;
		String apiUrl = entity.getApiUrl();
		int __id4 = apiUrl != null ? apiUrlOffset : 0;
		// The record is written across several calls: this first one passes flag 1 to start it,
		// the middle calls pass 0, and the last passes 2 to complete it.
		collect400000(this.cursor, 0, 1, __id1, name, __id2, region, __id3, url, __id4, apiUrl);
		String logo = entity.getLogo();
		int __id5 = logo != null ? logoOffset : 0;
		String colorStart = entity.getColorStart();
		int __id6 = colorStart != null ? colorStartOffset : 0;
		String colorEnd = entity.getColorEnd();
		int __id7 = colorEnd != null ? colorEndOffset : 0;
		String broadcast = entity.getBroadcastMessage();
		int __id8 = broadcast != null ? broadcastOffset : 0;
		collect400000(this.cursor, 0, 0, __id5, logo, __id6, colorStart, __id7, colorEnd, __id8, broadcast);
		String routes = entity.getRoutes();
		int __id9 = routes != null ? routesOffset : 0;
		String availability = entity.getAvailability();
		int __id10 = availability != null ? availabilityOffset : 0;
		// Carries routes and availability together with the numeric fields dbVersion, radius,
		// likesInterval, quality, display, beta and lat.
		collect313311(
				this.cursor, 0, 0, __id9, routes, __id10, availability, 0, null, 0, null, dbVersionOffset,
				entity.getDbVersion(), radiusOffset, entity.getRadius(), likesIntervalOffset, entity.getLikesInterval(),
				qualityOffset, entity.getQuality(), displayOffset, entity.getDisplay(), betaOffset,
				entity.getBeta(), latOffset, entity.getLat(), 0, 0
		);
		// The closing call passes the entity's current id, where 0 asks the store to assign a new
		// one, adds lng and zoom, and returns the id actually used.
		long __assignedId = collect002033(
				this.cursor, entity.getId(), 2, 0, 0, 0, 0, lngOffset, entity.getLng(), zoomOffset, entity.getZoom(), 0,
				0, 0, 0, 0, 0, 0, 0
		);
		// Writing the id back lets a later put update the same record instead of inserting
		// another.
		entity.setId(__assignedId);
		return __assignedId;
	}

	static final class CityCursorFactory implements CursorFactory<City> {
		@Override
		public Cursor<City> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
			return new CityCursor(tx, cursor, boxStoreForEntities);
		}
	}
}
