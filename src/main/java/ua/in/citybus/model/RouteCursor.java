/*
 * Writes Route entities into an ObjectBox store. put() reads each property from the entity and
 * passes it, paired with its column id, through a chain of native collect calls on one cursor
 * handle. The first call carries flag 1 and the middle ones 0. The last call carries the entity id
 * and flag 2, and it returns the id the store used. RouteCursorFactory lets the store create this
 * cursor for a transaction, and getId reads the id through the entity info's getter.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Each constant holds the column id of its property; put() pairs it with that property's getter.
 */
public final class RouteCursor extends Cursor<Route> {
    private final static RouteEntityInfo.RouteIdGetter idGetter = RouteEntityInfo.idGetter;

    private final static int trackerIdColumn = RouteEntityInfo.TRACKER_ID.id;
    private final static int typeColumn = RouteEntityInfo.TYPE.id;
    private final static int nameColumn = RouteEntityInfo.NAME.id;
    private final static int nameNumericColumn = RouteEntityInfo.NAME_NUMERIC.id;
    private final static int priceColumn = RouteEntityInfo.PRICE.id;
    private final static int priceMinColumn = RouteEntityInfo.PRICE_MIN.id;
    private final static int intervalMinColumn = RouteEntityInfo.INTERVAL_MIN.id;
    private final static int intervalMaxColumn = RouteEntityInfo.INTERVAL_MAX.id;
    private final static int midpointColumn = RouteEntityInfo.MIDPOINT.id;
    private final static int pointsColumn = RouteEntityInfo.POINTS.id;
    private final static int stopsForwardColumn = RouteEntityInfo.STOPS_FORWARD.id;
    private final static int stopsBackwardColumn = RouteEntityInfo.STOPS_BACKWARD.id;
    private final static int lengthForwardColumn = RouteEntityInfo.LENGTH_FORWARD.id;
    private final static int lengthBackwardColumn = RouteEntityInfo.LENGTH_BACKWARD.id;
    private final static int workStartColumn = RouteEntityInfo.WORK_START.id;
    private final static int workEndColumn = RouteEntityInfo.WORK_END.id;
    private final static int descriptionColumn = RouteEntityInfo.DESCRIPTION.id;
    private final static int avgSpeedColumn = RouteEntityInfo.AVG_SPEED.id;
    private final static int disabledColumn = RouteEntityInfo.DISABLED.id;
    private final static int noteColumn = RouteEntityInfo.NOTE.id;
    private final static int zoneColumn = RouteEntityInfo.ZONE.id;

    /**
     * Binds the native cursor handle to a transaction and to the Route entity info.
     */
    public RouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RouteEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(Route entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Route entity) {
        // A null string property gets column id 0, which leaves its slot unused, so the null is
        // not written.
        String name = entity.getName();
        int nameSlot = name != null ? nameColumn : 0;
        String points = entity.getPoints();
        int pointsSlot = points != null ? pointsColumn : 0;
        String stopsForward = entity.getStopsForward();
        int stopsForwardSlot = stopsForward != null ? stopsForwardColumn : 0;
        String stopsBackward = entity.getStopsBackward();
        int stopsBackwardSlot = stopsBackward != null ? stopsBackwardColumn : 0;
        // First call of the chain, with flag 1, carrying four string properties.
        Cursor.collect400000(cursor, 0, 1, nameSlot, name, pointsSlot, points, stopsForwardSlot, stopsForward, stopsBackwardSlot, stopsBackward);
        String workStart = entity.getWorkStart();
        int workStartSlot = workStart != null ? workStartColumn : 0;
        String workEnd = entity.getWorkEnd();
        int workEndSlot = workEnd != null ? workEndColumn : 0;
        String description = entity.getDescription();
        int descriptionSlot = description != null ? descriptionColumn : 0;
        String note = entity.getNote();
        int noteSlot = note != null ? noteColumn : 0;

        // Middle call, with flag 0, carrying the remaining four strings.
        Cursor.collect400000(cursor, 0, 0, workStartSlot, workStart, workEndSlot, workEnd, descriptionSlot, description, noteSlot, note);
        String zone = entity.getZone();
        int zoneSlot = zone != null ? zoneColumn : 0;
        // Carries the zone string and the integer-valued properties; positions not needed here are
        // filled with column id 0 and null or 0 values.
        Cursor.collect313311(cursor, 0, 0, zoneSlot, zone, 0, null, 0, null, 0, null, trackerIdColumn, entity.getTrackerId(), typeColumn, entity.getType(),
                nameNumericColumn, entity.getNameNumeric(), intervalMinColumn, entity.getIntervalMin(), intervalMaxColumn, entity.getIntervalMax(), midpointColumn, entity.getMidpoint(),
                priceColumn, entity.getPrice(), 0, 0);

        // Carries the disabled flag, the minimum price and the two direction lengths, again
        // padding unused slots with 0.
        Cursor.collect002033(cursor, 0, 0, disabledColumn, entity.getDisabled(), 0, 0, priceMinColumn, entity.getPriceMin(), lengthForwardColumn, entity.getLengthForward(),
                lengthBackwardColumn, entity.getLengthBackward(), 0, 0, 0, 0, 0, 0);
        // The final call, with the entity's own id and flag 2, completes the record; an id of 0
        // lets the store assign a new one. The returned id is written back so that later puts
        // update the same record.
        long generatedId = Cursor.collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, avgSpeedColumn, entity.getAvgSpeed(), 0, 0);
        entity.setId(generatedId);
        return generatedId;
    }

    /**
     * Factory handed to the store so it can create a RouteCursor for any transaction.
     */
    static final class RouteCursorFactory implements CursorFactory<Route> {
        @Override
        public Cursor<Route> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RouteCursor(tx, cursor, boxStore);
        }
    }
}
