/*
 * Holds application-wide state in statics: the current city, the bus data repository, a shared
 * Gson, and the list of selected route ids. onCreate initialises preferences, theme, Firebase
 * services, the repository and route cache, then restores the saved city through setCurrentCity,
 * which opens that city's data, resets the route cache, prunes the selected routes and tunes
 * vehicle marker timing. Remote config fetches post a ConfigChangedEvent and, when forced, lead to
 * checkForUpdates, which either refreshes the city list or calls scheduleUpdate. scheduleUpdate
 * compares locally stored database versions with remote ones and starts a full download or an
 * incremental upgrade through DatabaseUpdater.
 */
package ua.in.citybus;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import com.google.gson.Gson;

import java.util.ArrayList;

import events.ConfigChangedEvent;
import events.RoutesSelectedChangedEvent;

import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.City;
import ua.in.citybus.model.VehicleMarker;
import ua.in.citybus.networking.DatabaseUpdater;

import app.core.AppPrefs;
import app.core.BusRepository;
import app.core.RemoteConfigValues;
import app.core.RouteCache;

import io.reactivex.plugins.RxJavaPlugins;

public class CityBusApplication extends Application {

    /**
     * Assigned first in onCreate; the static getters below return null until then.
     */
    private static CityBusApplication instance;
    private static City currentCity;
    private static BusRepository dataRepository;
    private static Gson gson;
    private final DatabaseUpdater databaseUpdater = new DatabaseUpdater();
    private RouteCache routeCache;
    private ArrayList<Long> selectedRoutes = new ArrayList<>();

    private FirebaseRemoteConfig remoteConfig;

    public static void selectCityById(long cityId) {
        setCurrentCity(dataRepository.findCity(cityId));
    }

