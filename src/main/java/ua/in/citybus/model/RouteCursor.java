package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Each constant holds the column id of the property named on its right; put() pairs it with that
 * property's getter, whatever the constant is called.
 */
public final class RouteCursor extends Cursor<Route> {
    private final static RouteEntityInfo.RouteIdGetter idGetter = RouteEntityInfo.idGetter;

    private final static int sequenceId = RouteEntityInfo.TRACKER_ID.id;
    private final static int lengthId = RouteEntityInfo.TYPE.id;
    private final static int numberId = RouteEntityInfo.NAME.id;
    private final static int rangeId = RouteEntityInfo.NAME_NUMERIC.id;
    private final static int timeId = RouteEntityInfo.PRICE.id;
    private final static int vehicleId = RouteEntityInfo.PRICE_MIN.id;
    private final static int typeId = RouteEntityInfo.INTERVAL_MIN.id;
    private final static int listId = RouteEntityInfo.INTERVAL_MAX.id;
    private final static int pointsId = RouteEntityInfo.MIDPOINT.id;
    private final static int directionId = RouteEntityInfo.POINTS.id;
    private final static int titleId = RouteEntityInfo.STOPS_FORWARD.id;
    private final static int subtitleId = RouteEntityInfo.STOPS_BACKWARD.id;
    private final static int colorId = RouteEntityInfo.LENGTH_FORWARD.id;
    private final static int speedId = RouteEntityInfo.LENGTH_BACKWARD.id;
    private final static int codeId = RouteEntityInfo.WORK_START.id;
    private final static int nameId = RouteEntityInfo.WORK_END.id;
    private final static int fullNameId = RouteEntityInfo.DESCRIPTION.id;
    private final static int latLngId = RouteEntityInfo.AVG_SPEED.id;
    private final static int activeId = RouteEntityInfo.DISABLED.id;
    private final static int extraId = RouteEntityInfo.NOTE.id;
    private final static int descriptionId = RouteEntityInfo.ZONE.id;

    public RouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RouteEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(Route entity) {
        return idGetter.getId(entity);
    }

    @Override
    public final long put(Route entity) {
        String name = entity.getName();
        // A null string goes with column id 0, so that slot is skipped instead of written.
        int j1 = name != null ? numberId : 0;
        String points = entity.getPoints();
        int j2 = points != null ? directionId : 0;
        String stopsForward = entity.getStopsForward();
        int j3 = stopsForward != null ? titleId : 0;
        String stopsBackward = entity.getStopsBackward();
        int j4 = stopsBackward != null ? subtitleId : 0;
        Cursor.collect400000(cursor, 0, 1, j1, name, j2, points, j3, stopsForward, j4, stopsBackward);
        String workStart = entity.getWorkStart();
        int j6 = workStart != null ? codeId : 0;
        String workEnd = entity.getWorkEnd();
        int j7 = workEnd != null ? nameId : 0;
        String description = entity.getDescription();
        int j8 = description != null ? fullNameId : 0;
        String note = entity.getNote();
        int j9 = note != null ? extraId : 0;

        Cursor.collect400000(cursor, 0, 0, j6, workStart, j7, workEnd, j8, description, j9, note);
        String zone = entity.getZone();
        int j11 = zone != null ? descriptionId : 0;
        // Unused slots carry column id 0 and a null or zero value.
        Cursor.collect313311(cursor, 0, 0, j11, zone, 0, null, 0, null, 0, null, sequenceId, entity.getTrackerId(), lengthId, entity.getType(),
                rangeId, entity.getNameNumeric(), typeId, entity.getIntervalMin(), listId, entity.getIntervalMax(), pointsId, entity.getMidpoint(),
                timeId, entity.getPrice(), 0, 0);

        Cursor.collect002033(cursor, 0, 0, activeId, entity.getDisabled(), 0, 0, vehicleId, entity.getPriceMin(), colorId, entity.getLengthForward(),
                speedId, entity.getLengthBackward(), 0, 0, 0, 0, 0, 0);
        // An id of 0 makes the store assign a new one. The returned id is written back so a later
        // put updates the same record.
        long generatedId = Cursor.collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, latLngId, entity.getAvgSpeed(), 0, 0);
        entity.setId(generatedId);
        return generatedId;
    }

    static final class RouteCursorFactory implements CursorFactory<Route> {
        @Override
        public Cursor<Route> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new RouteCursor(tx, cursor, boxStore);
        }
    }
}
