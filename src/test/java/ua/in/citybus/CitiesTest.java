/*
 * Exercises the cities screen against a CityBusServer that serves the files under
 * stubs/server/data. Setup starts the server on port 0, points the secondary API URL at its base
 * URL, places a GPS fix near Kharkiv with location permissions granted, and then builds
 * CitiesActivity. The helpers wait for the three cities to load, lay out the list so its rows
 * exist, tap rows and capture the next started activity. The tests check refresh, download,
 * upgrade, delete, cancel, failure, the location suggestion and back navigation. Teardown destroys
 * the activity, stops the server and clears app state.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;

import app.base.ClearCityConfirmDialog;
import app.cities.ui.CityItemFragment;
import app.core.AppPrefs;
import app.core.BusRepository;
import server.CityBusServer;
import ua.in.citybus.kharkiv.R;

/** The cities screen against the server stand-in: list, refresh, download, upgrade, delete, open. */
@RunWith(RobolectricTestRunner.class)
public class CitiesTest {

    private CityBusServer server;
    private ActivityController<CitiesActivity> controller;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        server = new CityBusServer(new File("stubs/server/data"));
        server.start(0);
        CityBusApplication app = (CityBusApplication) RuntimeEnvironment.getApplication();
        // The URL has to be in the config defaults before the activity is built, because loading
        // the list starts during setup.
        app.getRemoteConfig().setDefaultsAsync(Collections.singletonMap("api_url_secondary", server.getBaseUrl()));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(49.99);
        here.setLongitude(36.23);
        // The fix is stamped with the current time so it counts as recent. Its coordinates lie in
        // city 10, which the location test expects to be suggested.
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(CitiesActivity.class).setup();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
        AppRestart.stop();
    }

    private RecyclerView list() throws InterruptedException {
        RecyclerView list = controller.get().findViewById(R.id.list);
        // Waits up to 20000 for exactly three items. A RecyclerView creates no child rows until it
        // is measured and laid out, so the list is then given a fixed 1080 by 1920 size, which is
        // enough for all three rows to become children.
        Loopers.await(() -> list.getAdapter().getItemCount() == 3, 20000);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Only laid-out rows are searched, and the first row whose name matches is clicked. An
     * AssertionError is thrown if no row has that name.
     */
    private void tapCity(String name) throws InterruptedException {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((android.widget.TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private Intent awaitNextActivity() throws InterruptedException {
        // The one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue when it returns it.
        Intent[] next = new Intent[1];
        Loopers.await(() -> (next[0] = shadowOf(controller.get()).getNextStartedActivity()) != null, 20000);
        return next[0];
    }

    /**
     * Counts only the children of vehicle_types that are visible, so hidden type icons do not
     * count.
     */
    private static int vehicleTypesShown(View view) {
        android.view.ViewGroup types = view.findViewById(R.id.vehicle_types);
        int shown = 0;
        for (int i = 0; i < types.getChildCount(); i++) {
            if (types.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
        }
        return shown;
    }

    @Test
    public void listRefreshesFromTheServer() throws Exception {
        RecyclerView list = list();
        assertEquals(3, list.getAdapter().getItemCount());
        // City 30 comes from the refreshed server list and is found in the repository.
        assertEquals("Sumy", CityBusApplication.getDataRepository().findCity(30).getName());
        // Kharkiv runs three vehicle types, Poltava one.
        assertEquals(3, vehicleTypesShown(list.getChildAt(0)));
        assertEquals(1, vehicleTypesShown(list.getChildAt(1)));
    }

    @Test
    public void theToolbarsAboutItemOpensTheAboutDialog() throws Exception {
        androidx.appcompat.widget.Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        Loopers.await(() -> toolbar.getMenu().findItem(R.id.menu_action_about) != null, 5000);
        controller.get().onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_action_about));
        Loopers.await(() -> controller.get().getSupportFragmentManager().findFragmentByTag("cities_about_dialog") != null, 5000);
    }

    @Test
    public void aCityWithoutDataIsDownloadedThenOpened() throws Exception {
        // A colour is stored for route 1 before the city opens, to show that opening Poltava
        // resets it.
        AppPrefs.setRouteColor(1L, 4);
        tapCity("Poltava");
        Intent main = awaitNextActivity();
        // Route colours are the open city's own.
        assertEquals(-1, AppPrefs.getRouteColor(1L));

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(20L, AppPrefs.getCityId());
        // After download, city 20 holds the server's data version, and its route 201 can be read
        // from the opened store.
        assertEquals(1643600000L, AppPrefs.getDbCurrentVersion(20));
        assertEquals("12", CityBusApplication.getDataRepository().findRoute(201).getName());
    }

    @Test
    public void anOutdatedCityIsUpgradedThenOpened() throws Exception {
        // Kharkiv, city 10, already has older data stored. Tapping its row upgrades it to version
        // 1700000000 before the main screen opens, and route 5 gets the server's new name.
        tapCity("Kharkiv");
        awaitNextActivity();

        assertEquals(1700000000L, AppPrefs.getDbCurrentVersion(10));
        assertEquals("13", CityBusApplication.getDataRepository().findRoute(5).getName());
    }

    /** Deletes the city of a row from its details page. */
    private void deleteCity(int row) throws InterruptedException {
        // The status view of a row opens the CityItemFragment details page. Delete there shows the
        // confirmation dialog, and android.R.id.button1 is that dialog's positive button.
        list().getChildAt(row).findViewById(R.id.status).performClick();
        Loopers.await(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CityItemFragment, 5000);
        Fragment details = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        details.getView().findViewById(R.id.delete).performClick();
        Loopers.await(() -> controller.get().getSupportFragmentManager().findFragmentByTag("city_clear_confirm_dialog") != null, 5000);
        ClearCityConfirmDialog dialog = (ClearCityConfirmDialog) controller.get().getSupportFragmentManager().findFragmentByTag("city_clear_confirm_dialog");
        dialog.getView().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void deletingACityEmptiesItsRoutesAndStops() throws Exception {
        // Row 0 is city 10, the city that is currently open, so deleting it also clears the
        // current city.
        deleteCity(0);

        BusRepository repository = CityBusApplication.getDataRepository();
        repository.openCity(10);
        assertTrue(repository.getRouteIds().isEmpty());
        assertEquals(0L, AppPrefs.getDbCurrentVersion(10));
        assertNull(CityBusApplication.getCurrentCity());
    }

    @Test
    public void deletingAnotherCityLeavesTheOpenCitysData() throws Exception {
        // Row 1 is a different city, so route 1 of the open city must keep its name.
        deleteCity(1);

        assertEquals("5", CityBusApplication.getDataRepository().findRoute(1).getName());
    }

    @Test
    public void theCityAtTheUsersLocationIsSuggestedAndOpened() throws Exception {
        View[] yes = new View[1];
        // The snackbar action appears once the location has been matched to a city. Clicking it
        // opens the main screen with city 10.
        Loopers.await(() -> (yes[0] = controller.get().findViewById(com.google.android.material.R.id.snackbar_action)) != null, 10000);
        yes[0].performClick();

        assertEquals(MainActivity.class.getName(), awaitNextActivity().getComponent().getClassName());
        assertEquals(10L, AppPrefs.getCityId());
    }

    @Test
    public void backLeavesTheDetailsPageThenQuitsOnASecondPress() throws Exception {
        list().getChildAt(1).findViewById(R.id.status).performClick();
        Loopers.await(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CityItemFragment, 5000);

        // The first press returns from the details page to the list. The second press on the list
        // does not finish the activity, and only the third press does.
        controller.get().onBackPressed();
        Loopers.await(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof app.cities.ui.CitiesFragment, 5000);
        controller.get().onBackPressed();
        assertTrue(!controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aDownloadFromAServerThatIsDownFailsAndLeavesTheCityNotLoaded() throws Exception {
        RecyclerView list = list();
        // The server is stopped after the list has loaded, so the list comes up but the download
        // of row 1, city 20, fails. The wait allows up to 30000 for the failure toast.
        server.stop();
        list.getChildAt(1).performClick();
        Loopers.await(() -> "The city data could not be downloaded".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 30000);

        assertEquals(0L, AppPrefs.getDbCurrentVersion(20));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Tapping Poltava starts its download and shows the details page, where cancel is visible
        // while the download runs.
        tapCity("Poltava");
        Loopers.await(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CityItemFragment, 5000);
        View cancel = controller.get().findViewById(R.id.button_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        // The test sleeps in real time to let any background work end, then idles the main looper
        // so that results posted to it run. The city must still have no version, no screen may
        // have been started, and the start button must be visible again.
        Thread.sleep(3500);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(0L, AppPrefs.getDbCurrentVersion(20));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.button_start).getVisibility());
    }
}
