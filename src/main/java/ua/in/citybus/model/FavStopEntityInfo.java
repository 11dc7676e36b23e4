/*
 * Describes the FavStop entity to ObjectBox: its class, a shared cursor factory, an id getter and
 * four Property descriptors, built after __INSTANCE because each one refers to it. Every
 * EntityInfo method returns one of these static fields. Entity id 5 and property ids 1 to 4 mirror
 * the FavStop entry in ObjectBoxModel.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FavStop".
 */
public final class FavStopEntityInfo implements EntityInfo<FavStop> {

    // Leading underscores for static constants to avoid conflicts with property names

    public static final Class<FavStop> __ENTITY_CLASS = FavStop.class;

    public static final CursorFactory<FavStop> __CURSOR_FACTORY = new FavStopCursor.FavStopCursorFactory();

    /** ID getter for {@link FavStop} objects. */
    static final FavStopIdGetter __ID_GETTER = new FavStopIdGetter();

    /**
     * A shared stateless getter that reads the id from the object; a null object throws.
     */
    static final class FavStopIdGetter implements IdGetter<FavStop> {
        @Override
        public long getId(FavStop object) {
            return object.getId();
        }
    }

    // Must be created before the properties, which reference it
    public final static FavStopEntityInfo __INSTANCE = new FavStopEntityInfo();

    /** Properties (fields) of {@link FavStop}. */
    public final static Property<FavStop> id = new Property<>(
            FavStopEntityInfo.__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<FavStop> name = new Property<>(
            FavStopEntityInfo.__INSTANCE, 1, 2, String.class, "name");

    /**
     * A long, registered in ObjectBoxModel with type code 6 and id 3. Throughout this entity each
     * id is its ordinal plus one.
     */
    public final static Property<FavStop> stopId = new Property<>(
            FavStopEntityInfo.__INSTANCE, 2, 3, long.class, "stopId");

    public final static Property<FavStop> order = new Property<>(
            FavStopEntityInfo.__INSTANCE, 3, 4, int.class, "order");

    @SuppressWarnings("unchecked")
    public final static Property<FavStop>[] __ALL_PROPERTIES = new Property[] {
            id,
            name,
            stopId,
            order
    };

    @Override
    public String getEntityName() {
        return "FavStop";
    }

    @Override
    public String getDbName() {
        return "FavStop";
    }

    @Override
    public int getEntityId() {
        // Matches the id passed to the FavStop entity builder in ObjectBoxModel.
        return 5;
    }

    @Override
    public Property<FavStop> getIdProperty() {
        return id;
    }

    @Override
    public Class<FavStop> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<FavStop>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<FavStop> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FavStop> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
}
