/*
 * Downloads and applies server data: a whole city database file, an incremental upgrade of a
 * city's routes and stops, and the cities list. Each entry method builds a Retrofit service from a
 * lazily made ApiClient and subscribes an RxJava chain. Its handler writes to the repository,
 * stores versions in AppPrefs, passes route ids to the route cache, posts EventBus events and
 * reports (success, version) to a ResultCallback. City downloads and upgrades each have a busy
 * flag that blocks a second call until a result handler, an error handler or a cancel method
 * clears it. Failed requests are retried three times, five seconds apart.
 */
package ua.in.citybus.networking;

import android.annotation.SuppressLint;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import retrofit2.http.GET;

import retrofit2.http.Header;
import retrofit2.http.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Function;

import org.greenrobot.eventbus.Subscribe;

import okhttp3.Response;
import okhttp3.ResponseBody;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

import app.core.AppPrefs;
import app.core.BusRepository;
import app.core.CityBusUtils;
import app.core.RemoteConfigValues;

import events.ConfigChangedEvent;
import events.DatabaseUpdateEvent;

import okio.Okio;

/**
 * Provides access to API and DB updates
 */
public class DatabaseUpdater
{
    /**
     * Made on first use by getApi() from the secondary API URL in remote config.
     */
    private ApiClient api;
    /**
     * Busy flag for downloadCityDb; a call while it is true returns without ever calling its
     * callback.
     */
    private boolean isUpdatingCities;
    /**
     * Busy flag for upgradeCity, cleared by onUpgradeResult, onUpgradeError or cancelUpgrades.
     */
    private boolean isUpdatingRoutes;

    /* Disposables for network tasks */
    private io.reactivex.disposables.CompositeDisposable cityDisposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Holds upgrade subscriptions so cancelUpgrades can dispose them.
     */
    private io.reactivex.disposables.CompositeDisposable routeDisposables = new io.reactivex.disposables.CompositeDisposable();

    private static class UpgradeResponse {
        @com.google.gson.annotations.Expose
        List<Route> routes;
        @com.google.gson.annotations.Expose
        List<Long> routesDelete;
        @com.google.gson.annotations.Expose
        List<Long> routesDisabled;
        @com.google.gson.annotations.Expose
        List<Stop> stops;
        @com.google.gson.annotations.Expose
        List<Long> stopsDelete;
        @com.google.gson.annotations.Expose
        City city;
    }

    interface DatabaseApi {
        @GET("{cityUrl}/db?v=3100")
        @retrofit2.http.Streaming
        Observable<retrofit2.Response<ResponseBody>> fetchCityDb(@Path("cityUrl") String cityUrl);

        @GET("{cityUrl}/upgrade?v=3100")
        Observable<retrofit2.Response<UpgradeResponse>> fetchUpgrade(
                @Path("cityUrl") String cityUrl,
                @retrofit2.http.Query("current") long current,
                @retrofit2.http.Query("upgrade") long upgrade
        );

        @GET("{appUrl}/cities?v=3100")
        Observable<retrofit2.Response<ResponseBody>> fetchCitiesSince(
                @Path("appUrl") String appUrl,
                @Header("Current-Version") long version
        );
    }

    public interface ResultCallback {
        /**
         * On failure the version passed is always 0.
         */
        void onResult(boolean success, long version);
    }

    public DatabaseUpdater()
    {
        // Registering lets onConfigChangedEvent track base URL changes for as long as this object
        // lives.
        EventBus.getDefault().register(this);
    }

    private ApiClient getApi()
    {
        if (api == null) {
            api = new ApiClient(RemoteConfigValues.getApiSecondaryUrl());
        }
        return api;
    }

    private void onCityError(ResultCallback callback, Throwable error)
    {
        error.printStackTrace();
        // The callback runs while the flag is still set, so a downloadCityDb started from inside
        // the callback returns at once.
        callback.onResult(false, 0);

        isUpdatingCities = false;
    }

    private static Observable<retrofit2.Response<ResponseBody>> cityDbRequest(DatabaseApi service, City city, Long delay)
    {
        return service.fetchCityDb(city.getUrl());
    }

