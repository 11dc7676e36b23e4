/*
 * Estimates when a tracked vehicle will reach a scheduled point, and fixes every result in the
 * constructor. The remaining distance is computed first. The route's average speed then turns it
 * into milliseconds, which give a minute count and an "HH:mm" clock time. A distance of -1 marks a
 * point the vehicle can't reach from where it is; it yields -1 minutes and an empty time. getColor
 * reuses the speed chosen at construction.
 */
package ua.in.citybus.model;

import android.graphics.Color;

import app.core.CityBusUtils;
import androidx.core.math.MathUtils;

public class Arrival {
    private final ArrivalPredictor trip;
    private final Schedule schedule;
    private double distanceLeft;
    private float averageSpeed;
    private final int minutesLeft;
    private final String displayTime;

    public Arrival(ArrivalPredictor trip, Schedule schedule)
    {
        this.trip = trip;
        this.schedule = schedule;

        // Must run before computeStartMillis, which reads distanceLeft and sets the averageSpeed
        // that getColor later uses.
        distanceLeft = computeDistanceLeft();
        long startMillis = computeStartMillis();

        minutesLeft = distanceLeft < 0 ? -1 : (int)Math.floor(startMillis / (double)60000);
        displayTime = distanceLeft < 0 ? "" : CityBusUtils.formatDate("HH:mm", CityBusUtils.currentServerTime() + startMillis);
    }

    private double computeDistanceLeft()
    {
        // An index below 0 or past the schedule's point index gives -1, and the direction check
        // below is skipped.
        if ((trip.lastIndex >= 0 && trip.lastIndex <= schedule.getPointIndex()) == false) {
            return -1;
        }

        double travelDistance = trip.route.getPath().segmentDistance(0, trip.lastIndex, false);

        if (getDirection() != schedule.getDirection()) {
            return -1;
        }

        double distanceCovered = travelDistance + trip.lastDistance;

        double targetDistance = schedule.getDistance();
        // For direction 2 the route's forward length is added to the schedule distance before the
        // distance covered is subtracted.
        if (schedule.getDirection() == 2) {
            targetDistance += trip.route.getLengthForward();
        }

        return targetDistance - distanceCovered;
    }

    private long computeStartMillis()
    {
        averageSpeed = trip.getRoute().getAvgSpeed() > 0 ? trip.getRoute().getAvgSpeed() : 24f;
        // Example: 2000 left at speed 24 gives 2000 / (24/3600) = 300000, minus 60000 since the
        // last report, so 240000 ms and 4 minutes; a time already overrun gives a negative count.
        return (long)(distanceLeft / (averageSpeed / 3600f) - (CityBusUtils.currentServerTime() - trip.lastTime));
    }

    public ArrivalPredictor getTrip() {
        return trip;
    }

    public int getColor()
    {
        float deviation = MathUtils.clamp(Math.abs(trip.getSpeed() - averageSpeed) / averageSpeed, 0, 1);
        float delay = MathUtils.clamp((CityBusUtils.currentServerTime() - trip.lastTime - 20000) / 120000f, 0, 1);
        // With s = deviation + delay in 0..2, s=0 gives (64,255,64), s=1 gives (64,64,255) and s=2
        // gives (255,64,64); delay is 0 up to 20 s since the last report and 1 from 140 s.
        int red = MathUtils.clamp((int)(64 + (deviation + delay - 1) * 191), 64, 255);
        int green = MathUtils.clamp((int)(64 + (1 - (deviation + delay)) * 191), 64, 255);
        int blue = MathUtils.clamp((int)(64 + (1 - Math.abs(1 - (deviation + delay))) * 191), 64, 255);
        return Color.rgb(red, green, blue);
    }

    public byte getDirection()
    {
        if (trip.lastIndex >= 0) {
            // Points before the route's midpoint count as direction 1, the midpoint and after as
            // 2.
            return trip.lastIndex < trip.getRoute().getMidpoint() ? (byte) 1 : (byte) 2;
        }
        return 0;
    }

    public double getDistanceLeft() { return distanceLeft; }

    public int getMinutes() { return minutesLeft; }

    public String getDisplayTime() { return displayTime; }
}
