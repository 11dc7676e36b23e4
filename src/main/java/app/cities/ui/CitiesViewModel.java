/*
 * Holds the cities screen's state as LiveData plus plain fields, and routes the screen's list,
 * download and upgrade calls to the app's DatabaseUpdater. getCities loads the stored list once
 * and starts one server fetch, whose callback refills that same list. startDownload and
 * startUpgrade both read selectedCity, so it must be set first. downloadState and upgradeState are
 * plain ints, so each change to them is followed by re-setting cityDbVersion to wake its
 * observers. Download callbacks post their values, while upgrade results use setValue, so the
 * upgrade callback must arrive on the main thread.
 */
package app.cities.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.core.AppPrefs;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.networking.DatabaseUpdater;

/**
 * The cities screen's state, shared by CitiesActivity and its pages: the city list and its
 * refresh, the city on the details page with its database version, and its download and upgrade.
 * States: 0 idle, 1 running, 200 done, 404 failed.
 */
public class CitiesViewModel extends ViewModel {

    public final MutableLiveData<Integer> title = new MutableLiveData<>();
    public final MutableLiveData<Boolean> navigationVisible = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<City> cityToOpen = new MutableLiveData<>();
    /**
     * Besides carrying the version, this is the change signal for downloadState and upgradeState.
     * Setting it to its own value makes observers re-read those fields.
     */
    public final MutableLiveData<Long> cityDbVersion = new MutableLiveData<>(0L);
    public final MutableLiveData<Integer> updateState = new MutableLiveData<>(0);
    /**
     * Holds a percentage from 0 to 100, or -1 while the size is unknown.
     */
    public final MutableLiveData<Integer> downloadProgress = new MutableLiveData<>(0);
    public final MutableLiveData<Boolean> locationGranted = new MutableLiveData<>(Boolean.FALSE);
    public final MutableLiveData<Boolean> permissionsChecked = new MutableLiveData<>(Boolean.FALSE);

    /**
     * Copied into a local at the start of each download or upgrade, so changing it later does not
     * affect a running callback.
     */
    public City selectedCity;
    public boolean suggestionShown = true;
    /**
     * When true, a successful download or upgrade opens the city through cityToOpen.
     */
    public boolean openFromList;
    /**
     * Uses the class's state codes. Observers see changes only through cityDbVersion.
     */
    public int downloadState;
    public int upgradeState;

    /**
     * Null until the first getCities call. The same instance is kept afterwards, so holders of the
     * returned list see it refilled.
     */
    private List<City> cities;

    /**
     * The stored list, refreshed from the server once per view model; on a newer list the same
     * list object is refilled and updateState turns 200.
     */
    public List<City> getCities() {
        if (cities == null) {
            cities = new ArrayList<>(CityBusApplication.getDataRepository().getCities());
            // Marks the list as running before the fetch, so observers can show progress while the
            // stored list is already returned.
            updateState.setValue(1);
            getDatabaseUpdater().fetchCities(this::onCitiesFetched);
        }
        return cities;
    }

    private void onCitiesFetched(boolean success, long version) {
        if (success) {
            // Refilled in place rather than replaced. On failure the stored list stays as it is.
            cities.clear();
            cities.addAll(CityBusApplication.getDataRepository().getCities());
        }
        updateState.setValue(success ? 200 : 404);
    }

    public void openCity(City city) {
        cityToOpen.setValue(city);
    }

    public void startDownload(long delayMs) {
        City city = selectedCity;
        downloadState = 1;
        // Shows an indeterminate state until the first progress callback reports a size.
        downloadProgress.setValue(-1);
        cityDbVersion.setValue(cityDbVersion.getValue());
        getDatabaseUpdater().downloadCityDb(city, delayMs, this::onDownloadProgress,
                (success, version) -> onDownloaded(city, success));
    }

    private void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
        // The multiplication is done in long before the division, e.g. 512 of 2048 bytes gives
        // 100*512/2048 = 25. A contentLength of 0 or less gives -1.
        downloadProgress.postValue(contentLength > 0 ? (int) (100 * bytesRead / contentLength) : -1);
    }

    /** Called on the download's thread, so the values are posted to the main thread. */
    private void onDownloaded(City city, boolean success) {
        downloadState = success ? 200 : 404;
        // The version is read back from AppPrefs rather than taken from the callback.
        cityDbVersion.postValue(AppPrefs.getDbCurrentVersion(city.getId()));
        if (success && openFromList) {
            cityToOpen.postValue(city);
        }
    }

    public void startUpgrade() {
        City city = selectedCity;
        long current = AppPrefs.getDbCurrentVersion(city.getId());
        // The target is never below the current version. For example, a city at 5 with 7 installed
        // gives a target of 7, equal to current, so the upgrade finishes at once as a success.
        long target = Math.max(city.getDbVersion(), current);
        upgradeState = 1;
        cityDbVersion.setValue(cityDbVersion.getValue());
        if (target == current) {
            onUpgraded(city, true);
            return;
        }
        getDatabaseUpdater().upgradeCity(city, current, target, 0, (success, version) -> onUpgraded(city, success));
    }

    private void onUpgraded(City city, boolean success) {
        upgradeState = success ? 200 : 404;
        // Uses setValue, which LiveData allows only on the main thread.
        cityDbVersion.setValue(AppPrefs.getDbCurrentVersion(city.getId()));
        if (success && openFromList) {
            openCity(city);
        }
    }

    public void cancelDownload() {
        // Does nothing unless a download is running.
        if (downloadState == 1) {
            getDatabaseUpdater().cancelCities();
            downloadState = 0;
            // A cancelled automatic download hands over to the manual buttons.
            openFromList = false;
            cityDbVersion.setValue(cityDbVersion.getValue());
        }
    }

    /**
     * Resets both states to idle and turns off auto-open. The LiveData values are left unchanged.
     */
    public void clearState() {
        getDatabaseUpdater().cancelUpgrades();
        downloadState = 0;
        upgradeState = 0;
        openFromList = false;
    }

    private static DatabaseUpdater getDatabaseUpdater() {
        return CityBusApplication.getInstance().getDatabaseUpdater();
    }
}
