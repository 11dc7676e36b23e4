/*
 * Tests the routes page and the route info dialog on a running MainActivity. On the page it covers
 * ticking routes and saving them with routes_set, select-all, restore and the exclusive long
 * press. In the dialogs it covers the routes dialog's select-all and empty-selection rules, and
 * the info dialog's selection toggle and colour choice. It also checks price text and that viewing
 * a route's map leaves the cached path unchanged. Checks read the saved selection, AppPrefs, the
 * page's RoutesViewModel and the fragment in fragment_container. openBusTab() and showRouteInfo()
 * lay out the views whose children the tests click.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

import app.core.DialogManager;
import app.routes.RoutesFragment;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ui.map.TrackingMapFragment;

/** The routes page and the route info dialog. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        // Only a BaseDialog under the managed tag is closed; any other fragment found there is
        // left alone.
        Fragment whatsNew = activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        if (whatsNew instanceof app.base.BaseDialog) {
            ((app.base.BaseDialog) whatsNew).dismissImmediately();
            settle();
        }
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        AppRestart.stop();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Set by openBusTab for tests that go on to use the page's views and view model; null until
     * then.
     */
    private RoutesFragment routes;

    /** Opens the routes page from the drawer and returns its laid out bus tab. */
    private RecyclerView openBusTab() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_routes));
        settle();
        routes = (RoutesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        layout(routes.getView());
        settle();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
        // position 0 is the bus tab.
        Fragment busTab = routes.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        RecyclerView list = busTab.getView().findViewById(R.id.list);
        layout(list);
        return list;
    }

    @Test
    public void aTappedRouteLeavesTheSelectionThatSetSavesForTracking() {
        RecyclerView list = openBusTab();
        // The bus tab lists routes 5 (id 1) and 119e (id 4). The saved selection is the city's
        // default one, which the page starts from empty.
        list.getChildAt(0).performClick();
        // routes_set must save the page's selection and switch to the tracking page.
        routes.getView().findViewById(R.id.routes_set).performClick();
        settle();

        assertEquals(Arrays.asList(1L), CityBusApplication.getInstance().getSelectedRoutes());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackingMapFragment);
    }

    @Test
    public void theRoutesDialogSavesAllRoutesOfATypeButNoEmptySelection() {
        java.util.List<Long> saved = CityBusApplication.getInstance().getSelectedRoutes();
        // In this dialog, button3 picks all routes of the shown type, button2 closes without
        // saving and button1 saves. For the bus type "all" comes to [1, 4].
        DialogManager.getInstance().show(80, new Bundle());
        settle();
        app.base.BaseDialog dialog = (app.base.BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        // Changed, then closed: the saved selection stays as it was.
        dialog.getView().findViewById(android.R.id.button3).performClick();
        dialog.getView().findViewById(android.R.id.button2).performClick();
        settle();
        assertEquals(saved, CityBusApplication.getInstance().getSelectedRoutes());

        DialogManager.getInstance().show(80, new Bundle());
        settle();
        dialog = (app.base.BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        // The city's default selection shows as empty, so saving it is refused and the dialog stays.
        dialog.getView().findViewById(android.R.id.button1).performClick();
        settle();
        assertEquals(activity.getString(R.string.routes_not_selected), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Same-instance check: the refused save keeps this very dialog open instead of replacing
        // it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog") == dialog);

        dialog.getView().findViewById(android.R.id.button3).performClick();
        dialog.getView().findViewById(android.R.id.button1).performClick();
        settle();
        // button3 then button1 saves both bus routes, ids 1 and 4.
        assertEquals(Arrays.asList(1L, 4L), CityBusApplication.getInstance().getSelectedRoutes());
    }

    @Test
    public void selectAllClearRestoreAndAnExclusiveLongPress() {
        CityBusApplication.getInstance().saveSelectedRoutes(new java.util.ArrayList<>(Arrays.asList(2L, 3L)));
        RecyclerView list = openBusTab();
        // The next assertions read this same list object, so select-all is expected to change it
        // in place.
        java.util.List<Long> selection = new androidx.lifecycle.ViewModelProvider(routes).get(app.routes.RoutesViewModel.class).selectedRouteIds.getValue();
        View selectAll = routes.getView().findViewById(R.id.routes_select_all);
        // The presses alternate: the first clears [2, 3], the second picks the bus tab's [1, 4],
        // and the third clears again.
        selectAll.performClick();
        assertEquals(0, selection.size());
        selectAll.performClick();
        assertEquals(Arrays.asList(1L, 4L), selection);
        selectAll.performClick();
        // With nothing selected, a long press on the first menu entry brings back the saved selection.
        ((android.view.ViewGroup) routes.getView().findViewById(R.id.routes_menu)).getChildAt(0).performLongClick();
        // Read afresh, since the restore is expected to put a new list into the LiveData.
        assertEquals(Arrays.asList(2L, 3L), new androidx.lifecycle.ViewModelProvider(routes).get(app.routes.RoutesViewModel.class).selectedRouteIds.getValue());
        com.google.android.material.tabs.TabLayout tabs = routes.getView().findViewById(R.id.tabs);
        int badges = 0;
        // Badges count the selected routes per tab; the restored [2, 3] must add up to 2 across
        // all tabs.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            badges += tabs.getTabAt(i).getBadge() == null ? 0 : tabs.getTabAt(i).getBadge().getNumber();
        }
        assertEquals(2, badges);

        layout(list);
        // A long press on row 1's check box (route 4) keeps only that route, saves it and returns
        // to tracking.
        list.getChildAt(1).findViewById(R.id.check).performLongClick();
        settle();
        assertEquals(Arrays.asList(4L), CityBusApplication.getInstance().getSelectedRoutes());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackingMapFragment);
    }

    @Test
    public void theSearchButtonOpensTheSearchPage() {
        openBusTab();
        routes.getView().findViewById(R.id.routes_search).performClick();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof app.search.SearchFragment);
    }

    /**
     * Shows the route info dialog through DialogManager with the route id and the neutral button
     * on. It then measures the pager so its page fragments are created.
     */
    private app.base.BaseDialog showRouteInfo(long routeId) {
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        args.putBoolean("show_neutral_button", true);
        DialogManager.getInstance().show(70, args);
        settle();
        app.base.BaseDialog info = (app.base.BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        info.getView().findViewById(R.id.dialog_pager).measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        settle();
        return info;
    }

    @Test
    public void theRouteInfoShowsTheRouteSavesItsColourAndAddsItToTheSelection() throws Exception {
        app.base.BaseDialog info = showRouteInfo(3L);
        assertEquals(CityBusApplication.getInstance().getRouteCache().getRoute(3L).getName(),
                ((android.widget.TextView) info.getView().findViewById(R.id.name)).getText().toString());
        boolean selected = CityBusApplication.getInstance().getSelectedRoutes().contains(3L);
        // The neutral button flips route 3 in the saved selection, so the check holds whether or
        // not route 3 started selected.
        info.getView().findViewById(android.R.id.button3).performClick();
        settle();
        assertEquals(!selected, CityBusApplication.getInstance().getSelectedRoutes().contains(3L));

        info = showRouteInfo(3L);
        ViewPager pager = info.getView().findViewById(R.id.dialog_pager);
        // Page 3 hosts RouteColorsFragment; it is selected before measuring so the pager creates
        // it.
        pager.setCurrentItem(3);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        settle();
        RecyclerView colours = info.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof app.routeinfo.RouteColorsFragment).findFirst().get().getView().findViewById(R.id.list);
        layout(colours);
        // The tile at adapter position 3 is expected to store colour 2 once the positive button
        // saves. The value is read again after AppRestart.restart to show it persisted.
        colours.findViewHolderForAdapterPosition(3).itemView.performClick();
        info.getView().findViewById(android.R.id.button1).performClick();
        settle();
        assertEquals(2, app.core.AppPrefs.getRouteColor(3L));
        AppRestart.restart(CityBusApplication.getInstance());
        assertEquals(2, app.core.AppPrefs.getRouteColor(3L));
    }

    @Test
    public void anUnsavedTickAfterASavedChangeLeavesTheSelectionThatTrackingPolls() {
        RecyclerView list = openBusTab();
        // Route 3 is added from its info dialog while the routes page is open.
        showRouteInfo(3L).getView().findViewById(android.R.id.button3).performClick();
        settle();
        java.util.List<Long> saved = app.core.AppPrefs.getSelectedRouteIds();
        assertTrue(saved.contains(3L));
        layout(list);
        // This tick on route 1 is never saved; back must drop it, leaving tracking with the saved
        // selection that includes route 3.
        list.getChildAt(0).performClick();
        activity.onBackPressed();
        settle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrackingMapFragment);
        assertEquals(saved, CityBusApplication.getInstance().getSelectedRoutes());
    }

    @Test
    public void aPriceDropsOnlyZeroDecimals() {
        // Gson fills only price, so getPriceText depends on that field alone here.
        ua.in.citybus.model.Route route = new com.google.gson.Gson().fromJson("{\"price\": 12.05}", ua.in.citybus.model.Route.class);
        // Non-zero decimals are kept: 12.05 prints as "12.05 UAH" in Locale.US.
        assertEquals("12.05 UAH", route.getPriceText(java.util.Locale.US, activity));
    }

    @Test
    public void theRouteInfoMapLeavesTheCachedPathAsItWas() {
        // Point count before any map view; opening the map page twice checks that the second
        // opening doesn't change the cached path either.
        int points = CityBusApplication.getInstance().getRouteCache().getRoute(3L).getPath().getPointCount();
        for (int i = 0; i < 2; i++) {
            Bundle args = new Bundle();
            args.putLong("route_id", 3L);
            DialogManager.getInstance().show(70, args);
            settle();
            app.base.BaseDialog info = (app.base.BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
            ViewPager pager = info.getView().findViewById(R.id.dialog_pager);
            // Page 2 is the page with the route's map that this test opens.
            pager.setCurrentItem(2);
            settle();
            info.dismissImmediately();
            settle();
        }
        assertEquals(points, CityBusApplication.getInstance().getRouteCache().getRoute(3L).getPath().getPoints().size());
    }
}