    /**
     * The early return skips reopening when the same id is already open, so repeated calls are
     * cheap; a city with the same id that is not open yet is still reopened.
     */
    public static void setCurrentCity(City city) {
        if (city == null) {
            return;
        } else if (currentCity != null && city.getId() == currentCity.getId() && getDataRepository().isCityOpen(city.getId())) {
            // We have already selected this city.
            return;
        }
        RemoteConfigValues.logCitySelected(city);
        currentCity = city;
        AppPrefs.saveCity(city);
        getDataRepository().openCity(city.getId());
        // The cache is cleared after openCity and before saveSelectedRoutes, so stored route ids
        // are checked against the cache with the new city open.
        getInstance().getRouteCache().clear();
        getInstance().saveSelectedRoutes(AppPrefs.getSelectedRouteIds());
        // A non-positive quality falls back to 150. Example: quality 200 gives minOffset 200,
        // maxOffset 400 and fadeDuration 200000; quality 0 gives 150, 300 and 150000.
        int quality = city.getQuality() > 0 ? city.getQuality() : 150;
        VehicleMarker.minOffset = quality;
        VehicleMarker.maxOffset = quality * 2;
        VehicleMarker.fadeDuration = quality * 1000.f;
    }

    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches are limited to one per 3600 seconds, and the XML defaults apply until a fetch
        // activates.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    private void checkForUpdates() {
        // Updates the city list first when it is outdated, otherwise the current city's database.
        if (currentCity == null) {
            return;
        }
        long currentVersion = AppPrefs.getCitiesVersion();
        // Raises a lower stored city-list version to this fixed floor and saves it, so the
        // comparison with the remote version never starts from below it.
        if (currentVersion < 1643600000L) {
            currentVersion = 1643600000L;
            AppPrefs.setCitiesVersion(1643600000L);
        }
        long dbVersion = RemoteConfigValues.getDbVersion();
        if (RemoteConfigValues.isCitySelectionEnabled() && currentVersion < dbVersion) {
            // The callback schedules the city database update whether or not the fetch succeeded.
            databaseUpdater.fetchCities(this::onCitiesFetched);
        } else {
            scheduleUpdate(5000, false);
        }
    }

    public static City getCurrentCity() {
        return currentCity;
    }

    public static BusRepository getDataRepository() {
        return dataRepository;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static CityBusApplication getInstance() {
        return instance;
    }

    private static void onDbProgress(long progress, long count, boolean isCanceled) {
    }

    private static void logMajorUpdate(boolean success, long version) {
        if (success) {
            Bundle args = new Bundle();
            args.putLong("value", version);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update_major", args);
        }
    }

    private static void onMinorUpdate(boolean success, long version) {
    }

    private void onCitiesFetched(boolean success, long version) {
        scheduleUpdate(5000, false);
    }

    private static void logRxError(Throwable e) {
    }

    /**
     * Every successful fetch posts the event; only a forced sync also checks for database updates.
     */
    private void onRemoteConfigFetched(boolean forceSync, Boolean result) {
        EventBus.getDefault().post(new ConfigChangedEvent());

        if (forceSync) {
            checkForUpdates();
        }
    }

    public static void refreshCurrentCity() {
        if (currentCity == null) {
            return;
        }
        // Reloads the city row from the repository so fields changed there, such as the database
        // version, are picked up by later reads.
        currentCity = getDataRepository().findCity(currentCity.getId());
    }

    public static void clearCurrentCity() {
        AppPrefs.setCityId(0);
        currentCity = null;
    }

    /**
     * Example: city version 10, remote city version 12 and remote major version 11 give dbVersion
     * 12 and knownDbVersion 12, so the city row is raised to 12 and a ConfigChangedEvent is posted
     * before any network check.
     */
    public void scheduleUpdate(int delay, boolean forceUpgrade) {
        City city = currentCity;
        if (city == null) {
            return;
        }

        long currentVersion = AppPrefs.getDbCurrentVersion(city.getId());
        long dbVersion;
        if (RemoteConfigValues.isCitySelectionEnabled()) {
            // With city selection the higher of the city's recorded version and the remote
            // per-city version wins; otherwise a single remote version applies.
            dbVersion = Math.max(city.getDbVersion(), RemoteConfigValues.getCityDbVersion(city.getId(), true));
        } else {
            dbVersion = RemoteConfigValues.getDbVersion();
        }
        long majorVersion = AppPrefs.getDbMajorVersion(city.getId());
        long currentMajorVersion = RemoteConfigValues.getCityDbVersion(city.getId(), false);
        long knownDbVersion = Math.max(dbVersion, currentMajorVersion);
        if (city.getDbVersion() < knownDbVersion) {
            city.setDbVersion(knownDbVersion);
            getDataRepository().updateCity(city);
            EventBus.getDefault().post(new ConfigChangedEvent());
        }

        // The version bookkeeping above always runs; only the downloads are held back when the
        // network preference disallows them, unless forceUpgrade is set.
        if (!AppPrefs.shouldUseNetwork(this) && !forceUpgrade) {
            return;
        }

        // A major update takes precedence; the incremental upgrade runs only when the major
        // version is current.
        if (majorVersion < currentMajorVersion) {
            // Major update for the city.
            databaseUpdater.downloadCityDb(city, delay, CityBusApplication::onDbProgress, CityBusApplication::logMajorUpdate);
        } else if (currentVersion < dbVersion) {
            // Minor update for the city.
            databaseUpdater.upgradeCity(city, currentVersion, dbVersion, delay, CityBusApplication::onMinorUpdate);
        }
    }

    public DatabaseUpdater getDatabaseUpdater() {
        return databaseUpdater;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public ArrayList<Long> getSelectedRoutes() {
        return selectedRoutes;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Preferences must be initialised first, because the theme, remote config and city restore
        // below all read AppPrefs.
        AppPrefs.init(androidx.preference.PreferenceManager.getDefaultSharedPreferences(this));
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(AppPrefs.getAppTheme());
        FirebaseAnalytics.getInstance(this).logEvent("app_open", null);
        setupRemoteConfig();
        FirebaseMessaging.getInstance().subscribeToTopic("broadcast");
        // The repository and route cache are created before the city is restored, since
        // setCurrentCity uses both.
        dataRepository = new BusRepository(this);
        routeCache = new RouteCache(dataRepository);
        RxJavaPlugins.setErrorHandler(CityBusApplication::logRxError);
        if (AppPrefs.hasCity()) {
            selectCityById(AppPrefs.getCityId());
        }
    }

    public RouteCache getRouteCache() {
        return routeCache;
    }

    /**
     * Removes ids that the route cache cannot resolve from the list passed in, so the caller's
     * list is changed as well. The kept ids are copied, saved to preferences, posted as a sticky
     * event so later subscribers also receive the current selection, and logged as a comma-joined
     * string.
     */
    public void saveSelectedRoutes(ArrayList<Long> routes) {
        ArrayList<Long> toDelete = new ArrayList<>();
        for (int i = 0; i < routes.size(); ++i) {
            Long routeId = routes.get(i);
            if (routeCache.getRoute(routeId) == null) {
                toDelete.add(routeId);
            }
        }
        routes.removeAll(toDelete);
        selectedRoutes = new ArrayList<>(routes);
        AppPrefs.setSelectedRouteIds(selectedRoutes);
        EventBus.getDefault().postSticky(new RoutesSelectedChangedEvent(selectedRoutes));

        Bundle args = new Bundle();
        args.putString("item_id", TextUtils.join(",", selectedRoutes));
        FirebaseAnalytics.getInstance(getBaseContext()).logEvent("routes_select_changed", args);
    }

    public void fetchRemoteConfig(boolean forceSync) {
        // Only a success listener is attached, so a failed fetch posts no event; setupRemoteConfig
        // must have run first.
        remoteConfig.fetchAndActivate().addOnSuccessListener(result -> onRemoteConfigFetched(forceSync, result));
    }
}
