/*
 * Describes the Stop entity to ObjectBox the same way Route is described: class, cursor factory,
 * id getter and six properties, under the name "Stop" with entity id 2. The factory, id getter and
 * INSTANCE are created before the properties that point at INSTANCE, and ALL_PROPERTIES is built
 * from them last.
 */
package ua.in.citybus.model;

import io.objectbox.Property;

/**
 * Properties for entity "Stop".
 */
public final class StopEntityInfo implements io.objectbox.EntityInfo<Stop> {

    public static final Class<Stop> entityClass = Stop.class;

    public static final io.objectbox.internal.CursorFactory<Stop> cursorFactory = new StopCursor.StopCursorFactory();

    static final StopIdGetter idGetter = new StopIdGetter();

    // Must be created before the properties, which reference it
    public static final StopEntityInfo INSTANCE = new StopEntityInfo();

    /**
     * The one id property, flagged true, with database name "id".
     */
    public static final Property<Stop> ID = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * A String here, while Route's TRACKER_ID is an int.
     */
    public static final Property<Stop> TRACKER_ID = new Property<>(INSTANCE, 1, 2, String.class, "trackerId");

    public static final Property<Stop> NAME = new Property<>(INSTANCE, 2, 3, String.class, "name");

    /**
     * LAT and LNG are stored as floats.
     */
    public static final Property<Stop> LAT = new Property<>(INSTANCE, 3, 4, float.class, "lat");

    public static final Property<Stop> LNG = new Property<>(INSTANCE, 4, 5, float.class, "lng");

    /**
     * The routes of a stop are kept in a single string.
     */
    public static final Property<Stop> ROUTES = new Property<>(INSTANCE, 5, 6, String.class, "routes");

    /**
     * Same order as the second arguments. getAllProperties() returns this array itself.
     */
    public static final Property<Stop>[] ALL_PROPERTIES = new Property[]{
            ID,
            TRACKER_ID,
            NAME,
            LAT,
            LNG,
            ROUTES
    };

    @Override
    public io.objectbox.internal.IdGetter<Stop> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Stop>[] getAllProperties() {
        return ALL_PROPERTIES;
    }

    @Override
    public Class<Stop> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Stop";
    }


    @Override

    public String getDbName() {

        return "Stop";

    }


    @Override

    public int getEntityId() {

        // Entity id 2; Route uses 3.
        return 2;

    }


    @Override

    public Property<Stop> getIdProperty() {

        return ID;

    }

    @Override
    public io.objectbox.internal.CursorFactory<Stop> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * Returned by getIdGetter; reads ids through Stop.getId().
     */
    static final class StopIdGetter implements io.objectbox.internal.IdGetter<Stop> {

        @Override
        public long getId(Stop object) {
            return object.getId();
        }
    }
}
