/*
 * Describes the FavRoute entity to ObjectBox in the same layout as the City descriptor: class,
 * cursor factory, id getter, and five Property descriptors built after __INSTANCE so they can
 * reference it. The getters hand back these static fields unchanged. Entity id 7 and property ids
 * 1 to 5 match the FavRoute entry in ObjectBoxModel.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "FavRoute".
 */
public final class FavRouteEntityInfo implements EntityInfo<FavRoute> {

    // Leading underscores for static constants to avoid conflicts with property names

    public static final Class<FavRoute> __ENTITY_CLASS = FavRoute.class;

    public static final CursorFactory<FavRoute> __CURSOR_FACTORY = new FavRouteCursor.FavRouteCursorFactory();

    /** ID getter for {@link FavRoute} objects. */
    static final FavRouteIdGetter __ID_GETTER = new FavRouteIdGetter();

    /**
     * A single shared stateless instance that reads the id directly from the object and fails on a
     * null object.
     */
    static final class FavRouteIdGetter implements IdGetter<FavRoute> {
        @Override
        public long getId(FavRoute object) {
            return object.getId();
        }
    }

    // Must be created before the properties, which reference it
    public final static FavRouteEntityInfo __INSTANCE = new FavRouteEntityInfo();

    /** Properties (fields) of {@link FavRoute}. */
    public final static Property<FavRoute> id = new Property<>(
            FavRouteEntityInfo.__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property<FavRoute> name = new Property<>(
            FavRouteEntityInfo.__INSTANCE, 1, 2, String.class, "name");

    public final static Property<FavRoute> routes = new Property<>(
            FavRouteEntityInfo.__INSTANCE, 2, 3, String.class, "routes");

    /**
     * The Java field name differs from the stored property name "routeNamesJSON", which is the
     * name ObjectBoxModel registers with id 4. Code refers to this field, but the database sees
     * the string.
     */
    public final static Property<FavRoute> routeNamesJsonProperty = new Property<>(
            FavRouteEntityInfo.__INSTANCE, 3, 4, String.class, "routeNamesJSON");

    /**
     * Stored as an int, model type code 5. With ordinal 4 and id 5 it is the last property,
     * matching lastPropertyId 5 in ObjectBoxModel.
     */
    public final static Property<FavRoute> order = new Property<>(
            FavRouteEntityInfo.__INSTANCE, 4, 5, int.class, "order");

    @SuppressWarnings("unchecked")
    public final static Property<FavRoute>[] __ALL_PROPERTIES = new Property[] {
            id,
            name,
            routes,
            routeNamesJsonProperty,
            order
    };

    @Override
    public String getEntityName() {
        return "FavRoute";
    }

    @Override
    public String getDbName() {
        return "FavRoute";
    }

    @Override
    public int getEntityId() {
        // Must equal the id given to the FavRoute entity builder in ObjectBoxModel.
        return 7;
    }

    @Override
    public Property<FavRoute> getIdProperty() {
        return id;
    }

    @Override
    public Class<FavRoute> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<FavRoute>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<FavRoute> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FavRoute> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
}
