/*
 * Runs the app's networking jobs against a local CityBusServer that serves the files under
 * stubs/server/data. These jobs are the city list fetch, the per-city database download and
 * upgrade, and the vehicle polling. Before each test the server starts, and the app's secondary
 * API URL is pointed at it through remote-config defaults. Each test then starts a job and blocks
 * in Loopers.await, with a 20000 ms limit, until a callback or a stored preference shows the job
 * has finished. fetchCities is the common first step that loads the server's city list into the
 * repository.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.core.AppPrefs;
import app.core.BusRepository;
import server.CityBusServer;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.networking.BaseUpdater;
import ua.in.citybus.networking.DatabaseUpdater;
import ua.in.citybus.networking.DetailedViewUpdater;

/** The data jobs of the first commit's networking code against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private CityBusServer server;
    private CityBusApplication app;
    private BusRepository repository;

    @Before
    public void startServer() throws Exception {
        server = new CityBusServer(new File("stubs/server/data"));
        // Port 0 is passed, so every later use of the server's address reads it back from
        // getBaseUrl instead of assuming a fixed port.
        server.start(0);
        app = (CityBusApplication) RuntimeEnvironment.getApplication();
        repository = CityBusApplication.getDataRepository();
        // This must run before any job starts, so that the updaters send their requests to the
        // local server.
        configure("api_url_secondary", server.getBaseUrl());
    }

    @After
    public void stop() throws Exception {
        server.stop();
        AppRestart.stop();
    }

    /**
     * Wraps a single key and value in a fresh map and hands it to the app's remote config as
     * defaults.
     */
    private void configure(String key, Object value) {
        Map<String, Object> values = new HashMap<>();
        values.put(key, value);
        app.getRemoteConfig().setDefaultsAsync(values);
    }

    /**
     * success is a boxed Boolean so that null can mean the callback has not fired yet, which is
     * the condition every await polls on. version keeps whatever version the updater reported.
     */
    private static final class Result implements DatabaseUpdater.ResultCallback {
        Boolean success;
        long version;

        @Override
        public void onResult(boolean success, long version) {
            this.success = success;
            this.version = version;
        }
    }

    /**
     * Starts the fetch and waits for the callback. Callers then check success themselves.
     */
    private Result fetchCities() throws InterruptedException {
        Result result = new Result();
        app.getDatabaseUpdater().fetchCities(result);
        Loopers.await(() -> result.success != null, 20000);
        return result;
    }

    @Test
    public void configFetchRefreshesCityListThenUpgradesTheCity() throws Exception {
        // One config fetch starts a chain: the city list is refreshed, then the current city's
        // database is upgraded. The wait is keyed on city 10's current version reaching
        // 1700000000, because that is the last step of the chain.
        app.fetchRemoteConfig(true);
        Loopers.await(() -> AppPrefs.getDbCurrentVersion(10) == 1700000000L, 20000);

        assertEquals(1700000000L, AppPrefs.getCitiesVersion());
        // Three cities come from the server, one more than the two bundled ones that StartTest
        // expects.
        assertEquals(3, repository.getCities().size());
        City kharkiv = CityBusApplication.getCurrentCity();
        // After the refresh, the current city's API URL is the one from the server's list, which
        // is the local server itself.
        assertEquals(server.getBaseUrl(), kharkiv.getApiUrl());
        assertEquals(1700000000L, kharkiv.getDbVersion());
        // The newer data: route 4's price changed, route 5 and stop 1011 were added.
        assertEquals(22f, repository.findRoute(4).getPrice(), 0f);
        assertEquals("13", repository.findRoute(5).getName());
        // Stop 1005 is now listed for routes 1 and 5, so its stop record was replaced along with
        // the routes.
        assertEquals(Arrays.asList(1L, 5L), repository.findStop(1005).getRouteIds());
        assertEquals("Sokolnyky", repository.findStop(1011).getName());
    }

    @Test
    public void currentCityListIsNotDownloadedAgain() throws Exception {
        assertTrue(fetchCities().success);
        City sumy = repository.findCity(30);
        // A local-only marker. If the second fetch re-imported the list, Sumy's version would be
        // overwritten and the marker lost.
        sumy.setDbVersion(1);
        repository.updateCity(sumy);

        Result second = fetchCities();

        assertTrue(second.success);
        assertEquals(1700000000L, second.version);
        assertEquals(1L, repository.findCity(30).getDbVersion());
    }

    @Test
    public void majorUpdateDownloadsTheWholeDatabase() throws Exception {
        assertTrue(fetchCities().success);
        // Sets city 10's major version to the version the server holds, so the next scheduled
        // update has to take the whole database.
        configure("db_major_versions", "{\"10\": 1700000000}");

        app.scheduleUpdate(0, false);
        // The wait ends once the app has stored the new major version for city 10.
        Loopers.await(() -> AppPrefs.getDbMajorVersion(10) == 1700000000L, 20000);

        assertEquals(1700000000L, AppPrefs.getDbCurrentVersion(10));
        // Five routes and eleven stops is one more of each than the four routes and ten stops that
        // StartTest finds bundled, so the full server database replaced the old one.
        assertEquals(5, repository.getRouteIds().size());
        assertEquals(11, repository.getAllStops().size());
    }

    @Test
    public void downloadsAnotherCityAndFailsForOneTheServerLacks() throws Exception {
        assertTrue(fetchCities().success);
        List<Long> progress = new ArrayList<>();
        Result poltava = new Result();
        // Downloads city 20 into its own database. The lambda records each reported byte count, so
        // the progress list shows the listener was called at least once.
        app.getDatabaseUpdater().downloadCityDb(repository.findCity(20), 0,
                (read, length, done) -> progress.add(read), poltava);
        Loopers.await(() -> poltava.success != null, 20000);

        assertTrue(poltava.success);
        assertEquals(1643600000L, AppPrefs.getDbCurrentVersion(20));
        assertFalse(progress.isEmpty());
        // Switches the repository to Poltava so that the route and stop queries below read the
        // downloaded database.
        repository.openCity(20);
        assertEquals(Arrays.asList(201L), repository.getRouteIds());
        assertEquals(3, repository.getAllStops().size());

        Result sumy = new Result();
        // A null progress listener is passed here. The server has no database for city 30, so the
        // callback reports failure and the city's stored version stays 0.
        app.getDatabaseUpdater().downloadCityDb(repository.findCity(30), 0, null, sumy);
        Loopers.await(() -> sumy.success != null, 20000);
        assertFalse(sumy.success);
        assertEquals(0L, AppPrefs.getDbCurrentVersion(30));
    }

    @Test
    public void pollsTheVehiclesOfTheSelectedRoutes() throws Exception {
        assertTrue(fetchCities().success);
        AtomicReference<List<Vehicle>> received = new AtomicReference<>();
        // Only onSuccess matters here. It publishes the vehicle list through an AtomicReference
        // because the await polls it from the test thread.
        BaseUpdater updater = new DetailedViewUpdater(new BaseUpdater.UpdateListener() {
            @Override public void onStarted() { }
            @Override public void onFailure() { }
            @Override public void onSuccess(List<Vehicle> vehicles) { received.set(vehicles); }
            @Override public void onHttpError(int code) { }
        });
        updater.updateIds(new ArrayList<>(Arrays.asList(1L, 3L)));
        updater.start();
        // The first poll must return vehicles only for routes 1 and 3, each with plates.
        Loopers.await(() -> received.get() != null, 20000);

        assertFalse(received.get().isEmpty());
        for (Vehicle vehicle : received.get()) {
            assertTrue(vehicle.getRouteId() == 1 || vehicle.getRouteId() == 3);
            assertNotNull(vehicle.getPlates());
        }

        // Inside bounds that hold none of route 3's path, only route 1's vehicles can come.
        received.set(null);
        LatLngBounds north = new LatLngBounds(new LatLng(49.995, 36.20), new LatLng(50.03, 36.235));
        // Changing the bounds triggers a new poll. Clearing received first ensures the await waits
        // for that new result and not the earlier one.
        updater.updateBounds(north, true, true);
        Loopers.await(() -> received.get() != null, 20000);
        for (Vehicle vehicle : received.get()) {
            assertEquals(1L, vehicle.getRouteId());
            assertTrue(north.contains(vehicle.getLatLng()));
        }
        // Stops polling so that no further requests are made to a server that @After is about to
        // shut down.
        updater.stop();
    }

    @Test
    public void serverThatIsDownFailsAfterItsRetries() throws Exception {
        // With the server down before the first request, the fetch reports failure once it has
        // used up its retries.
        server.stop();
        Result result = fetchCities();
        assertFalse(result.success);
        // City 30 exists only on the server, so its absence shows nothing from a partial response
        // was stored.
        assertNull(repository.findCity(30));
    }
}
