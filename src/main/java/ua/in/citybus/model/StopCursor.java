/*
 * Writes Stop entities into an ObjectBox store in two native collect calls. The first, flagged 1,
 * carries the tracker id, name and routes strings together with the latitude. The second carries
 * the entity id, flag 2 and the longitude, and it returns the id the store used, which is set back
 * on the stop.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class StopCursor extends Cursor<Stop> {
    private final static StopEntityInfo.StopIdGetter idGetter = StopEntityInfo.idGetter;


    private final static int trackerIdColumn = StopEntityInfo.TRACKER_ID.id;
    private final static int nameColumn = StopEntityInfo.NAME.id;
    private final static int latColumn = StopEntityInfo.LAT.id;
    private final static int lngColumn = StopEntityInfo.LNG.id;
    private final static int routesColumn = StopEntityInfo.ROUTES.id;


    public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StopEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(Stop entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Stop entity) {

        String trackerId = entity.getTrackerId();
        // A null string gets column id 0, so its slot is skipped; trackerId starts as an empty
        // string in Stop, so it is normally present.
        int trackerIdSlot = trackerId != null ? trackerIdColumn : 0;
        String name = entity.getName();
        int nameSlot = name != null ? nameColumn : 0;
        String routes = entity.getRoutes();
        int routesSlot = routes != null ? routesColumn : 0;
        Cursor.collect313311(cursor, 0, 1, trackerIdSlot, trackerId, nameSlot, name, routesSlot, routes, 0, null, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, latColumn, entity.getLat(), 0, 0);

        long generatedId = Cursor.collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, lngColumn, entity.getLng(), 0, 0);
        // Writing the id back lets a later put of the same stop update its record.
        entity.setId(generatedId);
        return generatedId;
    }

    static final class StopCursorFactory implements CursorFactory<Stop> {
        @Override
        public Cursor<Stop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StopCursor(tx, cursor, boxStore);
        }
    }
}
