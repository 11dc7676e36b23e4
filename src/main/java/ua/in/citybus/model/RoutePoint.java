package ua.in.citybus.model;

import com.google.android.gms.maps.model.LatLng;

public class RoutePoint {

    private float distance;
    private float heading;
    private double cumulativeDistance;
    private LatLng position;

    /**
     * cumulativeDistance is the path length before this point, as built by RoutePath, not
     * including its own distance.
     */
    public RoutePoint(double lat, double lng, float distance, float heading, double cumulativeDistance) {
        this.distance = distance;
        this.heading = heading;
        this.cumulativeDistance = cumulativeDistance;
        this.position= new LatLng(lat, lng);
    }

    /**
     * The array layout is [lat, lng, distance, heading]. lat and lng are widened from float to
     * double.
     */
    static RoutePoint fromArray(float[] point, double cumulativeDistance) {
        return new RoutePoint(point[0], point[1], point[2], point[3], cumulativeDistance);
    }

    public double getCumulativeDistance() {
        return cumulativeDistance;
    }

    public float getHeading() {
        return heading;
    }

    public float getDistance() {
        return distance;
    }

    public LatLng getPosition() {
        return position;
    }
}
