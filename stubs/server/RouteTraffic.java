// Part of the app server's stand-in: the vehicles of one route, spread evenly along its path and
// moving at the route's average speed, so that each poll finds them further on.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

final class RouteTraffic {
    private RouteTraffic() {
    }

    static List<JsonObject> vehicles(JsonObject route, long nowMillis) {
        JsonArray points = JsonParser.parseString(route.get("points").getAsString()).getAsJsonArray();
        double total = 0;
        for (JsonElement point : points) {
            total += point.getAsJsonArray().get(2).getAsDouble();
        }
        List<JsonObject> vehicles = new ArrayList<>();
        if (total <= 0) {
            return vehicles;
        }
        long routeId = route.get("id").getAsLong();
        double lengthForward = route.get("length_forward").getAsDouble();
        double speedKmh = route.get("avg_speed").getAsDouble() > 0 ? route.get("avg_speed").getAsDouble() : 20;
        int count = (int) Math.max(1, Math.min(3, Math.round(total / 4000)));
        double travelled = nowMillis / 1000.0 * speedKmh / 3.6;
        for (int i = 0; i < count; i++) {
            double along = (travelled + i * total / count) % total;
            int index = 0;
            double start = 0;
            while (index < points.size() - 1 && start + segment(points, index) <= along) {
                start += segment(points, index);
                index++;
            }
            JsonArray from = points.get(index).getAsJsonArray();
            JsonArray to = points.get((index + 1) % points.size()).getAsJsonArray();
            double t = segment(points, index) > 0 ? (along - start) / segment(points, index) : 0;
            JsonObject vehicle = new JsonObject();
            vehicle.addProperty("id", routeId * 100 + i);
            vehicle.addProperty("dir", along < lengthForward || route.get("length_backward").getAsDouble() == 0 ? 1 : 2);
            vehicle.addProperty("sn", String.format("AX%04d", (routeId * 37 + i * 101) % 10000));
            vehicle.addProperty("lt", lerp(from, to, 0, t));
            vehicle.addProperty("ln", lerp(from, to, 1, t));
            vehicle.addProperty("s", (int) Math.round(speedKmh));
            vehicle.addProperty("c", Math.max(1, (int) Math.round(from.get(3).getAsDouble())));
            vehicle.addProperty("lf", i % 2 == 0);
            vehicle.addProperty("ac", i % 3 == 0);
            vehicle.addProperty("d", nowMillis / 1000);
            vehicle.addProperty("rid", routeId);
            vehicle.addProperty("r", route.get("name").getAsString());
            vehicle.addProperty("g", "");
            vehicle.addProperty("td", 0);
            vehicles.add(vehicle);
        }
        return vehicles;
    }

    private static double segment(JsonArray points, int index) {
        return points.get(index).getAsJsonArray().get(2).getAsDouble();
    }

    private static double lerp(JsonArray from, JsonArray to, int axis, double t) {
        double a = from.get(axis).getAsDouble();
        return a + (to.get(axis).getAsDouble() - a) * t;
    }
}
