/*
 * Writes a FavRoute into ObjectBox and puts the resulting id back on it; name, routes, the
 * route-names JSON and order are stored, while routeIDs and routesList are not.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FavRouteCursor extends Cursor<FavRoute> {
	private final static FavRouteEntityInfo.FavRouteIdGetter idGetter = FavRouteEntityInfo.__ID_GETTER;

	private final static int nameOffset = FavRouteEntityInfo.name.id;
	private final static int routesOffset = FavRouteEntityInfo.routes.id;
	private final static int routeNamesJSONOffset = FavRouteEntityInfo.routeNamesJsonProperty.id;
	private final static int orderOffset = FavRouteEntityInfo.order.id;

	public FavRouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, FavRouteEntityInfo.__INSTANCE, boxStore);
	}

	@Override
	public final long getId(FavRoute entity) {
		return idGetter.getId(entity);
	}

	@Override
	public final long put(FavRoute entity) {
		String name = entity.getName();
		// Null strings get property id 0 and are skipped.
		int __id1 = name != null ? nameOffset : 0;
		String routes = entity.getRoutes();
		int __id2 = routes != null ? routesOffset : 0;
		String routeNamesJSON = entity.getRouteNamesJSON();
		int __id3 = routeNamesJSON != null ? routeNamesJSONOffset : 0;
		// All fields fit one collect call, so flag 3 marks it as both first and final; an entity
		// id of 0 makes the store assign a new id, which is returned and written back.
		long __assignedId = collect313311( this.cursor, entity.getId(), 3, __id1, name, __id2, routes, __id3, routeNamesJSON,
				0, null, orderOffset, entity.getOrder(), 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0 );
		entity.setId(__assignedId);
		return __assignedId;
	}

	static final class FavRouteCursorFactory implements CursorFactory<FavRoute> {
		@Override
		public Cursor<FavRoute> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
			return new FavRouteCursor(tx, cursor, boxStoreForEntities);
		}
	}
}
