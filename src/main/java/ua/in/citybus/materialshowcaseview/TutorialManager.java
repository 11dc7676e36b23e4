/*
 * Runs the app's guided tutorial as chains of showcase overlays and records progress for each step
 * as an integer under a prefixed key in a private SharedPreferences file, where 0 means pending
 * and -1 means done or disabled. Each public show method returns at once when the global SKIP
 * status is -1, builds overlays only for steps whose status is still pending, and starts them
 * through a ShowcaseSequence. Dismissal listeners flip TrackingViewModel flags or tell
 * MainActivity to switch pages, which leads the user from one screen's steps to the next. Skipping
 * at the start, or dismissing the closing step, schedules finish() 250 ms later on the main
 * thread, and cancel() drops that pending timer.
 */
package ua.in.citybus.materialshowcaseview;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import app.search.SearchFragment;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Stop;

import stops.StopsFragment;

import ui.map.TrackingMapFragment;
import ui.map.TrackingViewModel;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.DialogManager;

/**
 * Tutorial helper that shows showcase animations in application.
 */
public class TutorialManager {

    /**
     * Name of the SharedPreferences file that holds every tutorial status, opened in private mode
     * by getPreferences().
     */
    public static final String KEY = "material_showcaseview_prefs";

    /**
     * Global status key: while its stored value is -1, isSkipped() is true and every show method
     * and shouldShow check returns early.
     */
    public static final String SKIP = "skip";

    /**
     * Per-step keys for the tracking chapter, in the order showTrackingTutorial adds them to the
     * sequence; skipTrackingChapter marks exactly these five.
     */
    public static final String TRACKING_START = "tracking_start";
    public static final String TRACKING_MAP = "tracking_map";
    public static final String TRACKING_INFO = "tracking_info";
    public static final String TRACKING_ROUTES_LIST = "tracking_routes_list";
    public static final String TRACKING_MENU_BUTTON = "tracking_menu_button";
    public static final String ERRORS = "errors";

    public static final String ROUTES = "routes";

    public static final String SEARCH_START = "search_start";
    public static final String SEARCH_LIST_START = "search_list_start";

    public static final String STOPS = "stops";
    public static final String STOPS_SMART = "stops_smart";

    /**
     * Prepended to every key before reading or writing, so SKIP is stored as "status_skip".
     */
    private static final String STATUS_PREFIX = "status_";

    private final FragmentActivity activity;

    /**
     * Screen density captured once and used to turn dp-like sizes into pixels, for example 4 * 2.0
     * = 8 px of target padding.
     */
    private final float density;

    /**
     * Same file that the static getPreferences() returns, opened once here and read by isPending()
     * and written by skipTrackingChapter().
     */
    private final SharedPreferences preferences;

    /**
     * Holds the delayed finish() subscriptions so that cancel() can stop them before they fire.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * May be null; finish() checks for that before calling it.
     */
    private final TutorialCallback listener;

    /**
     * The activity must actually be a MainActivity for any path that navigates, because selectTab
     * and showRoutesPage cast it.
     */
    public TutorialManager(FragmentActivity activity, TutorialCallback listener) {
        this.activity = activity;
        density = CityBusUtils.getDensity(activity);
        preferences = getPreferences();
        this.listener = listener;
    }

