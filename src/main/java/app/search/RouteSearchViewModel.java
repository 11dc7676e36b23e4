/*
 * Finds itineraries between two points, either on one route or with one transfer, and publishes
 * them through LiveData. loadRoutes runs computeRoutes off the main thread. It finds stops within
 * the walking radius of each position, searches direct routes first, and adds transfer trips when
 * fewer than two direct ones exist. Transfer search cuts routes into segments leaving origin stops
 * and reaching destination stops, then pairs segments of different routes in findBestTransfer.
 * Results arrive on the main thread, and onCleared disposes pending work.
 */
package app.search;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.collection.LongSparseArray;

import com.google.maps.android.SphericalUtil;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Itinerary;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteDirections;
import ua.in.citybus.model.Stop;

import app.core.BusRepository;
import app.core.CityBusUtils;
import app.core.AppPrefs;
import app.core.RefreshableLiveData;

public class RouteSearchViewModel extends ViewModel {

    private BusRepository         cityData;
    private io.reactivex.disposables.CompositeDisposable                compositeDisposable;
    /**
     * Walking radius, read only in the constructor; it limits both the stop search and the walk
     * between transfer stops.
     */
    private int                   maxWalkMeters;

    MutableLiveData<List<Itinerary>> routesResult;
    MutableLiveData<LatLng>          positionA;
    MutableLiveData<LatLng>          positionB;

    RefreshableLiveData<String>  nameA;
    RefreshableLiveData<String>  nameB;
    /**
     * Set to true only after routesResult, and only when loading succeeds.
     */
    RefreshableLiveData<Boolean> routesLoaded;

    /**
     * One route in one direction, cut at a stop: the tail of the timeline from that stop on the
     * origin side, or the head up to it on the destination side. The sort order is route id, then
     * direction, then cheapest first.
     */
    private static class RouteSegment implements Comparable<RouteSegment> {

        Route            route;
        byte             direction;
        List<Long>       stopIds;
        Stop             stop;

        RouteSegment(Route route, byte direction, List<Long> stopIds, Stop stop) {
            this.route = route;
            this.direction = direction;
            this.stopIds = stopIds;
            this.stop = stop;
        }

        @Override
        public int compareTo(RouteSegment other) {
            if (route.getId() == other.route.getId()) {
                if (direction == other.direction) {
                    return Double.compare(segmentCost(), other.segmentCost());
                } else {
                    return direction < other.direction ? -1 : 1;
                }
            } else {
                return route.getId() < other.route.getId() ? -1 : 1;
            }
        }

        /**
         * Stop distance plus the travel time across the segment divided by 8: distance 120 and
         * time 400 give 170.
         */
        double segmentCost() {
            return stop.getDistance() + route.getStops().travelTime(
                    stopIds.get(0), stopIds.get(stopIds.size() - 1), direction) / 8D;
        }

    }

    public RouteSearchViewModel() {
        cityData = CityBusApplication.getDataRepository();
        compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
        routesResult = new MutableLiveData<>();
        positionA = new MutableLiveData<>();
        positionB = new MutableLiveData<>();
        nameA = new RefreshableLiveData<>("");
        nameB = new RefreshableLiveData<>("");
        routesLoaded = new RefreshableLiveData<>(false);
        maxWalkMeters = AppPrefs.getSearchRadius();
    }

