/*
 * An immutable holder whose fields are set once by the constructor and read back through getters.
 */
package ua.in.citybus.model;

/**
 * One stop of a route direction: the stop, the index of its point on the route's path and the
 * distance to it from the start of the direction, which also orders the stops in time.
 */
public class Schedule {

    private final long stopId;
    private final int pointIndex;
    private final double distance;
    private final byte direction;

    public Schedule(long stopId, int pointIndex, double distance, byte direction) {
        this.stopId = stopId;
        this.pointIndex = pointIndex;
        this.distance = distance;
        this.direction = direction;
    }

    public long getStopId() {
        return stopId;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Returns the stored distance itself, not a computed time, so ordering by time gives the same
     * order as ordering by distance.
     */
    public double getTime() {
        return distance;
    }

    public byte getDirection() {
        return direction;
    }
}
