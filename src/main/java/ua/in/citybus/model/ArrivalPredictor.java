/*
 * Tracks one vehicle and matches each new report to the most likely segment of its route path.
 * selectPathIndex collects the segments that lie within searchRadius metres of the reported
 * position and keeps the nearest segment of each consecutive run. It then scores each survivor by
 * distance, speed and heading agreement. When the last match is recent and its direction is
 * confident, the score also weighs how plausible the forward travel since that match is. The
 * winning index, its along-segment distance and its time become the last match for the next call;
 * setRoute must supply a non-null route before matching, and updateFrom refreshes the cached
 * position, speed, heading and update time.
 */
package ua.in.citybus.model;

import android.util.SparseArray;

import androidx.core.math.MathUtils;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.SphericalUtil;
import app.core.CityBusUtils;

public class ArrivalPredictor {

    private final long vehicleId;

    protected Route route;

    private final String name;

    // device position
    private LatLng position;
    /**
     * Vehicle report time shifted back by timeOffset; it stays -1 until updateFrom runs, and a
     * match applies the time factor only within 180 s of it.
     */
    private long lastUpdate;
    /**
     * Milliseconds, in whole seconds, by which the vehicle clock ran ahead of server time at the
     * last update that showed such a lead.
     */
    private long timeOffset;

    private final String schedule;

    private int delay;
    private int speed;

    private int heading;

    private final boolean conditioner, lowFloor;

    /**
     * Metres from the route within which a segment counts as a candidate, and also the scale of
     * the distance score; setRoute sets it to 50, or 100 for route type 4.
     */
    private int searchRadius;

    // last match
    int lastIndex = -1;
    /**
     * Report time of the last match; lastDistance is that match's along-segment distance in metres
     * from point lastIndex.
     */
    long lastTime;
    double lastDistance;

    private int lastDirectionId; // 0 - uncertain, otherwise - confident direction id

    public ArrivalPredictor(Vehicle vehicle) {

        lastDirectionId = 0;

        // unique identification and last state
        vehicleId = vehicle.getId();
        name = vehicle.getPlates();

        timeOffset = 0;
        searchRadius = 50;
        lastTime = 0;
        lastDistance = 0;
        // Stays -1 until updateFrom runs.
        lastUpdate = -1;

        // set last state
        position = vehicle.getLatLng();
        speed = vehicle.getSpeed();
        heading = vehicle.getHeading();
        schedule = vehicle.getSchedule();
        delay = vehicle.getDelay();
        lowFloor = vehicle.isLowFloor();
        conditioner = vehicle.hasConditioner();

    }

    /*
     * Of consecutive candidate segments, only the one closest to the vehicle is kept
     */
    private void dedupeCandidates(SparseArray<Double> probabilities) {
        // shift is the key gap between the surviving entry and the one after it, and it grows as
        // neighbours are removed, so a whole run of consecutive segment indices collapses to its
        // smallest offset. Example: keys 3,4,5,8 with offsets 10,4,7,2 leave keys 4 and 8.
        int shift = 1;
        for (int index = 0; index < probabilities.size() - 1; index++) {
            if (probabilities.keyAt(index) + shift == probabilities.keyAt(index + 1)) {
                if (probabilities.valueAt(index) < probabilities.valueAt(index + 1)) {
                    probabilities.removeAt(index + 1);
                    shift++;
                } else {
                    probabilities.removeAt(index);
                    shift = 1;
                }
                // After a removal, the same position is examined again; at index 0 this goes to -1
                // and the loop increment brings it back to 0.
                index--;
            } else {
                shift = 1;
            }
        }
    }

    /**
     * Maps each route point index to the vehicle's offset in metres from the segment starting
     * there, keeping only offsets below searchRadius. Direction 1 limits the scan to points before
     * the midpoint, direction 2 to points from the midpoint on, and any other value scans the
     * whole path.
     */
    private SparseArray<Double> buildCandidates(Vehicle vehicle) {
        SparseArray<Double> probabilities = new SparseArray<>();
        if(getRouteGeometry().getPointCount() > 0) {
            int front, end;
            double distanceFrom;
            front = vehicle.getDirection() == 2 ? route.getMidpoint() : 0;
            end = vehicle.getDirection() == 1 ? route.getMidpoint() : getRouteGeometry().getPointCount();
            // The distance to each segment's start is carried over from the previous segment's
            // end, so each point is measured only once.
            distanceFrom = SphericalUtil.computeDistanceBetween(vehicle.getLatLng(), getRouteGeometry().pointAt(front).getPosition());
            for(int i = front; i < end; i++) {
                RoutePoint priorPoint = getRouteGeometry().pointAt(i), nextPoint = getRouteGeometry().pointAfter(i);
                double distanceTo = SphericalUtil.computeDistanceBetween(vehicle.getLatLng(), nextPoint.getPosition());
                double segmentLength = priorPoint.getDistance();
                // Excess of the path through the vehicle over the segment length; by the triangle
                // inequality it is about zero when the vehicle lies on the segment and grows as it
                // moves off the segment or past either end.
                double detour = distanceFrom + distanceTo - segmentLength;
                // Too far from this segment, so it is skipped, but distanceTo is still carried
                // forward as the next segment's start distance.
                if (detour > this.searchRadius) {
                    distanceFrom = distanceTo;
                    continue;
                }
                // A non-positive excess means the vehicle is on the segment, so the offset is 0.
                double offset = detour <= 0 ? 0 : triangleHeight(distanceFrom, distanceTo, segmentLength);
                if (offset < this.searchRadius) {
                    probabilities.put(i, offset);
                }
                distanceFrom = distanceTo;
            }
        }
        return probabilities;
    }

