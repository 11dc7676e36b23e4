/*
 * Robolectric tests of the stops page, the stop details screen and the smart stop arrivals screen,
 * run against a local CityBusServer. Each test starts the server on a data folder, points the
 * api_url_secondary remote config default at it, and waits for fetchCities to call back before
 * building MainActivity. With frames paused, every UI step is followed by settle or Loopers.await,
 * and stop tears down activity and server in that order. Helpers open the smart and detail
 * fragments directly with a stop_id argument, pull a SwipeRefreshLayout and build vehicle
 * predictions at chosen path points.
 */
package stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import server.CityBusServer;
import ua.in.citybus.AppRestart;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.Loopers;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.Stop;

/** The stops page and the smart stop screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StopsTest {

    /**
     * Started per test in start and stopped in stop.
     */
    private CityBusServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
        server = new CityBusServer(new File("stubs/server/data"));
        // The server must be running before its base URL is given to the remote config.
        server.start(0);
        CityBusApplication app = (CityBusApplication) RuntimeEnvironment.getApplication();
        app.getRemoteConfig().setDefaultsAsync(Collections.singletonMap("api_url_secondary", server.getBaseUrl()));
        // A one-element array lets the callback lambda set a flag the wait can read, since a
        // captured local must be effectively final.
        boolean[] fetched = new boolean[1];
        // The flag is set whether the fetch succeeds or not; only the callback having run is
        // waited on.
        app.getDatabaseUpdater().fetchCities((success, version) -> fetched[0] = true);
        Loopers.await(() -> fetched[0], 20000);
        // The activity is built only after the fetch callback has run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void stop() throws Exception {
        // The activity is destroyed before the server stops, then AppRestart.stop runs.
        controller.pause().stop().destroy();
        server.stop();
        AppRestart.stop();
    }

    private static void settle() {
        // Advances the paused main looper by 500 ms and runs all tasks due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aSelectedStopShowsItsRoutesByTypeAndTogglesItsFavourite() throws Exception {
        // The cast below shows page 5 holds the StopsFragment.
        activity.navigateToPage(5);
        settle();
        StopsFragment page = (StopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Stop stop = CityBusApplication.getDataRepository().findStop(1009);
        // Setting the selection in the page's view model is what fills the stop sheet.
        new ViewModelProvider(page).get(MapViewModel.class).selectedStop.setValue(stop);
        settle();

        assertEquals("Palats Sportu", ((TextView) page.getView().findViewById(R.id.name)).getText().toString());
        RecyclerView routes = page.getView().findViewById(R.id.stops_routes);
        // Routes 2 (trolleybus), 3 (tram) and 4 (bus): three headers and three badges.
        assertEquals(6, routes.getAdapter().getItemCount());
        // Item 0 is a header, which has view type 1.
        assertEquals(1, routes.getAdapter().getItemViewType(0));
        // Frames are paused, so the list is measured and laid out by hand for its view holders to
        // exist.
        routes.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        routes.layout(0, 0, 1080, 800);
        // Position 1 is the first badge after the first header; its click shows the route info
        // dialog.
        routes.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") instanceof app.routeinfo.RouteInfoDialogFragment);

        // The favourite is checked with no settle, so the click saves it at once; a second click
        // removes it.
        page.getView().findViewById(R.id.add_favourite).performClick();
        assertNotNull(CityBusApplication.getDataRepository().findFavStop(1009));
        page.getView().findViewById(R.id.add_favourite).performClick();
        assertNull(CityBusApplication.getDataRepository().findFavStop(1009));

        // The smart button opens the stop's arrivals.
        page.getView().findViewById(R.id.stops_smart).performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SmartStopsFragment);

        // Back on the map, the stop that is no longer a favourite is drawn as the others are.
        activity.onBackPressed();
        // Back returns to a new StopsFragment, so the wait holds until the container has one, with
        // a limit of 10000.
        Loopers.await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StopsFragment, 10000);
        StopsFragment back = (StopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment)
                back.getChildFragmentManager().findFragmentByTag("stops_map_fragment")).getMap();
        // At least 10 visible markers must appear before the icons are compared.
        Loopers.await(() -> visibleMarkers(map).size() >= 10, 20000);
        java.util.Map<String, Object> icons = iconsByTitle(map);
        // Icons are compared by identity: a stop that is not a favourite shares the very icon
        // object of the others.
        assertTrue(icons.get("Palats Sportu") == icons.get("Kyivska"));
    }

    @Test
    public void aParceledStopKeepsItsRoutes() {
        // A pooled Parcel, handed back by recycle at the end.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        CityBusApplication.getDataRepository().findStop(1009).writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset to 0 before reading the stop
        // back.
        parcel.setDataPosition(0);
        // Route ids 2, 3 and 4 survive the round trip in this order.
        assertEquals(java.util.Arrays.asList(2L, 3L, 4L), Stop.CREATOR.createFromParcel(parcel).getRouteIds());
        parcel.recycle();
    }

    @Test
    public void theStopsMapZoomsATapTogglesItsControlsAndAMarkerSelectsItsStop() throws Exception {
        activity.navigateToPage(5);
        settle();
        StopsFragment page = (StopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment)
                page.getChildFragmentManager().findFragmentByTag("stops_map_fragment");
        com.google.android.gms.maps.GoogleMap map = mapFragment.getMap();
        settle();
        // The zoom is read after a settle so the map's first camera move has already happened.
        float zoom = map.getCameraPosition().zoom;
        page.getView().findViewById(R.id.btn_zoom_in).performClick();
        settle();
        // One zoom-in click adds exactly one level, within 0.01.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01f);

        android.view.View mapView = ((android.view.ViewGroup) mapFragment.getView()).getChildAt(0);
        // An ACTION_UP at (1, 1), with no down before it, reaches the map view.
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        // The map tap hides the location panel.
        assertFalse(new ViewModelProvider(page).get(MapViewModel.class).locationPanelVisible.getValue());

        // A tap on a stop's marker selects the stop.
        Loopers.await(() -> com.google.android.gms.maps.MapTaps.markers(map).stream().anyMatch(com.google.android.gms.maps.model.Marker::isVisible), 10000);
        com.google.android.gms.maps.model.Marker marker = com.google.android.gms.maps.MapTaps.markers(map).stream().filter(com.google.android.gms.maps.model.Marker::isVisible).findFirst().get();
        com.google.android.gms.maps.MapTaps.tap(map, marker);
        settle();
        // The selected stop's name equals the tapped marker's title.
        assertEquals(marker.getTitle(), new ViewModelProvider(page).get(MapViewModel.class).selectedStop.getValue().getName());
    }

    @Test
    public void aStopFoundByNameIsSelected() throws Exception {
        activity.navigateToPage(5);
        settle();
        StopsFragment page = (StopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        android.widget.AutoCompleteTextView search = page.getView().findViewById(R.id.stops_search);
        search.requestFocus();
        // Three letters start no search; four do.
        search.setText("Pal");
        // A real one-second sleep and then a looper settle pass, so no search, on a background
        // thread or posted late to the main looper, can still be on its way when the adapter is
        // checked.
        Thread.sleep(1000);
        settle();
        assertNull(search.getAdapter());
        search.setText("Pala");
        Loopers.await(() -> search.getAdapter() != null, 10000);
        // The first suggestion is a Stop object, read through getItem.
        assertEquals("Palats Sportu", ((Stop) search.getAdapter().getItem(0)).getName());

        // The listener is called directly with throwaway views; position 0 picks the first
        // suggestion.
        search.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), new android.view.View(activity), 0, 0);
        settle();
        assertEquals("Palats Sportu", new ViewModelProvider(page).get(MapViewModel.class).selectedStop.getValue().getName());

        // Back hides the stop's sheet before it leaves the page.
        assertTrue(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
                != new ViewModelProvider(page).get(MapViewModel.class).sheetState.getValue());
        // With the sheet shown, the first back only hides it.
        activity.onBackPressed();
        settle();
        assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN,
                (int) new ViewModelProvider(page).get(MapViewModel.class).sheetState.getValue());
        // The page itself is still in the container, by identity, after that back.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == page);
    }

    /**
     * Opens StopDetailsFragment for the given stop_id in the main container and returns its name
     * view.
     */
    private TextView openStopDetails(long stopId) {
        StopDetailsFragment details = new StopDetailsFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        details.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, details).commit();
        settle();
        return details.getView().findViewById(R.id.name);
    }

    @Test
    public void theStopDetailsShowTheStopOrNoDataAndTheirControlsWork() throws Exception {
        // An unknown id, 999999, shows the no data text in the name view.
        assertEquals(activity.getString(R.string.stops_no_data), openStopDetails(999999).getText().toString());
        TextView name = openStopDetails(1009);
        assertEquals("Palats Sportu", name.getText().toString());
        // The name's grandparent is the screen that holds the other controls.
        android.view.View screen = (android.view.View) name.getParent().getParent();
        screen.findViewById(R.id.add_favourite).performClick();
        assertNotNull(CityBusApplication.getDataRepository().findFavStop(1009));
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh_list);
        // The pull fires the refresh listener; after a settle the spinner must be off.
        pull(refresh);
        settle();
        assertFalse(refresh.isRefreshing());
        // The name click opens the stops page with this stop's id as its argument.
        name.performClick();
        settle();
        assertEquals(1009, ((StopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getArguments().getLong("stop_id"));
    }

    @Test
    public void theSmartStopListsApproachingVehiclesSortedByMinutes() throws Exception {
        SmartStopsFragment smart = new SmartStopsFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", 1009);
        smart.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, smart).commit();
        settle();
        StopsViewModel viewModel = new ViewModelProvider(smart).get(StopsViewModel.class);
        // Status 200 marks a finished load; the wait has a limit of 20000.
        Loopers.await(() -> Integer.valueOf(200).equals(viewModel.status.getValue()), 20000);
        settle();

        RecyclerView list = smart.getView().findViewById(R.id.list);
        assertTrue(viewModel.getVehicles().size() > 0);
        // Starting at -1 lets the first row pass with any minutes of 0 or more, and each later row
        // must not be sooner than the one before.
        int previous = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int minutes = ((StopsAdapter) list.getAdapter()).getStops().get(i).getMinutes();
            assertTrue(minutes >= 0 && minutes >= previous);
            previous = minutes;
        }

        // A row opens its route's info; the stop's name returns to the map centred on the stop.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") instanceof app.routeinfo.RouteInfoDialogFragment);
        ((app.base.BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog")).dismissImmediately();
        settle();

        // The hint's close button hides it for good.
        assertEquals(android.view.View.VISIBLE, smart.getView().findViewById(R.id.hint).getVisibility());
        smart.getView().findViewById(R.id.hint_close).performClick();
        // Hiding happens inside the click, with no settle, and also turns the preference off.
        assertEquals(android.view.View.GONE, smart.getView().findViewById(R.id.hint).getVisibility());
        assertFalse(app.core.AppPrefs.isStopsSmartHintEnabled());
        // The stop's name returns to the stops page with stop_id 1009 in its arguments.
        smart.getView().findViewById(R.id.name).performClick();
        settle();
        StopsFragment map = (StopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(1009, map.getArguments().getLong("stop_id"));
    }

    @Test
    public void favouritesAreMarkedAClusterTapZoomsInASwipeClearsTheStopAndLocationMovesTheMap() throws Exception {
        // The favourite is added before the page opens, so the first drawing already marks it.
        CityBusApplication.getDataRepository().addFavStop(new ua.in.citybus.model.FavStop("Palats Sportu", 1009));
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(50.01);
        here.setLongitude(36.24);
        android.location.LocationManager locations = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        // Provider, last known fix and permission are all set before the page asks for the
        // location.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.navigateToPage(5);
        settle();
        StopsFragment page = (StopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        MapViewModel state = new ViewModelProvider(page).get(MapViewModel.class);
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment)
                page.getChildFragmentManager().findFragmentByTag("stops_map_fragment")).getMap();

        // The favourite stop's marker stands out from the others, which share one icon.
        Loopers.await(() -> visibleMarkers(map).size() == 10, 20000);
        java.util.Map<String, Object> icons = iconsByTitle(map);
        assertTrue(icons.get("Palats Sportu") != icons.get("Kyivska"));
        // Two non-favourites share one icon object, compared by identity.
        assertTrue(icons.get("Naukova") == icons.get("Kyivska"));

        // Zoomed out, the stops gather in one cluster, and a tap on it zooms to them.
        for (int i = 0; i < 4; i++) {
            page.getView().findViewById(R.id.btn_zoom_out).performClick();
        }
        // A cluster is one visible marker with no title.
        Loopers.await(() -> visibleMarkers(map).size() == 1 && visibleMarkers(map).get(0).getTitle() == null, 20000);
        com.google.android.gms.maps.MapTaps.tap(map, visibleMarkers(map).get(0));
        settle();
        // The cluster tap zooms in past level 11.
        assertTrue(map.getCameraPosition().zoom > 11);

        // The location button centres the map on the device.
        page.getView().findViewById(R.id.btn_location).performClick();
        settle();
        // The camera target's latitude matches the fix given above, within 1e-6.
        assertEquals(50.01, map.getCameraPosition().target.latitude, 1e-6);

        // Swiping the selected stop's sheet away clears the selection.
        state.selectedStop.setValue(CityBusApplication.getDataRepository().findStop(1009));
        settle();
        com.google.android.material.bottomsheet.BottomSheetBehavior<android.view.View> sheet =
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(page.getView().findViewById(R.id.stops_bottom_sheet));
        android.view.View screen = activity.getWindow().getDecorView();
        // The decor view is laid out at 1080 by 1920 so the bottom sheet has a size to hide
        // within.
        screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        sheet.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN);
        // Frames are unpaused for 1000 ms so the sheet's hide animation runs and reports its
        // state, then paused again.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowChoreographer.setPaused(true);
        // Hiding the sheet cleared the selected stop.
        assertNull(state.selectedStop.getValue());
    }

    private static java.util.List<com.google.android.gms.maps.model.Marker> visibleMarkers(com.google.android.gms.maps.GoogleMap map) {
        // The copy from MapTaps lets removeIf drop hidden markers without touching the map.
        java.util.List<com.google.android.gms.maps.model.Marker> visible = com.google.android.gms.maps.MapTaps.markers(map);
        visible.removeIf(marker -> !marker.isVisible());
        return visible;
    }

    private static java.util.Map<String, Object> iconsByTitle(com.google.android.gms.maps.GoogleMap map) {
        // Titles are keys: a repeated title keeps the last icon, and a cluster's null title is
        // allowed in a HashMap.
        java.util.Map<String, Object> icons = new java.util.HashMap<>();
        for (com.google.android.gms.maps.model.Marker marker : visibleMarkers(map)) {
            icons.put(marker.getTitle(), marker.getIcon());
        }
        return icons;
    }

    /**
     * Opens the smart stop screen for a stop and returns its view model, without waiting for the
     * load.
     */
    private StopsViewModel openSmartStop(long stopId) {
        SmartStopsFragment smart = new SmartStopsFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stopId);
        smart.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, smart).commit();
        settle();
        return new ViewModelProvider(smart).get(StopsViewModel.class);
    }

    private static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh) throws Exception {
        // The listener is read from SwipeRefreshLayout's private mListener field by reflection, so
        // this helper depends on that field name.
        java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first so the test can see the refresh turn it off.
        refresh.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** A vehicle of the route, reported now at a point of its path. */
    private static ua.in.citybus.model.ArrivalPredictor vehicleAt(ua.in.citybus.model.Route route, int pointIndex, byte direction) {
        // The vehicle is placed exactly on the path point at pointIndex.
        com.google.android.gms.maps.model.LatLng at = route.getPath().pointAt(pointIndex).getPosition();
        // The id is 9000 plus the point index, so vehicles at different points get different ids;
        // the time is currentServerTime divided by 1000.
        ua.in.citybus.model.Vehicle vehicle = new com.google.gson.Gson().fromJson("{\"id\":" + (9000 + pointIndex) + ",\"dir\":" + direction
                + ",\"lt\":" + at.latitude + ",\"ln\":" + at.longitude + ",\"rid\":" + route.getId() + ",\"s\":20,\"sn\":\"AX" + pointIndex
                + "\",\"d\":" + app.core.CityBusUtils.currentServerTime() / 1000 + "}", ua.in.citybus.model.Vehicle.class);
        ua.in.citybus.model.ArrivalPredictor predictor = new ua.in.citybus.model.ArrivalPredictor(vehicle);
        predictor.setRoute(route);
        // selectPathIndex is called after setRoute, as it reads the vehicle against the route's
        // path.
        predictor.selectPathIndex(vehicle);
        return predictor;
    }

    @Test
    public void theSmartStopListsAVehicleBeforeTheStopNotOnePastItAndAPullReloads() throws Exception {
        StopsViewModel viewModel = openSmartStop(1009);
        Loopers.await(() -> Integer.valueOf(200).equals(viewModel.status.getValue()), 20000);
        ua.in.citybus.model.Route route = CityBusApplication.getInstance().getRouteCache().getRoute(2L);
        // The schedule of route 2 at this stop gives the stop's point index on the path and its
        // direction.
        ua.in.citybus.model.Schedule schedule = viewModel.getRouteArrivals().get(2);
        // One vehicle is one point before the stop and one is two points past it, both in the
        // schedule's direction.
        ua.in.citybus.model.ArrivalPredictor before = vehicleAt(route, schedule.getPointIndex() - 1, schedule.getDirection());
        ua.in.citybus.model.ArrivalPredictor past = vehicleAt(route, schedule.getPointIndex() + 2, schedule.getDirection());
        // The loaded vehicles are replaced by just these two, and setting status 200 again redraws
        // the list.
        viewModel.getVehicles().clear();
        viewModel.getVehicles().put(1L, before);
        viewModel.getVehicles().put(2L, past);
        viewModel.status.setValue(200);
        SmartStopsFragment smart = (SmartStopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StopsAdapter rows = (StopsAdapter) ((RecyclerView) smart.getView().findViewById(R.id.list)).getAdapter();
        assertEquals(1, rows.getStops().size());
        // The one row holds the vehicle before the stop, compared by identity.
        assertTrue(rows.getStops().get(0).getTrip() == before);

        // A pull reloads from the server and ends its spinner.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = smart.getView().findViewById(R.id.refresh_list);
        pull(refresh);
        // Right after the pull the status is 1, set inside the pull itself.
        assertEquals(Integer.valueOf(1), viewModel.status.getValue());
        Loopers.await(() -> Integer.valueOf(200).equals(viewModel.status.getValue()), 20000);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aStopWithoutRoutesShowsTheEmptyViewAndAPullEnds() throws Exception {
        // getCurrentStore is private in BusRepository, so reflection reaches the object store.
        java.lang.reflect.Method store = app.core.BusRepository.class.getDeclaredMethod("getCurrentStore");
        store.setAccessible(true);
        ((io.objectbox.BoxStore) store.invoke(CityBusApplication.getDataRepository())).boxFor(Stop.class).put(new com.google.gson.Gson()
                .fromJson("{\"id\":1011,\"name\":\"Depo\",\"lat\":50.0,\"lng\":36.2,\"routes\":\"\"}", Stop.class));
        openSmartStop(1011);
        SmartStopsFragment smart = (SmartStopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // With no routes the screen shows its empty view.
        assertEquals(android.view.View.VISIBLE, smart.getView().findViewById(R.id.empty).getVisibility());
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = smart.getView().findViewById(R.id.refresh_list);
        pull(refresh);
        // The spinner is off with no settle, so a pull on a stop without routes ends at once.
        assertFalse(refresh.isRefreshing());
    }
}
