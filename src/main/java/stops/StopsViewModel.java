package stops;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import g7.h_2;
import g7.k_2;

import g9.m_2;

import j9.o_2;
import j9.t_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import k7.b_2;

import m.d_2;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.ArrivalPredictor;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Schedule;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.networking.ApiClient;

import app.core.CityBusUtils;
import app.core.RefreshableLiveData;
import app.core.RemoteConfigValues;

/**
 * Vehicles heading for the selected stop. status holds 1 while loading, 200 on a successful
 * response, 400 on an unsuccessful one and 500 on an error.
 */
public class StopsViewModel extends ViewModel {
    private k7.a_2 disposables = new k7.a_2();
    private boolean isLoading = false;
    private m.a_2<Long, ArrivalPredictor> vehicles = new m.a_2<>();
    private d_2<Schedule> routeArrivals = new d_2<>();
    private List<Long> routeIds;
    private MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    private final UpdateService api = new ApiClient(RemoteConfigValues.getApiUrl()).createService(UpdateService.class);

    public RefreshableLiveData<Integer> status = new RefreshableLiveData<>(0);

    private void onLoadStarted(b_2 disposable) {
        status.m(1);
        isLoading = true;
    }

    private void onLoadError(Throwable error) {
        status.m(500);
        isLoading = false;
    }

    private static k_2 applyLongTimeout(h_2 response) {
        return response.k(10000, TimeUnit.MILLISECONDS).F(j7.a_2.a());
    }

    private static k_2 applyShortTimeout(h_2 response) {
        return response.k(2500, TimeUnit.MILLISECONDS).F(j7.a_2.a());
    }

    private void onResponse(m_2<List<Vehicle>> response) {
        if (response.e()) {
            CityBusUtils.updateServerTime(response);
            mergeVehicles(response.a());
            status.m(200);
        } else {
            status.m(400);
        }
        isLoading = false;
    }

    private void updateRouteArrivals(long stopId) {
        // Rebuilt from scratch for each stop. Routes missing from the route cache or without a
        // schedule for the stop are left out.
        routeArrivals.c();

        for (int i = 0; i < routeIds.size(); i++) {
            long id = routeIds.get(i);
            CityBusApplication app = CityBusApplication.getInstance();
            Route route = app.getRouteCache().getRoute(id);
            if (route != null) {
                Schedule schedule = (Schedule) route.getStopsByDirection((byte) 1).getScheduleForStop(stopId);
                ArrayList<Long> forwardStops = route.getStopIdsByDirection((byte) 1);
                // The direction-1 schedule is used unless it is missing or the stop is the first
                // stop of direction 1. In either case direction 2 is used.
                if ((schedule == null) || ((forwardStops.size() > 0) && (forwardStops.get(0) == stopId))) {
                    schedule = (Schedule) route.getStopsByDirection((byte) 2).getScheduleForStop(stopId);
                }
                if (schedule != null) {
                    routeArrivals.m(route.getId(), schedule);
                }
            }
        }
    }

    private void mergeVehicles(List<Vehicle> list) {
        long serverTime = CityBusUtils.currentServerTime();
        for (int i = 0; i < list.size(); i++) {
            Vehicle item = list.get(i);
            long vehicleId = item.getId();

            boolean vehicleExists = vehicles.f(vehicleId) >= 0;

            // Reports at least 220 000 ms (220 s) older than server time drop the vehicle. A
            // report with time 0 is never treated as stale.
            if ((item.getTimeMs() != 0) && (serverTime - item.getTimeMs() >= 2 * 110 * 1000)) {
                if (vehicleExists) {
                    vehicles.remove(vehicleId);
                }
            } else {
                if (!vehicleExists) {
                    if (item.getTimeMs() == 0) {
                        // A vehicle without a time is treated as reported 5 s ago.
                        item.setTimeMs(serverTime - 5000);
                    }
                    Route route = CityBusApplication.
                            getInstance().
                            getRouteCache().
                            getRoute(item.getRouteId());

                    if (route != null) {
                        Schedule schedule = routeArrivals.g(route.getId());
                        // New vehicles are tracked only on routes that have a schedule for this
                        // stop.
                        if (schedule != null) {
                            // Add vehicle that actually should show
                            ArrivalPredictor predictor = new ArrivalPredictor(item);
                            predictor.setRoute(route);
                            predictor.selectStopIndex(item);
                            vehicles.put(vehicleId, predictor);
                        }
                    }
                } else {
                    ArrivalPredictor predictor = vehicles.get(vehicleId);
                    predictor.selectStopIndex(item);
                    predictor.updateFrom(item);
                }
            }
        }
    }

    public m.a_2<Long, ArrivalPredictor> getVehicles() {
        return vehicles;
    }

    d_2<Schedule> getRouteArrivals() {
        return routeArrivals;
    }

    public boolean isLoading() {
        return isLoading;
    }

    @Override
    protected void onCleared() {
        cancelLoading();
        super.onCleared();
    }

    public void setStop(Stop stop) {
        // Compared by reference; the same stop object causes no reload.
        if (stop == selectedStop.getValue()) {
            return;
        }

        // Pending work is cancelled before the switch, so a late response cannot merge into the
        // new stop's vehicles.
        cancelLoading();

        selectedStop.m(stop);
        routeIds = stop.getRouteIds();
        // Vehicles of the previous stop are dropped before the new route arrivals are built.
        vehicles.clear();

        updateRouteArrivals(stop.getId());
        load();
    }

    public void load() {
        // Only one load runs at a time. isLoading is set before subscribing.
        if (isLoading) {
            return;
        }

        isLoading = true;

        if (routeIds.size() > 0) {
            h_2<m_2<List<Vehicle>>> response = api.fetchUpdate(routeIds);
            disposables.a(
                    response.R(z7.a_2.b())
                            .F(j7.a_2.a())
                            .q(this::onLoadStarted)
                            .n(this::onLoadError)
                            .H(StopsViewModel::applyLongTimeout)
                            .K(StopsViewModel::applyShortTimeout)
                            .N(this::onResponse)
            );
        }
    }

    public void cancelLoading() {
        isLoading = false;
        disposables.d();
    }

    private interface UpdateService {
        /**
         * Route ids go out as repeated "r[]" values, with "v=3100" fixed on every request.
         */
        @o_2("update?v=3100") h_2<m_2<List<Vehicle>>> fetchUpdate(@t_2(value = "r[]", encoded=true) List<Long> routeIds);
    }
}