    /**
     * Called only from the 250 ms timers, after the tutorial is skipped or completed; it lets the
     * DialogManager queue run again and then notifies the listener.
     */
    private void finish() {
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.enqueueDialog(80, null, 2);
        dialogManager.setSuspended(false);
        dialogManager.resume();
        // The callback comes last, so by the time it runs the dialog queue is already unsuspended
        // and resumed.
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Static so the status checks can run without an instance; it always goes through the
     * application context.
     */
    public static SharedPreferences getPreferences() {
        return CityBusApplication.getInstance().getSharedPreferences(KEY,
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Reads only the SKIP key; a missing value defaults to 0, so a fresh install is not skipped.
     */
    public static boolean isSkipped() {
        SharedPreferences prefs = getPreferences();
        int status = prefs.getInt(STATUS_PREFIX + SKIP, 0);
        return status == -1;
    }

    /**
     * Method-reference target for the skip timer; the emitted tick value is ignored.
     */
    private void onDelayFinished(Long tick) {
        finish();
    }

    /**
     * Handles the Skip button on the first tracking step, which ends the whole tutorial rather
     * than just one chapter.
     */
    private void skipTrackingStart(ShowcaseSequence chain, MaterialShowcaseView view,
            TrackingViewModel viewModel, View v) {
        // Writes -1 to every status key, including SKIP, so later show calls return immediately.
        disableTutorials();
        chain.cancel();
        view.hide();
        view.removeFromWindow();
        // Hides the vehicle info again, since it was switched on while the chain was built if the
        // TRACKING_INFO step was pending.
        viewModel.vehicleInfoVisible.setValue(Boolean.FALSE);
        FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                .logEvent("tutorial_skipped", null);
        // The timer runs on the computation scheduler and its result is observed on the main
        // thread, so finish() touches the dialogs and the UI on the main thread.
        disposables.add(Observable.timer(250L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onDelayFinished));
    }

    /**
     * Skips only the tracking chapter: the remaining steps of this chain are cancelled, but SKIP,
     * ERRORS and the other screens' keys stay pending.
     */
    private void skipTrackingChapter(ShowcaseSequence chain, MaterialShowcaseView view, View v) {
        chain.cancel();
        view.removeFromWindow();
        view.hide();
        // All five tracking keys get -1 in one editor commit, so none of them is offered again.
        putStatuses(new String[]{TRACKING_START,
                TRACKING_MAP,
                TRACKING_INFO,
                TRACKING_ROUTES_LIST,
                TRACKING_MENU_BUTTON}, -1, preferences);
        // Moves straight to the routes page, the same place the last tracking step's dismissal
        // leads to.
        showRoutesPage();
    }

    /**
     * Skips the navigation while the activity is being recreated or closed, since dismissal
     * callbacks can arrive during teardown.
     */
    private void selectTab(int itemId) {
        if (activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }
        ((MainActivity) activity).navigateToPage(itemId);
    }

    /**
     * Uses the same lifecycle guard as selectTab, then closes the drawer before it navigates to
     * page 2.
     */
    private void showRoutesPage() {
        MainActivity activity = (MainActivity) this.activity;
        if (activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }
        activity.setDrawerOpen(false);
        activity.navigateToPage(2);
    }

    /**
     * Resets (true → 0) or disables (false → -1) all twelve status keys at once, SKIP included, so
     * enabling replays every step from the start.
     */
    public static void setTutorialsEnabled(boolean value) {
        putStatuses(new String[]{SKIP,
                TRACKING_START,
                TRACKING_MAP,
                TRACKING_ROUTES_LIST,
                TRACKING_MENU_BUTTON,
                TRACKING_INFO,
                ROUTES,
                SEARCH_START,
                SEARCH_LIST_START,
                STOPS,
                STOPS_SMART,
                ERRORS}, value ? 0 : -1, TutorialManager.getPreferences());
    }

    /**
     * Writes every key through one editor and one apply(), so the values show up in memory
     * together while the disk write happens asynchronously.
     */
    private static void putStatuses(String[] keys, int value, SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.putInt(STATUS_PREFIX + key, value);
        }
        editor.apply();
    }

    /**
     * Besides writing -1 everywhere, it also calls AppPrefs.setTutorialShown(false).
     */
    private static void disableTutorials() {
        setTutorialsEnabled(false);
        AppPrefs.setTutorialShown(false);
    }

    /**
     * Only 0, which is also the default for a missing key, counts as pending; -1 or any other
     * value means the step has been handled.
     */
    private boolean isPending(String key) {
        int status = preferences.getInt(STATUS_PREFIX + key, 0);
        return status == 0;
    }

    /**
     * A single optional step on the stops screen; its dismissal moves to tab 1.
     */
    public void showSmartStopsTutorial(ViewGroup anchor) {
        if (isSkipped()) {
            return;
        }

        // Padding in pixels, truncated by the int cast: with density 1.5 it gives 6, and with 2.75
        // it gives 11.
        final int size = (int) (4 * density);

        ShowcaseSequence chain = new ShowcaseSequence(activity);

        // The overlay gets STOPS_SMART as its status key, the same key this check reads.
        if (isPending(STOPS_SMART)) {
            MaterialShowcaseView view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(
                    activity)
                    .setTarget(anchor)
                    .setTargetPadding(size, size)
                    .setShapeOffset((int) (76 * density))
                    .setTitleText(R.string.tutorial_stops_smart_title)
                    .setContentText(R.string.tutorial_stops_smart_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(STOPS_SMART)
                    .setListener(new ShowcaseListener() {

                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            selectTab(1);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {

                        }
                    })
                    .build();
            chain.addSequenceItem(view);
        }

        chain.start();
    }

    /**
     * Builds up to five tracking steps in a fixed order (start, map, info, routes list, menu
     * button), each only if its key is still pending, then starts the chain.
     */
    public void showTrackingTutorial(TrackingMapFragment fragment, View currentLayout,
            View routeSummary, View infoToggle) {
        if (isSkipped()) {
            return;
        }

        // Padding grows when AppPrefs.getAppStyle() returns 1: with density 2.0 it is 100 px for
        // that style and 8 px otherwise.
        final int size = (int) ((AppPrefs.getAppStyle() == 1 ? 50 : 4)
                * density);

        ShowcaseSequence chain = new ShowcaseSequence(activity);

        // Each block asks the fragment's ViewModelProvider again, and for the same fragment this
        // returns one shared TrackingViewModel instance.
        if (isPending(TRACKING_START)) {
            TrackingViewModel viewModel =
                    new ViewModelProvider(fragment).get(TrackingViewModel.class);
            MaterialShowcaseView view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .withoutShape()
                    .setTitleText(R.string.tutorial_start_title)
                    .setContentText(R.string.tutorial_start_text)
                    .setDismissText(R.string.tutorial_button_start)
                    .setSkipText(R.string.tutorial_button_skip)
                    .setStatusKey(TRACKING_START)
                    .build();
            // The lambda captures chain and view so the skip handler can cancel the rest of the
            // sequence and remove this overlay.
            view.setSkipListener(v -> skipTrackingStart(chain, view, viewModel, v));
            chain.addSequenceItem(view);
        }

        // Shape-less overlay whose Skip button ends just the tracking chapter, not the whole
        // tutorial.
        if (isPending(TRACKING_MAP)) {
            MaterialShowcaseView view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .withoutShape()
                    .setTitleText(R.string.tutorial_tracking_map_title)
                    .setContentText(R.string.tutorial_tracking_map_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setSkipText(R.string.tutorial_button_skip_chapter)
                    .setStatusKey(TRACKING_MAP)
                    .build();
            chain.addSequenceItem(view);
            view.setSkipListener(v -> skipTrackingChapter(chain, view, v));
        }

        // Vehicle info is switched on while the chain is built, not when this step appears, so it
        // is already visible during the earlier steps; the dismissal listener turns it off.
        if (isPending(TRACKING_INFO)) {
            TrackingViewModel viewModel =
                    new ViewModelProvider(fragment).get(TrackingViewModel.class);
            viewModel.vehicleInfoVisible.setValue(Boolean.TRUE);
            MaterialShowcaseView view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTargetPadding(size, size)
                    .setTarget(infoToggle)
                    .setTitleText(R.string.tutorial_tracking_info_title)
                    .setContentText(R.string.tutorial_tracking_info_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(TRACKING_INFO)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            // A dismissal during recreation or finishing leaves the view-model
                            // flag untouched.
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            viewModel.vehicleInfoVisible.setValue(Boolean.FALSE);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {

                        }
                    })
                    .build();
            chain.addSequenceItem(view);
        }

        // Highlights the route summary view once the controls are made visible.
        if (isPending(TRACKING_ROUTES_LIST)) {
            TrackingViewModel viewModel =
                    new ViewModelProvider(fragment).get(TrackingViewModel.class);
            // controlsVisible gets TRUE for both the routes list item and the menu button item.
            // Nothing here resets it.
            viewModel.controlsVisible.setValue(Boolean.TRUE);
            MaterialShowcaseView view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTargetPadding(size, size)
                    .setTarget(routeSummary)
                    .setTitleText(R.string.tutorial_tracking_routes_list_title)
                    .setContentText(R.string.tutorial_tracking_routes_list_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(TRACKING_ROUTES_LIST)
                    .build();
            chain.addSequenceItem(view);
        }

        // The highlighted target is the parent of currentLayout, offset by -4 density units;
        // dismissing this last tracking step moves to the routes page.
        if (isPending(TRACKING_MENU_BUTTON)) {
            TrackingViewModel viewModel =
                    new ViewModelProvider(fragment).get(TrackingViewModel.class);
            viewModel.controlsVisible.setValue(Boolean.TRUE);
            MaterialShowcaseView view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTarget((View) currentLayout.getParent())
                    .setTitleText(R.string.tutorial_tracking_menu_button_title)
                    .setContentText(R.string.tutorial_tracking_menu_button_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setShapeOffset((int) (-4 * density))
                    .setTargetPadding(size, size)
                    .setStatusKey(TRACKING_MENU_BUTTON)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            showRoutesPage();
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {

                        }
                    })
                    .build();
            chain.addSequenceItem(view);
        }

        // Starts the chain even when every key was already done and no step was added.
        chain.start();
    }

    /**
     * Each shouldShow method combines the global SKIP check with the pending status of one step's
     * key.
     */
    public boolean shouldShowRoutes() {
        return !isSkipped() && isPending(ROUTES);
    }

    public boolean shouldShowSearchList() {
        return !isSkipped() && isPending(SEARCH_LIST_START);
    }

    public boolean shouldShowSearchStart() {
        return !isSkipped() && isPending(SEARCH_START);
    }

    public boolean shouldShowStops() {
        return !isSkipped() && isPending(STOPS);
    }

    public boolean shouldShowStopsSmart() {
        return !isSkipped() && isPending(STOPS_SMART);
    }

    public boolean shouldShowTrackingMenu() {
        return !isSkipped() && isPending(TRACKING_MENU_BUTTON);
    }

    /**
     * clear() disposes the pending timers but keeps the container usable, so later skip or finish
     * timers can still be added.
     */
    public void cancel() {
        disposables.clear();
    }

    /**
     * Optional step about the errors button, followed by a closing step that is added every time
     * this method gets past the SKIP check.
     */
    public void showErrorsTutorial(TrackingMapFragment fragment, View errorsButton) {
        if (isSkipped()) {
            return;
        }

        ShowcaseSequence chain = new ShowcaseSequence(activity);

        MaterialShowcaseView view;

        if (isPending(ERRORS)) {
            TrackingViewModel viewModel =
                    new ViewModelProvider(fragment).get(TrackingViewModel.class);
            // Sets the server-error flag so that the errors button is showing while it is
            // highlighted; the dismissal resets it.
            viewModel.serverError.setValue(Boolean.TRUE);
            view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTarget(errorsButton)
                    .setShapeOffset(30)
                    .setTitleText(R.string.tutorial_alerts_title)
                    .setContentText(R.string.tutorial_alerts_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(ERRORS)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            viewModel.serverError.setValue(Boolean.FALSE);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {

                        }
                    })
                    .build();
            chain.addSequenceItem(view);
        }

        // The closing step carries the SKIP key as its status key, the same key isSkipped() reads.
        view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                .withoutShape()
                .setTitleText(R.string.tutorial_last_title)
                .setContentText(R.string.tutorial_last_text)
                .setDismissText(R.string.tutorial_button_complete)
                .setStatusKey(SKIP)
                .setListener(new ShowcaseListener() {
                    @Override
                    public void onDismissed(MaterialShowcaseView showCaseView) {
                        if (activity.isChangingConfigurations() || activity.isFinishing()) {
                            return;
                        }
                        // On completion this calls AppPrefs.setTutorialShown(false), logs
                        // "tutorial_finished", and calls finish() 250 ms later, the same delay
                        // used for the start-step skip.
                        AppPrefs.setTutorialShown(false);
                        FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                                .logEvent("tutorial_finished", null);
                        disposables.add(Observable.timer(250L, TimeUnit.MILLISECONDS)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(aLong -> finish()));
                    }

                    @Override
                    public void onDisplayed(MaterialShowcaseView showCaseView) {

                    }
                })
                .build();
        chain.addSequenceItem(view);

        chain.start();
    }

    /**
     * Routes step for the routes screen; its dismissal moves to tab 3.
     */
    public void showRoutesTutorial(View anchor) {
        if (isSkipped()) {
            return;
        }

        // With style 1 the padding is 16 density units (32 px at density 2.0); otherwise it is 4.
        final int size = (int) ((AppPrefs.getAppStyle() == 1 ? 16 : 4)
                * density);

        ShowcaseSequence chain = new ShowcaseSequence(activity);

        MaterialShowcaseView view;

        if (isPending(ROUTES)) {
            view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTarget(anchor)
                    .setTargetPadding(size, size)
                    .setShapeOffset((int) (-4 * density))
                    .setTitleText(R.string.tutorial_routes_title)
                    .setContentText(R.string.tutorial_routes_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(ROUTES)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            selectTab(3);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {

                        }
                    })
                    .build();
            // This overlay is shown directly on the activity instead of being added to the
            // sequence, so the chain.start() below has no items from this method.
            view.show(activity);
        }

        chain.start();
    }

    /**
     * Search-results step; its dismissal moves to tab 5.
     */
    public void showSearchListTutorial(View anchor) {
        if (isSkipped()) {
            return;
        }

        // Used as a negative shape offset, so at density 2.0 the shape shifts by -12 px.
        final int size = (int) (6 * density);

        ShowcaseSequence chain = new ShowcaseSequence(activity);

        MaterialShowcaseView view;

        if (isPending(SEARCH_LIST_START)) {
            view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTarget(anchor)
                    .setShapeOffset(-size)
                    .setTitleText(R.string.tutorial_search_results_title)
                    .setContentText(R.string.tutorial_search_results_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(SEARCH_LIST_START)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            selectTab(5);
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {

                        }
                    })
                    .build();
            chain.addSequenceItem(view);
        }

        chain.start();
    }

