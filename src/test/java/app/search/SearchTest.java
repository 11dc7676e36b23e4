/*
 * Robolectric tests of the trip search page, driving MainActivity through real clicks and view
 * models. The start method builds the activity with paused frames, opens the search page and keeps
 * its SearchFragment. The find helper fills both points, presses find and waits on the results
 * fragment's view model. Every step that posts work is followed by settle, which runs the main
 * looper's pending tasks. The AnsweringGeocoder shadow, switched on per test through Config, gives
 * the address search fixed answers.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ua.in.citybus.AppRestart;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.Loopers;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.Itinerary;

/** Trip search between two points: itineraries, none found, both points required. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Rebuilt for every test in start and torn down in stop.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The fragment found in the container after navigating; tests that leave and return to the
     * page must look it up again.
     */
    private SearchFragment search;

    @Before
    public void start() {
        // With the choreographer paused, frame callbacks and animations run only when the looper
        // clock is advanced, so each settle decides when the UI catches up.
        ShadowChoreographer.setPaused(true);
        // Tutorial overlays are switched off so they cannot sit over the views the tests click.
        TutorialManager.setTutorialsEnabled(false);
        // setup runs create, start and resume, so the activity is shown before any page change.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first settle lets the start-up work finish before a page is chosen.
        settle();
        // The cast below shows page 3 puts a SearchFragment in the container; the settle after it
        // commits that transaction, without which findFragmentById could still give the old page.
        activity.navigateToPage(3);
        settle();
        search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @After
    public void stop() throws Exception {
        // The activity is taken down in lifecycle order before AppRestart.stop runs.
        controller.pause().stop().destroy();
        AppRestart.stop();
    }

    private static void settle() {
        // Advances the main looper clock by 500 ms and runs every task due in that window; work
        // posted further ahead needs another settle or Loopers.await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Returns the results view model once its routes have loaded, so callers can read routesResult
     * straight away.
     */
    private RouteSearchViewModel find(LatLng a, LatLng b) throws InterruptedException {
        // ViewModelProvider on the fragment returns the instance the fragment itself holds, so
        // setting the points here sets what the find button reads.
        LocationSearchViewModel points = new ViewModelProvider(search).get(LocationSearchViewModel.class);
        points.positionA.setValue(a);
        points.positionB.setValue(b);
        search.getView().findViewById(R.id.search_find).performClick();
        // The settle lets the results fragment be added under its tag before it is looked up.
        settle();
        SearchResultsFragment results = (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_search_list_fragment");
        RouteSearchViewModel viewModel = new ViewModelProvider(results).get(RouteSearchViewModel.class);
        // Boolean.TRUE.equals is false for a null value, so the wait holds until a load has been
        // reported, with a limit of 20000.
        Loopers.await(() -> Boolean.TRUE.equals(viewModel.routesLoaded.getValue()), 20000);
        // After the load one more settle lets the list be drawn from the result.
        settle();
        return viewModel;
    }

    /** Taps the first itinerary, which opens its map, and returns the laid out list. */
    private RecyclerView openFirstItinerary() {
        // The list is found on the activity, so it must already be shown by an earlier find.
        RecyclerView list = activity.findViewById(R.id.search_recycler);
        // With frames paused the list is never laid out on its own; an exact 1080 by 1600 measure
        // and layout creates the rows, without which getChildAt(0) is null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        // The click goes to the first laid out row, which is the first itinerary in the list.
        list.getChildAt(0).performClick();
        settle();
        return list;
    }

    @Test
    public void aTripAlongOneRouteIsFoundAsADirectItinerary() throws Exception {
        // From Pivdennyi Vokzal to Botanichnyi Sad, the two ends of bus 5.
        RouteSearchViewModel viewModel = find(CityBusApplication.getDataRepository().findStop(1001).getPosition(),
                CityBusApplication.getDataRepository().findStop(1006).getPosition());

        // The list is non-null here because find returned only after routesLoaded became true.
        List<Itinerary> itineraries = viewModel.routesResult.getValue();
        assertFalse(itineraries.isEmpty());
        // The first itinerary runs on route id 1, and a null second route marks it as direct, with
        // no transfer.
        assertEquals(1L, itineraries.get(0).getRouteA().getId());
        assertNull(itineraries.get(0).getRouteB());
    }

    @Test
    public void aTripThatNeedsOneTransferChangesWhereBothRoutesMeet() throws Exception {
        // From Botanichnyi Sad (bus 5 only) to Istorychnyi Muzei (bus 119e only); they meet at Derzhprom.
        RouteSearchViewModel viewModel = find(CityBusApplication.getDataRepository().findStop(1006).getPosition(),
                CityBusApplication.getDataRepository().findStop(1003).getPosition());

        // The first itinerary that has a second route is the transfer; a direct one may come
        // earlier in the list.
        Itinerary transfer = viewModel.routesResult.getValue().stream().filter(i -> i.getRouteB() != null).findFirst().get();
        assertEquals(1L, transfer.getRouteA().getId());
        assertEquals(4L, transfer.getRouteB().getId());
        // The first route ends and the second begins at the same stop, 1004, so the change is made
        // without walking.
        assertEquals(1004, transfer.getFirstEndStop().getId());
        assertEquals(1004, transfer.getSecondStartStop().getId());

        // A tap on the itinerary opens its map, whose close button closes it.
        RecyclerView list = openFirstItinerary();
        // The map dialog is found by the tag it was shown with after the row tap.
        RouteMapFragment map = (RouteMapFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_map_dialog");
        // android.R.id.button1 is the dialog's positive button, which closes the map here.
        map.getView().findViewById(android.R.id.button1).performClick();
        settle();
        // After the settle the dialog is gone from the fragment manager, not just hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("routes_map_dialog"));

        // Applying takes both routes of the checked itinerary and opens tracking.
        list.getChildAt(0).findViewById(R.id.check).performClick();
        // The check on the row comes first, so the floating button applies that checked itinerary.
        activity.findViewById(R.id.search_fab).performClick();
        settle();
        // The routes are compared as sets, so their order and any repeats do not matter; only ids
        // 1 and 4 are accepted.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(1L, 4L)), new java.util.HashSet<>(CityBusApplication.getInstance().getSelectedRoutes()));
        // Applying replaces the search page with the tracking map.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ui.map.TrackingMapFragment);
    }

    @Test
    public void aOneWayRoutesMapEndsItsPathAtTheLastPoint() throws Exception {
        // Trolleybus 27 (id 3) runs one way, from Maidan Konstytutsii past Prospekt Haharina.
        RouteSearchViewModel viewModel = find(CityBusApplication.getDataRepository().findStop(1002).getPosition(),
                CityBusApplication.getDataRepository().findStop(1008).getPosition());
        // The first itinerary between these stops must ride route id 3 for the path read below to
        // be the one drawn.
        assertEquals(3L, viewModel.routesResult.getValue().get(0).getRouteA().getId());
        openFirstItinerary();
        RouteMapFragment dialog = (RouteMapFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_map_dialog");
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment) dialog.getChildFragmentManager().findFragmentByTag("routes_map_dialog_map")).getMap();
        // Lines are drawn after the dialog opens, so the test waits, with a limit of 10000, until
        // the map holds at least one.
        Loopers.await(() -> !com.google.android.gms.maps.MapTaps.polylines(map).isEmpty(), 10000);
        ua.in.citybus.model.RoutePath path = CityBusApplication.getInstance().getRouteCache().getRoute(3L).getPath();
        // The last point is taken from the route's cached path, by index getPointCount() - 1.
        LatLng last = path.pointAt(path.getPointCount() - 1).getPosition();
        // The faded part after the end stop runs to the path's last point and no further.
        assertTrue(com.google.android.gms.maps.MapTaps.polylines(map).stream()
                .anyMatch(line -> last.equals(line.getPoints().get(line.getPoints().size() - 1))));
    }

    @Test
    public void pointsWithoutStopsNearbyFindNothing() throws Exception {
        // With these two points the search ends with an empty result list.
        RouteSearchViewModel viewModel = find(new LatLng(49.5883, 34.5514), new LatLng(49.60, 34.56));

        // An empty result still reports routesLoaded, which is why find returns here instead of
        // waiting out its limit.
        assertTrue(viewModel.routesResult.getValue().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_not_found).getVisibility());
    }

    private void tapMap(int x, int y) {
        // The first child of the map fragment's view is the map's own view, which receives the
        // touch.
        View mapView = ((android.view.ViewGroup) search.getChildFragmentManager().findFragmentByTag("search_map_fragment").getView()).getChildAt(0);
        // Only an ACTION_UP at (x, y) is sent, with down and event times of 0 and no meta state.
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Covers the whole point life cycle: two taps, a drag, swap, clear and the current location
     * button.
     */
    @Test
    public void mapTapsSetAThenBWhichSwapAndClearAndTheCurrentLocationIsAPoint() {
        LocationSearchViewModel points = new ViewModelProvider(search).get(LocationSearchViewModel.class);
        // Clearing first makes sure the first tap sets A and the second sets B.
        search.getView().findViewById(R.id.search_clear).performClick();
        settle();
        // The two taps are far apart on screen, so they give two different positions.
        tapMap(100, 300);
        tapMap(900, 1500);
        LatLng tapped = points.positionA.getValue();
        LatLng b = points.positionB.getValue();
        assertTrue(tapped != null && b != null && !tapped.equals(b));

        // Dragging A's marker moves point A.
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment) search.getChildFragmentManager().findFragmentByTag("search_map_fragment")).getMap();
        // A's marker is the draggable one sitting exactly at the first tapped position.
        com.google.android.gms.maps.model.Marker markerA = com.google.android.gms.maps.MapTaps.markers(map).stream()
                .filter(m -> m.isDraggable() && m.getPosition().equals(tapped)).findFirst().get();
        // The drag starts at the marker's screen point and ends at (500, 900).
        com.google.android.gms.maps.MapTaps.drag(map, markerA, 500, 900);
        settle();
        // Point A now equals the marker's new position and no longer the tapped one.
        assertEquals(markerA.getPosition(), points.positionA.getValue());
        assertFalse(tapped.equals(points.positionA.getValue()));
        LatLng a = points.positionA.getValue();

        // Swap exchanges the two points, so A becomes the old B and B the dragged A.
        search.getView().findViewById(R.id.search_swap).performClick();
        settle();
        assertEquals(b, points.positionA.getValue());
        assertEquals(a, points.positionB.getValue());

        // Clear sets both points back to null.
        search.getView().findViewById(R.id.search_clear).performClick();
        settle();
        assertNull(points.positionA.getValue());
        assertNull(points.positionB.getValue());

        // "Current location" sets the free point where the device is.
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0);
        here.setLongitude(36.25);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager locations = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The provider must be enabled and the fine location permission granted before the button
        // is pressed.
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        search.getView().findViewById(R.id.search_current).performClick();
        settle();
        // Both points were cleared, so the location fills A, the first free point.
        assertEquals(new LatLng(50.0, 36.25), points.positionA.getValue());
    }

    /**
     * Opens the config dialog and lays out its vehicle type list at 1080 by 1200 so its rows exist
     * for getChildAt.
     */
    private android.widget.ListView openConfig() {
        search.getView().findViewById(R.id.search_config).performClick();
        settle();
        // The list is read from the dialog found by its tag, not from the search fragment.
        android.widget.ListView types = config().getView().findViewById(R.id.search_vehicle_types);
        types.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        types.layout(0, 0, 1080, 1200);
        return types;
    }

    /**
     * Looked up fresh each time, because each openConfig shows a new dialog.
     */
    private SearchConfigDialog config() {
        return (SearchConfigDialog) activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog");
    }

    private static boolean ticked(android.widget.ListView types, int row) {
        // The row's text1 view is cast to Checkable, so its checked state is the tick shown.
        return ((android.widget.Checkable) types.getChildAt(row).findViewById(android.R.id.text1)).isChecked();
    }

    @Test
    public void theConfigDialogSavesTheRadiusAndTheVehicleTypes() {
        // Every type is saved by default, so every row shows ticked, and a tap takes the tick off.
        android.widget.ListView types = openConfig();
        assertTrue(ticked(types, 0));
        // The item click toggles row 0; the layout after it rebinds the rows so the new tick can
        // be read back.
        types.performItemClick(types.getChildAt(0), 0, 0);
        types.layout(0, 0, 1080, 1200);
        assertFalse(ticked(types, 0));
        // android.R.id.button1 is the OK button, which saves.
        config().getView().findViewById(android.R.id.button1).performClick();
        settle();
        // OK with the radius left alone keeps the default radius.
        assertEquals(250, app.core.AppPrefs.getSearchRadius());
        java.util.Set<String> saved = new java.util.HashSet<>(app.core.AppPrefs.getSearchVehicleTypes());
        // Row 0 is the type saved as "1", so untick and OK drop it from the saved set.
        assertFalse(saved.contains("1"));

        // Cancel saves neither the radius nor a tap.
        types = openConfig();
        assertFalse(ticked(types, 0));
        // This tap ticks row 0 again, and the radius moves to 800, but neither is saved.
        types.performItemClick(types.getChildAt(0), 0, 0);
        ((ua.in.citybus.views.CustomSeekBar) config().getView().findViewById(R.id.radius)).setValue(800);
        // android.R.id.button2 is the cancel button.
        config().getView().findViewById(android.R.id.button2).performClick();
        settle();
        // The saved types still equal the set from the first OK, and the radius is still 250.
        assertEquals(saved, app.core.AppPrefs.getSearchVehicleTypes());
        assertEquals(250, app.core.AppPrefs.getSearchRadius());

        // A third opening changes only the radius, then saves with OK.
        openConfig();
        ((ua.in.citybus.views.CustomSeekBar) config().getView().findViewById(R.id.radius)).setValue(800);
        config().getView().findViewById(android.R.id.button1).performClick();
        settle();
        assertEquals(800, app.core.AppPrefs.getSearchRadius());
        // OK also pushes the new radius into the search page's view model, not only into the
        // preferences.
        assertEquals(Integer.valueOf(800), new ViewModelProvider(search).get(LocationSearchViewModel.class).searchRadius.getValue());
    }

    @Test
    public void aStopTypedInAnAddressFieldSetsThePoint() throws Exception {
        android.widget.AutoCompleteTextView address = search.getView().findViewById(R.id.search_address_a);
        // Four letters, the shortest text that starts a search, so the adapter appears once the
        // stop matches arrive.
        address.setText("Pala");
        Loopers.await(() -> address.getAdapter() != null, 10000);
        // The item click listener is called directly with throwaway views, since only position 0
        // matters to it.
        address.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), new View(activity), 0, 0);
        LocationSearchViewModel points = new ViewModelProvider(search).get(LocationSearchViewModel.class);
        LatLng stop = CityBusApplication.getDataRepository().findStop(1009).getPosition();
        // The point is set asynchronously, so the test waits for A to equal stop 1009's position,
        // with a limit of 10000.
        Loopers.await(() -> stop.equals(points.positionA.getValue()), 10000);
    }

    @Test
    public void bothPointsAreRequired() {
        new ViewModelProvider(search).get(LocationSearchViewModel.class).positionA.setValue(new LatLng(49.99, 36.23));
        // Only A is set, so the find button refuses and shows a toast instead of searching.
        search.getView().findViewById(R.id.search_find).performClick();

        // No settle runs before the check, so the toast is shown within the click itself.
        assertEquals(activity.getString(R.string.search_two_points_required), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A geocoder that answers: each point's address is its coordinates, and any name is found at
     * one address in Kharkiv. While it is not present, it has nothing.
     */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static and not final, so tests flip it; it stays as the last test left it, which is why
         * searchByAddress sets it back to true.
         */
        static boolean present = true;
        /**
         * Every name search is answered with this one position.
         */
        static final LatLng ADDRESS = new LatLng(49.9961, 36.2345);

        @org.robolectric.annotation.Implementation
        protected static boolean isPresent() {
            return present;
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(java.util.Locale.US);
            // Locale.US keeps the dot as decimal mark; 49.9961 and 36.2345 become "49.9961,
            // 36.2345", the text searchByAddress expects.
            address.setAddressLine(0, String.format(java.util.Locale.US, "%.4f, %.4f", latitude, longitude));
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            // maxResults is ignored: the answer always holds exactly one address.
            return java.util.Collections.singletonList(address);
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocationName(String name, int maxResults) {
            // The name is ignored; the answer is the fixed ADDRESS formatted by getFromLocation.
            return getFromLocation(ADDRESS.latitude, ADDRESS.longitude, maxResults);
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocationName(String name, int maxResults, double south, double west, double north, double east) {
            // The bounded overload ignores its bounds the same way.
            return getFromLocation(ADDRESS.latitude, ADDRESS.longitude, maxResults);
        }
    }

    /** Types a stop's name, picks "Search by address", then types again: stops, then addresses. */
    private android.widget.AutoCompleteTextView searchByAddress() throws Exception {
        // The geocoder may have been switched off by an earlier test in the same class loader.
        AnsweringGeocoder.present = true;
        android.widget.AutoCompleteTextView address = search.getView().findViewById(R.id.search_address_a);
        address.setText("Palats");
        Loopers.await(() -> address.getAdapter() != null, 10000);
        // The last row of the stop suggestions is the one that starts address search.
        int last = address.getAdapter().getCount() - 1;
        // The row view is inflated with no view to reuse and a throwaway parent, only to read its
        // name text.
        android.widget.TextView row = address.getAdapter().getView(last, null, new android.widget.FrameLayout(activity)).findViewById(R.id.name);
        assertEquals(activity.getString(R.string.search_by_address), row.getText().toString());
        address.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), new View(activity), last, 0);
        LocationSearchViewModel points = new ViewModelProvider(search).get(LocationSearchViewModel.class);
        // A session token appearing shows that address search has begun.
        Loopers.await(() -> points.activeSessionToken != null, 10000);

        // The adapter is kept to tell the next one apart by identity.
        android.widget.ListAdapter stopsOnly = address.getAdapter();
        address.setText("Palats Sportu");
        // Typing again builds a new adapter; the wait holds until it is no longer the stops-only
        // one, with a limit of 10000.
        Loopers.await(() -> address.getAdapter() != stopsOnly, 10000);
        // Two rows: the matching stop first, then the geocoder's single address.
        assertEquals(2, address.getAdapter().getCount());
        assertEquals("Palats Sportu", address.getAdapter().getItem(0).toString());
        // The address row shows ADDRESS as formatted by getFromLocation.
        assertEquals("49.9961, 36.2345", address.getAdapter().getItem(1).toString());
        return address;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = AnsweringGeocoder.class)
    public void anAddressFoundAfterSearchByAddressSetsThePoint() throws Exception {
        android.widget.AutoCompleteTextView address = searchByAddress();
        // Position 1 is the geocoder's address row.
        address.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), new View(activity), 1, 0);
        LocationSearchViewModel points = new ViewModelProvider(search).get(LocationSearchViewModel.class);
        Loopers.await(() -> AnsweringGeocoder.ADDRESS.equals(points.positionA.getValue()), 10000);
        // The chosen place ends the session, so the next search offers the row again.
        assertNull(points.activeSessionToken);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = AnsweringGeocoder.class)
    public void withoutTheGeocodersAnswerAddressSearchIsNotAvailable() throws Exception {
        android.widget.AutoCompleteTextView address = searchByAddress();
        AnsweringGeocoder.present = false;
        // The geocoder is turned off only after the suggestions were built, so the choice itself
        // fails.
        address.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), new View(activity), 1, 0);
        Loopers.await(() -> activity.getString(R.string.search_service_unavailable).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The failed choice leaves point A unset.
        assertNull(new ViewModelProvider(search).get(LocationSearchViewModel.class).positionA.getValue());

        // The field still takes a choice after the failed one: the stop sets the point.
        address.getOnItemClickListener().onItemClick(new android.widget.ListView(activity), new View(activity), 0, 0);
        // Row 0 is still the stop, so the listener keeps working after the failure.
        LatLng stop = CityBusApplication.getDataRepository().findStop(1009).getPosition();
        Loopers.await(() -> stop.equals(new ViewModelProvider(search).get(LocationSearchViewModel.class).positionA.getValue()), 10000);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = AnsweringGeocoder.class)
    public void aStopMarkerTapSetsThePointAtTheStopWithItsAddress() throws Exception {
        // The view model is read before navigating, and this reference is not used after the page
        // is rebuilt.
        LocationSearchViewModel points = new ViewModelProvider(search).get(LocationSearchViewModel.class);
        search.getView().findViewById(R.id.search_clear).performClick();
        settle();
        com.google.android.gms.maps.GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment) search.getChildFragmentManager().findFragmentByTag("search_map_fragment")).getMap();
        LatLng stop = CityBusApplication.getDataRepository().findStop(1009).getPosition();
        // Stops show only when zoomed in past 15.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(stop, 17));
        Loopers.await(() -> com.google.android.gms.maps.MapTaps.markers(map).stream().anyMatch(m -> m.getPosition().equals(stop)), 10000);
        // The marker is tapped through MapTaps, at the middle of its icon.
        com.google.android.gms.maps.MapTaps.tap(map, com.google.android.gms.maps.MapTaps.markers(map).stream().filter(m -> m.getPosition().equals(stop)).findFirst().get());
        settle();
        assertEquals(stop, points.positionA.getValue());
        android.widget.TextView address = search.getView().findViewById(R.id.search_address_a);
        // The field shows the stop's coordinates as formatted by the geocoder's getFromLocation,
        // filled in after the tap.
        Loopers.await(() -> "49.9862, 36.2670".equals(address.getText().toString()), 10000);

        // Back from another page, the new map shows the stops again as it moves.
        activity.navigateToPage(2);
        settle();
        activity.onBackPressed();
        settle();
        // The old fragment reference would point at the destroyed page, so it is looked up again.
        search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        com.google.android.gms.maps.GoogleMap newMap = ((com.google.android.gms.maps.SupportMapFragment) search.getChildFragmentManager().findFragmentByTag("search_map_fragment")).getMap();
        newMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(stop, 17));
        // A non-draggable marker at the stop is a stop marker, not the draggable point marker.
        Loopers.await(() -> com.google.android.gms.maps.MapTaps.markers(newMap).stream().anyMatch(m -> m.getPosition().equals(stop) && !m.isDraggable()), 10000);
    }
}
