/*
 * Holds a route's stop order and schedule times for both directions, parsed from JSON. It answers
 * whether a stop lies on the route, which of two stops comes first, and the time between them.
 * Each direction keeps a map from stop id to Schedule plus a list of stop ids in sequence order.
 * The first stop is also stored under key 0, so a circular route, whose first stop id reappears
 * later and overwrites its own entry, still keeps the start time. Direction 1 means forward, and
 * any other value selects the backward data.
 */
package ua.in.citybus.model;

import androidx.collection.LongSparseArray;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;

public class RouteDirections {

    private final boolean circular;
    /**
     * Keyed by stop id; key 0 holds the first stop's schedule for that direction.
     */
    private final LongSparseArray<Schedule> forwardMap = new LongSparseArray<>(), backwardMap = new LongSparseArray<>();
    private final ArrayList<Long> forwardTimes = new ArrayList<>(), backwardTimes = new ArrayList<>();

    RouteDirections(String forward, String backward, boolean circular) {
        this.circular = circular;
        loadSequence(forward, forwardMap, forwardTimes, (byte) 1);
        loadSequence(backward, backwardMap, backwardTimes, (byte) 2);
    }

    /**
     * routeStops must be a JSON array of [stopId, arrival, time] triples. Each triple becomes a
     * Schedule tagged with the given direction, and its stop id is appended to times in order. An
     * empty array leaves both the map and the list empty.
     */
    private void loadSequence(String routeStops, LongSparseArray<Schedule> stopMap, ArrayList<Long> times, byte direction) {
        Type typeList = new TypeToken<List<Number[]>>() {
        }.getType();
        List<Number[]> sequence = CityBusApplication.getGson().fromJson(routeStops, typeList);
        for (int i = 0; i < sequence.size(); ++i) {
            Number[] entry = sequence.get(i);
            long stop = entry[0].longValue();
            int arrival = entry[1].intValue();
            double time = entry[2].doubleValue();
            // The first stop is also stored under key 0
            if (i == 0) {
                stopMap.put(0, new Schedule(stop, arrival, time, direction));
            }
            // A repeated stop id replaces the earlier entry, so the map keeps its last time while
            // key 0 keeps the first.
            stopMap.put(stop, new Schedule(stop, arrival, time, direction));
            times.add(stop);
        }
    }

    public boolean containsStop(long stopId) {
        return forwardMap.indexOfKey(stopId) >= 0 || backwardMap.indexOfKey(stopId) >= 0;
    }

    public boolean containsStopOn(long stopId, int direction) {
        LongSparseArray<Schedule> map = direction == 1 ? forwardMap : backwardMap;
        return map.indexOfKey(stopId) >= 0;
    }

    /**
     * Returns 1 when B follows A going forward, 2 when B follows A going backward on a
     * non-circular route, and 0 otherwise, including when A equals B. Example on a circular
     * forward sequence of stop 10 at time 0, 20 at 300 and 10 at 900: for A=10 and B=20 the map
     * gives 900 against 300, so the key 0 time of 0 is used instead and the result is 1.
     */
    public byte compareStopOrder(long stopA, long stopB) {
        if (stopA == stopB) {
            return 0;
        }
        Schedule schedA = forwardMap.get(stopA);
        Schedule schedB = forwardMap.get(stopB);
        if (schedA != null && schedB != null) {
            if (schedB.getTime() > schedA.getTime()) {
                return 1;
            } else if (circular && stopA == forwardTimes.get(0)) {
                Schedule zeroStop = forwardMap.get(0L);
                if (zeroStop != null && (schedB.getTime() > zeroStop.getTime())) {
                    return 1;
                }
            }
        }
        if (!circular) {
            schedA = backwardMap.get(stopA);
            schedB = backwardMap.get(stopB);
            if (schedA != null && schedB != null && schedB.getTime() > schedA.getTime()) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Both stops must be present in the chosen direction, or get returns null and the subtraction
     * fails. On a circular route the first stop is read through key 0 as the start, so with the
     * sequence above, 10 to 20 gives 300 - 0 = 300. The result is negative when B comes before A.
     */
    public double travelTime(long stopA, long stopB, int direction) {
        LongSparseArray<Schedule> map = direction == 1 ? forwardMap : backwardMap;
        if (circular && stopA == map.get(0).getStopId()) {
            stopA = 0;
        }
        return map.get(stopB).getTime() - map.get(stopA).getTime();
    }

    public LongSparseArray<Schedule> getBackwardMap() {
        return backwardMap;
    }

    public LongSparseArray<Schedule> getForwardMap() {
        return forwardMap;
    }

    public ArrayList<Long> getTimeline(int direction) {
        return direction==1?forwardTimes:backwardTimes;
    }
}
