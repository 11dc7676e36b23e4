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

    private CityBusServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
        server = new CityBusServer(new File("stubs/server/data"));
        server.start(0);
        CityBusApplication app = (CityBusApplication) RuntimeEnvironment.getApplication();
        app.getRemoteConfig().setDefaultsAsync(Collections.singletonMap("api_url_secondary", server.getBaseUrl()));
        boolean[] fetched = new boolean[1];
        app.getNetworkManager().fetchCities((success, version) -> fetched[0] = true);
        Loopers.await(() -> fetched[0], 20000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
        AppRestart.stop();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aSelectedStopShowsItsRoutesByTypeAndTogglesItsFavourite() {
        activity.navigateToPage(5);
        settle();
        StopsFragment2 page = (StopsFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Stop stop = CityBusApplication.getDataRepository().findStop(1009);
        new ViewModelProvider(page).get(MapViewModel.class).selectedStop.setValue(stop);
        settle();

        assertEquals("Palats Sportu", ((TextView) page.getView().findViewById(R.id.name)).getText().toString());
        RecyclerView routes = page.getView().findViewById(R.id.stops_routes);
        // Routes 2 (trolleybus), 3 (tram) and 4 (bus): three headers and three badges.
        assertEquals(6, routes.getAdapter().getItemCount());
        assertEquals(1, routes.getAdapter().getItemViewType(0));
        routes.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        routes.layout(0, 0, 1080, 800);
        routes.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") instanceof app.routeinfo.RouteInfoDialogFragment);

        page.getView().findViewById(R.id.add_favourite).performClick();
        assertNotNull(CityBusApplication.getDataRepository().findFavStop(1009));
        page.getView().findViewById(R.id.add_favourite).performClick();
        assertNull(CityBusApplication.getDataRepository().findFavStop(1009));
    }

    @Test
    public void theStopsMapZoomsATapTogglesItsControlsAndAMarkerSelectsItsStop() throws Exception {
        activity.navigateToPage(5);
        settle();
        StopsFragment2 page = (StopsFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment)
                page.getChildFragmentManager().findFragmentByTag("stops_map_fragment");
        com.google.android.gms.maps.GoogleMap map = mapFragment.getMap();
        settle();
        float zoom = map.getCameraPosition().zoom;
        page.getView().findViewById(R.id.btn_zoom_in).performClick();
        settle();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01f);

        android.view.View mapView = ((android.view.ViewGroup) mapFragment.getView()).getChildAt(0);
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        assertFalse(new ViewModelProvider(page).get(MapViewModel.class).locationPanelVisible.getValue());

        // A tap on a stop's marker selects the stop.
        Loopers.await(() -> com.google.android.gms.maps.MapTaps.markers(map).stream().anyMatch(com.google.android.gms.maps.model.Marker::isVisible), 10000);
        com.google.android.gms.maps.model.Marker marker = com.google.android.gms.maps.MapTaps.markers(map).stream().filter(com.google.android.gms.maps.model.Marker::isVisible).findFirst().get();
        com.google.android.gms.maps.MapTaps.tap(map, marker);
        settle();
        assertEquals(marker.getTitle(), new ViewModelProvider(page).get(MapViewModel.class).selectedStop.getValue().getName());
    }

    @Test
    public void aStopFoundByNameIsSelected() throws Exception {
        activity.navigateToPage(5);
        settle();
        StopsFragment2 page = (StopsFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        android.widget.AutoCompleteTextView search = page.getView().findViewById(R.id.stops_search);
        search.requestFocus();
        // Three letters start no search; four do.
        search.setText("Pal");
        Thread.sleep(1000);
        settle();
        assertNull(search.getAdapter());
        search.setText("Pala");
        Loopers.await(() -> search.getAdapter() != null, 10000);
        assertEquals("Palats Sportu", ((Stop) search.getAdapter().getItem(0)).getName());

        search.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), new android.view.View(activity), 0, 0);
        settle();
        assertEquals("Palats Sportu", new ViewModelProvider(page).get(MapViewModel.class).selectedStop.getValue().getName());

        // Back hides the stop's sheet before it leaves the page.
        assertTrue(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
                != new ViewModelProvider(page).get(MapViewModel.class).sheetState.getValue());
        activity.onBackPressed();
        settle();
        assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN,
                (int) new ViewModelProvider(page).get(MapViewModel.class).sheetState.getValue());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == page);
    }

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
    public void theStopDetailsShowTheStopOrNoData() {
        assertEquals("Palats Sportu", openStopDetails(1009).getText().toString());
        assertEquals(activity.getString(R.string.stops_no_data), openStopDetails(999999).getText().toString());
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
        Loopers.await(() -> Integer.valueOf(200).equals(viewModel.status.getValue()), 20000);
        settle();

        RecyclerView list = smart.getView().findViewById(R.id.list);
        assertTrue(viewModel.getVehicles().size() > 0);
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
        assertEquals(android.view.View.GONE, ((android.view.View) smart.getView().findViewById(R.id.hint).getParent()).getVisibility());
        assertFalse(app.core.AppPrefs.isStopsSmartHintEnabled());
        smart.getView().findViewById(R.id.name).performClick();
        settle();
        StopsFragment2 map = (StopsFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(1009, map.getArguments().getLong("stop_id"));
    }
}
