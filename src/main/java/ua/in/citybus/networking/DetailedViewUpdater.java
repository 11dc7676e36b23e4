package ua.in.citybus.networking;

import com.google.android.gms.maps.model.LatLngBounds;

import g7.h_2;

import g9.m_2;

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
        @j9.o_2("update?v=3100")
        h_2<m_2<List<Vehicle>>> fetchUpdate(
                @j9.t_2(value = "r[]", encoded = true) ArrayList<Long> r,
                @j9.t_2("n") String north,
                @j9.t_2("e") String east,
                @j9.t_2("s") String south,
                @j9.t_2("w") String west
        );
    }

    private UpdateApi api;
    private ArrayList<Long> routeIds = new ArrayList<>(0);
    /**
     * A null north means no area is shown. start() and updateBounds test only north.
     */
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

        // Locale.US keeps '.' as the decimal separator whatever the device locale, e.g. 50.004512
        // becomes "50.00451".
        bounds.north = show ? String.format(Locale.US, "%.5f", visibleBounds.northeast.latitude) : null;
        bounds.east = show ? String.format(Locale.US, "%.5f", visibleBounds.northeast.longitude) : null;
        bounds.south = show ? String.format(Locale.US, "%.5f", visibleBounds.southwest.latitude) : null;
        bounds.west = show ? String.format(Locale.US, "%.5f", visibleBounds.southwest.longitude) : null;

        if (changeRequired) start();
    }

    @Override
    public void updateIds(ArrayList<Long> newIds)
    {
        // Not sent until the next start(), because the running request holds the old list.
        routeIds = newIds;
    }

    @Override
    public void start()
    {
        if (isRunning()) return;
        super.start();

        // Don't perform updates if nothing to update with
        if (routeIds.size() <= 0 && bounds.north == null) return;

        // Arguments are read once, when this call is built, so repeats send the same ids and
        // bounds.
        disposables.a(
                api
                  .fetchUpdate(routeIds, bounds.north, bounds.east, bounds.south, bounds.west)
                  .R(z7.a_2.b())
                  .F(j7.a_2.a())
                  .q(this::onSubscribed)
                  .n(this::onUpdateError)
                  .H(in -> in
                          .k(10000, TimeUnit.MILLISECONDS)
                          .F(j7.a_2.a())
                  )
                  .K(in -> in
                          .k(2500, TimeUnit.MILLISECONDS)
                          .F(j7.a_2.a())
                  )
                  .O(this::onResponse, DetailedViewUpdater::logUpdateError)
        );
    }

    private void onSubscribed(k7.b_2 subscription)
    {
        listener.onStarted();
    }

    private void onUpdateError(Throwable err)
    {
        new StringBuilder().append("DetailedViewUpdater startUpdate: ").append(err.toString());

        listener.onFailure();
    }

    private void onResponse(m_2<List<Vehicle>> response)
    {
        if (response.e()) {
            CityBusUtils.updateServerTime(response);

            listener.onSuccess(response.a());
        }
        else {
            listener.onHttpError(response.b());
        }
    }

    private static void logUpdateError(Throwable err)
    {
        new StringBuilder().append("DetailedViewUpdater startUpdate: ").append(err.toString());
    }

    /* Switches to the current API URL when it has changed */
    public void refreshLanguage()
    {
        String currentBaseUrl = RemoteConfigValues.getApiUrl();
        if (!currentBaseUrl.equals(retrofit.getBaseUrl())) {
            // Stopped first so the old chain is disposed before the base URL and service change.
            // start() then builds the call on the new service.
            stop();
            retrofit.setBaseUrl(currentBaseUrl);
            api = retrofit.createService(UpdateApi.class);
            start();
        }
    }
}
