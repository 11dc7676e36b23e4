/*
 * Turns a JSON list of [lat, lng, distance, heading] arrays into RoutePoints with running
 * distances, and measures signed path distances between point indexes. Index lookups wrap around
 * modulo the point count, so they need at least one point.
 */
package ua.in.citybus.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;

public class RoutePath {

    private double totalLength = 0;
    private int pointCount;
    private List<RoutePoint> points;

    /**
     * Entries whose length is not 4 are skipped. Each point gets the length before it, and then
     * its own distance is added: distances 5, 7 and 3 give cumulative values 0, 5 and 12 and a
     * total of 15.
     */
    private RoutePath(List<float[]> paths) {
        this.points = new ArrayList<>();
        for (float[] path : paths) {
            if (path.length == 4) {
                this.points.add(RoutePoint.fromArray(path, totalLength));
                this.totalLength += path[2];
            }
        }
        this.pointCount = this.points.size();
    }

    /**
     * Example: 350 and 10 differ by 340, so the result is 20. For inputs within one turn the
     * result lies from 0 to 180.
     */
    public static double circularDifference(double a1, double a2) {
        // Find the absolute angular difference
        double diff = Math.abs(a1 - a2);
        if (diff > 180) {
            // If the angular difference is greater than 180 degrees,
            // use the reflex angle
            diff = 360 - diff;
        }
        return diff;
    }

    public static RoutePath fromJson(String points) {
        Type typeList = new TypeToken<List<float[]>>() {

        }.getType();
        List<float[]> coords = CityBusApplication.getGson().fromJson(points, typeList);
        return new RoutePath(coords);
    }

    public double getTotalLength() {
        return totalLength;
    }

    /**
     * With the points above on a loop, going from index 0 to 2 gives a raw 12, which exceeds half
     * of 15, so -3 is returned as the shorter way back. Off a loop, going from 2 to 0 gives -12 +
     * 15 = 3, so passing the end counts forward.
     */
    public double segmentDistance(int i1, int i2, boolean isLoop) {
        if (i1 == i2) {
            return 0;
        }
        double from = pointAt(i1).getCumulativeDistance(), to = pointAt(i2).getCumulativeDistance();
        double value = to - from;
        if (isLoop) {
            if (value > totalLength / 2) {
                return value - totalLength;
            }
            if (value < -totalLength / 2) {
                return value + totalLength;
            }
        } else {
            if (i2 < i1) {
                return value + totalLength;
            }
        }
        return value;
    }

    public RoutePoint pointAfter(int index) {
        return pointAt(index + 1);
    }

    public int nextIndex(int i) {
        return (i + 1) % pointCount;
    }

    public RoutePoint pointAt(int i) {
        return points.get(i % pointCount);
    }

    public List<RoutePoint> getPoints() {
        return points;
    }

    public int previousIndex(int i) {
        // Index 0 wraps to the last index, pointCount - 1.
        return ((0 == i) ? pointCount : i) - 1;
    }

    public int getPointCount() {
        return pointCount;
    }
}
