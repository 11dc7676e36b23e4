/*
 * Polls the update endpoint for vehicles on a set of route ids and inside the visible map bounds,
 * and passes results to the BaseUpdater listener. start() builds one chain. It repeats the request
 * 10 seconds after each completion and resubscribes 2.5 seconds after each failure, without limit,
 * until the base stop() cancels it. updateBounds and refreshApiUrl restart the chain when their
 * inputs require it.
 */
package ua.in.citybus.networking;

import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Observable;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.model.Vehicle;

import app.core.CityBusUtils;
import app.core.RemoteConfigValues;

public class DetailedViewUpdater extends BaseUpdater
{
    private interface UpdateApi {
        /**
         * Ids go as repeated r[] query parameters, encoded = true so the brackets are sent as
         * written; Retrofit omits null bounds from the query.
         */
        @retrofit2.http.POST("update?v=3100")
        Observable<Response<List<Vehicle>>> fetchUpdate(
                @retrofit2.http.Query(value = "r[]", encoded = true) ArrayList<Long> r,
                @retrofit2.http.Query("n") String north,
                @retrofit2.http.Query("e") String east,
                @retrofit2.http.Query("s") String south,
                @retrofit2.http.Query("w") String west
        );
    }

    private UpdateApi api;
    private ArrayList<Long> routeIds = new ArrayList<>(0);
    private BoundsParams bounds = new BoundsParams(null, null, null, null);

    public DetailedViewUpdater(UpdateListener listener)
    {
        super(listener);

        retrofit = new ApiClient(RemoteConfigValues.getApiUrl());
        api = retrofit.createService(UpdateApi.class);
    }

    @Override
    public void updateBounds(LatLngBounds visibleBounds, boolean show, boolean forceUpdate)
    {
        // Update bounds
        boolean stopRequired = (bounds.north != null && show == false);
        boolean changeRequired = (show && forceUpdate) || stopRequired;

        if (changeRequired) stop();

        // Locale.US keeps a dot as decimal separator, and five decimals turn 50.0 into "50.00000".
        bounds.north = show ? String.format(Locale.US, "%.5f", visibleBounds.northeast.latitude) : null;
        bounds.east = show ? String.format(Locale.US, "%.5f", visibleBounds.northeast.longitude) : null;
        bounds.south = show ? String.format(Locale.US, "%.5f", visibleBounds.southwest.latitude) : null;
        bounds.west = show ? String.format(Locale.US, "%.5f", visibleBounds.southwest.longitude) : null;

        if (changeRequired) start();
    }

    @Override
    public void updateIds(ArrayList<Long> newIds)
    {
        // No restart here: a running chain keeps the ids it started with until stop() and start().
        routeIds = newIds;
    }

    @Override
    public void start()
    {
        if (isRunning()) return;
        // The flag is set before the empty check, so with no ids and no bounds the updater still
        // counts as running until stop().
        super.start();

        // Don't perform updates if nothing to update with
        if (routeIds.size() <= 0 && bounds.north == null) return;

        // Arguments are fixed when this Observable is made, so every repeat and retry resends the
        // same ids and bounds. doOnSubscribe and doOnError sit before repeatWhen and retryWhen, so
        // onStarted fires on every poll and onFailure on every failed attempt.
        disposables.add(
                api
                  .fetchUpdate(routeIds, bounds.north, bounds.east, bounds.south, bounds.west)
                  .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                  .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                  .doOnSubscribe(this::onSubscribed)
                  .doOnError(this::onUpdateError)
                  .repeatWhen(in -> in
                          .delay(10000, TimeUnit.MILLISECONDS)
                          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                  )
                  .retryWhen(in -> in
                          .delay(2500, TimeUnit.MILLISECONDS)
                          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                  )
                  .subscribe(this::onResponse, DetailedViewUpdater::logUpdateError)
        );
    }

    private void onSubscribed(io.reactivex.disposables.Disposable subscription)
    {
        listener.onStarted();
    }

    private void onUpdateError(Throwable err)
    {
        listener.onFailure();
    }

    /**
     * Non-2xx replies arrive here rather than as errors, so polling continues after onHttpError.
     */
    private void onResponse(Response<List<Vehicle>> response)
    {
        if (response.isSuccessful()) {
            CityBusUtils.updateServerTime(response);

            listener.onSuccess(response.body());
        }
        else {
            listener.onHttpError(response.code());
        }
    }

    private static void logUpdateError(Throwable err)
    {
    }

    /* Switches to the current API URL when it has changed */
    public void refreshApiUrl()
    {
        String currentBaseUrl = RemoteConfigValues.getApiUrl();
        // Stop, swap the URL, rebuild the service from the client, then start; stop() lowers the
        // running flag so start() goes ahead.
        if (!currentBaseUrl.equals(retrofit.getBaseUrl())) {
            stop();
            retrofit.setBaseUrl(currentBaseUrl);
            api = retrofit.createService(UpdateApi.class);
            start();
        }
    }
}
