/*
 * Writes a FavStop to ObjectBox in a single collect call and stores the id the store used back on
 * the entity, so the next put updates the same record.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FavStopCursor extends Cursor<FavStop> {
	private final static FavStopEntityInfo.FavStopIdGetter idGetter = FavStopEntityInfo.__ID_GETTER;

	private final static int nameOffset = FavStopEntityInfo.name.id;
	private final static int stopIdOffset = FavStopEntityInfo.stopId.id;
	private final static int orderOffset = FavStopEntityInfo.order.id;

	public FavStopCursor(Transaction tx, long cursor, BoxStore boxStore) {
		super(tx, cursor, FavStopEntityInfo.__INSTANCE, boxStore);
	}

	@Override
	public final long getId(FavStop entity) {
		return idGetter.getId(entity);
	}

	@Override
	public final long put(FavStop entity) {
		String name = entity.getName();
		// A null name gets property id 0 and is left unwritten.
		int __id1 = name != null ? nameOffset : 0;
		// Flag 3 marks this single call as both first and final; stopId and order go in numeric
		// slots, and an entity id of 0 lets the store choose a new id.
		long __assignedId = collect313311( this.cursor, entity.getId(), 3, __id1, name, 0, null, 0, null, 0, null, stopIdOffset,
				entity.getStopId(), orderOffset, entity.getOrder(), 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0 );
		entity.setId(__assignedId);
		return __assignedId;
	}

	static final class FavStopCursorFactory implements CursorFactory<FavStop> {
		@Override
		public Cursor<FavStop> createCursor(Transaction tx, long cursor, BoxStore boxStoreForEntities) {
			return new FavStopCursor(tx, cursor, boxStoreForEntities);
		}
	}
}
