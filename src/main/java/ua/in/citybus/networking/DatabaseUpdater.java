package ua.in.citybus.networking;

import android.annotation.SuppressLint;
import android.os.Bundle;

import c9.c_2;

import com.google.firebase.analytics.FirebaseAnalytics;

import g7.h_2;
import g7.k_2;

import g9.m_2;

import j9.i_2;
import j9.s_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.function.d_2;

import org.greenrobot.eventbus.Subscribe;

import p8.b0_2;
import p8.c0_2;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

import app.core.AppPrefs;
import app.core.BusRepository;
import app.core.CityBusUtils;
import app.core.RemoteConfigValues;

import app.events.ConfigChangedEvent;
import app.events.RoutesChangedEvent;

import z8.l_2;

/**
 * Provides access to API and DB updates
 */
public class DatabaseUpdater
{
    private ApiClient api;
    /**
     * Each flag is set when a download or upgrade begins and cleared on its result, its error or a
     * cancel. While it is set, a new call returns at once. fetchCities uses neither flag.
     */
    private boolean isUpdatingCities;
    private boolean isUpdatingRoutes;

    /* Disposables for network tasks */
    private k7.a_2 cityDisposables = new k7.a_2();
    private k7.a_2 routeDisposables = new k7.a_2();

    private static class UpgradeResponse {
        @k6.a_2
        List<Route> routes;
        @k6.a_2
        List<Long> routesDelete;
        @k6.a_2
        List<Long> routesDisabled;
        @k6.a_2
        List<Stop> stops;
        @k6.a_2
        List<Long> stopsDelete;
        @k6.a_2
        City city;
    }

    interface DatabaseApi {
        @j9.f_2("{cityUrl}/db?v=3100")
        @j9.w_2
        h_2<m_2<c0_2>> fetchCityDb(@s_2("cityUrl") String cityUrl);

        @j9.f_2("{cityUrl}/upgrade?v=3100")
        h_2<m_2<UpgradeResponse>> fetchUpgrade(
                @s_2("cityUrl") String cityUrl,
                @j9.t_2("current") long current,
                @j9.t_2("upgrade") long upgrade
        );

        @j9.f_2("{appUrl}/cities?v=3100")
        h_2<m_2<c0_2>> fetchCitiesSince(
                @s_2("appUrl") String appUrl,
                @i_2("Current-Version") long version
        );
    }

    public interface ResultCallback {
        void onResult(boolean success, long version);
    }

    public DatabaseUpdater()
    {
        c_2.c().p(this);
    }

    private ApiClient getApi()
    {
        // Built once with the secondary URL. onConfigChangedEvent moves it when that URL changes.
        if (api == null) {
            api = new ApiClient(RemoteConfigValues.getApiSecondaryUrl());
        }
        return api;
    }

    private void onCityError(ResultCallback callback, Throwable error)
    {
        error.printStackTrace();
        callback.onResult(false, 0);

        isUpdatingCities = false;
    }

    private static h_2<m_2<c0_2>> cityDbRequest(DatabaseApi service, City city, Long delay)
    {
        return service.fetchCityDb(city.getUrl());
    }

    private k_2 retryCityDb(h_2 in)
    {
        return in.v(new d_2<Throwable, k_2<? extends Throwable>>() {
            int i = 0;

            @Override
            public k_2<? extends Throwable> apply(Throwable throwable) {
                // i lives in this object for the whole chain, so it counts every error. Errors one
                // to three go to D; the fourth and later go to s.
                if (i++ < 3) return h_2.D(throwable);
                return h_2.s(throwable);
            }
        }).k(5, TimeUnit.SECONDS)
          .F(j7.a_2.a());
    }

