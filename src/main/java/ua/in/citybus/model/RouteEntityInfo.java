/*
 * Describes the Route entity to the ObjectBox library: its class, a cursor factory, an id getter
 * and one Property per stored field, under the name "Route" with entity id 3. Static fields
 * initialise top to bottom. The factory, id getter and INSTANCE therefore exist before each
 * Property is built with INSTANCE as its owner, and ALL_PROPERTIES is filled last from the
 * finished properties. Every getter hands back one of these shared static objects instead of
 * making a new one.
 */
package ua.in.citybus.model;

import io.objectbox.Property;

/**
 * Properties for entity "Route".
 */
public final class RouteEntityInfo implements io.objectbox.EntityInfo<Route> {

    public static final Class<Route> entityClass = Route.class;

    /**
     * RouteCursor.RouteCursorFactory makes the cursors through which ObjectBox reads and writes
     * Route objects.
     */
    public static final io.objectbox.internal.CursorFactory<Route> cursorFactory = new RouteCursor.RouteCursorFactory();

    static final RouteIdGetter idGetter = new RouteIdGetter();

    // Must be created before the properties, which reference it
    public static final RouteEntityInfo INSTANCE = new RouteEntityInfo();

    /**
     * The only property flagged as the id (true), with its database name given as "id";
     * getIdProperty returns this same object.
     */
    public static final Property<Route> ID = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Route> TRACKER_ID = new Property<>(INSTANCE, 1, 2, int.class, "trackerId");

    public static final Property<Route> TYPE = new Property<>(INSTANCE, 2, 3, int.class, "type");

    public static final Property<Route> NAME = new Property<>(INSTANCE, 3, 4, String.class, "name");

    public static final Property<Route> NAME_NUMERIC = new Property<>(INSTANCE, 4, 5, int.class, "nameNumeric");

    public static final Property<Route> PRICE = new Property<>(INSTANCE, 5, 6, float.class, "price");

    /**
     * Here the third argument does not track the second: second 6 carries third 22, and likewise
     * MIDPOINT (9, 17), NOTE (20, 19), DISABLED (19, 21) and ZONE (21, 23), so neither number can
     * be worked out from the other.
     */
    public static final Property<Route> PRICE_MIN = new Property<>(INSTANCE, 6, 22, float.class, "priceMin");

    public static final Property<Route> INTERVAL_MIN = new Property<>(INSTANCE, 7, 7, int.class, "intervalMin");

    public static final Property<Route> INTERVAL_MAX = new Property<>(INSTANCE, 8, 8, int.class, "intervalMax");

    public static final Property<Route> MIDPOINT = new Property<>(INSTANCE, 9, 17, int.class, "midpoint");

    /**
     * POINTS, STOPS_FORWARD and STOPS_BACKWARD are all stored as plain strings.
     */
    public static final Property<Route> POINTS = new Property<>(INSTANCE, 10, 9, String.class, "points");

    public static final Property<Route> STOPS_FORWARD = new Property<>(INSTANCE, 11, 10, String.class, "stopsForward");

    public static final Property<Route> STOPS_BACKWARD = new Property<>(INSTANCE, 12, 11, String.class, "stopsBackward");

    public static final Property<Route> LENGTH_FORWARD = new Property<>(INSTANCE, 13, 12, float.class, "lengthForward");

    public static final Property<Route> LENGTH_BACKWARD = new Property<>(INSTANCE, 14, 13, float.class, "lengthBackward");

    public static final Property<Route> WORK_START = new Property<>(INSTANCE, 15, 14, String.class, "workStart");

    public static final Property<Route> WORK_END = new Property<>(INSTANCE, 16, 15, String.class, "workEnd");

    public static final Property<Route> DESCRIPTION = new Property<>(INSTANCE, 17, 16, String.class, "description");

    public static final Property<Route> AVG_SPEED = new Property<>(INSTANCE, 18, 18, float.class, "avgSpeed");

    /**
     * Stored as an int, not a boolean.
     */
    public static final Property<Route> DISABLED = new Property<>(INSTANCE, 19, 21, int.class, "disabled");

    public static final Property<Route> NOTE = new Property<>(INSTANCE, 20, 19, String.class, "note");

    public static final Property<Route> ZONE = new Property<>(INSTANCE, 21, 23, String.class, "zone");

    /**
     * Listed in order of each property's second argument, 0 to 21. getAllProperties() returns
     * this same array, so a change made by any caller is seen by all.
     */
    public static final Property<Route>[] ALL_PROPERTIES = new Property[]{
            ID,
            TRACKER_ID,
            TYPE,
            NAME,
            NAME_NUMERIC,
            PRICE,
            PRICE_MIN,
            INTERVAL_MIN,
            INTERVAL_MAX,
            MIDPOINT,
            POINTS,
            STOPS_FORWARD,
            STOPS_BACKWARD,
            LENGTH_FORWARD,
            LENGTH_BACKWARD,
            WORK_START,
            WORK_END,
            DESCRIPTION,
            AVG_SPEED,
            DISABLED,
            NOTE,
            ZONE
    };

    @Override
    public io.objectbox.internal.IdGetter<Route> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Route>[] getAllProperties() {
        return ALL_PROPERTIES;
    }

    @Override
    public Class<Route> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // getEntityName and getDbName both return "Route".
        return "Route";
    }


    @Override

    public String getDbName() {

        return "Route";

    }


    @Override

    public int getEntityId() {

        // Entity id 3 for Route; Stop uses 2.
        return 3;

    }


    @Override

    public Property<Route> getIdProperty() {

        return ID;

    }

    @Override
    public io.objectbox.internal.CursorFactory<Route> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * Returned by getIdGetter; reads the id through Route.getId().
     */
    static final class RouteIdGetter implements io.objectbox.internal.IdGetter<Route> {

        @Override
        public long getId(Route object) {
            return object.getId();
        }
    }
}
