/*
 * Assembles the ObjectBox schema for five stored entities into model bytes and registers each
 * entity's EntityInfo singleton on a BoxStoreBuilder. buildModelBytes records the highest entity,
 * index and relation ids. Then one helper per entity declares the entity id and uid, its last
 * property id, and each property with its type code, id, uid and flags. Each property id here has
 * to match the second number in the corresponding EntityInfo Property, and each entity id has to
 * match that class's getEntityId.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.ModelBuilder.EntityBuilder;

/**
 * Builds the ObjectBox model and a store builder with all entities registered.
 */
public class ObjectBoxModel {

    /**
     * Builds the model bytes first because the BoxStoreBuilder constructor takes them, then
     * registers each entity's static descriptor instance. The builder is returned without being
     * built.
     */
    public static BoxStoreBuilder createModel() {
        byte[] modelBytes = buildModelBytes();
        BoxStoreBuilder model = new BoxStoreBuilder(modelBytes);
        model.entity(CityEntityInfo.__INSTANCE);
        model.entity(FavRouteEntityInfo.__INSTANCE);
        model.entity(FavStopEntityInfo.__INSTANCE);
        model.entity(RouteEntityInfo.INSTANCE);
        model.entity(StopEntityInfo.INSTANCE);
        return model;
    }

    private static byte[] buildModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last entity id and uid are City's, since 8 is the highest entity id among the five.
        // lastIndexId 0 with uid 0 records that no index id has been assigned.
        modelBuilder.lastEntityId(8, 1199415855015148887L);
        modelBuilder.lastIndexId(0, 0L);
        modelBuilder.lastRelationId(3, 620333445167569647L);

        // Each helper opens an entity, adds its properties and closes it with entityDone before
        // the next helper begins.
        addCityEntity(modelBuilder);
        addFavRouteEntity(modelBuilder);
        addFavStopEntity(modelBuilder);
        addRouteEntity(modelBuilder);
        addStopEntity(modelBuilder);

