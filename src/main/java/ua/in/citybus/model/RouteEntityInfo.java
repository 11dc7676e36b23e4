package ua.in.citybus.model;

import io.objectbox.i_2;

/**
 * Properties for entity "Route".
 */
public final class RouteEntityInfo implements io.objectbox.d_2<Route> {

    public static final Class<Route> entityClass = Route.class;

    public static final c7.b_2<Route> cursorFactory = new RouteCursor.RouteCursorFactory();

    static final RouteIdGetter idGetter = new RouteIdGetter();

    // Must be created before the properties, which reference it
    public static final RouteEntityInfo INSTANCE = new RouteEntityInfo();

    /**
     * The second argument runs 0 to 21 in declaration order, but the third does not (MIDPOINT has
     * 17, PRICE_MIN 22, ZONE 23). Keep each property's pair unchanged when fields are reordered.
     */
    public static final i_2<Route> ID = new i_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final i_2<Route> TRACKER_ID = new i_2<>(INSTANCE, 1, 2, int.class, "trackerId");

    public static final i_2<Route> TYPE = new i_2<>(INSTANCE, 2, 3, int.class, "type");

    public static final i_2<Route> NAME = new i_2<>(INSTANCE, 3, 4, String.class, "name");

    public static final i_2<Route> NAME_NUMERIC = new i_2<>(INSTANCE, 4, 5, int.class, "nameNumeric");

    public static final i_2<Route> PRICE = new i_2<>(INSTANCE, 5, 6, float.class, "price");

    public static final i_2<Route> PRICE_MIN = new i_2<>(INSTANCE, 6, 22, float.class, "priceMin");

    public static final i_2<Route> INTERVAL_MIN = new i_2<>(INSTANCE, 7, 7, int.class, "intervalMin");

    public static final i_2<Route> INTERVAL_MAX = new i_2<>(INSTANCE, 8, 8, int.class, "intervalMax");

    public static final i_2<Route> MIDPOINT = new i_2<>(INSTANCE, 9, 17, int.class, "midpoint");

    public static final i_2<Route> POINTS = new i_2<>(INSTANCE, 10, 9, String.class, "points");

    public static final i_2<Route> STOPS_FORWARD = new i_2<>(INSTANCE, 11, 10, String.class, "stopsForward");

    public static final i_2<Route> STOPS_BACKWARD = new i_2<>(INSTANCE, 12, 11, String.class, "stopsBackward");

    public static final i_2<Route> LENGTH_FORWARD = new i_2<>(INSTANCE, 13, 12, float.class, "lengthForward");

    public static final i_2<Route> LENGTH_BACKWARD = new i_2<>(INSTANCE, 14, 13, float.class, "lengthBackward");

    public static final i_2<Route> WORK_START = new i_2<>(INSTANCE, 15, 14, String.class, "workStart");

    public static final i_2<Route> WORK_END = new i_2<>(INSTANCE, 16, 15, String.class, "workEnd");

    public static final i_2<Route> DESCRIPTION = new i_2<>(INSTANCE, 17, 16, String.class, "description");

    public static final i_2<Route> AVG_SPEED = new i_2<>(INSTANCE, 18, 18, float.class, "avgSpeed");

    public static final i_2<Route> DISABLED = new i_2<>(INSTANCE, 19, 21, int.class, "disabled");

    public static final i_2<Route> NOTE = new i_2<>(INSTANCE, 20, 19, String.class, "note");

    public static final i_2<Route> ZONE = new i_2<>(INSTANCE, 21, 23, String.class, "zone");

    /**
     * Listed in order of each property's second argument, 0 to 21. m() returns this same array, so
     * a change made by any caller is seen by all.
     */
    public static final i_2<Route>[] ALL_PROPERTIES = new i_2[]{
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
    public c7.c_2<Route> h() {
        return idGetter;
    }

    @Override
    public i_2<Route>[] m() {
        return ALL_PROPERTIES;
    }

    @Override
    public Class<Route> n() {
        return entityClass;
    }

    @Override
    public String s() {
        return "Route";
    }

    @Override
    public c7.b_2<Route> u() {
        return cursorFactory;
    }

    /**
     * Reads the id straight from the entity, so a null Route throws NullPointerException.
     */
    static final class RouteIdGetter implements c7.c_2<Route> {

        @Override
        public long a(Route object) {
            return object.getId();
        }
    }
}
