/*
 * Tracks the vehicles approaching one selected stop and polls a server for their positions.
 * setStop resets state, builds each route's schedule at that stop and starts load. load subscribes
 * to a POST request on an IO thread, resubscribes 10 s after each completion and 2.5 s after each
 * error. onResponse merges the returned vehicles into predictors keyed by vehicle id, while status
 * publishes progress codes to observers. cancelLoading disposes the subscription and clears the
 * loading flag so load can start again.
 */
package stops;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import retrofit2.Response;

import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

import androidx.collection.LongSparseArray;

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

public class StopsViewModel extends ViewModel {
    /**
     * cancelLoading calls clear rather than dispose, so the container keeps accepting the
     * subscriptions added by later load calls.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Set true by load before subscribing, so a second load call returns early instead of starting
     * a parallel polling chain.
     */
    private boolean isLoading = false;
    /**
     * Only vehicles whose route has a schedule in routeArrivals are ever added, so this map holds
     * vehicles relevant to the selected stop.
     */
    private androidx.collection.ArrayMap<Long, ArrivalPredictor> vehicles = new androidx.collection.ArrayMap<>();
    private LongSparseArray<Schedule> routeArrivals = new LongSparseArray<>();
    private List<Long> routeIds;
    private MutableLiveData<Stop> selectedStop = new MutableLiveData<>();
    private final UpdateService api = new ApiClient(RemoteConfigValues.getApiUrl()).createService(UpdateService.class);

    /**
     * Codes used here: 0 initially, 1 while a request runs, 200 on success, 400 for an
     * unsuccessful HTTP reply or a stop with no routes, 500 on a failed request.
     */
    public RefreshableLiveData<Integer> status = new RefreshableLiveData<>(0);

    private void onLoadStarted(Disposable disposable) {
        status.setValue(1);
        isLoading = true;
    }

    private void onLoadError(Throwable error) {
        // Runs on each failed attempt before retryWhen resubscribes, so observers see 500 until
        // the next subscription sets 1 again.
        status.setValue(500);
        isLoading = false;
    }

    /**
     * Each completion signal is delayed 10000 ms and moved to the main thread; its emission makes
     * repeatWhen resubscribe to the request.
     */
    private static ObservableSource<?> repeatAfterLongDelay(Observable<?> response) {
        return response.delay(10000, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Each error is delayed 2500 ms before retryWhen resubscribes, so a failing server is retried
     * four times as often as normal polling repeats.
     */
    private static ObservableSource<?> retryAfterShortDelay(Observable<?> response) {
        return response.delay(2500, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void onResponse(Response<List<Vehicle>> response) {
        if (response.isSuccessful()) {
            // Runs before mergeVehicles, which reads the current server time to judge how old each
            // report is.
            CityBusUtils.updateServerTime(response);
            mergeVehicles(response.body());
            status.setValue(200);
        } else {
            status.setValue(400);
        }
        isLoading = false;
    }

    private void updateRouteArrivals(long stopId) {
        routeArrivals.clear();

        for (int i = 0; i < routeIds.size(); i++) {
            long id = routeIds.get(i);
            CityBusApplication app = CityBusApplication.getInstance();
            Route route = app.getRouteCache().getRoute(id);
            if (route != null) {
                // Direction 1 is preferred; direction 2 is used when the stop has no direction 1
                // schedule or is the first stop of direction 1, and the route is skipped if that
                // is also missing.
                Schedule schedule = route.getStopsByDirection((byte) 1).get(stopId);
                ArrayList<Long> forwardStops = route.getStopIdsByDirection((byte) 1);
                if ((schedule == null) || ((forwardStops.size() > 0) && (forwardStops.get(0) == stopId))) {
                    schedule = route.getStopsByDirection((byte) 2).get(stopId);
                }
                if (schedule != null) {
                    routeArrivals.put(route.getId(), schedule);
                }
            }
        }
    }

    private void mergeVehicles(List<Vehicle> list) {
        long serverTime = CityBusUtils.currentServerTime();
        for (int i = 0; i < list.size(); i++) {
            Vehicle item = list.get(i);
            long vehicleId = item.getId();

            boolean vehicleExists = vehicles.indexOfKey(vehicleId) >= 0;

            // A report is stale when it is at least 2 * 110 * 1000 = 220000 ms old, for example
            // server time 1000000 and report time 770000 give 230000, so the vehicle is removed;
            // time 0 means no timestamp and is never stale.
            if ((item.getTimeMs() != 0) && (serverTime - item.getTimeMs() >= 2 * 110 * 1000)) {
                if (vehicleExists) {
                    vehicles.remove(vehicleId);
                }
            } else {
                if (!vehicleExists) {
                    if (item.getTimeMs() == 0) {
                        // A missing timestamp is treated as a report 5 s old.
                        item.setTimeMs(serverTime - 5000);
                    }
                    Route route = CityBusApplication.
                            getInstance().
                            getRouteCache().
                            getRoute(item.getRouteId());

                    if (route != null) {
                        Schedule schedule = routeArrivals.get(route.getId());
                        if (schedule != null) {
                            // Add vehicle that actually should show
                            ArrivalPredictor predictor = new ArrivalPredictor(item);
                            predictor.setRoute(route);
                            predictor.selectPathIndex(item);
                            vehicles.put(vehicleId, predictor);
                        }
                    }
                } else {
                    ArrivalPredictor predictor = vehicles.get(vehicleId);
                    // The path index is refreshed from the new report before updateFrom copies its
                    // data into the existing predictor.
                    predictor.selectPathIndex(item);
                    predictor.updateFrom(item);
                }
            }
        }
    }

    public androidx.collection.ArrayMap<Long, ArrivalPredictor> getVehicles() {
        return vehicles;
    }

    LongSparseArray<Schedule> getRouteArrivals() {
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
        // Reference comparison: passing the same Stop object again keeps the running poll and
        // existing vehicles.
        if (stop == selectedStop.getValue()) {
            return;
        }

        // Disposing first keeps responses requested for the previous stop from being merged after
        // vehicles and routeArrivals are reset.
        cancelLoading();

        selectedStop.setValue(stop);
        routeIds = stop.getRouteIds();
        vehicles.clear();

        updateRouteArrivals(stop.getId());
        load();
    }

    public void load() {
        if (isLoading) {
            return;
        }

        // A stop without routes has no vehicles to wait for: its screen shows the empty view.
        if (routeIds.isEmpty()) {
            status.setValue(400);
            return;
        }

        isLoading = true;

        if (routeIds.size() > 0) {
            Observable<Response<List<Vehicle>>> response = api.fetchUpdate(routeIds);
            // doOnError sits before retryWhen so every failed attempt reports 500; the
            // subscription is kept in disposables so cancelLoading can stop the whole repeat and
            // retry loop.
            disposables.add(
                    response.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnSubscribe(this::onLoadStarted)
                            .doOnError(this::onLoadError)
                            .repeatWhen(StopsViewModel::repeatAfterLongDelay)
                            .retryWhen(StopsViewModel::retryAfterShortDelay)
                            .subscribe(this::onResponse)
            );
        }
    }

    public void cancelLoading() {
        isLoading = false;
        disposables.clear();
    }

    private interface UpdateService {
        /**
         * Each route id becomes a repeated r[] query parameter; encoded=true tells Retrofit not to
         * percent-encode the brackets in the name.
         */
        @POST("update?v=3100") Observable<Response<List<Vehicle>>> fetchUpdate(@Query(value = "r[]", encoded=true) List<Long> routeIds);
    }
}