        return modelBuilder.build();
    }

    // Property type codes: 2 byte, 5 int, 6 long, 7 float, 9 string

    private static void addCityEntity(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("City");
        // lastPropertyId names the highest property id and its uid, here those of beta, 24. Ids
        // 17, 18, 21 and 22 do not appear, so the ids are not a dense range.
        entityBuilder.id(8, 1199415855015148887L).lastPropertyId(24, 7950013909502470940L);
        entityBuilder.flags(1);
        // 129 combines the id flag 1 with 128, which ObjectBox defines as letting the application
        // assign ids itself. FavRoute and FavStop use plain 1 for their id properties.
        entityBuilder.property("id", 6).id(1, 7271558661256639489L).flags(129);
        entityBuilder.property("name", 9).id(2, 5515166403937259958L);
        entityBuilder.property("region", 9).id(3, 499156359592608535L);
        // Flag 4 marks a value as not null. In this class it is set on every non-id numeric
        // property and on no string property.
        entityBuilder.property("lat", 7).id(4, 8170700211994400606L).flags(4);
        entityBuilder.property("lng", 7).id(5, 3426988198704955499L).flags(4);
        entityBuilder.property("zoom", 7).id(6, 1250571351717881438L).flags(4);
        // radius is listed in field order but takes id 19, the same id that the radius Property in
        // CityEntityInfo uses.
        entityBuilder.property("radius", 5).id(19, 5726928818696249348L).flags(4);
        entityBuilder.property("url", 9).id(7, 122197506178923389L);
        entityBuilder.property("apiUrl", 9).id(8, 3405568035961872647L);
        entityBuilder.property("logo", 9).id(9, 2181829942489556958L);
        entityBuilder.property("colorStart", 9).id(10, 1699298553868221872L);
        entityBuilder.property("colorEnd", 9).id(11, 8528558043195175990L);
        entityBuilder.property("broadcastMessage", 9).id(12, 2638971486692030925L);
        entityBuilder.property("likesInterval", 5).id(13, 9192176217904794363L).flags(4);
        entityBuilder.property("dbVersion", 6).id(14, 202414238166945555L).flags(4);
        entityBuilder.property("routes", 9).id(15, 6107049123934493850L);
        entityBuilder.property("availability", 9).id(16, 7077598559180562230L);
        entityBuilder.property("quality", 5).id(20, 3222641274758806771L).flags(4);
        entityBuilder.property("display", 2).id(23, 6630959729435380479L).flags(4);
        entityBuilder.property("beta", 2).id(24, 7950013909502470940L).flags(4);
        entityBuilder.entityDone();
    }

    private static void addFavRouteEntity(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("FavRoute");
        // FavRoute's last property id 5 and its uid are those of the order property.
        entityBuilder.id(7, 2693779471216588586L).lastPropertyId(5, 5611222977116766292L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 869789745217813458L).flags(1);
        entityBuilder.property("name", 9).id(2, 505520478340770066L);
        entityBuilder.property("routes", 9).id(3, 8978778132990145712L);
        // Registered under "routeNamesJSON", the string that FavRouteEntityInfo passes as the
        // property name.
        entityBuilder.property("routeNamesJSON", 9).id(4, 1026209013572049039L);
        entityBuilder.property("order", 5).id(5, 5611222977116766292L).flags(4);
        entityBuilder.entityDone();
    }

    private static void addFavStopEntity(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("FavStop");
        entityBuilder.id(5, 4864848551814400045L).lastPropertyId(4, 4109753130934389903L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7210603916411816722L).flags(1);
        entityBuilder.property("name", 9).id(2, 426014758014683872L);
        entityBuilder.property("stopId", 6).id(3, 5246847632745721511L).flags(4);
        entityBuilder.property("order", 5).id(4, 4109753130934389903L).flags(4);
        entityBuilder.entityDone();
    }

    private static void addRouteEntity(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Route");
        // Route's lastPropertyId is 23, the id of zone, which is the last property added.
        entityBuilder.id(3, 5003613155359116748L).lastPropertyId(23, 2380160292656741277L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 4422476615840532672L).flags(129);
        entityBuilder.property("trackerId", 5).id(2, 2585390471956660557L).flags(4);
        entityBuilder.property("type", 5).id(3, 8955025329023577413L).flags(4);
        entityBuilder.property("name", 9).id(4, 1630248719906449697L);
        entityBuilder.property("nameNumeric", 5).id(5, 5864163680543310538L).flags(4);
        entityBuilder.property("price", 7).id(6, 6605151421110177240L).flags(4);
        // Ids follow no order here: priceMin is 22 and midpoint is 17. Each id belongs to its
        // property name, not to its position.
        entityBuilder.property("priceMin", 7).id(22, 5780795077058061938L).flags(4);
        entityBuilder.property("intervalMin", 5).id(7, 4104203527563126588L).flags(4);
        entityBuilder.property("intervalMax", 5).id(8, 2876349269212202118L).flags(4);
        entityBuilder.property("midpoint", 5).id(17, 9093873128648264994L).flags(4);
        entityBuilder.property("points", 9).id(9, 1897465941328415366L);
        entityBuilder.property("stopsForward", 9).id(10, 4655876756070682469L);
        entityBuilder.property("stopsBackward", 9).id(11, 7527386677017346661L);
        entityBuilder.property("lengthForward", 7).id(12, 8357531201643272149L).flags(4);
        entityBuilder.property("lengthBackward", 7).id(13, 8592479093736791854L).flags(4);
        entityBuilder.property("workStart", 9).id(14, 5404269953635113904L);
        entityBuilder.property("workEnd", 9).id(15, 2165694239007000792L);
        entityBuilder.property("description", 9).id(16, 2269084993459375318L);
        entityBuilder.property("avgSpeed", 7).id(18, 6681920189784927761L).flags(4);
        // disabled is stored as an int, type code 5, not as a byte.
        entityBuilder.property("disabled", 5).id(21, 7721133545481837701L).flags(4);
        entityBuilder.property("note", 9).id(19, 3857452772413200408L);
        entityBuilder.property("zone", 9).id(23, 2380160292656741277L);
        entityBuilder.entityDone();
    }

    private static void addStopEntity(ModelBuilder modelBuilder) {
        EntityBuilder entityBuilder = modelBuilder.entity("Stop");
        // Stop's highest property id is 6, held by routes.
        entityBuilder.id(2, 7198078274959621665L).lastPropertyId(6, 7866954055258697418L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1269223320259185242L).flags(129);
        // Unlike Route's int trackerId, Stop's trackerId is a string, type code 9.
        entityBuilder.property("trackerId", 9).id(2, 1852989767405620821L);
        entityBuilder.property("name", 9).id(3, 5851456376720225057L);
        entityBuilder.property("lat", 7).id(4, 3966517067117126826L).flags(4);
        entityBuilder.property("lng", 7).id(5, 7745949651821250327L).flags(4);
        entityBuilder.property("routes", 9).id(6, 7866954055258697418L);
        entityBuilder.entityDone();
    }

}