    /**
     * Retry handler for downloadCityDb: retryWhen resubscribes each time this emits, so errors one
     * to three come back as retries after five seconds, and the fourth goes to onCityError, four
     * attempts in all.
     */
    private ObservableSource retryCityDb(Observable<Throwable> in)
    {
        return in.flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
            int i = 0;

            @Override
            public ObservableSource<? extends Throwable> apply(Throwable throwable) {
                // i lives in this object for the whole chain, so it counts every error. Errors one
                // to three are passed on with just; the fourth and later end the chain with error.
                if (i++ < 3) return Observable.just(throwable);
                return Observable.error(throwable);
            }
        }).delay(5, TimeUnit.SECONDS)
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Runs on an io thread, the last observeOn in downloadCityDb, so the file work stays off the
     * main thread. An IOException thrown here goes through RxJava's lambda observer to
     * onCityError, which also clears the flag.
     */
    private void onCityDbResponse(City city, ResultCallback callback, retrofit2.Response<ResponseBody> response) throws IOException
    {
        long version = 0;
        boolean ok = false;

        String versionString = response.headers().get("Current-Version");
        // Without a Current-Version header nothing is written and the callback reports failure.
        if (versionString != null) {
            version = Long.parseLong(versionString);
            File cacheDir = CityBusApplication.getInstance().getFilesDir();
            File newDir = new File(cacheDir, city.getUrl());
            newDir.mkdirs();

            // Example: city URL "x" and version 42 give x/42.db inside the app's files directory.
            File tempDb = new File(cacheDir, city.getUrl() + "/" + version + ".db");
            // Set before importCityArchive so the city it receives already carries the new
            // version.
            city.setDbVersion(version);

            okio.BufferedSink target = Okio.buffer(Okio.sink(tempDb));
            target.writeAll(response.body().source());
            target.close();

            ok = CityBusApplication.getDataRepository().importCityArchive(city, tempDb);
            newDir.delete();

            // Only a successful import stores the versions and notifies others. ConfigChangedEvent
            // is sticky, so later subscribers also get it. DatabaseUpdateEvent carries the
            // repository's route ids.
            if (ok) {
                AppPrefs.setDbVersions(version, city.getId());

                ArrayList<Long> routeIds = CityBusApplication.getDataRepository().getRouteIds();
                CityBusApplication.getInstance().getRouteCache().dropUnselected(routeIds);
                EventBus.getDefault().postSticky(new ConfigChangedEvent());
                EventBus.getDefault().post(
                        new DatabaseUpdateEvent(routeIds)
                );
            }

            callback.onResult(ok, ok ? version : 0);
            response.body().close();
        }
        else {
            callback.onResult(ok, 0);
            if (response.body() != null) response.body().close();
        }

        isUpdatingCities = false;
    }

    private static Observable<retrofit2.Response<UpgradeResponse>> upgradeRequest(DatabaseApi service, City city, long current, long upgrade, Long delay)
    {
        return service.fetchUpgrade(city.getUrl(), current, upgrade);
    }

    /**
     * Same three-retry, five-second pattern as retryCityDb, for upgradeCity.
     */
    private ObservableSource retryUpgrade(Observable<Throwable> in)
    {
        return in.flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
            int i = 0;

            @Override
            public ObservableSource<? extends Throwable> apply(Throwable throwable) {
                if (i++ < 3) return Observable.just(throwable);
                return Observable.error(throwable);
            }
        }).delay(5, TimeUnit.SECONDS)
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Runs on the main thread. Steps run in a fixed order: openCity comes before any write,
     * removals come before puts, and disabled routes are updated after the new routes are stored.
     */
    private void onUpgradeResult(City city, long targetVersion, ResultCallback callback, retrofit2.Response<UpgradeResponse> response)
    {
        boolean ok = false;

        /* Get upgrade response */
        UpgradeResponse data = response.body();
        // A response failing isSuccessful() or without a body changes nothing and reports failure.
        if (response.isSuccessful() && data != null) {
            /* Perform batch update */
            ok = true;

            BusRepository repository = CityBusApplication.getDataRepository();
            repository.openCity(city.getId());
            repository.removeRoutesByIds(data.routesDelete);
            repository.removeStopsByIds(data.stopsDelete);
            repository.putRoutes(data.routes);
            repository.putStops(data.stops);
            repository.updateDisabledRoutes(data.routesDisabled);
            if (data.city != null) {
                repository.updateCity(data.city);
                CityBusApplication.refreshCurrentCity();
            }

            /* Prepare cache notification */
            List<Long> ids = data.routesDelete == null ? new ArrayList<>() : new ArrayList<>(data.routesDelete);
            if (data.routes != null) {
                for (Route route : data.routes) {
                    ids.add(route.getId());
                }
            }

            CityBusApplication.getInstance().getRouteCache().dropUnselected(ids);

            /* Update version in settings */
            AppPrefs.setDbCurrentVersion(targetVersion, city.getId());

            /* Notify Firebase */
            Bundle bundle = new Bundle();
            // Logs "db_update" to Firebase Analytics with the new version under "value".
            bundle.putLong("value", targetVersion);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update", bundle);

            EventBus.getDefault().postSticky(new ConfigChangedEvent());
            EventBus.getDefault().post(
                    new DatabaseUpdateEvent(ids)
            );
        }

        // Reports the requested target version, not one read from the response.
        callback.onResult(ok, ok ? targetVersion : 0);

        // Set mutex to false
        isUpdatingRoutes = false;
    }

    private void onUpgradeError(ResultCallback callback, Throwable error)
    {
        error.printStackTrace();
        callback.onResult(false, 0);

        isUpdatingRoutes = false;
    }

    /**
     * Runs on the main thread. A 304 records the check time and reports success with the stored
     * version. Any other failing status reports (false, 0) and records nothing. A success writes
     * and imports the body only when its Current-Version header is newer than the stored version.
     * Example: stored 5, header 5 writes nothing and reports (true, 5). A missing header leaves
     * version 0, not newer than a stored version of 0 or more, so the report is (true, 0).
     */
    private static void onCitiesResult(ResultCallback callback, retrofit2.Response<ResponseBody> response) throws IOException
    {
        long version = 0;

        if (response.isSuccessful()) {
            // Handle server time difference
            CityBusUtils.updateServerTime(response);

            String versionString = response.headers().get("Current-Version");
            if (versionString != null) {
                version = Long.parseLong(versionString);
            }

            if (version > AppPrefs.getCitiesVersion()) {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create();

                /* Setup cities db file */
                File cache = CityBusApplication.getInstance().getFilesDir();
                // Same literal as the path fetchCities requests; the file is named by the raw
                // header string.
                File newDir = new File(cache, "kharkiv");
                newDir.mkdirs();

                String dbPath = "kharkiv/" + versionString;
                File temp = new File(CityBusApplication.getInstance().getFilesDir(), dbPath);

                okio.BufferedSink target = Okio.buffer(Okio.sink(temp));
                target.writeAll(response.body().source());
                target.close();

                List<City> cities = BusRepository.readCities(temp, dbPath, gson);

                // A null or empty list leaves the stored cities and cities version as they were,
                // so the next check asks from the old version; the refresh and event below still
                // run.
                if (cities != null && cities.isEmpty() == false) {
                    CityBusApplication.getDataRepository().putCities(cities);
                    AppPrefs.setCitiesVersion(version);
                }

                // Remove this tmp dir
                newDir.delete();

                CityBusApplication.refreshCurrentCity();

                EventBus.getDefault().postSticky(new ConfigChangedEvent());
            }

            // Set last request time
            AppPrefs.setCitiesLastChecked(System.currentTimeMillis());
        }
        else {
            // 304 (Not Modified) counts as a successful check with nothing new.
            if (response.code() != 304) {
                callback.onResult(false, 0);
                return;
            }
            AppPrefs.setCitiesLastChecked(System.currentTimeMillis());
            version = AppPrefs.getCitiesVersion();
        }

        callback.onResult(true, version);
    }

    private static void onCitiesError(ResultCallback callback, Throwable error)
    {
        error.printStackTrace();
        callback.onResult(false, 0);
    }

    /**
     * Same three-retry, five-second pattern, for fetchCities.
     */
    private ObservableSource retryCities(Observable<Throwable> in)
    {
        return in.flatMap(new Function<Throwable, ObservableSource<? extends Throwable>>() {
            int i = 0;

            @Override
            public ObservableSource<? extends Throwable> apply(Throwable throwable) {
                if (i++ < 3) return Observable.just(throwable);
                return Observable.error(throwable);
            }
        }).delay(5, TimeUnit.SECONDS)
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void downloadCityDb(
            City city,
            long delay,
            final ProgressResponseBody.ProgressListener progressListener,
            ResultCallback callback
    ) {
        // The flag is set before the service is built; only onCityDbResponse, onCityError or
        // cancelCities clear it.
        if (isUpdatingCities) return;
        isUpdatingCities = true;

        // Signed requests whose response body reports download progress
        DatabaseApi api = getApi().createService(DatabaseApi.class, new SignatureInterceptor() {
            @Override
            public Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
                // super.intercept adds the signing headers and sends the request; the body is then
                // wrapped so progressListener sees the streamed body as it is read.
                Response originalResponse = super.intercept(chain);
                Response.Builder newResponse = originalResponse.newBuilder();
                newResponse.body(
                        new ProgressResponseBody(originalResponse.body(), progressListener)
                );
                return newResponse.build();
            }
        });

        /* Initiate API call */
        cityDisposables.add(
                io.reactivex.Observable
                    .timer(delay, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMap((Long dummy) -> cityDbRequest(api, city, dummy))
                    .retryWhen(this::retryCityDb)
                    .subscribe(
                            (retrofit2.Response<ResponseBody> r) -> onCityDbResponse(city, callback, r),
                            (Throwable e) -> onCityError(callback, e)
                    )
        );
    }

    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event)
    {
        // Calls setBaseUrl only when the remote config URL differs. onCityDbResponse,
        // onUpgradeResult and onCitiesResult post ConfigChangedEvent themselves, so this also runs
        // after each applied update.
        ApiClient client = getApi();
        if (!RemoteConfigValues.getApiSecondaryUrl().equals(client.getBaseUrl())) {
            client.setBaseUrl(RemoteConfigValues.getApiSecondaryUrl());
        }
    }

    /* Asks server for changes to cities db */
    @SuppressLint("CheckResult")
    public void fetchCities(ResultCallback callback)
    {
        // No busy flag and no kept disposable, so overlapping calls each run and neither cancel
        // method stops this one; the stored cities version goes in the Current-Version header.
        getApi()
                .createService(DatabaseApi.class)
                .fetchCitiesSince("kharkiv", AppPrefs.getCitiesVersion())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retryWhen(this::retryCities)
                .subscribe(
                        (retrofit2.Response<ResponseBody> r) -> onCitiesResult(callback, r),
                        (Throwable e) -> onCitiesError(callback, e)
                );
    }

    /* Upgrades the database of the given city */
    @SuppressLint("CheckResult")
    public void upgradeCity(
            City city,
            long currentVersion,
            long targetVersion,
            long delay,
            ResultCallback callback
    ) {
        // Update already in progress or version already matches
        if (isUpdatingRoutes || currentVersion == targetVersion) return;

        // The early return above does not call the callback; otherwise the timer waits delay ms
        // and the result is handled on the main thread.
        DatabaseApi api = getApi().createService(DatabaseApi.class);
        isUpdatingRoutes = true;

        routeDisposables.add(
                io.reactivex.Observable
                    .timer(delay, TimeUnit.MILLISECONDS)
                    .flatMap((Long dummy) -> upgradeRequest(api, city, currentVersion, targetVersion, dummy))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .retryWhen(this::retryUpgrade)
                    .subscribe(
                            (retrofit2.Response<UpgradeResponse> r) -> onUpgradeResult(city, targetVersion, callback, r),
                            (Throwable err) -> onUpgradeError(callback, err)
                    )
        );
    }

    public void cancelCities()
    {
        // Clears the flag first. dispose() then acts on the running download, and a new container takes
        // later downloads.
        isUpdatingCities = false;
        cityDisposables.dispose();
        cityDisposables = new io.reactivex.disposables.CompositeDisposable();
    }

    public void cancelUpgrades()
    {
        // Disposing stops both handlers, the only other places that clear the flag, so the flag is
        // reset here; a disposed CompositeDisposable disposes anything added later, hence the new
        // one.
        routeDisposables.dispose();
        routeDisposables = new io.reactivex.disposables.CompositeDisposable();
        isUpdatingRoutes = false;
    }
}