    private void onCityDbResponse(City city, ResultCallback callback, m_2<c0_2> response) throws FileNotFoundException
    {
        long version = 0;
        boolean ok = false;

        String versionString = response.d().a("Current-Version");
        if (versionString != null) {
            version = Long.parseLong(versionString);
            File cacheDir = CityBusApplication.getInstance().getFilesDir();
            File newDir = new File(cacheDir, city.getUrl());
            // The directory must exist before the file below is opened for writing.
            newDir.mkdirs();

            // Example: URL "city" and version 42 give files/city/42.db.
            File tempDb = new File(cacheDir, city.getUrl() + "/" + version + ".db");
            // Set before importCityDb, which receives this same City carrying the new version.
            city.setDbVersion(version);

            z8.d_2 target = l_2.a(l_2.d(tempDb));
            target.C(response.a().A());
            target.close();

            ok = CityBusApplication.getDataRepository().importCityDb(city, tempDb);
            // File.delete removes only an empty directory, so newDir stays while the downloaded
            // file is still in it.
            newDir.delete();

            if (ok) {
                // Saved only after a successful import, so a failed one leaves the stored version
                // unchanged.
                AppPrefs.setDbVersions(version, city.getId());

                // The whole database was replaced, so every route id is invalidated.
                ArrayList<Long> routeIds = CityBusApplication.getDataRepository().getRouteIds();
                CityBusApplication.getInstance().getRouteCache().invalidate(routeIds);
                c_2.c().n(new ConfigChangedEvent());
                c_2.c().k(
                        new RoutesChangedEvent(routeIds)
                );
            }

            // 0 stands for failure. The version is passed only when ok.
            callback.onResult(ok, ok ? version : 0);
            response.a().close();
        }
        else {
            callback.onResult(ok, 0);
        }

        // Cleared after the callback, so a downloadCityDb call made from inside the callback
        // returns without starting.
        isUpdatingCities = false;
    }

    private static h_2<m_2<UpgradeResponse>> upgradeRequest(DatabaseApi service, City city, long current, long upgrade, Long delay)
    {
        return service.fetchUpgrade(city.getUrl(), current, upgrade);
    }

    private k_2 retryUpgrade(h_2 in)
    {
        return in.v(new d_2<Throwable, k_2<? extends Throwable>>() {
            int i = 0;

            @Override
            public k_2<? extends Throwable> apply(Throwable throwable) {
                if (i++ < 3) return h_2.D(throwable);
                return h_2.s(throwable);
            }
        }).k(5, TimeUnit.SECONDS)
          .F(j7.a_2.a());
    }

    private void onUpgradeResult(City city, long targetVersion, ResultCallback callback, m_2<UpgradeResponse> response)
    {
        boolean ok = false;

        /* Get upgrade response */
        UpgradeResponse data = response.a();
        // A response failing e() or without a body changes nothing and reports failure.
        if (response.e() && data != null) {
            /* Perform batch update */
            ok = true;

            BusRepository repository = CityBusApplication.getDataRepository();
            repository.openCity(city.getId());
            repository.removeRoutesByIds(data.routesDelete);
            repository.removeStopsByIds(data.stopsDelete);
            repository.putRoutes(data.routes);
            repository.putStops(data.stops);
            repository.updateRouteFavorites(data.routesDisabled);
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

            CityBusApplication.getInstance().getRouteCache().invalidate(ids);

            /* Update version in settings */
            AppPrefs.setDbCurrentVersion(targetVersion, city.getId());

            /* Notify Firebase */
            Bundle bundle = new Bundle();
            bundle.putLong("value", targetVersion);
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update", bundle);

            c_2.c().n(new ConfigChangedEvent());
            c_2.c().k(
                    new RoutesChangedEvent(ids)
            );
        }

        // Runs before isUpdatingRoutes is cleared, so an upgradeCity call from inside it returns
        // at once.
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

    private static void onCitiesResult(ResultCallback callback, m_2<c0_2> response) throws FileNotFoundException
    {
        long version = 0;

        if (response.e()) {
            // Handle server time difference
            CityBusUtils.updateServerTime(response);

            String versionString = response.d().a("Current-Version");
            if (versionString != null) {
                version = Long.parseLong(versionString);
            }

            // Only a newer version is downloaded. A missing header leaves version 0, so
            // versionString is non-null here unless the stored version is negative.
            if (version > AppPrefs.getCitiesVersion()) {
                j6.f_2 gson = new j6.g_2()
                        .c()
                        .e(j6.d_2.LOWER_CASE_WITH_UNDERSCORES)
                        .b();

                /* Setup cities db file */
                File cache = CityBusApplication.getInstance().getFilesDir();
                File newDir = new File(cache, "kharkiv");
                newDir.mkdirs();

                // Named by the raw header, e.g. "kharkiv/57" for version 57.
                String dbPath = "kharkiv/" + versionString;
                File temp = new File(CityBusApplication.getInstance().getFilesDir(), dbPath);

                z8.d_2 target = l_2.a(l_2.d(temp));
                target.C(response.a().A());
                target.close();

                List<City> cities = BusRepository.readCities(temp, dbPath, gson);

                // The version advances only when cities were read, so a failed or empty read is
                // fetched again on the next check.
                if (cities != null && cities.isEmpty() == false) {
                    CityBusApplication.getDataRepository().putCities(cities);
                    AppPrefs.setCitiesVersion(version);
                }

                // Remove this tmp dir
                newDir.delete();

                CityBusApplication.refreshCurrentCity();

                c_2.c().n(new ConfigChangedEvent());
            }

            // Set last request time
            AppPrefs.setCitiesLastChecked(System.currentTimeMillis());
        }
        else {
            // 304 counts as unchanged: the check time is saved and the stored version is reported
            // as success. Any other code fails without saving the check time.
            if (response.b() != 304) {
                callback.onResult(false, 0);
                return;
            }
            AppPrefs.setCitiesLastChecked(System.currentTimeMillis());
            version = AppPrefs.getCitiesVersion();
        }

        // On success this is the header version even when it is not newer, or 0 without the
        // header. After a 304 it is the stored version.
        callback.onResult(true, version);
    }

    private static void onCitiesError(ResultCallback callback, Throwable error)
    {
        error.printStackTrace();
        callback.onResult(false, 0);
    }

    private k_2 retryCities(h_2 in)
    {
        return in.v(new d_2<Throwable, k_2<? extends Throwable>>() {
            int i = 0;

            @Override
            public k_2<? extends Throwable> apply(Throwable throwable) {
                if (i++ < 3) return h_2.D(throwable);
                return h_2.s(throwable);
            }
        }).k(5, TimeUnit.SECONDS)
          .F(j7.a_2.a());
    }

    public void downloadCityDb(
            City city,
            long delay,
            final ProgressResponseBody.ProgressListener progressListener,
            ResultCallback callback
    ) {
        // Returns without calling callback while a download is already running.
        if (isUpdatingCities) return;
        isUpdatingCities = true;

        // Signed requests whose response body reports download progress
        DatabaseApi api = getApi().createService(DatabaseApi.class, new SignatureInterceptor() {
            @Override
            public b0_2 a(p8.t_2.a_2 chain) throws IOException {
                // The signed response is rebuilt with its body wrapped in a ProgressResponseBody
                // bound to this call's listener. This is why a new service is made for each
                // download.
                b0_2 originalResponse = super.a(chain);
                b0_2.a_2 newResponse = originalResponse.H();
                newResponse.b(
                        new ProgressResponseBody(originalResponse.a(), progressListener)
                );
                return newResponse.c();
            }
        });

        /* Initiate API call */
        cityDisposables.a(
                h_2
                    .U(delay, TimeUnit.MILLISECONDS)
                    .R(z7.a_2.b())
                    .F(z7.a_2.b())
                    .v((Long dummy) -> cityDbRequest(api, city, dummy))
                    .K(this::retryCityDb)
                    .O(
                            (m_2<c0_2> r) -> onCityDbResponse(city, callback, r),
                            (Throwable e) -> onCityError(callback, e)
                    )
        );
    }

    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event)
    {
        ApiClient client = getApi();
        // The base URL changes only when it differs.
        if (!RemoteConfigValues.getApiSecondaryUrl().equals(client.getBaseUrl())) {
            client.setBaseUrl(RemoteConfigValues.getApiSecondaryUrl());
        }
    }