    /**
     * Distance from the apex to the base of a triangle with the given sides: the height from
     * Heron's formula (twice the area over the base), or the nearer side when the foot of that
     * height falls beyond the base end. Example: sides 3 and 4 on base 5 give p 6, area 6 and
     * height 2.4; sides 10 and 4 on base 7 give a height of about 3.12, but sqrt(100 - 9.75) = 9.5
     * > 7, so 4 is returned.
     */
    private double triangleHeight(double side1, double side2, double basis) {
        double p, s;
        p = (side1 + side2 + basis) * 0.5;
        s = Math.sqrt(p * (p - side1) * (p - side2) * (p - basis)) * 2 / basis;
        if (side1 > side2 && side1 > basis && Math.sqrt(side1 * side1 - s * s) > basis) {
            return side2;
        } else if (side2 > side1 && side2 > basis && Math.sqrt(side2 * side2 - s * s) > basis) {
            return side1;
        } else {
            return s;
        }

    }

    /**
     * Projection in metres of position onto the segment starting at index: the straight distance
     * times the cosine of the angle between the segment heading and the bearing to position. It is
     * 0 when that angle is 90 degrees or more, meaning the position is behind the start. Example:
     * 100 m at 60 degrees gives 50 m.
     */
    private double distanceAlongSegment(int index, LatLng position) {
        RoutePoint point = getRouteGeometry().pointAt(index);
        double degreeDiff = RoutePath.circularDifference(point.getHeading(),
                SphericalUtil.computeHeading(point.getPosition(), position));
        return degreeDiff >= 90 ? 0 : SphericalUtil.computeDistanceBetween(position, point.getPosition()) * Math.cos(Math.toRadians(degreeDiff));
    }

    // Whether the best candidate clearly outscores all others
    private boolean isClearlyBest(SparseArray<Double> probabilities, int bestIndex) {
        // Read before the size check, so a bestIndex missing from the array returns false.
        Double bestValue = probabilities.get(bestIndex);
        if(probabilities.size() == 0 || bestValue == null) {
            return false;
        }
        if(probabilities.size() == 1 && bestValue > 0.75) {
            return true;
        }
        // With a single entry the loop finds no rival, so the margin test compares the best score
        // against 0.
        double secondBest = 0;
        int bestKey = probabilities.indexOfKey(bestIndex);
        Double tempValue;
        for(int i = 0; i < probabilities.size(); i++) {
            tempValue = probabilities.valueAt(i);
            if(i != bestKey) {
                if (tempValue > secondBest) {
                    secondBest = tempValue;
                }
            }
        }
        return bestValue - secondBest > 0.6;
    }

