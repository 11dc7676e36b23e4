/*
 * Holds the dialog's state: the vehicle types that have routes, those routes grouped by type, a
 * map from route id to type, the selected ids and the current page. On creation it also starts one
 * request for live vehicle counts, writes the counts into the grouped Route objects and publishes
 * the map through routeCounts. It listens on the EventBus for selection changes made elsewhere.
 * When cleared, it unregisters, saves the page index and stops the request.
 */
package app.routes;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import retrofit2.Response;

import retrofit2.http.POST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;

import androidx.collection.LongSparseArray;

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

public class RoutesViewModel extends ViewModel {
    private final SparseArray<List<Route>> routesByType;
    public final RefreshableLiveData<ArrayList<Long>> selectedRouteIds;
    public final LongSparseArray<Integer> routeTypes;
    public final List<Integer> vehicleTypes;
    public MutableLiveData<HashMap<Long, Integer>> routeCounts;
    public int selectedPage;
    private final CompositeDisposable subscriptions;

    public RoutesViewModel() {
        routeTypes = new LongSparseArray<>();
        routeCounts = new MutableLiveData<>();
        selectedPage = AppPrefs.getLatestRouteTypeIndex();
        subscriptions = new CompositeDisposable();
        ArrayList<Long> savedRouteIds = AppPrefs.getSelectedRouteIds();
        // When the saved selection equals the city's default routes, the dialog starts with
        // nothing selected.
        selectedRouteIds = new RefreshableLiveData<>(savedRouteIds.equals(CityBusApplication.getCurrentCity().getDefaultRoutes()) ? new ArrayList<>() : savedRouteIds);
        EventBus.getDefault().register(this);
        vehicleTypes = CityBusUtils.toIntList(CityBusApplication.getInstance().getResources().getIntArray(R.array.routes_vehicle_types));
        // Keeps, in configured order, only the types the repository has data for. If none remain,
        // type 1 is added so there is always at least one page.
        vehicleTypes.retainAll(CityBusApplication.getDataRepository().getVehicleTypes());
        if (vehicleTypes.size() == 0) {
            vehicleTypes.add(1);
        }
        routesByType = CityBusApplication.getDataRepository().groupRoutesByType(null, vehicleTypes);
        // maps every route id to its vehicle type
        for (Integer type : vehicleTypes) {
            for (Route route : routesByType.get(type)) {
                routeTypes.put(route.getId(), type);
            }
        }
        // The request runs on the io scheduler and results arrive on the main thread, where
        // LiveData setValue is allowed; the disposable is kept so onCleared can stop it.
        subscriptions.add(new ApiClient(RemoteConfigValues.getApiUrl())
                .createService(CountsApi.class)
                .fetchCounts()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retryWhen(this::retryWithDelay)
                .subscribe(this::onCountsLoaded, RoutesViewModel::ignoreError)
        );
    }

    // retries the request up to three times, three seconds apart
    private ObservableSource retryWithDelay(Observable<Throwable> source) {
        return source.flatMap(new io.reactivex.functions.Function<Throwable, ObservableSource<? extends Throwable>>() {
            int attempts = 0;

            @Override
            public ObservableSource<? extends Throwable> apply(Throwable throwable) {
                // The first three failures, with attempts at 0, 1 and 2, trigger a retry. The
                // fourth is passed on as an error and ends in ignoreError.
                return attempts++ >= 3 ? Observable.error(throwable) : Observable.just(throwable);
            }
        }).delay(3, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void onCountsLoaded(Response<HashMap<Long, Integer>> result) {
        // Because the service returns Retrofit's Response wrapper, unsuccessful HTTP replies
        // arrive here as values rather than errors; they, null bodies and empty bodies change
        // nothing.
        if (result.isSuccessful()) {
            CityBusUtils.updateServerTime(result);
            HashMap<Long, Integer> counts = result.body();
            if (counts != null && !counts.isEmpty()) {
                for (int i = 0; i < routesByType.size(); i++) {
                    // Counts are written into the Route objects themselves, so lists obtained from
                    // getRoutes see them. Routes absent from the map keep their earlier count.
                    for (Route route : routesByType.valueAt(i)) {
                        if (counts.containsKey(route.getId())) {
                            route.setCount(counts.get(route.getId()));
                        }
                    }
                }
                // Set after the loop, so observers find the routes already updated.
                routeCounts.setValue(counts);
            }
        }
    }

    private static void ignoreError(Throwable t) {
    }

    Integer getCurrentVehicleType() {
        // Clamps the page to a valid index: with two types, a page of 4 gives the second type.
        return vehicleTypes.get(androidx.core.math.MathUtils.clamp(selectedPage, 0, vehicleTypes.size() - 1));
    }

    public List<Route> getRoutes(int type) {
        return routesByType.get(type);
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);
        // Pairs with the register call in the constructor; EventBus keeps a reference to this
        // ViewModel until it is unregistered.
        AppPrefs.setLatestRouteTypeIndex(selectedPage);
        subscriptions.clear();
        super.onCleared();
    }

    @Subscribe
    public void onRoutesSelectedChangedEvent(RoutesSelectedChangedEvent event) {
        // Copied, so the LiveData value is a separate list from the one in the event.
        selectedRouteIds.setValue(new ArrayList<>(event.getRouteIds()));
    }

    private interface CountsApi {
        /**
         * A POST with a fixed query parameter and no request body.
         */
        @POST("update/status/?v=3100")
        Observable<Response<HashMap<Long, Integer>>> fetchCounts();
    }
}
