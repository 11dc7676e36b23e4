// Stand-in for the app's server, which can't be had here: a small working replacement that serves
// the endpoints the networking code calls from the data in stubs/server/data/<version>/, builds
// its zips when they are served, and moves vehicles along the routes' paths by the clock.
// "pack <assets dir> <password>" writes the app's bundled databases from the oldest version.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CityBusServer {
    public static final int DEFAULT_PORT = 18080;
    private static final String SECRET = "ua.in.citybus.kharkiv";

    private final File dataDir;
    private final TreeMap<Long, File> versions = new TreeMap<>();
    private HttpServer http;
    private String baseUrl;

    public CityBusServer(File dataDir) {
        this.dataDir = dataDir;
        for (File dir : dataDir.listFiles(File::isDirectory)) {
            versions.put(Long.parseLong(dir.getName()), dir);
        }
    }

    public static void main(String[] args) throws Exception {
        File data = new File(System.getProperty("citybus.data", "stubs/server/data"));
        CityBusServer server = new CityBusServer(data);
        if (args.length == 3 && args[0].equals("pack")) {
            server.packAssets(new File(args[1]), args[2]);
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        server.start(port);
        System.out.println("CityBus server on " + server.getBaseUrl());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getResponseHeaders().set("Current-Timestamp", String.valueOf(System.currentTimeMillis()));
            if (!signed(exchange)) {
                send(exchange, 403, "application/json", bytes("{\"error\":\"bad signature\"}"));
                return;
            }
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            if (parts.length == 2 && parts[0].equals("kharkiv") && parts[1].equals("cities")) {
                serveCities(exchange);
            } else if (parts.length == 2 && parts[1].equals("db")) {
                serveCityDb(exchange, parts[0]);
            } else if (parts.length == 2 && parts[1].equals("upgrade")) {
                serveUpgrade(exchange, parts[0], Long.parseLong(first(query, "current")), Long.parseLong(first(query, "upgrade")));
            } else if (parts.length == 2 && parts[1].equals("update")) {
                serveVehicles(exchange, parts[0], query);
            } else if (parts.length == 3 && parts[1].equals("update") && parts[2].equals("status")) {
                serveCounts(exchange, parts[0]);
            } else {
                send(exchange, 404, "application/json", bytes("{}"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", bytes("{\"error\":\"" + e.getMessage() + "\"}"));
        } finally {
            exchange.close();
        }
    }

    /** The App header names the app, and Hash is SHA-512 over the secret, the URL, "&" and Timestamp. */
    private boolean signed(HttpExchange exchange) {
        String app = exchange.getRequestHeaders().getFirst("App");
        String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
        String hash = exchange.getRequestHeaders().getFirst("Hash");
        if (!"kharkiv".equals(app) || timestamp == null || hash == null) {
            return false;
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().toString();
        return hash.equals(sha512Hex(url + "&" + timestamp));
    }

    private void serveCities(HttpExchange exchange) throws IOException {
        long latest = latestVersionWith("cities.json");
        String clientVersion = exchange.getRequestHeaders().getFirst("Current-Version");
        if (clientVersion != null && Long.parseLong(clientVersion) >= latest) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("cities.json", bytes(cities(latest).toString()));
        exchange.getResponseHeaders().set("Current-Version", String.valueOf(latest));
        send(exchange, 200, "application/octet-stream", zip(entries, "kharkiv/" + latest));
    }

    private void serveCityDb(HttpExchange exchange, String cityUrl) throws IOException {
        long version = latestVersionWith(cityUrl + "-routes.json");
        if (version < 0) {
            send(exchange, 404, "application/json", bytes("{}"));
            return;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("routes.json", read(version, cityUrl + "-routes.json"));
        entries.put("stops.json", read(version, cityUrl + "-stops.json"));
        JsonObject city = city(cityUrl);
        if (city != null) {
            entries.put("city.json", bytes(city.toString()));
        }
        exchange.getResponseHeaders().set("Current-Version", String.valueOf(version));
        send(exchange, 200, "application/octet-stream", zip(entries, cityUrl + "/" + version));
    }

    private void serveUpgrade(HttpExchange exchange, String cityUrl, long current, long upgrade) throws IOException {
        if (!versions.containsKey(upgrade) || !new File(versions.get(upgrade), cityUrl + "-routes.json").exists()) {
            send(exchange, 404, "application/json", bytes("{}"));
            return;
        }
        long from = versions.floorKey(current) == null ? versions.firstKey() : versions.floorKey(current);
        from = latestVersionAtMost(from, cityUrl + "-routes.json");
        JsonObject body = new JsonObject();
        diff(body, "routes", array(from, cityUrl + "-routes.json"), array(upgrade, cityUrl + "-routes.json"));
        diff(body, "stops", array(from, cityUrl + "-stops.json"), array(upgrade, cityUrl + "-stops.json"));
        JsonArray disabled = new JsonArray();
        for (JsonElement route : array(upgrade, cityUrl + "-routes.json")) {
            if (route.getAsJsonObject().get("disabled").getAsInt() == 1) {
                disabled.add(route.getAsJsonObject().get("id"));
            }
        }
        body.add("routes_disabled", disabled);
        JsonObject city = city(cityUrl);
        if (city != null) {
            body.add("city", city);
        }
        send(exchange, 200, "application/json", bytes(body.toString()));
    }

    /** Changed or new items under name, and the ids of removed ones under name_delete. */
    private static void diff(JsonObject body, String name, JsonArray from, JsonArray to) {
        Map<Long, JsonElement> old = new HashMap<>();
        for (JsonElement item : from) {
            old.put(item.getAsJsonObject().get("id").getAsLong(), item);
        }
        JsonArray changed = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (JsonElement item : to) {
            JsonElement before = old.remove(item.getAsJsonObject().get("id").getAsLong());
            if (!item.equals(before)) {
                changed.add(item);
            }
        }
        for (Long id : old.keySet()) {
            deleted.add(id);
        }
        body.add(name, changed);
        body.add(name + "_delete", deleted);
    }

    private void serveVehicles(HttpExchange exchange, String cityUrl, Map<String, List<String>> query) throws IOException {
        long version = latestVersionWith(cityUrl + "-routes.json");
        List<String> ids = query.getOrDefault("r[]", new ArrayList<>());
        double[] bounds = query.containsKey("n")
                ? new double[]{number(query, "n"), number(query, "e"), number(query, "s"), number(query, "w")}
                : null;
        JsonArray vehicles = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonElement element : version < 0 ? new JsonArray() : array(version, cityUrl + "-routes.json")) {
            JsonObject route = element.getAsJsonObject();
            if (ids.contains(route.get("id").getAsString())) {
                for (JsonObject vehicle : RouteTraffic.vehicles(route, now)) {
                    double lat = vehicle.get("lt").getAsDouble();
                    double lng = vehicle.get("ln").getAsDouble();
                    if (bounds == null || (lat <= bounds[0] && lng <= bounds[1] && lat >= bounds[2] && lng >= bounds[3])) {
                        vehicles.add(vehicle);
                    }
                }
            }
        }
        send(exchange, 200, "application/json", bytes(vehicles.toString()));
    }

    private void serveCounts(HttpExchange exchange, String cityUrl) throws IOException {
        long version = latestVersionWith(cityUrl + "-routes.json");
        JsonObject counts = new JsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement element : version < 0 ? new JsonArray() : array(version, cityUrl + "-routes.json")) {
            JsonObject route = element.getAsJsonObject();
            counts.addProperty(route.get("id").getAsString(), RouteTraffic.vehicles(route, now).size());
        }
        send(exchange, 200, "application/json", bytes(counts.toString()));
    }

    /** The oldest version's data as the app bundles it: cities.db and kharkiv.db. */
    public void packAssets(File assetsDir, String password) throws IOException {
        long first = versions.firstKey();
        assetsDir.mkdirs();
        Map<String, byte[]> cities = new LinkedHashMap<>();
        cities.put("cities.json", read(first, "cities.json"));
        Files.write(new File(assetsDir, "cities.db").toPath(), zip(cities, password));
        Map<String, byte[]> kharkiv = new LinkedHashMap<>();
        kharkiv.put("routes.json", read(first, "kharkiv-routes.json"));
        kharkiv.put("stops.json", read(first, "kharkiv-stops.json"));
        Files.write(new File(assetsDir, "kharkiv.db").toPath(), zip(kharkiv, password));
    }

    /** The newest city list, with each city's API pointing at this server. */
    private JsonArray cities(long version) throws IOException {
        JsonArray cities = array(version, "cities.json");
        for (JsonElement city : cities) {
            city.getAsJsonObject().addProperty("api_url", baseUrl);
        }
        return cities;
    }

    private JsonObject city(String cityUrl) throws IOException {
        for (JsonElement city : cities(latestVersionWith("cities.json"))) {
            if (city.getAsJsonObject().get("url").getAsString().equals(cityUrl)) {
                return city.getAsJsonObject();
            }
        }
        return null;
    }

    private long latestVersionWith(String file) {
        return latestVersionAtMost(Long.MAX_VALUE, file);
    }

    private long latestVersionAtMost(long version, String file) {
        for (Map.Entry<Long, File> entry : versions.headMap(version, true).descendingMap().entrySet()) {
            if (new File(entry.getValue(), file).exists()) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private JsonArray array(long version, String file) throws IOException {
        return JsonParser.parseString(new String(read(version, file), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private byte[] read(long version, String file) throws IOException {
        return Files.readAllBytes(new File(versions.get(version), file).toPath());
    }

    private static byte[] zip(Map<String, byte[]> entries, String password) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, password.toCharArray())) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(entry.getKey());
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                zip.putNextEntry(parameters);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        if (values == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return values.get(0);
    }

    private static double number(Map<String, List<String>> query, String key) {
        return Double.parseDouble(first(query, key));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String sha512Hex(String original) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(SECRET.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(original.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