    /**
     * Returns the route point index of the best-scoring segment, or -1 when no segment is near
     * enough or every score is 0; in both of those cases the last match is left unchanged.
     * Synchronized so that scoring and the update of the last-match fields happen as one step.
     */
    public synchronized int selectPathIndex(Vehicle vehicle) {
        double maxProbability; // between 0 and 1
        double speedFactor, probability, headingFactor, timeFactor;
        int maxKey, candidate;
        int direction;
        SparseArray<Double> probabilities = buildCandidates(vehicle);
        if (probabilities.size() == 0) {
            return -1;
        }
        dedupeCandidates(probabilities);

        // Speed s maps to (s + 1) / 12, clamped to the range 1/12..1: 0 gives about 0.08, 5 gives
        // 0.5, and 11 or more gives 1, while a missing speed counts as 1. The factor is the same
        // for every candidate, so it does not change the winner, only the absolute scores judged
        // by isClearlyBest.
        if (vehicle.hasSpeed()) {
            int r = vehicle.getSpeed() + 1;
            r = MathUtils.clamp(r, 1, 12);
            speedFactor = (double) r / 12;
        } else {
            speedFactor = 1;
        }
        // Without a reported heading, the last stored heading is used.
        if (vehicle.hasHeading()) {
            direction = vehicle.getHeading();
        } else {
            direction = heading;
        }
        maxKey = -1; // get point with max probability
        maxProbability = 0;
        for (int i = 0; i < probabilities.size(); i++) {
            candidate = probabilities.keyAt(i); // index of the candidate point
            // Offsets up to 5 m score in full: with radius 50, offset 5 gives 1, offset 30 gives
            // 0.5, and offsets just under the radius give about 0.1.
            final double r = searchRadius + 5;
            probability = Math.max(0, probabilities.valueAt(i)); // distance from route
            probability = (r - probability) / searchRadius;
            probability = MathUtils.clamp(probability, 0, 1);
            probability = speedFactor * probability;
            // A heading of 0 counts as unknown and gives a neutral 0.5.
            headingFactor = 0.5;
            if (direction != 0) {
                // Agreement with the segment heading: the same heading gives 1, a perpendicular
                // one 0.5, and the opposite one 0.
                headingFactor = (180 - RoutePath.circularDifference(direction, getRouteGeometry().pointAt(candidate).getHeading())) / 180;
                if(vehicle.getSpeed() == 0) {
                    // A stopped vehicle's heading weighs less, so the factor is squeezed into the
                    // range 0.3..0.7.
                    headingFactor = 0.3 + headingFactor * 0.4;
                }
            }
            probability *= headingFactor;
            // Continuity with the last match applies only within 180 s of the last update and only
            // when the last direction was confident.
            if(vehicle.getTimeMs() - lastUpdate < 180 * 1000 && lastDirectionId != 0) {
                // compute relative traveled distance
                double length = getRouteGeometry().getTotalLength();
                double distance = getRouteGeometry().pointAt(candidate).getCumulativeDistance() +
                        distanceAlongSegment(candidate, vehicle.getLatLng());
                // This local lastDistance shadows the field: it is the route distance of the last
                // match, built from the field's along-segment part.
                double lastDistance = getRouteGeometry().pointAt(lastIndex).getCumulativeDistance() +
                        this.lastDistance;
                // Forward distance along the route since the last match, wrapped into 0..length.
                // Adding length keeps it non-negative, and the extra 50 m tolerates small backward
                // moves. Example: with length 10000 and the last match at 2000, a candidate at
                // 2300 gives 350 and a factor of 0.965, one at 1970 gives 20 and 0.998, and one at
                // 1900 wraps to 9950 and gives 0.005.
                double distanceTraveled = 50 + length + distance - lastDistance;
                distanceTraveled %= length;
                timeFactor = (length - distanceTraveled) / length;
                probability *= timeFactor;
            }
            // The comparison is strictly greater, so ties keep the lower index, and all-zero
            // scores leave maxKey at -1.
            if (probability > maxProbability) {
                maxProbability = probability;
                maxKey = candidate;
            }
            // Overwriting the offset with the score keeps the key set unchanged during the loop
            // and lets isClearlyBest compare scores.
            probabilities.put(candidate, probability);
        }

        if (maxKey > -1) {
            int directionId = route.getDirectionAt(maxKey);
            // The direction becomes or stays confident when the winner clearly beats the rest or
            // matches the last confident direction. Otherwise it resets to 0, which turns off the
            // time factor for the next call.
            if(isClearlyBest(probabilities, maxKey) || directionId == lastDirectionId) {
                lastDirectionId = directionId;
            } else {
                lastDirectionId = 0;
            }
            lastIndex = maxKey;
            lastDistance = distanceAlongSegment(maxKey, vehicle.getLatLng());
            lastTime = vehicle.getTimeMs();
            // When the report has a direction but no heading, the matched segment's heading is
            // written back into the vehicle.
            if (vehicle.getDirection() != 0 && !vehicle.hasHeading()) {
                vehicle.setHeading((int) getRouteGeometry().pointAt(maxKey).getHeading());
            }
        }
        return maxKey;
    }

    public int getDelay() {
        return delay;
    }

    public int getHeading() {
        return heading;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public double getLastDistance() {
        return lastDistance;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public long getLastTime() {
        return lastTime;
    }

    public RoutePath getRouteGeometry() {
        return route.getPath();
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }

    public Route getRoute() {
        return route;
    }

    public String getSchedule() {
        return schedule;
    }

    public int getSpeed() {
        return speed;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public boolean hasConditioner() {
        return conditioner;
    }

    public boolean isLowFloor() {
        return lowFloor;
    }

    public boolean hasSpeed() {
        // A speed of -1 marks that no speed was reported.
        return speed != -1;
    }

    public void setRoute(Route route) {
        this.route = route;
        // A null route, or any type other than 4, uses 50 m.
        this.searchRadius = route == null || route.getType() != 4 ? 50 : 100;
    }

    public void updateFrom(Vehicle vehicle) {
        position = vehicle.getLatLng();
        speed = vehicle.getSpeed();
        // Keeps the last heading while a stopped vehicle reports none.
        if(vehicle.getSpeed() != 0 || vehicle.hasHeading()) {
            heading = vehicle.getHeading();
        }
        // Only a vehicle clock ahead of server time changes the offset; otherwise the previous
        // offset stays. Example: a lead of 2750 ms becomes 2000 ms through the integer division.
        if(vehicle.getTimeMs() - CityBusUtils.currentServerTime() > 0) {
            timeOffset = (vehicle.getTimeMs() - CityBusUtils.currentServerTime()) / 1000;
            timeOffset *= 1000; // round down to seconds
        }
        // Update time in server terms, which selectPathIndex checks against its 180 s window.
        lastUpdate = vehicle.getTimeMs() - timeOffset;
    }
}
