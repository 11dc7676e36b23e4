/*
 * Drives MainActivity under Robolectric through the drawer, the back button, launch intents,
 * remote-config broadcasts, DialogManager's queue, and the about, map-settings and like dialogs.
 * It then checks the page in fragment_container, recorded activity starts, toasts and preferences.
 * Each test builds its activity with start(), which keeps the controller in a field so stopApp()
 * can run pause, stop and destroy before AppRestart.stop(). Frames are paused and tutorials turned
 * off before any activity exists. settle() advances the looper after every action so delayed work
 * lands before the asserts.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import app.base.AboutDialog;
import app.base.InfoDialog;
import app.base.LikeDialog;
import app.favorites.FavoritesDialog;
import app.routes.RoutesFragment;
import app.search.SearchFragment;
import events.ConfigChangedEvent;
import stops.StopsFragment;
import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ui.map.TrackingMapFragment;

/** The main screen: drawer, back, intents, broadcasts and the dialogs through DialogManager. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        TutorialManager.setTutorialsEnabled(false);
    }

    @After
    public void stopApp() throws Exception {
        controller.pause().stop().destroy();
        AppRestart.stop();
    }

    /**
     * The what's-new dialog is dismissed only for a plain launch. With an intent the caller deals
     * with the dialogs itself, as intentsOpenTheNotificationsInfoDialogOrAPage does in its own
     * order.
     */
    private MainActivity start(Intent intent) {
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        settle();
        // A first start shows what's new over the tracking page.
        Fragment whatsNew = activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        if (whatsNew instanceof InfoDialog && intent == null) {
            ((InfoDialog) whatsNew).dismiss();
            settle();
        }
        return activity;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's drawer handler with the menu item directly, as a tap would; no
        // drawer opening is simulated.
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        settle();
    }

    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Scans the activity's top-level fragments instead of the managed_dialog tag, so it finds a
     * fragment of the given type under any tag; null when there is none.
     */
    private static <T> T dialog(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void drawerOpensThePagesAndScreens() {
        MainActivity activity = start(null);
        select(activity, R.id.nav_routes);
        assertTrue(page(activity) instanceof RoutesFragment);
        select(activity, R.id.nav_stops);
        assertTrue(page(activity) instanceof StopsFragment);
        select(activity, R.id.nav_search);
        assertTrue(page(activity) instanceof SearchFragment);
        select(activity, R.id.nav_preferences);
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the item just selected.
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_feedback);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_subscriptions);
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_share);
        // Share goes through a chooser intent, not a named activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        select(activity, R.id.nav_about);
        assertNotNull(dialog(activity, AboutDialog.class));
    }

    @Test
    public void aDialogQueuedAsAnotherOpensLeavesNoRoomForAThird() {
        MainActivity activity = start(null);
        // Three requests come before the looper runs: a show, a queued dialog, and a second show.
        // Only the first request's dialog, an AboutDialog, is expected; neither the queued one nor
        // the later show may add its dialog.
        app.core.DialogManager.getInstance().show(10, null);
        app.core.DialogManager.getInstance().enqueueDialog(40, new android.os.Bundle(), 1);
        app.core.DialogManager.getInstance().show(20, null);
        settle();
        assertNotNull(dialog(activity, AboutDialog.class));
        assertNull(dialog(activity, FavoritesDialog.class));
        assertNull(dialog(activity, InfoDialog.class));
    }

    @Test
    public void favouritesActionSavesTheSelectionOrSaysThereIsNone() {
        MainActivity activity = start(null);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        CityBusApplication.getInstance().saveSelectedRoutes(new java.util.ArrayList<>());
        // The item's action view is a separate button from the item itself; with the saved
        // selection empty it only shows the toast.
        nav.getMenu().findItem(R.id.nav_favourites).getActionView().performClick();
        assertEquals(activity.getString(R.string.fav_no_routes), ShadowToast.getTextOfLatestToast());

        // Selecting the item itself opens the favourites dialog even with no routes selected.
        select(activity, R.id.nav_favourites);
        assertNotNull(dialog(activity, FavoritesDialog.class));
    }

    @Test
    public void backReturnsToTrackingThenExitsOnASecondPress() {
        MainActivity activity = start(null);
        select(activity, R.id.nav_routes);
        // From any other page, back first returns to tracking.
        activity.onBackPressed();
        settle();
        assertTrue(page(activity) instanceof TrackingMapFragment);

        // At tracking, the first press only warns with the quit toast and the second finishes. In
        // the like-dialog tests that second press is where the like dialog may come instead.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.nav_quit_message), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentsOpenTheNotificationsInfoDialogOrAPage() {
        // The title and message extras must show up in an InfoDialog over the tracking page.
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("title", "Road works").putExtra("message", "Route 5 goes round");
        MainActivity activity = start(notification);
        assertTrue(page(activity) instanceof TrackingMapFragment);
        InfoDialog info = dialog(activity, InfoDialog.class);
        assertEquals("Road works", ((android.widget.TextView) info.getView().findViewById(android.R.id.title)).getText().toString());
        info.dismiss();
        settle();
        // What's new, queued behind the notification, comes next.
        ((InfoDialog) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog")).dismiss();
        settle();

        // newIntent feeds the running activity. An int page_id of 2 is expected to open
        // RoutesFragment, and the dialog flag adds the favourites dialog.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("page_id", 2).putExtra("dialog", true));
        settle();
        assertTrue(page(activity) instanceof RoutesFragment);
        assertNotNull(dialog(activity, FavoritesDialog.class));
    }

    @Test
    public void aBroadcastMessageIsShownOncePerId() {
        MainActivity activity = start(null);
        // Setting defaults takes the place of a fetched config; onConfigChangedEvent is then
        // called directly so the activity reads broadcast_message.
        CityBusApplication.getInstance().getRemoteConfig().setDefaultsAsync(Collections.singletonMap("broadcast_message",
                "{\"id\": 7, \"timeout\": 1000, \"title\": \"News\", \"message\": \"New routes\"}"));
        activity.onConfigChangedEvent(new ConfigChangedEvent());
        settle();
        InfoDialog info = dialog(activity, InfoDialog.class);
        assertNotNull(info);
        info.dismiss();
        settle();

        // The same message with id 7 is read again, so no second InfoDialog may appear.
        activity.onConfigChangedEvent(new ConfigChangedEvent());
        settle();
        assertNull(dialog(activity, InfoDialog.class));
    }

    @Test
    public void aboutShowsTheVersionAndTheUpdateHintWhenANewerOneIsKnown() {
        MainActivity activity = start(null);
        // The newest version code given here is expected to count as newer than the running build.
        // That makes about_update visible with the newest version's name.
        CityBusApplication.getInstance().getRemoteConfig().setDefaultsAsync(java.util.Map.of("app_newest_version_code", 3200, "app_newest_version", "3.2.0"));
        select(activity, R.id.nav_about);
        AboutDialog about = dialog(activity, AboutDialog.class);
        assertEquals("Version 3.1.0", ((android.widget.TextView) about.getView().findViewById(R.id.about_version)).getText().toString());
        assertEquals(android.view.View.VISIBLE, about.getView().findViewById(R.id.about_update).getVisibility());
        assertEquals("3.2.0", ((android.widget.TextView) about.getView().findViewById(R.id.about_update_version)).getText().toString());

        // Clicking the version line must open an InfoDialog.
        about.getView().findViewById(R.id.about_version).performClick();
        settle();
        assertNotNull(dialog(activity, InfoDialog.class));
    }

    @Test
    public void mapConfigWritesTheSettingsForTheMap() {
        MainActivity activity = start(null);
        app.core.DialogManager.getInstance().show(60, null);
        settle();
        Fragment config = activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        config.getView().findViewById(R.id.map_config_traffic).performClick();
        config.getView().findViewById(R.id.map_layers_satellite).performClick();

        // The activity-scoped MapViewModel must hold the same values the two taps wrote to
        // AppPrefs: traffic on and map type 4 in both.
        ui.map.MapViewModel map = new androidx.lifecycle.ViewModelProvider(activity).get(ui.map.MapViewModel.class);
        assertTrue(app.core.AppPrefs.isMapTrafficEnabled());
        assertTrue(map.trafficEnabled.getValue());
        assertEquals(4, app.core.AppPrefs.getMapType());
        assertEquals(Integer.valueOf(4), map.mapType.getValue());
    }

    @Test
    public void theLikeDialogComesBeforeExitWhenDueAndItsSkipWaitsForTheCountdown() throws Exception {
        MainActivity activity = start(null);
        // A last-shown time 1 ms after the epoch is expected to make the like dialog due on the
        // second back press.
        app.core.AppPrefs.setLikeDialogShownAt(1L);
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        LikeDialog like = dialog(activity, LikeDialog.class);
        // The neutral button (button3) starts disabled and enables itself after a countdown;
        // Loopers.await waits up to 10 s of real time for it.
        android.widget.Button skip = like.getView().findViewById(android.R.id.button3);
        assertFalse(skip.isEnabled());
        assertFalse(activity.isFinishing());
        Loopers.await(skip::isEnabled, 10000);
        skip.performClick();
        // Skipping puts the next prompt far in the future.
        assertFalse(app.core.AppPrefs.shouldShowLikeDialog(86400000L));
    }

    @Test
    public void withoutADueLikeDialogASecondBackExits() {
        MainActivity activity = start(null);
        // Shown just now, so the like dialog is not due and the second back exits.
        app.core.AppPrefs.setLikeDialogShownAt(System.currentTimeMillis());
        activity.onBackPressed();
        activity.onBackPressed();
        settle();
        assertNull(dialog(activity, LikeDialog.class));
        assertTrue(activity.isFinishing());
    }
}
