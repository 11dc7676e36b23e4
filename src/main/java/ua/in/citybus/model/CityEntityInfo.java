/*
 * Describes the City entity to ObjectBox: its class, a shared cursor factory, an id getter and one
 * Property descriptor per stored field, all held in static fields. Static initialization runs top
 * to bottom, so __INSTANCE exists before each Property is built around it, and __ALL_PROPERTIES is
 * filled last from the finished descriptors. The store reaches everything through the EntityInfo
 * getters, which only return these static fields. The entity id and the property ids must agree
 * with the ones ObjectBoxModel declares for City.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "City".
 */
public final class CityEntityInfo implements EntityInfo<City> {

    // Leading underscores for static constants to avoid conflicts with property names

    public static final Class<City> __ENTITY_CLASS = City.class;

    /**
     * One factory object is created at class load and returned by every getCursorFactory call.
     */
    public static final CursorFactory<City> __CURSOR_FACTORY = new CityCursor.CityCursorFactory();

    /** ID getter for {@link City} objects. */
    static final CityIdGetter __ID_GETTER = new CityIdGetter();

    /**
     * Stateless, so the single __ID_GETTER instance is shared; getId reads the id straight from
     * the object and throws NullPointerException on a null object.
     */
    static final class CityIdGetter implements IdGetter<City> {
        @Override
        public long getId(City object) {
            return object.getId();
        }
    }

    // Must be created before the properties, which reference it
    public final static CityEntityInfo __INSTANCE = new CityEntityInfo();

    /** Properties (fields) of {@link City}. */
    public final static Property<City> id = new Property<>(
            CityEntityInfo.__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    /**
     * In each descriptor the first number is the ordinal, which is the position in
     * __ALL_PROPERTIES. The second is the model property id that ObjectBoxModel gives the same
     * name.
     */
    public final static Property<City> name = new Property<>(
            CityEntityInfo.__INSTANCE, 1, 2, String.class, "name");

    public final static Property<City> region = new Property<>(
            CityEntityInfo.__INSTANCE, 2, 3, String.class, "region");

    public final static Property<City> lat = new Property<>(
            CityEntityInfo.__INSTANCE, 3, 4, Float.TYPE, "lat");

    public final static Property<City> lng = new Property<>(
            CityEntityInfo.__INSTANCE, 4, 5, Float.TYPE, "lng");

    public final static Property<City> zoom = new Property<>(
            CityEntityInfo.__INSTANCE, 5, 6, Float.TYPE, "zoom");

    /**
     * Ordinal and id differ here: radius sits at index 6 of the array but has id 19, the id
     * ObjectBoxModel assigns to "radius", so ids need not follow field order.
     */
    public final static Property<City> radius = new Property<>(
            CityEntityInfo.__INSTANCE, 6, 19, Integer.TYPE, "radius");

    public final static Property<City> url = new Property<>(
            CityEntityInfo.__INSTANCE, 7, 7, String.class, "url");

    public final static Property<City> apiUrl = new Property<>(
            CityEntityInfo.__INSTANCE, 8, 8, String.class, "apiUrl");

    public final static Property<City> logo = new Property<>(
            CityEntityInfo.__INSTANCE, 9, 9, String.class, "logo");

    public final static Property<City> colorStart = new Property<>(
            CityEntityInfo.__INSTANCE, 10, 10, String.class, "colorStart");

    public final static Property<City> colorEnd = new Property<>(
            CityEntityInfo.__INSTANCE, 11, 11, String.class, "colorEnd");

    public final static Property<City> broadcastMessage = new Property<>(
            CityEntityInfo.__INSTANCE, 12, 12, String.class, "broadcastMessage");

    public final static Property<City> likesInterval = new Property<>(
            CityEntityInfo.__INSTANCE, 13, 13, Integer.TYPE, "likesInterval");

    public final static Property<City> dbVersion = new Property<>(
            CityEntityInfo.__INSTANCE, 14, 14, Long.TYPE, "dbVersion");

    public final static Property<City> routes = new Property<>(
            CityEntityInfo.__INSTANCE, 15, 15, String.class, "routes");

    public final static Property<City> availability = new Property<>(
            CityEntityInfo.__INSTANCE, 16, 16, String.class, "availability");

    /**
     * Likewise quality has ordinal 17 but id 20, and display and beta below use ids 23 and 24; 24
     * is also the lastPropertyId that ObjectBoxModel records for City.
     */
    public final static Property<City> quality = new Property<>(
            CityEntityInfo.__INSTANCE, 17, 20, Integer.TYPE, "quality");

    public final static Property<City> display = new Property<>(
            CityEntityInfo.__INSTANCE, 18, 23, Byte.TYPE, "display");

    public final static Property<City> beta = new Property<>(
            CityEntityInfo.__INSTANCE, 19, 24, Byte.TYPE, "beta");

    /**
     * The order here must keep each property at the index given by its ordinal, from 0 for id up
     * to 19 for beta.
     */
    @SuppressWarnings("unchecked")
    public final static Property<City>[] __ALL_PROPERTIES = new Property[] {
            id,
            name,
            region,
            lat,
            lng,
            zoom,
            radius,
            url,
            apiUrl,
            logo,
            colorStart,
            colorEnd,
            broadcastMessage,
            likesInterval,
            dbVersion,
            routes,
            availability,
            quality,
            display,
            beta
    };

    @Override
    public String getEntityName() {
        return "City";
    }

    @Override
    public String getDbName() {
        return "City";
    }

    @Override
    public int getEntityId() {
        // 8 is the id that ObjectBoxModel passes both to lastEntityId and to the City entity
        // builder.
        return 8;
    }

    @Override
    public Property<City> getIdProperty() {
        return id;
    }

    @Override
    public Class<City> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public Property<City>[] getAllProperties() {
        // Returns the shared array itself, so a caller that writes into it changes it for every
        // later caller.
        return __ALL_PROPERTIES;
    }

    @Override
    public IdGetter<City> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<City> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
}
