/*
 * Keeps the transit data in ObjectBox: a store named cities holds the City records, and a store
 * per city, named city_ plus its id, holds that city's routes, stops and favourites. The
 * constructor fills the cities store, and the store for id 10, from password-protected zip
 * archives in the app's assets when the versions saved in AppPrefs are below a fixed constant.
 * openStore keeps one city store open at a time, and the box getters cache their boxes from it. As
 * a result, every route, stop and favourite query goes to whichever city was opened last.
 * Downloaded city archives come in through importCityArchive, and removeCity deletes or empties a
 * city's store.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.maps.android.SphericalUtil;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.Property;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.gson.reflect.TypeToken;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.CityEntityInfo;
import ua.in.citybus.model.City;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavRouteEntityInfo;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.FavStopEntityInfo;
import ua.in.citybus.model.ObjectBoxModel;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteEntityInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopEntityInfo;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public class BusRepository {

    /**
     * The one city store held open; currentCityId names its id and is -1 until a city is opened.
     */
    private BoxStore currentStore;
    /**
     * Built once in initialize and never switched, unlike currentStore.
     */
    private BoxStore citiesStore;
    private Box<City> cityBox;

    /**
     * Cached boxes of currentStore; openStore sets all four to null whenever it builds another
     * store, so the getters fetch them again from the new one.
     */
    private Box<Route> routeBox;
    private Box<Stop> stopBox;

    private Box<FavRoute> favRouteBox;
    private Box<FavStop> favStopBox;

    private Gson gson;
    private long currentCityId = -1;

    /**
     * An IOException from the asset import is only printed, so construction still completes,
     * possibly without imported data.
     */
    public BusRepository(Context context) {
        try {
            initialize(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily takes the Route box from the current city's store.
     */
    private Box<Route> getRouteBox(){
        if(routeBox == null) {
            routeBox = getCurrentStore().boxFor(Route.class);
        }
        return routeBox;
    }

    private Box<Stop> getStopBox(){
        if(stopBox == null) {
            stopBox = getCurrentStore().boxFor(Stop.class);
        }
        return stopBox;
    }

    /**
     * The order matters: the cities store is built and filled first, then a store found at the
     * objectbox/objectbox path is moved into the per-city layout, and only then are routes and
     * stops imported.
     */
    private void initialize(Context context) throws IOException {
        citiesStore = ObjectBoxModel.createModel().androidContext(context)
                .name("cities").build();
        Gson gson = getGson();

        // Cities are re-imported when the stored version is below this constant or when the
        // cities box is empty. importCitiesArchive writes the same constant back, so the check
        // passes until the constant is raised.
        if (AppPrefs.getCitiesVersion() < 1643600000L
                || getCityBox().isEmpty()) {
            importCitiesArchive(context);
        }

        AssetManager assetManager = context.getResources().getAssets();
        // Lists the databases asset folder; the bundled routes-and-stops import runs only when
        // kharkiv.db is shipped there.
        List<String> dbList = Arrays.asList(assetManager.list("databases"));
        if (dbList.contains("kharkiv.db")) {
            // A store directory at objectbox/objectbox is renamed to objectbox/city_10, the name
            // that openStore(10) builds; isSuccess is true only when the directory existed and the
            // rename worked.
            File newFile = new File(context.getFilesDir() + "/objectbox/objectbox");
            boolean isSuccess = newFile.exists()
                    && newFile.renameTo(new File(context.getFilesDir() +
                    "/objectbox/city_10"));

            long majorDbVersion = AppPrefs.getDbMajorVersion(10L);
            long currentDbVersion = AppPrefs.getDbCurrentVersion(10L);

            // Import runs when the major version is below the constant and the current one is at
            // or below it, or right after a rename. Because the import calls openStore(10), city
            // 10 becomes the current city afterwards.
            if ((majorDbVersion < 1643600000L
                    && currentDbVersion <= 1643600000L) || isSuccess) {
                importRoutesAndStopsArchive(context, openStore(10L), gson);
            }
        }
    }

    /**
     * Opens an asset by path. A missing asset surfaces as an IOException naming the archive and
     * carrying the original stack trace, yet callers need not declare it.
     */
    public static InputStream openAssetArchive(Context context, String name) {
        try {
            return context.getAssets().open(name);
        } catch (IOException e) {
            IOException exception = new IOException("Missing " + name + " archive in assets");
            exception.setStackTrace(e.getStackTrace());
            // rethrown without declaring the checked exception
            throw sneakyThrow(exception);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler asks for no throws
     * clause; the cast is unchecked and erased, so the checked exception itself is thrown. The
     * method never returns normally; its return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
     * close both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int length = inputStream.read(buffer);
            if (length == -1) {
                return;
            }
            outputStream.write(buffer, 0, length);
        }
    }

    /**
     * zip4j's ZipFile works on a File, so the asset is first copied into the files directory. The
     * cities box is then fully replaced, and the version is written last, so an exception earlier
     * leaves it unchanged and the import runs again on the next start.
     */
    private void importCitiesArchive(Context context) throws IOException {
        InputStream citiesArchive = openAssetArchive(context, "databases/cities.db");

        File tmpArchive = new File(context.getFilesDir(), "cities.db");
        String archivePass = context.getResources().getString(R.string.db_path);
        OutputStream outputStream = new FileOutputStream(tmpArchive);
        copyStream(citiesArchive, outputStream);
        citiesArchive.close();
        outputStream.close();

        List<City> cities = readCities(tmpArchive, archivePass, getGson());
        Box<City> box = getCityBox();
        box.removeAll();
        box.put(cities);

        tmpArchive.delete();
        AppPrefs.setCitiesVersion(1643600000L);
    }

    /**
     * Reads a List of City from the cities.json entry of the password-protected archive. On an
     * IOException it prints the trace and returns null, and the archive file is deleted in every
     * case by the finally block.
     */
    public static List<City> readCities(File archive, String pass, Gson gson) {
        try (ZipFile zipFile = new ZipFile(archive, pass.toCharArray())) {
            FileHeader header = zipFile.getFileHeader("cities.json");
            ZipInputStream inputStream = zipFile.getInputStream(header);
            return gson.fromJson(new InputStreamReader(inputStream),
                    new TypeToken<List<City>>(){}.getType());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            archive.delete();
        }
        return null;
    }

    /**
     * Same copy-then-unzip steps as importCitiesArchive, for routes.json and stops.json, each of
     * which fully replaces its box. It writes through the store passed in, not through the cached
     * box fields.
     */
    private void importRoutesAndStopsArchive(Context context, BoxStore store, Gson gson) throws IOException {
        InputStream database = openAssetArchive(context, "databases/kharkiv.db");

        File tmpZipFile = new File(context.getFilesDir(), "kharkiv.db");

        OutputStream outputStream = new FileOutputStream(tmpZipFile);
        copyStream(database, outputStream);
        database.close();
        outputStream.close();

        String archivePass = context.getResources().getString(R.string.db_path);
        ZipFile zipFile = new ZipFile(tmpZipFile, archivePass.toCharArray());

        FileHeader routesHeader = zipFile.getFileHeader("routes.json");
        ZipInputStream routesInputStream = zipFile.getInputStream(routesHeader);
        List<Route> routes = gson.fromJson(new InputStreamReader(routesInputStream), new TypeToken<List<Route>>() {
        }.getType());

        Box<Route> routeBox = store.boxFor(Route.class);
        routeBox.removeAll();
        routeBox.put(routes);

        FileHeader stopsHeader = zipFile.getFileHeader("stops.json");
        ZipInputStream stopsInputStream = zipFile.getInputStream(stopsHeader);
        List<Stop> stops = gson.fromJson(new InputStreamReader(stopsInputStream), new TypeToken<List<Stop>>() {
        }.getType());

        Box<Stop> stopBox = store.boxFor(Stop.class);
        stopBox.removeAll();
        stopBox.put(stops);

        zipFile.close();
        tmpZipFile.delete();
        // Versions for id 10 are saved only after both boxes are filled.
        AppPrefs.setDbVersions(1643600000L, 10L);
    }

    /**
     * Parses each string back into an int in the set's iteration order; a non-numeric entry throws
     * NumberFormatException.
     */
    private int[] toIntArray(Set<String> list) {
        int i = 0;
        int[] array = new int[list.size()];
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            array[i] = Integer.parseInt(iterator.next());
            i++;
        }
        return array;
    }

    private long[] toLongArray(List<Long> list) {
        int size = list.size();
        long[] array = new long[size];
        for (int i = 0; i < size; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private Box<City> getCityBox() {
        if (cityBox == null) {
            cityBox = citiesStore.boxFor(City.class);
        }
        return cityBox;
    }

    private BoxStore getCurrentStore() {
        return openStore(this.currentCityId);
    }

    /**
     * The held store is reused only for the same id while it is open. Otherwise it is closed
     * before the next one is opened.
     */
    private synchronized BoxStore openStore(long id) {
        if (currentStore != null && !currentStore.isClosed()) {
            if (id == currentCityId) {
                return currentStore;
            }
            currentStore.close();
        }

        // The cached boxes belong to the old store, so they are cleared before the new one is
        // built.
        routeBox = null;
        stopBox = null;
        favRouteBox = null;
        favStopBox = null;
        // Set before building, so getCurrentStore and isCityOpen see the new id.
        currentCityId = id;

        // Built with the application instance as context, not a caller's.
        currentStore = ObjectBoxModel.createModel().androidContext(CityBusApplication.getInstance())
                .name("city_" + id)
                .build();

        return currentStore;
    }

    public Route findRoute(long id) {
        return getRouteBox().get(id);
    }

    public Stop findStop(long id) {
        return getStopBox().get(id);
    }

    /**
     * Ids of all routes in the listing order used throughout: by type, then numeric name, then
     * name.
     */
    public ArrayList<Long> getRouteIds() {
        return CityBusUtils.toLongList(getRouteBox().query()
                .order(RouteEntityInfo.TYPE)
                .order(RouteEntityInfo.NAME_NUMERIC)
                .order(RouteEntityInfo.NAME)
                .build()
                .findIds());
    }

    /**
     * Each distinct route type once, in ascending order.
     */
    public List<Integer> getVehicleTypes() {
        Property<Route> type = RouteEntityInfo.TYPE;
        return CityBusUtils.toIntList(
                getRouteBox().query()
                    .order(type)
                    .build()
                    .property(type)
                    .distinct()
                    .findInts());
    }

    /**
     * Selected types are seeded with empty lists, so they appear even with no routes, and any
     * other type found is added as met. E.g. selected [1, 3] with routes only of type 1 gives keys
     * 1 and 3, with 3 empty; a null selection groups every matching route by its own type.
     */
    public SparseArray<List<Route>> groupRoutesByType(List<Long> ids,
                                                        List<Integer> selectedTypes) {
        SparseArray<List<Route>> result = new SparseArray<>();
        HashSet<String> types = null;

        if (selectedTypes != null) {
            // Types become strings because queryRoutes takes a Set<String>; toIntArray parses them
            // back.
            types = new HashSet<>(selectedTypes.size());
            for (Integer type : selectedTypes) {
                result.put(type, new ArrayList<Route>());
                types.add(String.valueOf(type));
            }
        }

        List<Route> raw = queryRoutes(ids, types);
        for (Route route : raw) {
            int type = route.getType();
            int idx = result.indexOfKey(type);
            if (idx < 0) {
                result.put(type, new ArrayList<Route>());
            }
            result.get(type).add(route);
        }

        return result;
    }

    /**
     * A null ids list, or a null or empty type set, drops that filter; with both null every route
     * is returned in type, numeric name, name order.
     */
    public List<Route> queryRoutes(List<Long> ids, Set<String> selectedTypes) {
        QueryBuilder<Route> builder = getRouteBox().query()
                .order(RouteEntityInfo.TYPE)
                .order(RouteEntityInfo.NAME_NUMERIC)
                .order(RouteEntityInfo.NAME);
        if (ids != null) {
            builder.in(RouteEntityInfo.ID, toLongArray(ids));
        }
        if (selectedTypes != null && selectedTypes.size() > 0) {
            builder.in(RouteEntityInfo.TYPE, toIntArray(selectedTypes));
        }
        return builder.build().find();
    }

    /**
     * The database order is replaced by each route's position in ids, so results follow the
     * caller's list, and every returned route is marked selected.
     */
    public List<Route> queryRoutesOrdered(List<Long> ids, Set<String> selectedTypes, boolean selected) {
        List<Route> routes = queryRoutes(ids, selectedTypes);
        Comparator<Route> comparator = (a, b) -> compareRouteOrder(ids, a, b);
        Collections.sort(routes, comparator);
        for (Route route : routes) {
            route.setSelected(true);
        }
        return routes;
    }

    private static int compareRouteOrder(List<Long> ids, Route a, Route b) {
        return ids.indexOf(a.getId()) < ids.indexOf(b.getId()) ? -1 : 1;
    }

    /**
     * The offsets at 45 and 225 degrees are a corner-to-center distance of radius times the square
     * root of 2, so the bounds form a square of side 2 × radius around the location that encloses
     * the circle. E.g. radius 1000 gives corners 1414.2 m away. Stops in the square are then kept
     * only if their exact distance is within radius, and each keeps that distance.
     */
    public List<Stop> findStopsNear(LatLng location, int radius) {
        double diagonal = 1.4142 * radius;
        LatLng northEastPosition = SphericalUtil.computeOffset(location, diagonal, 45.0);
        LatLng southWestPosition = SphericalUtil.computeOffset(location, diagonal, 225.0);
        LatLngBounds boundsSearch = new LatLngBounds(southWestPosition, northEastPosition);
        List<Stop> stops = queryStopsInBounds(boundsSearch);

        if (stops != null) {
            for (int i = 0; i < stops.size(); i++) {
                Stop stop = stops.get(i);
                stop.setDistance(SphericalUtil.computeDistanceBetween(stop.getPosition(), location));
                if (stop.getDistance() > radius) {
                    // Removing at i shifts the next stop into slot i, so i is stepped back to
                    // check it too.
                    stops.remove(i);
                    i--;
                }
            }
        }
        return stops;
    }

    /**
     * Matches stored latitude and longitude inside the box, ordered by id.
     */
    public List<Stop> queryStopsInBounds(LatLngBounds bounds) {
        return getStopBox().query()
                .between(StopEntityInfo.LAT, bounds.southwest.latitude, bounds.northeast.latitude)
                .between(StopEntityInfo.LNG, bounds.southwest.longitude, bounds.northeast.longitude)
                .order(StopEntityInfo.ID).build().find();
    }

    /**
     * Case-insensitive substring match: the query and each name are lower-cased with the default
     * locale, and the filter is applied to each stop in memory. E.g. "park" matches "Central
     * Park".
     */
    public List<Stop> searchStops(String query) {
        String text = query.toLowerCase();
        return getStopBox().query()
                .filter(stop -> stopNameContains(text, stop))
                .order(StopEntityInfo.NAME).build().find();
    }

    private static boolean stopNameContains(String text, Stop stop) {
        return stop.getName().toLowerCase().contains(text);
    }

    public List<Stop> getAllStops() {
        return getStopBox().getAll();
    }

    /**
     * Stops are fetched by id and then sorted into the order of ids; ids with no stored stop are
     * simply absent.
     */
    public List<Stop> queryStopsOrdered(List<Long> ids) {
        Comparator<Stop> comparator = (a, b) -> compareStopOrder(ids, a, b);
        List<Stop> stops = getStopBox().query()
                .in(StopEntityInfo.ID, toLongArray(ids))
                .order(StopEntityInfo.ID)
                .build().find();
        Collections.sort(stops, comparator);
        return stops;
    }

    private static int compareStopOrder(List<Long> ids, Stop a, Stop b) {
        return ids.indexOf(a.getId()) < ids.indexOf(b.getId()) ? -1 : 1;
    }

    /**
     * Returns the route for the first id that resolves. With none, it takes the first route in the
     * listing order, which throws if no routes are stored.
     */
    public Route findFirstRoute(ArrayList<Long> ids) {
        Route route = null;
        for (int i = 0; route == null && i < ids.size(); i++) {
            route = findRoute(ids.get(i));
        }
        return route == null ? queryRoutes(null, null).get(0) : route;
    }

    /**
     * Looks within 1000 m and returns the stop there whose route-id list is largest. On a tie the
     * earlier stop in id order wins, because the comparison is strict. With nothing in range it
     * returns the first stored stop, which throws if there are none.
     */
    public Stop findNearestStop(LatLng pointLatLng) {
        List<Stop> stops = findStopsNear(pointLatLng, 1000);
        if (stops.size() > 0) {
            int index = -1;
            Stop nearestStop = null;
            for (Stop stop : stops) {
                int size = stop.getRouteIds().size();
                if (size > index) {
                    nearestStop = stop;
                    index = size;
                }
            }
            return nearestStop;
        } else {
            List<Stop> allStops = getAllStops();
            return allStops.get(0);
        }
    }

    /**
     * Opens the city's store, which also makes it the current city, then replaces its routes and
     * stops from the downloaded zip. The password is the city URL, a slash and its db version;
     * e.g. url kh and version 7 give kh/7. Only an IOException is caught, giving false, and the
     * temp file is deleted either way.
     */
    public boolean importCityArchive(City city, File tmpZipFile) {
        boolean success = false;
        BoxStore store = openStore(city.getId());
        try {
            ZipFile zipFile = new ZipFile(tmpZipFile,
                    (city.getUrl() + "/" + city.getDbVersion()).toCharArray());

            FileHeader routesHeader = zipFile.getFileHeader("routes.json");
            ZipInputStream routesInputStream = zipFile.getInputStream(routesHeader);
            // Uses the gson field, which getGson sets during initialize.
            List<Route> routes = gson.fromJson(new InputStreamReader(routesInputStream), new TypeToken<List<Route>>() {
            }.getType());

            Box<Route> routeBox = store.boxFor(Route.class);
            routeBox.removeAll();
            routeBox.put(routes);

            FileHeader stopsHeader = zipFile.getFileHeader("stops.json");
            ZipInputStream stopsInputStream = zipFile.getInputStream(stopsHeader);
            List<Stop> stops = gson.fromJson(new InputStreamReader(stopsInputStream), new TypeToken<List<Stop>>() {
            }.getType());

            Box<Stop> stopBox = store.boxFor(Stop.class);
            stopBox.removeAll();
            stopBox.put(stops);

            FileHeader cityHeader = zipFile.getFileHeader("city.json");
            // city.json is optional; when present it overwrites the City record in the cities
            // store.
            if (cityHeader != null) {
                ZipInputStream cityInputStream = zipFile.getInputStream(cityHeader);
                City cityDetails = gson.fromJson(new InputStreamReader(cityInputStream), new TypeToken<City>() {
                }.getType());

                Box<City> cityBox = getCityBox();
                cityBox.put(cityDetails);
            }
            zipFile.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            tmpZipFile.delete();
        }
        return success;
    }

    /**
     * All three must hold: a store is held, it is not closed, and the id matches.
     */
    public boolean isCityOpen(long cityId) {
        return currentStore != null
                && !currentStore.isClosed()
                && currentCityId == cityId;
    }

    /**
     * The city's versions are reset to 0 before its store is either deleted or emptied; the city
     * that was open before is open again afterwards.
     */
    public boolean removeCity(long cityId, boolean deleteDb) {
        // Remembered so the previously open city can be restored after the removed city's store is
        // opened.
        long openCityId = currentCityId;
        BoxStore store = openStore(cityId);
        AppPrefs.setDbVersions(0, cityId);
        // If the removed city is the app's selected one, the app's current city is cleared too.
        if (cityId == AppPrefs.getCityId()) {
            CityBusApplication.clearCurrentCity();
        }
        if (deleteDb) {
            // The current id is cleared, or set back to the open city, before the store is closed,
            // so getCurrentStore no longer targets this city.
            currentCityId = cityId == openCityId ? -1 : openCityId;
            store.close();
            // Returns the library's result of deleting the store's files, called only after close.
            return store.deleteAllFiles();
        } else {
            // Only routes and stops are removed; favourites in this store stay.
            store.boxFor(Route.class).removeAll();
            store.boxFor(Stop.class).removeAll();
            openStore(openCityId);
            return true;
        }
    
    }

    /**
     * Only fields marked with Expose are read or written, and JSON keys are lower case with
     * underscores; e.g. a field routeIds maps to route_ids.
     */
    private Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }
        return gson;
    }

    private Box<FavRoute> getFavRouteBox() {
        if (favRouteBox == null) {
            favRouteBox = getCurrentStore().boxFor(FavRoute.class);
        }
        return favRouteBox;
    }

    private Box<FavStop> getFavStopBox() {
        if (favStopBox == null) {
            favStopBox = getCurrentStore().boxFor(FavStop.class);
        }
        return favStopBox;
    }

    /**
     * First favourite whose stopId matches, or null.
     */
    public FavStop findFavStop(long stopId) {
        return getFavStopBox().query()
                .equal(FavStopEntityInfo.stopId, stopId)
                .build().findFirst();
    }

    /**
     * Highest order value first, then by name.
     */
    public List<FavStop> getFavStops(){
        return getFavStopBox().query()
                .orderDesc(FavStopEntityInfo.order)
                .order(FavStopEntityInfo.name)
                .build().find();
    }

    /**
     * Matched on stopId, not the entity id, with no ordering.
     */
    public List<FavStop> getFavStopsByIds(List<Long> ids) {
        return getFavStopBox().query()
                .in(FavStopEntityInfo.stopId, toLongArray(ids))
                .build().find();
    }

    /**
     * Each favourite gets its Route objects loaded in the order of its own route ids, all marked
     * selected.
     */
    public List<FavRoute> getFavRoutes() {
        List<FavRoute> result = getFavRouteBox().query()
                .orderDesc(FavRouteEntityInfo.order)
                .order(FavRouteEntityInfo.name)
                .build().find();

        for (FavRoute item : result) {
            item.setRoutesList(queryRoutesOrdered(item.getRouteIds(), null, true));
        }
        return result;
    }

    public void putFavRoutes(List<FavRoute> favRoutes) {
        getFavRouteBox().put(favRoutes);
    }

    public void putFavStops(List<FavStop> favStops) {
        getFavStopBox().put(favStops);
    }

    public void updateFavRoute(FavRoute favRoute) {
        getFavRouteBox().put(favRoute);
    }

    public void updateFavStop(FavStop favStop) {
        getFavStopBox().put(favStop);
    }

    public void removeRoutesByIds(List<Long> ids) {
        getRouteBox().removeByIds(ids);
    }

    public void removeStopsByIds(List<Long> ids) {
        getStopBox().removeByIds(ids);
    }

    /**
     * Every later route, stop and favourite call reads this city's store.
     */
    public void openCity(long id) {
        openStore(id);
    }

    /**
     * Routes in disabledRouteIds get disabled set to 1, and routes previously disabled but not in
     * disabledRouteIds go back to 0. disabledIds is read once, before either pass. For example,
     * [1,2] with disabled [2,3] disables 1, enables 3, and leaves 2 unchanged.
     */
    public void updateDisabledRoutes(List<Long> disabledRouteIds) {
        if (disabledRouteIds == null) {
            return;
        }
        List<Long> disabledIds = CityBusUtils.toLongList(
                getRouteBox().query()
                        .equal(RouteEntityInfo.DISABLED, 1L)
                        .build().findIds());

        List<Long> shouldBeDisabled = new ArrayList<>(disabledRouteIds);
        // Works on a copy, so the caller's list is left as it was.
        shouldBeDisabled.removeAll(disabledIds);
        List<Route> routes = queryRoutes(shouldBeDisabled, null);
        if (routes.size() > 0) {
            for (Route route : routes) {
                route.setDisabled(1);
            }
            putRoutes(routes);
        }

        // disabledIds is a fresh list from the query, so removing from it changes nothing else.
        disabledIds.removeAll(disabledRouteIds);
        routes = queryRoutes(disabledIds, null);
        if (routes.size() > 0) {
            for (Route route : routes) {
                route.setDisabled(0);
            }
            putRoutes(routes);
        }
    }

    public void addFavRoute(FavRoute favRoute) {
        getFavRouteBox().put(favRoute);
    }

    public void addFavStop(FavStop favStop) {
        getFavStopBox().put(favStop);
    }

    public void removeFavStop(long id) {
        getFavStopBox().remove(id);
    }

    public void deleteFavStop(FavStop favStop) {
        getFavStopBox().remove(favStop);
    }

    public void deleteFavRoute(FavRoute favRoute) {
        getFavRouteBox().remove(favRoute);
    }

    public void putCities(List<City> cities) {
        getCityBox().put(cities);
    }

    public void putRoutes(List<Route> routes) {
        getRouteBox().put(routes);
    }

    public void putStops(List<Stop> stops) {
        getStopBox().put(stops);
    }

    public void updateCity(City city) {
        getCityBox().put(city);
    }

    /**
     * Only cities whose display flag is null or non-zero are returned. The database orders by
     * name, then the query's sort comparator reorders the results with a Ukrainian-locale
     * Collator.
     */
    public List<City> getCities() {
        Locale locale = new Locale("uk");
        Collator collator = Collator.getInstance(locale);
        Comparator<City> comparator = (a, b) -> compareCityNames(collator, a, b);
        Property<City> property = CityEntityInfo.display;
        return getCityBox().query().notEqual(property, 0L)
                .or().isNull(property)
                .order(CityEntityInfo.name)
                .sort(comparator)
                .build().find();
    }

    public City findCity(long cityId) {
        return getCityBox().get(cityId);
    }

    /**
     * The stop that the stops page opens on for the city: its default stop.
     */
    public Stop getDefaultStop(long cityId) {
        return findStop(findCity(cityId).getDefaultStopId());
    }

    private static int compareCityNames(Collator collator, City a, City b) {
        return collator.compare(a.getName(), b.getName());
    }

    /**
     * Only visible cities whose radius covers the location count. The closest center wins, and at
     * exactly equal distance the smaller radius wins. E.g. A 3 km away with radius 10 km and B 2
     * km away with radius 2.5 km give B. When no radius covers the location, the result is null.
     */
    public City findNearestCity(LatLng currentLocation) {
        Property<City> property = CityEntityInfo.display;
        Iterator<City> iterator = getCityBox().query().notEqual(property, 0L)
                .or().isNull(property).build().find().iterator();
        City nearestCity = null;
        double distance;
        double minDistance = Double.MAX_VALUE;
        while (iterator.hasNext()) {
            City city = iterator.next();
            distance = SphericalUtil.computeDistanceBetween(currentLocation, city.getCenter());
            if (distance < city.getRadius()) {
                if (distance < minDistance || distance == minDistance && nearestCity != null
                        && nearestCity.getRadius() > city.getRadius()) {
                    nearestCity = city;
                    minDistance = distance;
                }
            }
        }
        return nearestCity;
    }

    /**
     * Same filters and order as queryRoutes, plus a condition that leaves out routes whose
     * disabled flag is set.
     */
    public List<Route> queryActiveRoutes(List<Long> ids, Set<String> selectedTypes) {
        QueryBuilder<Route> builder = getRouteBox().query()
                .order(RouteEntityInfo.TYPE)
                .order(RouteEntityInfo.NAME_NUMERIC)
                .order(RouteEntityInfo.NAME);
        if (ids != null) {
            builder.in(RouteEntityInfo.ID, toLongArray(ids));
        }

        if (selectedTypes != null && selectedTypes.size() > 0) {
            builder.in(RouteEntityInfo.TYPE, toIntArray(selectedTypes));
        }
        builder.equal(RouteEntityInfo.DISABLED, false);
        return builder.build().find();
    }
}
