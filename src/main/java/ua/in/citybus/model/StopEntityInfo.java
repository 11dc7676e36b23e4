package ua.in.citybus.model;

import io.objectbox.i_2;

/**
 * Properties for entity "Stop".
 */
public final class StopEntityInfo implements io.objectbox.d_2<Stop> {

    public static final Class<Stop> entityClass = Stop.class;

    /**
     * Declared above INSTANCE so it is already set when INSTANCE is built.
     */
    public static final c7.b_2<Stop> cursorFactory = new StopCursor.StopCursorFactory();

    static final StopIdGetter idGetter = new StopIdGetter();

    // Must be created before the properties, which reference it
    public static final StopEntityInfo INSTANCE = new StopEntityInfo();

    /**
     * The second argument runs 0 to 5 in declaration order. Keep each property's pair of numbers
     * unchanged when editing.
     */
    public static final i_2<Stop> ID = new i_2<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final i_2<Stop> TRACKER_ID = new i_2<>(INSTANCE, 1, 2, String.class, "trackerId");

    public static final i_2<Stop> NAME = new i_2<>(INSTANCE, 2, 3, String.class, "name");

    public static final i_2<Stop> LAT = new i_2<>(INSTANCE, 3, 4, float.class, "lat");

    public static final i_2<Stop> LNG = new i_2<>(INSTANCE, 4, 5, float.class, "lng");

    public static final i_2<Stop> ROUTES = new i_2<>(INSTANCE, 5, 6, String.class, "routes");

    /**
     * Same order as the second arguments. m() returns this array itself.
     */
    public static final i_2<Stop>[] ALL_PROPERTIES = new i_2[]{
            ID,
            TRACKER_ID,
            NAME,
            LAT,
            LNG,
            ROUTES
    };

    @Override
    public c7.c_2<Stop> h() {
        return idGetter;
    }

    @Override
    public i_2<Stop>[] m() {
        return ALL_PROPERTIES;
    }

    @Override
    public Class<Stop> n() {
        return entityClass;
    }

    @Override
    public String s() {
        return "Stop";
    }

    @Override
    public c7.b_2<Stop> u() {
        return cursorFactory;
    }

    static final class StopIdGetter implements c7.c_2<Stop> {

        @Override
        public long a(Stop object) {
            return object.getId();
        }
    }
}