    /**
     * For each active route of an allowed type, every pair of origin and destination stops on it
     * is tried, and a compareStopOrder result of 0 skips the pair. The result is empty when no
     * route is common to both sides or no vehicle type is enabled.
     */
    private List<Itinerary> findDirectRoutes(List<Stop> stopsA, List<Stop> stopsB) {
        ArrayList<Long>      commonRoutes;
        List<Route>          routes;
        Route                route;
        RouteDirections      directions;
        Stop                 stopA;
        Stop                 stopB;
        Itinerary            itinerary;
        LongSparseArray<Itinerary>       results;
        byte                 dirSign;
        Set<String>          types;
        int                  a;
        int                  b;
        int                  c;
        long                 id;

        commonRoutes = commonRouteIds(stopsA, stopsB);
        results = new LongSparseArray<>();
        types = AppPrefs.getSearchVehicleTypes();

        if (commonRoutes.size() > 0 && types.size() > 0) {
            routes = cityData.queryActiveRoutes(commonRoutes, types);
            for (c = 0; c < routes.size(); c++) {
                route = routes.get(c);
                directions = route.getStops();
                for (a = 0; a < stopsA.size(); a++) {
                    stopA = stopsA.get(a);
                    if (directions.containsStop(stopA.getId())) {
                        for (b = 0; b < stopsB.size(); b++) {
                            stopB = stopsB.get(b);
                            if (directions.containsStop(stopB.getId())) {
                                dirSign = directions.compareStopOrder(stopA.getId(), stopB.getId());
                                if (dirSign != 0) {
                                    itinerary = new Itinerary(route, stopA, stopB, dirSign);
                                    id = route.getId();
                                    // Keep only the cheapest itinerary per route.
                                    if (results.indexOfKey(id) < 0 ||
                                            itinerary.getCost() < results.get(id).getCost()) {
                                        results.put(id, itinerary);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return CityBusUtils.toList(results);
    }

    /**
     * Origin stops serving {3,5} and {5,8} and destination stops serving {8} and {9} give [8].
     */
    private ArrayList<Long> commonRouteIds(List<Stop> stopsA, List<Stop> stopsB) {
        Set<Long> routesA;
        Set<Long> routesB;
        int       i;

        routesA = new HashSet<>();
        routesB = new HashSet<>();

        for (i = 0; i < stopsA.size(); i++) {
            routesA.addAll(stopsA.get(i).getRouteIds());
        }

        for (i = 0; i < stopsB.size(); i++) {
            routesB.addAll(stopsB.get(i).getRouteIds());
        }

        routesA.retainAll(routesB);

        return new ArrayList<>(routesA);
    }

    /**
     * Cost is the walk plus both travel times divided by 8. A walk of 150 with times 320 and 240
     * costs 220. Pairs farther apart than maxWalkMeters are dropped, and null means no pair is in
     * range.
     */
    private Itinerary findBestTransfer(RouteSegment segA, RouteSegment segB) {
        Stop        stopA0;
        Stop        stopB0;
        Stop        stopA1;
        double      distance;
        double      bestCost;
        double      segmentCost;
        int         nA;
        int         nB;
        int         a;
        int         b;
        List<Stop>  stopsA;
        List<Stop>  stopsB;
        Stop        bestA1 = null;
        Stop        bestB0 = null;
        RouteDirections directionsA;
        RouteDirections directionsB;

        stopsA = cityData.queryStopsOrdered(segA.stopIds);
        stopsB = cityData.queryStopsOrdered(segB.stopIds);

        directionsA = segA.route.getStops();
        directionsB = segB.route.getStops();

        stopA0 = segA.stop;

        nA = stopsA.size();
        nB = stopsB.size();

        bestCost = Double.MAX_VALUE;

        // Cost: ride on the first route, walk to the second route, ride on the second route.
        for (a = 1; a < nA; a++) {
            stopA1 = stopsA.get(a);
            // a starts at 1 to skip the boarding stop, and b stops before the last entry, the
            // alighting stop; both rely on queryStopsOrdered keeping segment order.
            for (b = 0; b < nB - 1; b++) {
                stopB0 = stopsB.get(b);
                distance = SphericalUtil.computeDistanceBetween(stopA1.getPosition(), stopB0.getPosition());
                if (distance <= maxWalkMeters) {
                    segmentCost = distance + directionsA.travelTime(
                            stopA0.getId(), stopA1.getId(), segA.direction) / 8D +
                            directionsB.travelTime(
                                    stopB0.getId(), segB.stop.getId(), segB.direction) / 8D;
                    // Strict comparison keeps the first pair found on equal cost.
                    if (segmentCost < bestCost) {
                        bestCost = segmentCost;
                        bestA1 = stopA1;
                        bestB0 = stopB0;
                    }
                }
            }
        }

        if (bestA1 != null) {
            return new Itinerary(segA.route, segB.route,
                    segA.stop, bestA1, bestB0, segB.stop,
                    segA.direction, segB.direction);
        } else {
            return null;
        }
    }

    /**
     * Candidate routes are those serving any stop on either side, minus exclRouteId and filtered
     * to active routes of allowed types. Every origin and destination segment pair on different
     * routes goes through findBestTransfer.
     */
    private List<Itinerary> findTransferRoutes(List<Stop> stopsA, List<Stop> stopsB, long exclRouteId) {
        List<Itinerary>  results;
        List<Route>      routes;
        LongSparseArray<Route>       routesById;
        Set<Long>        routeIds;
        Set<String>      routeTypes;
        List<RouteSegment> segmentsA;
        List<RouteSegment> segmentsB;
        RouteSegment     segA;
        RouteSegment     segB;
        int              a;
        int              b;
        Itinerary        route;

        results = new ArrayList<>();
        routeTypes = AppPrefs.getSearchVehicleTypes();
        routeIds = new HashSet<>();

        for (a = 0; a < stopsA.size(); a++) {
            routeIds.addAll(stopsA.get(a).getRouteIds());
        }

        for (a = 0; a < stopsB.size(); a++) {
            routeIds.addAll(stopsB.get(a).getRouteIds());
        }

        routeIds.remove(exclRouteId);

        routes = cityData.queryActiveRoutes(new ArrayList<>(routeIds), routeTypes);

        if (routes != null) {
            // Stops also list routes that the query dropped; the lookup lets collectSegments skip
            // them.
            routesById = new LongSparseArray<>(routes.size());

            for (a = 0; a < routes.size(); a++) {
                routesById.put(routes.get(a).getId(), routes.get(a));
            }

            segmentsA = collectSegments(stopsA, routesById, true, exclRouteId);
            segmentsB = collectSegments(stopsB, routesById, false, exclRouteId);

            for (a = 0; a < segmentsA.size(); a++) {
                segA = segmentsA.get(a);
                for (b = 0; b < segmentsB.size(); b++) {
                    segB = segmentsB.get(b);
                    if (!segA.route.equals(segB.route)) {
                        route = findBestTransfer(segA, segB);
                        if (route != null) {
                            results.add(route);
                        }
                    }
                }
            }
        }

        return results;
    }

    /**
     * slice true keeps the timeline from the stop to its end, and false keeps it from the start
     * through the stop. The sublists are views backed by the route's timelines.
     */
    private List<RouteSegment> collectSegments(
            List<Stop> stops, LongSparseArray<Route> routesById, boolean slice, long exclRouteId) {
        List<RouteSegment> segments;
        Route              route;
        RouteDirections    directions;
        List<Long>       stopsSegment;
        ArrayList<Long>    stopsByDirection;
        boolean            lastStop;
        int                index;
        int                a;
        byte               direction;
        long               routeId;

        segments = new ArrayList<>();

        for (Stop stop : stops) {
            for (long id : stop.getRouteIds()) {
                routeId = id;
                route = routesById.get(routeId);
                if (routeId != exclRouteId && route != null) {
                    directions = route.getStops();
                    for (direction = 1; direction <= 2; direction++) {
                        stopsByDirection = directions.getTimeline(direction);
                        if (route.isOneWay() && !slice) {
                            // One-way route towards the destination: take the last occurrence of the stop.
                            index = stopsByDirection.lastIndexOf(stop.getId());
                        } else {
                            // Otherwise take the first occurrence of the stop.
                            index = stopsByDirection.indexOf(stop.getId());
                        }
                        // A stop that ends the timeline on the origin side, or starts it on the
                        // destination side, leaves nothing to ride; index -1 fails the next test.
                        lastStop = slice ?
                                index == stopsByDirection.size() - 1 : index == 0;
                        if (index >= 0 && !lastStop) {
                            if (slice) {
                                stopsSegment = stopsByDirection.subList(index, stopsByDirection.size());
                            } else {
                                stopsSegment = stopsByDirection.subList(0, index + 1);
                            }
                            segments.add(new RouteSegment(route, direction, stopsSegment, stop));
                        }
                    }
                }
            }
        }

        // Might contain duplicates: remove them.
        Collections.sort(segments);
        // Sorting puts same route and direction together with the cheapest first, so each later
        // one is removed and a steps back to recheck.
        for (a = 0; a < segments.size() - 1; a++) {
            RouteSegment segA = segments.get(a);
            RouteSegment segB = segments.get(a + 1);
            if (segA.route.equals(segB.route) && segA.direction == segB.direction) {
                segments.remove(a + 1);
                a--;
            }
        }

        return segments;
    }

    private void setStopName(int key, String name) {
        if (key == 0) {
            nameA.setValue(name);
        } else {
            nameB.setValue(name);
        }
    }

    /**
     * Geocoding errors are dropped, so the name keeps its previous value.
     */
    private static void ignoreError(Throwable e) {

    }

    /**
     * An unset position or no nearby stops gives an empty list. Transfer trips exclude the first
     * direct route, or 0 when there is none, and the combined list uses Itinerary's own ordering.
     */
    private List<Itinerary> computeRoutes() {
        List<Stop>      stopsA;
        List<Stop>      stopsB;
        List<Itinerary> routes;

        routes = new ArrayList<>(0);

        if (positionA.getValue() != null && positionB.getValue() != null) {
            stopsA = cityData.findStopsNear(positionA.getValue(), maxWalkMeters);
            stopsB = cityData.findStopsNear(positionB.getValue(), maxWalkMeters);

            if (stopsA.size() > 0 && stopsB.size() > 0) {
                routes = findDirectRoutes(stopsA, stopsB);
                if (routes.size() < 2) {
                    routes.addAll(findTransferRoutes(stopsA, stopsB,
                            routes.size() > 0 ? routes.get(0).getRouteA().getId() : 0));
                }
            }
        }

        Collections.sort(routes);
        return routes;
    }

    /**
     * Runs on the main thread, as setValue requires; results come before the flag, so routesLoaded
     * observers find them in place.
     */
    private void onRoutesLoaded(List<Itinerary> routes) {
        routesResult.setValue(routes);
        routesLoaded.setValue(true);
    }

    private static void logError(Throwable e) {
        e.printStackTrace();
    }

    void resolveStopName(LatLng loc, int key) {
        compositeDisposable.add(CityBusUtils.reverseGeocode(loc).subscribe(
                name -> setStopName(key, name), e -> ignoreError(e)));
    }

    @Override
    protected void onCleared() {
        compositeDisposable.clear();
        super.onCleared();
    }

    /**
     * On error, only the stack trace is printed and routesLoaded is left unchanged.
     */
    void loadRoutes() {
        Observable<List<Itinerary>> computation = Observable.fromCallable(() -> computeRoutes());
        compositeDisposable.add(computation
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(routes -> onRoutesLoaded(routes), e -> logError(e)));
    }
}