    /**
     * Search step drawn with a rectangle shape; its dismissal asks the SearchFragment to open its
     * routes view.
     */
    public void showSearchTutorial(View anchor, SearchFragment searchFragment) {
        if (isSkipped()) {
            return;
        }

        final int size = (int) ((AppPrefs.getAppStyle() == 1 ? 16 : 4)
                * density);

        ShowcaseSequence chain = new ShowcaseSequence(activity);

        MaterialShowcaseView view;

        if (isPending(SEARCH_START)) {
            view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTarget(anchor)
                    .withRectangleShape()
                    .setTargetPadding(size, size)
                    .setShapeOffset((int) (-4 * density))
                    .setTitleText(R.string.tutorial_search_title)
                    .setContentText(R.string.tutorial_search_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(SEARCH_START)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            searchFragment.openRoutes();
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {

                        }
                    })
                    .build();
            chain.addSequenceItem(view);
        }

        chain.start();
    }

    /**
     * Stops step; its dismissal opens the details of the current city's default stop in the given
     * StopsFragment.
     */
    public void showStopsTutorial(ViewGroup anchor, StopsFragment fragment) {
        if (isSkipped()) {
            return;
        }

        ShowcaseSequence chain = new ShowcaseSequence(activity);

        MaterialShowcaseView view;

        final int size = (int) ((AppPrefs.getAppStyle() == 1 ? 16 : 4)
                * density);

        if (isPending(STOPS)) {
            view = new MaterialShowcaseView.MaterialShowcaseViewBuilder(activity)
                    .setTarget(anchor)
                    .setTargetPadding(size, size)
                    .setShapeOffset((int) (-4 * density))
                    .setTitleText(R.string.tutorial_stops_title)
                    .setContentText(R.string.tutorial_stops_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .setStatusKey(STOPS)
                    .setListener(new ShowcaseListener() {

                        @Override
                        public void onDismissed(MaterialShowcaseView showCaseView) {
                            if (activity.isChangingConfigurations() || activity.isFinishing()) {
                                return;
                            }
                            // Looks up the stop from the current city's default stop id through
                            // the data repository, then passes that stop's id on.
                            Stop stop = CityBusApplication.getDataRepository()
                                    .findStop(CityBusApplication.getCurrentCity().getDefaultStopId());
                            fragment.openStopDetails(stop.getId());
                        }

                        @Override
                        public void onDisplayed(MaterialShowcaseView showCaseView) {
                        }
                    })
                    .build();
            chain.addSequenceItem(view);
        }

        chain.start();
    }

    /**
     * Receives the single notification that finish() sends after the tutorial is skipped or
     * completed.
     */
    public interface TutorialCallback {

        void onFinished();
    }
}
