/*
 * Drives MainActivity under Robolectric against a local CityBusServer and checks the tracking map
 * page through its view model, its views, and the markers and polylines on its map. start() sets
 * up in a fixed order that every test relies on. It pauses the choreographer and turns tutorials
 * off, starts the server with start(0), and points the remote config's secondary API URL at it. It
 * waits for the city fetch and only then builds the activity and looks up the page and its map.
 * Tests move time on by idling the main looper or by Loopers.await polls, and several post
 * EventBus events straight to the page. stop() destroys the current activity, stops the current
 * server and then calls AppRestart.stop().
 */
package ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapTaps;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import app.base.InfoDialog;
import server.CityBusServer;
import ua.in.citybus.AppRestart;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.Loopers;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.ArrivalPredictor;

/** The tracking page against the server stand-in: live vehicles, route chips and the vehicle panel. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * Started in start() and stopped in stop(); the status test replaces it with a new instance,
     * so stop() always stops whichever one is current.
     */
    private CityBusServer server;
    /**
     * Tests that rebuild the activity reassign this, so stop() destroys the latest activity rather
     * than the one from start().
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TrackingMapFragment page;
    /**
     * Belongs to the activity built in start(); tests that rebuild the activity fetch the new map
     * themselves instead of using this one.
     */
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        // With the choreographer paused, frame callbacks such as animations run only as the tests
        // advance the looper clock.
        ShadowChoreographer.setPaused(true);
        // Switched off before the activity is built, because setup() below already creates the
        // tracking page.
        TutorialManager.setTutorialsEnabled(false);
        server = new CityBusServer(new File("stubs/server/data"));
        server.start(0);
        CityBusApplication app = (CityBusApplication) RuntimeEnvironment.getApplication();
        // The default has to be in place before fetchCities and the activity make their first
        // requests, so that both reach the local server.
        app.getRemoteConfig().setDefaultsAsync(Collections.singletonMap("api_url_secondary", server.getBaseUrl()));
        // A one-element array lets the lambda set a flag that a captured local could not. The flag
        // turns true when the callback runs, whether success is true or false, and the wait allows
        // up to 20000 ms.
        boolean[] fetched = new boolean[1];
        app.getDatabaseUpdater().fetchCities((success, version) -> fetched[0] = true);
        Loopers.await(() -> fetched[0], 20000);

        // setup() runs create, start, resume and visible, so the tracking page is attached by the
        // time it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling 500 ms lets the work posted during start-up run, including any dialog that opens
        // by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An InfoDialog shown at start is dismissed so that the tests begin on the bare page.
        if (activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") instanceof InfoDialog) {
            ((InfoDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog")).dismiss();
        }
        // The page and its inner map fragment are found by the tags they were added with, so
        // renaming either tag breaks every test here.
        page = (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentByTag("tracking_map_fragment");
        map = mapFragment.getMap();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
        AppRestart.stop();
    }

    /**
     * A ViewModelProvider on the page returns the instance already held in the page's
     * ViewModelStore, if there is one, so each call reads live state rather than a fresh model.
     */
    private TrackingViewModel viewModel() {
        return new ViewModelProvider(page).get(TrackingViewModel.class);
    }

    @Test
    public void vehiclesOfTheSelectedRoutesAreDrawnOnTheMap() throws Exception {
        // Waits until markers exist for exactly two routes; the asserts below expect these two to
        // be routes 1 and 2.
        Loopers.await(() -> viewModel().vehicleMarkers.countByRoute().size() == 2, 20000);

        assertTrue(viewModel().vehicleMarkers.countByRoute().get(1L) > 0);
        assertTrue(viewModel().vehicleMarkers.countByRoute().get(2L) > 0);
        int vehicles = viewModel().vehicleMarkers.countByRoute().get(1L) + viewModel().vehicleMarkers.countByRoute().get(2L);
        // Vehicle markers are told apart from other markers by their ArrivalPredictor tag, and
        // their count must equal the per-route totals, for example 3 + 4 = 7.
        assertEquals(vehicles, MapTaps.markers(map).stream().filter(m -> m.getTag() instanceof ArrivalPredictor).count());
    }

    @Test
    public void aTappedVehicleOpensItsPanel() throws Exception {
        // Polls for the first vehicle marker rather than waiting a fixed time, since vehicles only
        // appear once the server has answered.
        Loopers.await(() -> MapTaps.markers(map).stream().anyMatch(m -> m.getTag() instanceof ArrivalPredictor), 20000);
        Marker vehicle = MapTaps.markers(map).stream().filter(m -> m.getTag() instanceof ArrivalPredictor).findFirst().get();
        MapTaps.tap(map, vehicle);
        // 300 ms lets the tap's posted work select the vehicle and fill the panel before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The topmost vehicle at that point is selected and its panel shows its plates.
        ArrivalPredictor predictor = viewModel().selectedVehicle.getValue();
        assertEquals(predictor.getName(), ((TextView) activity.findViewById(R.id.plates)).getText().toString());

        // The refresh icon turns for as long as each load runs, the second as the first.
        android.view.View refresh = activity.findViewById(R.id.refresh);
        // Each pass posts NetworkStatusEvent(1), checks that the refresh animation repeats
        // infinitely, then posts NetworkStatusEvent(204). The second pass shows the animation
        // starts again after the first pass's 204. No idle separates a post from its check, so the
        // animation must be in place as soon as post returns.
        for (int load = 0; load < 2; load++) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new events.NetworkStatusEvent(1));
            assertEquals(android.view.animation.Animation.INFINITE, refresh.getAnimation().getRepeatCount());
            org.greenrobot.eventbus.EventBus.getDefault().post(new events.NetworkStatusEvent(204));
        }
    }

    @Test
    public void aVehicleThatMovesToARouteThisDataLacksLeavesTheMap() throws Exception {
        Loopers.await(() -> viewModel().vehicleMarkers.countByRoute().size() == 2, 20000);
        // Takes the id of any vehicle marker; after the wait above, that vehicle belongs to route
        // 1 or 2.
        long id = MapTaps.markers(map).stream().filter(m -> m.getTag() instanceof ArrivalPredictor)
                .map(m -> ((ArrivalPredictor) m.getTag()).getVehicleId()).findFirst().get();
        // Gson builds a vehicle with that same id but rid 99, which the test name says this data
        // lacks.
        ua.in.citybus.model.Vehicle moved = new com.google.gson.Gson().fromJson("{\"id\":" + id
                + ",\"lt\":50.0,\"ln\":36.25,\"rid\":99,\"s\":20,\"sn\":\"AX1\"}", ua.in.citybus.model.Vehicle.class);
        // The two-argument get gives 0 for a route with no entry, so the sum still works if a
        // route's last marker goes.
        int before = viewModel().vehicleMarkers.countByRoute().get(1L, 0) + viewModel().vehicleMarkers.countByRoute().get(2L, 0);
        // Status 200 carries only the moved vehicle. No idle follows the post, so its marker must
        // already be gone when post returns: for example, 7 before gives 6 after.
        org.greenrobot.eventbus.EventBus.getDefault().post(new events.NetworkStatusEvent(200, Collections.singletonList(moved)));

        assertEquals(before - 1, viewModel().vehicleMarkers.countByRoute().get(1L, 0) + viewModel().vehicleMarkers.countByRoute().get(2L, 0));
    }

    @Test
    public void aMapTapHidesTheControlsUnderALightStatusBar() {
        assertTrue(viewModel().controlsVisible.getValue());
        // The first child of the map fragment's view is taken as the surface that receives the
        // touch.
        android.view.View mapView = ((android.view.ViewGroup) page.getChildFragmentManager().findFragmentByTag("tracking_map_fragment").getView()).getChildAt(0);
        // The test relies on a lone ACTION_UP at (5, 5), with no DOWN before it, counting as a map
        // tap.
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertFalse(viewModel().controlsVisible.getValue());
        // Once the controls are hidden, the light status bar flag must be set while FULLSCREEN
        // stays clear, so the status bar itself is still shown.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(0, flags & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void aScaleSizedToItsBarWaitsForTheCamera() {
        ua.in.citybus.views.MapScaleView scale = new ua.in.citybus.views.MapScaleView(activity);
        scale.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        // AT_MOST 400 lets the view take any width up to 400 px; with no camera position yet, it
        // must measure to a width of 0.
        int atMost = android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.AT_MOST);
        scale.measure(atMost, atMost);
        assertEquals(0, scale.getMeasuredWidth());

        // Handing it the map's current camera position gives the scale something to size by, so
        // the same measure now yields a positive width.
        scale.onCameraChanged(map.getCameraPosition());
        scale.measure(atMost, atMost);
        assertTrue(scale.getMeasuredWidth() > 0);
    }

    @Test
    public void aRouteChipShowsAndHidesItsPath() throws Exception {
        RecyclerView chips = activity.findViewById(R.id.map_routes_recycler);
        // Waits until the chip adapter holds the two selected routes.
        Loopers.await(() -> chips.getAdapter() != null && chips.getAdapter().getItemCount() == 2, 20000);
        // An explicit 1080×200 measure and layout creates the chip child views that getChildAt
        // returns below.
        chips.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 1080, 200);
        // Visible polylines are counted first so that the check is relative: for example, 0 before
        // the click and 1 after it.
        long before = MapTaps.polylines(map).stream().filter(Polyline::isVisible).count();
        chips.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(before + 1, MapTaps.polylines(map).stream().filter(Polyline::isVisible).count());

        chips.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After the second click, the count only has to be no more than before; it does not have
        // to match it exactly.
        assertFalse(MapTaps.polylines(map).stream().filter(Polyline::isVisible).count() > before);

        // A stop of the shown path opens the stop's screen.
        chips.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Picks any visible marker tagged with a Stop; get() throws if the path shown again added
        // none.
        Marker stop = MapTaps.markers(map).stream().filter(m -> m.getTag() instanceof ua.in.citybus.model.Stop && m.isVisible()).findFirst().get();
        MapTaps.tap(map, stop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Either of the two stop screens is accepted as the result of the tap.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof stops.SmartStopsFragment
                || activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof stops.StopDetailsFragment);
    }

    /**
     * Clicks the status icon, reads the title of the InfoDialog it opens and dismisses that dialog
     * at once, so that the next call can open a fresh one. The cast fails if some other managed
     * dialog is showing.
     */
    private String statusDialogTitle() throws InterruptedException {
        activity.findViewById(R.id.status).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        InfoDialog info = (InfoDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        String title = ((TextView) info.getView().findViewById(android.R.id.title)).getText().toString();
        info.dismissImmediately();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return title;
    }

    @Test
    public void theStatusIconExplainsAnEmptySelectionAndANetworkError() throws Exception {
        // An empty saved selection must produce the no-routes status.
        CityBusApplication.getInstance().saveSelectedRoutes(new java.util.ArrayList<>());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(activity.getString(R.string.tracking_status_no_routes_selected), statusDialogTitle());

        // Selecting only route 3 must replace the marker set, leaving exactly one route key.
        CityBusApplication.getInstance().saveSelectedRoutes(new java.util.ArrayList<>(java.util.Arrays.asList(3L)));
        Loopers.await(() -> viewModel().vehicleMarkers.countByRoute().get(3L, 0) > 0, 20000);
        assertEquals(1, viewModel().vehicleMarkers.countByRoute().size());

        // With the server stopped, the wait lasts until the last status code reaches STATUS_ERROR
        // or above, for up to 30000 ms.
        server.stop();
        Loopers.await(() -> !viewModel().statusCodes.isEmpty() && viewModel().statusCodes.last() >= TrackingStatusController.STATUS_ERROR, 30000);
        assertEquals(activity.getString(R.string.tracking_status_error), statusDialogTitle());

        // Back up on the same port, the poll's retries bring the vehicles back.
        int port = java.net.URI.create(server.getBaseUrl()).getPort();
        // Markers are released first, so the final wait can only pass once route 3's vehicles come
        // back from the new server.
        viewModel().vehicleMarkers.releaseAll();
        server = new CityBusServer(new File("stubs/server/data"));
        server.start(port);
        Loopers.await(() -> viewModel().vehicleMarkers.countByRoute().get(3L, 0) > 0, 30000);
    }

    @Test
    public void zoomButtonsAndTheDatabaseUpdateSnackbar() throws Exception {
        // Each zoom button must move the camera by exactly one level, checked to within 0.01.
        float zoom = map.getCameraPosition().zoom;
        activity.findViewById(R.id.btn_zoom_in).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01f);
        activity.findViewById(R.id.btn_zoom_out).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01f);

        // A database update event for routes 1 and 9 must show the updated snackbar; the action
        // text is compared case-insensitively by upper-casing both sides.
        org.greenrobot.eventbus.EventBus.getDefault().post(new events.DatabaseUpdateEvent(java.util.Arrays.asList(1L, 9L)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.db_updated), snackbar.getText().toString());
        assertEquals(activity.getString(R.string.db_update_apply).toUpperCase(),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_action)).getText().toString().toUpperCase());
    }

    @Test
    public void moreAndLocationButtons() throws Exception {
        // The More button opens the routes dialog under the shared managed_dialog tag.
        activity.findViewById(R.id.btn_more).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") instanceof app.routes.RoutesDialogFragment);

        // A fixed GPS fix is set as the last known location, with the provider enabled and fine
        // location granted, before the click. The camera must then centre on 50.0, 36.25 to within
        // 1e-6.
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0);
        here.setLongitude(36.25);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager locations = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.btn_location).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(50.0, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(36.25, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void theFollowedLocationIsPolledAgainAfterAnotherPage() throws Exception {
        // The activity from start() is destroyed first because the auto-focus preference and the
        // location must be in place before a new activity is created.
        controller.pause().stop().destroy();
        app.core.AppPrefs.getPreferences().edit().putBoolean("map_auto_focus_enabled", true).commit();
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0);
        here.setLongitude(36.25);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Opens page 5, and Back then returns to tracking, which must poll the followed location
        // again.
        activity.navigateToPage(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        page = (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        GoogleMap shown = ((SupportMapFragment) page.getChildFragmentManager().findFragmentByTag("tracking_map_fragment")).getMap();
        // Moves the camera away to 49.9, 36.3 and waits up to 5000 ms for it to return to latitude
        // 50.0. The return shows that the followed location is applied again.
        shown.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new com.google.android.gms.maps.model.LatLng(49.9, 36.3)));
        Loopers.await(() -> Math.abs(shown.getCameraPosition().target.latitude - 50.0) < 1e-6, 5000);
    }

    @Test
    public void menuQuickFilterAndMapConfigButtons() throws Exception {
        activity.findViewById(R.id.btn_menu).performClick();
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The choreographer is paused, so sixty 16 ms steps, about one second, each followed by
        // computeScroll, drive the drawer's slide to its end.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(androidx.core.view.GravityCompat.START));
        activity.setDrawerOpen(false);

        android.view.View quickFilter = activity.findViewById(R.id.btn_quick_filter);
        // The toggle is checked against the state read before the click, so the test passes
        // whichever way the preference starts. Because no idle follows the click, both the
        // preference and the selected state must change at once.
        boolean filtered = app.core.AppPrefs.isQuickFiltersEnabled();
        quickFilter.performClick();
        assertEquals(!filtered, app.core.AppPrefs.isQuickFiltersEnabled());
        assertEquals(!filtered, quickFilter.isSelected());

        activity.findViewById(R.id.btn_map_config).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") instanceof app.base.MapConfigDialog);
    }

    @Test
    public void aLongPressedRouteChipOpensTheRouteAndTheCameraIsSavedForTheCity() throws Exception {
        RecyclerView chips = activity.findViewById(R.id.map_routes_recycler);
        Loopers.await(() -> chips.getAdapter() != null && chips.getAdapter().getItemCount() == 2, 20000);
        chips.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 1080, 200);
        // A long press, unlike a click, opens the route info dialog.
        chips.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") instanceof app.routeinfo.RouteInfoDialogFragment);

        // Moving to 50.01, 36.24 at zoom 15 must be saved as the initial camera position, and the
        // wait allows up to 10000 ms for it to be written.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(50.01, 36.24), 15));
        Loopers.await(() -> Math.abs(app.core.AppPrefs.getInitialCameraPosition().target.latitude - 50.01) < 1e-4, 10000);
        assertEquals(15f, app.core.AppPrefs.getInitialCameraPosition().zoom, 0.01f);

        // The next start opens the map where it was left.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        page = (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        GoogleMap restored = ((SupportMapFragment) page.getChildFragmentManager().findFragmentByTag("tracking_map_fragment")).getMap();
        assertEquals(50.01, restored.getCameraPosition().target.latitude, 1e-4);
    }
}
