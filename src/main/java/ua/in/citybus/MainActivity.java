/*
 * Hosts the main screen: a navigation drawer plus one fragment container that shows the tracking
 * map, routes, search or stops page, chosen by a numeric page id through navigateToPage. onCreate
 * picks the theme, hands over to city selection when no city is stored, builds the drawer from the
 * current city's logo and colors, attaches the fragment manager to the shared DialogManager and
 * then opens the page named by the launch intent. Dialogs are shown by number through
 * DialogManager, and broadcast messages are queued as dialogs on each ConfigChangedEvent received
 * while started. currentPage changes only through setCurrentPage and saved state, and back
 * handling and exit decide by it.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.common.BaseTabFragment;

import org.greenrobot.eventbus.EventBus;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.AppPrefs;
import app.core.BottomBannerAds;
import app.core.CityBusUtils;
import app.core.DialogManager;
import app.core.RemoteConfigValues;

import app.base.BaseDialog;

import events.ConfigChangedEvent;

import java.util.Locale;

import app.routes.RoutesFragment;

import app.search.SearchFragment;

import com.facebook.ads.AudienceNetworkAds;

import stops.StopsFragment;

import ui.map.TrackingMapFragment;
import ui.map.TrackingViewModel;

import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.materialshowcaseview.TutorialManager;
import ua.in.citybus.model.City;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in setupNavigationDrawer; back handling and item selection both close the drawer
     * through it.
     */
    private DrawerLayout drawerLayout;
    private BottomBannerAds bannerAds;
    private FragmentManager fragmentManager;
    private TutorialManager tutorialManager;
    /**
     * Page id of the visible page (1 tracking, 2 routes, 3 search, 5 stops), written only by
     * setCurrentPage and by restoring saved state; it is 0 until one of those runs.
     */
    private int currentPage;

    /**
     * Time in milliseconds of the last back press on page 1 that showed the quit toast; 0 means
     * none yet, so the first press always shows the toast.
     */
    private long lastBackPressTime = 0;

    /**
     * A "page_id" extra (a number, or its text as a pushed message carries it) opens that page
     * and returns; "dialog" also opens dialog 20 over it. A
     * title and message pair logs the open, shows dialog 40, then falls through to page 1.
     * Anything else just opens page 1.
     */
    private void handleIntent(Intent intent) {
        Bundle args = intent.getExtras();
        if (args != null) {
            if (args.containsKey("page_id")) {
                // The value is read as an Object and passed through String.valueOf, so both an int
                // extra and a string extra such as "2" parse; an id other than 1, 2, 3 or 5 makes
                // navigateToPage do nothing.
                navigateToPage(Integer.parseInt(String.valueOf(args.get("page_id"))));
                if (args.containsKey("dialog")) {
                    DialogManager.getInstance().show(20, null);
                }
                return;
            } else if (args.containsKey("title") && args.containsKey("message")) {
                FirebaseAnalytics.getInstance(this.getApplicationContext()).logEvent("notification_opened", null);

                // The whole extras bundle, title and message included, is handed to the dialog
                // with the info icon added.
                args.putInt("resource_icon", R.drawable.ic_info);
                DialogManager.getInstance().show(40, args);
            }
        }
        navigateToPage(1);
    }

    // Offers the like dialog before leaving when it is due and not yet shown
    private void exitApp() {
        // The like dialog is considered only while the tracking fragment exists; without it the
        // activity just finishes.
        TrackingMapFragment fragment = (TrackingMapFragment) fragmentManager.findFragmentByTag("tracking_fragment");
        if (fragment != null) {
            City city = CityBusApplication.getCurrentCity();
            if (RemoteConfigValues.isLikeDialogEnabled() &&
                    AppPrefs.shouldShowLikeDialog((RemoteConfigValues.isCitySelectionEnabled()) ? city.getLikesIntervalMillis() : RemoteConfigValues.getLikeDialogPeriod())) {

                // The view model is taken from the tracking fragment's own store, so the flag read
                // is the one kept for that fragment, not an activity-level one.
                ViewModelProvider vmp = new ViewModelProvider(fragment);
                TrackingViewModel trackingViewModel = vmp.get(TrackingViewModel.class);
                boolean isShown = trackingViewModel.isDialogShown();
                if (!isShown) {
                    // Returning before finish means this exit only shows dialog 50 and the
                    // activity stays open.
                    DialogManager.getInstance().show(50, null);
                    return;
                }
            }
        }
        this.finish();
    }

    /**
     * Click on the favourites item's action view: with no selected routes a toast is shown instead
     * of dialog 30, which opens with reveal args built from the tapped view.
     */
    private void onFavouritesClick(View view) {
        if (CityBusApplication.getInstance().getSelectedRoutes().size() == 0) {
            CityBusUtils.showToast(this, getString(R.string.fav_no_routes), Toast.LENGTH_SHORT);
        } else {
            DialogManager.getInstance().show(30, BaseDialog.createRevealArgs(view));
        }
    }

    /**
     * Passes the current city's id to the city list and finishes, so this activity is not left on
     * the back stack behind it.
     */
    private void onCitiesClick(City city, View view) {
        Intent intent = new Intent(this, CitiesActivity.class);
        intent.putExtra("city_id", city.getId());
        this.startActivity(intent);
        this.finish();
    }
    /**
     * The about item's action view gets this what's-new dialog 40, while selecting the item itself
     * shows dialog 10; the reveal args from the tapped view are extended with icon, title, message
     * and a release-notes button.
     */
    private void onAboutClick(View view) {
        Bundle args = BaseDialog.createRevealArgs(view);
        args.putInt("resource_icon", R.drawable.ic_new_releases);
        args.putInt("resource_title", R.string.whats_new);
        args.putString("neutral_button_name", getString(R.string.whats_new_change_history));
        args.putString("neutral_button_url", getString(R.string.about_release_notes_url));
        args.putString("message", getString(R.string.whats_new_text));
        DialogManager.getInstance().show(40, args);
    }
    /**
     * Given to TutorialManager as its callback; clears tutorialShown on the tracking fragment's
     * view model if that fragment is present, and instanceof also covers the null case.
     */
    private void resetTrackingState() {
        Fragment fragment = fragmentManager.findFragmentByTag("tracking_fragment");
        if (fragment instanceof TrackingMapFragment) {
            ViewModelProvider vmp = new ViewModelProvider(fragment);
            TrackingViewModel trackingViewModel = vmp.get(TrackingViewModel.class);
            trackingViewModel.tutorialShown = false;
        }
    }

    /**
     * Must run after setContentView, since it looks up the drawer views, and after the city is
     * selected, since it reads getCurrentCity.
     */
    private void setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        if (!RemoteConfigValues.isCitySelectionEnabled())
            navigationView.getMenu().findItem(R.id.nav_cities).setVisible(false);

        ImageView view = navigationView.getHeaderView(0).findViewById(R.id.city_logo);

        final City city = CityBusApplication.getCurrentCity();
        // Glide shows the placeholder until the city logo has loaded.
        com.bumptech.glide.Glide.with(this).load(city.getLogoUrl()).placeholder(R.drawable.city_placeholder).into(view);

        // The header gradient runs from the start color at bottom-right to the end color at
        // top-left.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BR_TL,
                new int[] {city.getColorStartValue(), city.getColorEndValue()});
        navigationView.getHeaderView(0).setBackground(gd);

        // These action views get click listeners of their own, separate from selecting the item,
        // which goes to onNavigationItemSelected.
        navigationView.getMenu().findItem(R.id.nav_favourites).getActionView()
                .setOnClickListener(v -> onFavouritesClick(v));
        navigationView.getMenu().findItem(R.id.nav_cities).getActionView()
                .setOnClickListener(v -> onCitiesClick(city, v));
        navigationView.getMenu().findItem(R.id.nav_about).getActionView()
                .setOnClickListener(v -> onAboutClick(v));

        final MenuItem subscriptions = navigationView.getMenu().findItem(R.id.nav_subscriptions);
        subscriptions.setVisible(RemoteConfigValues.isSubscriptionsEnabled());
        // The title is replaced only when fast init is off; otherwise the menu's own title stays.
        if (!AppPrefs.isFastInitEnabled())
            subscriptions.setTitle(R.string.activity_subscriptions_title);
    }

    /**
     * Does nothing while finishing, before fragmentManager is set, or once state is saved, since
     * committing a transaction after that throws.
     */
    private void showFragment(Class<? extends Fragment> cls, String tag) {
        if (!isFinishing() && fragmentManager != null && !fragmentManager.isStateSaved()) {
            // A fragment already known under the tag is reused with its state; only a missing one
            // is created through the no-argument constructor.
            Fragment fragment = fragmentManager.findFragmentByTag(tag);

            if (fragment == null) {
                try {
                    fragment = cls.newInstance();
                } catch (Exception ex) {
                    // A failed creation is printed and leaves fragment null, so nothing is shown.
                    ex.printStackTrace();
                }
            }

            if (fragment != null) {
                // Each switch is pushed on the back stack under its tag; onBackPressed counts
                // these entries.
                fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
            }
        }
    }

    private void showPendingNotification(long cityId) {
        // cityId 0 selects the app-wide broadcast from remote config, any other id the current
        // city's own message.
        final Bundle data = cityId == 0 ? RemoteConfigValues.getBroadcastMessage() : CityBusApplication.getCurrentCity().parseBroadcastMessage();
        if (data != null) {
            int dialogId = data.getInt("id");
            // AppPrefs decides from the message id, timeout and city whether it is due; the id is
            // recorded as shown for that city right after it is queued.
            if (AppPrefs.shouldShowBroadcast(dialogId, data.getInt("timeout"), cityId)) {
                data.putInt("resource_icon", R.drawable.ic_info);
                DialogManager.getInstance().enqueueDialog(40, data, 1);
                AppPrefs.setBroadcastShown(dialogId, cityId);
            }
        }
    }

    private void applyStatusBarStyle(int page) {
        // Tracking and stops pages draw behind a translucent status bar
        final boolean light = page == 1 || page == 5;
        final Window window = getWindow();

        // Only dark pages clear the light status bar here; the light pages leave that setting as
        // it is.
        if (!light) CityBusUtils.setLightStatusBar(window, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().
                    getColor(light ? R.color.gray_800_translucent : R.color.colorPrimaryDark));

        // KitKat has no setStatusBarColor, so translucency is switched with the window flag
        // instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            if (light) window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            else window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_routes:
                navigateToPage(2);
                break;

            case R.id.nav_stops:
                navigateToPage(5);
                break;

            case R.id.nav_search:
                navigateToPage(3);
                break;

            case R.id.nav_favourites:
                DialogManager.getInstance().show(20, null);
                break;

            case R.id.nav_cities:
                // Unlike the action view on this item, no city id is passed to the city list.
                startActivity(new Intent(this, CitiesActivity.class));
                finish();
                break;

            case R.id.nav_preferences:
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                break;

            case R.id.nav_share:
                shareApp();
                break;

            case R.id.nav_feedback:
                Intent feedback = new Intent(this, FeedbackActivity.class);
                startActivity(feedback);
                break;

            case R.id.nav_subscriptions:
                Intent subscriptions = new Intent(this, SubscriptionsActivity.class);
                subscriptions.putExtra("caller", 1);
                startActivity(subscriptions);
                break;

            case R.id.nav_about:
                // Like showFragment, no dialog is started once state is saved.
                if (!fragmentManager.isStateSaved())
                    DialogManager.getInstance().show(10, null);
                break;

            case R.id.nav_exit:
                exitApp();
                break;
        }

        // The drawer closes after every item, including ones that start another activity;
        // returning true shows the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the user's chosen language before the activity uses it;
        // "default" keeps the system locale.
        String language = AppPrefs.getAppLanguage();
        Context context;
        if (!language.equals("default"))
            context = CityBusUtils.applyLocale(newBase, new Locale(language));
        else
            context = newBase;
        super.attachBaseContext(context);
    }


    public TutorialManager getTutorialManager() {
        return tutorialManager;
    }

    /**
     * The blocked state reaches the map only when page 1 is current and the container holds the
     * tracking map; the analytics event is logged on any page.
     */
    public void onAdBlockedChanged(boolean blocked) {
        if (currentPage == 1 && fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
            if (fragment instanceof TrackingMapFragment) {
                TrackingMapFragment mapFragment = (TrackingMapFragment) fragment;
                mapFragment.setAdBlocked(blocked);
            }
        }
        if (blocked) {
            FirebaseAnalytics.getInstance(this.getApplicationContext()).logEvent("ad_blocked", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 5001 && resultCode == RESULT_OK) {
            CityBusUtils.showToast(this, getString(R.string.message_location_enabled), Toast.LENGTH_SHORT);
        }

        // Every result still goes to super, which passes it on to fragments.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press and nothing else happens.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // The container's fragment is asked first; the activity acts only when it declines.
        BaseTabFragment fragment = (BaseTabFragment) fragmentManager.findFragmentById(R.id.fragment_container);

        if (fragment != null && !fragment.onBackPressed()) {
            // While the tutorial is not skipped, back is swallowed.
            if (!TutorialManager.isSkipped()) {
                return;
            }

            // With a single back stack entry on a page other than 1, back goes to the tracking
            // page rather than popping the only entry.
            if (fragmentManager.getBackStackEntryCount() == 1 && currentPage != 1) {
                navigateToPage(1);
            } else {
                if (currentPage == 1) {
                    final long now = System.currentTimeMillis();
                    // A second press within 3500 ms exits: presses at 10000 and 12000 differ by
                    // 2000 and exit, while 10000 and 14000 differ by 4000, so the toast shows
                    // again and the time moves to 14000.
                    if (now - lastBackPressTime < 3500) {
                        exitApp();
                    } else {
                        Toast.makeText(this, R.string.nav_quit_message, Toast.LENGTH_LONG).show();
                        lastBackPressTime = now;
                    }
                } else {
                    // Other pages pop the back stack through the default handler.
                    super.onBackPressed();
                }
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        // The app-wide broadcast (city id 0) is checked first, then the one for the stored city.
        showPendingNotification(0);
        showPendingNotification(AppPrefs.getCityId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so views inflate with it; the translucent
        // style is then forced on top.
        setTheme(AppPrefs.getAppStyle() == 1 ?
                R.style.AppTheme_NoActionBar_Rounded :
                R.style.AppTheme_NoActionBar_Square);
        getTheme().applyStyle(R.style.AppTheme_NoActionBar_Translucent, true);

        super.onCreate(savedInstanceState);

        // Without a stored city the activity hands over to city selection and stops here, so
        // nothing below runs.
        if (!AppPrefs.hasCity()) {
            startActivity(new Intent(this, CitiesActivity.class));
            finish();
            return;
        }

        // The city must be selected first, since setupNavigationDrawer and exitApp read
        // getCurrentCity.
        CityBusApplication.selectCityById(AppPrefs.getCityId());

        // Lets content lay out under the status bar, which applyStatusBarStyle then colors per
        // page.
        getWindow().getDecorView().setSystemUiVisibility
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_main);

        AudienceNetworkAds.initialize(getApplicationContext());

        if (AppPrefs.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setupNavigationDrawer();
        fragmentManager = getSupportFragmentManager();
        // The manager is attached here and again in each onStart, and detached in onDestroy.
        DialogManager.getInstance().attachFragmentManager(fragmentManager);

        tutorialManager = new TutorialManager(this, this::resetTrackingState);

        // Only a fresh start reads the intent; after recreation the fragment manager restores the
        // fragments itself and only currentPage is read back.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            currentPage = savedInstanceState.getInt("current_page");
        }

        CityBusApplication app = CityBusApplication.getInstance();
        app.fetchRemoteConfig(true);

        if (RemoteConfigValues.isAdBannerEnabled()) {
            // The banner exists only when enabled. Otherwise bannerAds stays null, which
            // onDestroy checks.
            bannerAds = new BottomBannerAds(this);
            bannerAds.updateAds(RemoteConfigValues.isSubscriptionsEnabled());
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Stores the open time formatted as day.month.year hour:minute.
        firebaseAnalytics.setUserProperty("last_opened_date", CityBusUtils.formatDate("dd.MM.yy HH:mm", 0));
        firebaseAnalytics.setUserProperty("app_version", String.valueOf(3100));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from showing.
        return false;
    }

    @Override
    protected void onDestroy() {
        // onDestroy also runs after the early return in onCreate, when fragmentManager, bannerAds
        // and tutorialManager are all still null; the last two are checked here.
        DialogManager.getInstance().detachFragmentManager(fragmentManager);

        if (bannerAds != null)
            bannerAds.destroy();

        if (tutorialManager != null)
            tutorialManager.cancel();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A running activity reused for a new intent, such as one from a notification with
        // CLEAR_TOP and SINGLE_TOP, handles its extras the same way as a first launch.
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when savedInstanceState is not null.
        outState.putInt("current_page", currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so config events that arrive while stopped
        // are not delivered here.
        EventBus.getDefault().register(this);
        DialogManager.getInstance().attachFragmentManager(getSupportFragmentManager());
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void setCurrentPage(int page) {
        // The only writer of currentPage besides restored state; it also restyles the status bar
        // for the page.
        currentPage = page;
        applyStatusBarStyle(page);
    }

    /**
     * Maps page ids to fragment and tag: 1 tracking map, 2 routes, 3 search, 5 stops; any other
     * id, such as 0 or 4, returns without change, and currentPage is not set here.
     */
    public void navigateToPage(int id) {
        Class<? extends Fragment> cls;
        String tag;

        switch (id) {
            case 3:
                cls = SearchFragment.class;
                tag = "search_fragment";
                break;
            case 2:
                cls = RoutesFragment.class;
                tag = "routes_fragment";
                break;
            case 1:
                cls = TrackingMapFragment.class;
                tag = "tracking_fragment";
                break;
            case 5:
                cls = StopsFragment.class;
                tag = "stops_fragment";
                break;
            default:
                return;
        }
        showFragment(cls, tag);
    }

    public void shareApp() {
        // Any exception from logging, formatting or starting the chooser is swallowed, so a failed
        // share leaves the activity as it was.
        try {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("share", null);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(getString(R.string.share_intent_type));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            // The share text is formatted with the app's package name.
            String shareMessage = String.format(Locale.getDefault(),
                    getString(R.string.share_text_formatter), "ua.in.citybus.kharkiv");

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));

        } catch (Exception e) {
        }
    }

    public void setDrawerOpen(boolean opened) {
        if (opened)
            drawerLayout.openDrawer(GravityCompat.START);
        else
            drawerLayout.closeDrawer(GravityCompat.START);
    }
}
