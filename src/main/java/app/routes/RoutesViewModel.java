package app.routes;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.q_2;

import c9.c_2;

import g7.h_2;
import g7.k_2;

import g9.m_2;

import j9.o_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import k7.a_2;

import m.d_2;

import org.greenrobot.eventbus.Subscribe;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.RefreshableLiveData;
import app.core.RemoteConfigValues;
import events.RoutesSelectedChangedEvent;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.ApiClient;

/**
 * Shared by the routes dialog and its pages. It holds routes grouped by vehicle type, the
 * selection, and vehicle counts requested once at creation.
 */
public class RoutesViewModel extends ViewModel {
    private final SparseArray<List<Route>> routesByType;
    public final RefreshableLiveData<ArrayList<Long>> selectedRouteIds;
    public final d_2<Integer> routeTypes;
    public final List<Integer> vehicleTypes;
    public q_2<HashMap<Long, Integer>> routeCounts;
    public int selectedPage;
    private final a_2 subscriptions;

    public RoutesViewModel() {
        routeTypes = new d_2<>();
        routeCounts = new q_2<>();
        selectedPage = AppPrefs.getLatestRouteTypeIndex();
        subscriptions = new a_2();
        ArrayList<Long> savedRouteIds = AppPrefs.getSelectedRouteIds();
        // A saved selection equal to the city's default ids starts out empty. ArrayList.equals is
        // order-sensitive, so the same ids in another order count as a real selection.
        selectedRouteIds = new RefreshableLiveData<>(savedRouteIds.equals(CityBusApplication.getCityConfig().getDefaultRouteIds()) ? new ArrayList<>() : savedRouteIds);
        c_2.c().p(this);
        vehicleTypes = CityBusUtils.toIntList(CityBusApplication.getInstance().getResources().getIntArray(R.array.routes_vehicle_types));
        // Keeps the resource order but only types the repository has. If none remain, type 1 is
        // used so there is always at least one tab.
        vehicleTypes.retainAll(CityBusApplication.getDataRepository().getVehicleTypes());
        if (vehicleTypes.size() == 0) {
            vehicleTypes.add(1);
        }
        routesByType = CityBusApplication.getDataRepository().getRoutesByType(null, vehicleTypes);
        // maps every route id to its vehicle type
        for (Integer type : vehicleTypes) {
            // Relies on routesByType having a list for every type kept above.
            for (Route route : routesByType.get(type)) {
                routeTypes.m(route.getId(), type);
            }
        }
        subscriptions.a(new ApiClient(RemoteConfigValues.getApiUrl())
                .create(CountsApi.class)
                .fetchCounts()
                .R(z7.a_2.b())
                .F(j7.a_2.a())
                .K(this::loadCounts)
                .O(this::onCountsLoaded, RoutesViewModel::ignoreError)
        );
    }

    // retries the request up to three times, three seconds apart
    private k_2 loadCounts(h_2<Throwable> source) {
        return source.v(new m7.d_2<Throwable, k_2<? extends Throwable>>() {
            int attempts = 0;

            @Override
            public k_2<? extends Throwable> apply(Throwable throwable) {
                // The counter belongs to this one function object: values 0, 1 and 2 take the
                // second branch, and 3 and above take the first.
                return attempts++ >= 3 ? h_2.s(throwable) : h_2.D(throwable);
            }
        }).k(3, TimeUnit.SECONDS).F(j7.a_2.a());
    }

    private void onCountsLoaded(m_2<HashMap<Long, Integer>> result) {
        if (result.e()) {
            CityBusUtils.updateServerTime(result);
            HashMap<Long, Integer> counts = result.a();
            // A null or empty map changes no counts and does not notify observers.
            if (counts != null && !counts.isEmpty()) {
                for (int i = 0; i < routesByType.size(); i++) {
                    for (Route route : routesByType.valueAt(i)) {
                        // Routes missing from the map keep their previous count.
                        if (counts.containsKey(route.getId())) {
                            route.setCount(counts.get(route.getId()));
                        }
                    }
                }
                routeCounts.m(counts);
            }
        }
    }

    /**
     * Errors are dropped, so routes keep whatever counts they had.
     */
    private static void ignoreError(Throwable t) {
    }

    Integer getCurrentVehicleType() {
        return vehicleTypes.get(y.a_2.c(selectedPage, 0, vehicleTypes.size() - 1));
    }

    public List<Route> getRoutes(int type) {
        // Null for a type that has no entry.
        return routesByType.get(type);
    }

    @Override
    protected void onCleared() {
        c_2.c().r(this);
        // Stored here and read back in the constructor as the starting page.
        AppPrefs.setLatestRouteTypeIndex(selectedPage);
        subscriptions.d();
        super.onCleared();
    }

    @Subscribe
    public void onRoutesSelectedChangedEvent(RoutesSelectedChangedEvent event) {
        // The selection is replaced with the ids from the event.
        selectedRouteIds.m(event.getRouteIds());
    }

    private interface CountsApi {
        @o_2("update/status/?v=3100")
        h_2<m_2<HashMap<Long, Integer>>> fetchCounts();
    }
}