    /* Asks server for changes to cities db */
    @SuppressLint("CheckResult")
    public void fetchCities(ResultCallback callback)
    {
        // Not added to cityDisposables, so cancelCities cannot stop it, and no isUpdatingCities
        // check applies.
        getApi()
                .createService(DatabaseApi.class)
                .fetchCitiesSince("kharkiv", AppPrefs.getCitiesVersion())
                .R(z7.a_2.b())
                .F(j7.a_2.a())
                .K(this::retryCities)
                .O(
                        (m_2<c0_2> r) -> onCitiesResult(callback, r),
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

        // Created before the flag is set, so isUpdatingRoutes stays clear if this throws.
        DatabaseApi api = getApi().createService(DatabaseApi.class);
        isUpdatingRoutes = true;

        routeDisposables.a(
                h_2
                    .U(delay, TimeUnit.MILLISECONDS)
                    .v((Long dummy) -> upgradeRequest(api, city, currentVersion, targetVersion, dummy))
                    .R(z7.a_2.b())
                    .F(j7.a_2.a())
                    .K(this::retryUpgrade)
                    .O(
                            (m_2<UpgradeResponse> r) -> onUpgradeResult(city, targetVersion, callback, r),
                            (Throwable err) -> onUpgradeError(callback, err)
                    )
        );
    }

    public void cancelCities()
    {
        // Clears the flag first. j() then acts on the running download, and a new container takes
        // later downloads.
        isUpdatingCities = false;
        cityDisposables.j();
        cityDisposables = new k7.a_2();
    }

    public void cancelUpgrades()
    {
        routeDisposables.j();
        routeDisposables = new k7.a_2();
        isUpdatingRoutes = false;
    }
}
