/*
 * Drives the favourites dialogs of a running MainActivity under Robolectric, then checks the data
 * repository and the current page. The dialogs cover saving route sets, applying, reordering and
 * deleting them, and opening or removing a favourite stop. Each test starts in start(), which
 * pauses frames, turns tutorials off, builds the activity and closes whatever dialog the first
 * start shows. Each ends in stop(), which takes the activity down and calls AppRestart.stop().
 * Between actions the helpers call settle() so posted work runs, and layout() so lists have child
 * views to click. Dialogs are found through the "managed_dialog" tag.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.base.BaseDialog;
import app.core.BusRepository;
import app.core.DialogManager;
import app.favorites.RoutesFavoritesFragment;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.FavRoute;

/** Saved route sets: save with some rows toggled off, apply, delete. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Frames run only when settle() moves the looper clock, so animations that never end can't
        // keep the looper busy.
        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        closeDialog();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        AppRestart.stop();
    }

    /**
     * Moves the paused main looper's clock 500 ms ahead and runs every task due by then, delayed
     * ones included.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Null when no managed dialog is showing; the cast expects every dialog under this tag to be a
     * BaseDialog.
     */
    private BaseDialog dialog() {
        return (BaseDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
    }

    /**
     * Does nothing when no dialog is showing; the settle lets the dismissal run before the next
     * dialog is requested.
     */
    private void closeDialog() {
        if (dialog() != null) {
            dialog().dismissImmediately();
            settle();
        }
    }

    /**
     * RecyclerView and ViewPager add their child views only when measured and laid out, so without
     * this getChildAt would find nothing; 1080x1920 gives a fixed phone-sized box.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Opens the dialog with id 30, taps the row at rowToggledOff, types the name and presses the
     * positive button (button1). Rows not tapped keep the state they open with, so toggling row 1
     * in aSavedSetHoldsOnlyTheRoutesLeftOn leaves only route 1 in the set.
     */
    private void saveSet(String name, int rowToggledOff) {
        DialogManager.getInstance().show(30, null);
        settle();
        View view = dialog().getView();
        RecyclerView rows = view.findViewById(R.id.routes_list);
        layout(rows);
        rows.getChildAt(rowToggledOff).performClick();
        ((EditText) view.findViewById(R.id.name)).setText(name);
        view.findViewById(android.R.id.button1).performClick();
        settle();
        closeDialog();
    }

    /**
     * Opens the dialog with id 20 and lays out its pager so the page fragments are created.
     * Returns the RoutesFavoritesFragment among its child fragments, or null when none was made.
     */
    private RoutesFavoritesFragment openSets() {
        DialogManager.getInstance().show(20, null);
        settle();
        layout(dialog().getView().findViewById(R.id.dialog_pager));
        settle();
        for (Fragment child : dialog().getChildFragmentManager().getFragments()) {
            if (child instanceof RoutesFavoritesFragment) {
                return (RoutesFavoritesFragment) child;
            }
        }
        return null;
    }

    private RecyclerView openStops() {
        DialogManager.getInstance().show(20, null);
        settle();
        ViewPager pager = dialog().getView().findViewById(R.id.dialog_pager);
        // Page 1 is selected before layout so its FavStopsFragment is among the fragments the
        // pager builds.
        pager.setCurrentItem(1);
        layout(pager);
        settle();
        for (Fragment child : dialog().getChildFragmentManager().getFragments()) {
            if (child instanceof app.favorites.FavStopsFragment) {
                // The list is laid out too, so its first row exists for the caller to click.
                RecyclerView list = child.getView().findViewById(R.id.fav_list);
                layout(list);
                return list;
            }
        }
        return null;
    }

    @Test
    public void aFavouriteStopOpensItsScreenAndIsRemoved() {
        CityBusApplication.getDataRepository().addFavStop(new ua.in.citybus.model.FavStop("Palats Sportu", 1009));
        // The click is expected to close the dialog and open the stop's page. Either stop fragment
        // is accepted, as long as 1009 is its stop_id argument.
        openStops().getChildAt(0).performClick();
        // The dialog closes first and the stop's screen comes on a later message.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof stops.StopDetailsFragment || page instanceof stops.SmartStopsFragment);
        assertEquals(1009, page.getArguments().getLong("stop_id"));

        // The dialog is reopened because the click above closed it; the row's remove button must
        // drop the stop from the repository.
        openStops().getChildAt(0).findViewById(R.id.remove).performClick();
        settle();
        assertTrue(CityBusApplication.getDataRepository().getFavStops().isEmpty());
    }

    @Test
    public void aSavedSetHoldsOnlyTheRoutesLeftOn() {
        saveSet("Work", 1);

        List<FavRoute> sets = CityBusApplication.getDataRepository().getFavRoutes();
        assertEquals(1, sets.size());
        assertEquals("Work", sets.get(0).getName());
        // Row 1 was toggled off, so only route id 1 remains in the set.
        assertEquals(Arrays.asList(1L), sets.get(0).getRouteIds());

        DialogManager.getInstance().show(30, null);
        settle();
        // Pressing the negative button (button2) on a fresh save dialog must not add a second set.
        dialog().getView().findViewById(android.R.id.button2).performClick();
        settle();
        assertEquals(1, CityBusApplication.getDataRepository().getFavRoutes().size());
    }

    @Test
    public void aDraggedSetKeepsItsPlaceAfterARestart() throws Exception {
        saveSet("Work", 1);
        saveSet("Home", 0);
        // Recorded before the drag: the set at index 1 is the one expected to move to the top.
        String second = CityBusApplication.getDataRepository().getFavRoutes().get(1).getName();

        RecyclerView list = openSets().getView().findViewById(R.id.fav_list);
        layout(list);
        // ItemTouchHelper attaches itself as an item decoration, so the loop finds it there; the
        // callback it wraps is private, hence the reflection on mCallback.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        java.lang.reflect.Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) field.get(helper);
        // Moving the holder at position 1 onto position 0 acts as the drag, and clearView acts as
        // the finger lifting. The new order must then survive AppRestart.restart.
        drag.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        drag.clearView(list, list.findViewHolderForAdapterPosition(0));
        closeDialog();

        AppRestart.restart(CityBusApplication.getInstance());
        assertEquals(second, CityBusApplication.getDataRepository().getFavRoutes().get(0).getName());
    }

    @Test
    public void aSetIsAppliedThenDeleted() {
        saveSet("Work", 1);
        // A selection unlike the set's [1], so applying the set shows up as a change.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(3L, 4L)));

        RoutesFavoritesFragment sets = openSets();
        RecyclerView list = sets.getView().findViewById(R.id.fav_list);
        layout(list);
        // Tapping the set's row applies it: the saved selection must become exactly its route ids.
        list.getChildAt(0).performClick();
        settle();
        assertEquals(Arrays.asList(1L), CityBusApplication.getInstance().getSelectedRoutes());

        closeDialog();
        sets = openSets();
        list = sets.getView().findViewById(R.id.fav_list);
        layout(list);
        // The hint shows only when the list is empty.
        assertEquals(View.GONE, sets.getView().findViewById(R.id.fav_warning_container).getVisibility());
        // Removing the only set must empty the repository and bring the hint back.
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        settle();
        BusRepository repository = CityBusApplication.getDataRepository();
        assertTrue(repository.getFavRoutes().isEmpty());
        assertEquals(View.VISIBLE, sets.getView().findViewById(R.id.fav_warning_container).getVisibility());
    }
}
