/*
 * Represents a trip on one route or on two routes with a transfer, and ranks trips by price,
 * estimated cost and headway intervals. Kind 1 fills only the first route, its stops and its
 * direction, while kind 2 fills both legs. Leg durations are computed lazily from each route's
 * stop schedule and cached in nullable Double fields. These caches travel through the Parcel along
 * with the routes, stops, directions, enabled flag and kind, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Itinerary implements Comparable<Itinerary>, Parcelable {


    private Route firstRoute, secondRoute;
    private Stop firstStartStop, firstEndStop, secondStartStop, secondEndStop;
    /**
     * Null means not computed yet; getDurationA and getDurationB fill them on first use.
     */
    private Double durationA, durationB;
    private byte directionA, directionB;
    /**
     * 1 for a single route and 2 for two routes; isSingleRoute and isDoubleRoute test these exact
     * values.
     */
    private int kind;
    private boolean enabled;
    public static final Creator<Itinerary> CREATOR = new Creator<Itinerary>() {
        @Override
        public Itinerary createFromParcel(Parcel in) {
            return new Itinerary(in);
        }

        @Override
        public Itinerary[] newArray(int size) {
            return new Itinerary[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    public Itinerary(Parcel in) {
        firstRoute = in.readParcelable(Route.class.getClassLoader());
        secondRoute = in.readParcelable(Route.class.getClassLoader());
        firstStartStop = in.readParcelable(Stop.class.getClassLoader());
        firstEndStop = in.readParcelable(Stop.class.getClassLoader());
        secondStartStop = in.readParcelable(Stop.class.getClassLoader());
        secondEndStop = in.readParcelable(Stop.class.getClassLoader());
        durationA = (Double) in.readValue(Double.class.getClassLoader());
        durationB = (Double) in.readValue(Double.class.getClassLoader());
        directionA = in.readByte();
        directionB = in.readByte();
        // The flag travels as one byte, 1 for true and 0 for false.
        enabled = in.readByte() != 0;
        kind = in.readInt();
    }

    /**
     * Two-leg trips start disabled, while single-route trips start enabled.
     */
    public Itinerary(Route route, Route route2, Stop start1, Stop end1, Stop start2, Stop end2, byte direction1, byte direction2) {
        kind = 2;
        this.firstRoute = route;
        this.secondRoute = route2;
        this.firstStartStop = start1;
        this.firstEndStop = end1;
        this.secondStartStop = start2;
        this.secondEndStop = end2;
        this.directionA = direction1;
        this.directionB = direction2;
        this.enabled = false;
    }

    /**
     * The second route, stops and direction stay null, so only index 0 of the Of accessors is
     * meaningful, and getDurationB would dereference null.
     */
    public Itinerary(Route route, Stop startStop, Stop endStop, byte direction) {
        kind = 1;
        this.firstRoute = route;
        this.firstStartStop = startStop;
        this.firstEndStop = endStop;
        this.directionA = direction;
        this.enabled = true;
    }

    public Stop getSecondEndStop() {
        return secondEndStop;
    }

    public Stop getSecondStartStop() {
        return secondStartStop;
    }

    /**
     * Any index other than 0 selects the second leg.
     */
    public Stop endStopOf(int i) {
        return i == 0 ? firstEndStop : secondEndStop;
    }

    public Stop startStopOf(int i) {
        return i == 0 ? firstStartStop : secondStartStop;
    }

    public int getKind() {
        return kind;
    }

    public boolean isSingleRoute() {
        return kind == 1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDoubleRoute() {
        return kind == 2;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Ascending by price, where price 0 always sorts last. Ties break on cost, then the shorter
     * minimal interval, then the shorter maximal interval. Costs count as equal when Math.round of their difference is 0, that is for
     * differences from -0.5 up to just under 0.5.
     */
    @Override
    public int compareTo(Itinerary itinerary) {
        if (getPrice() == itinerary.getPrice()) {
            if (Math.round(getCost() - itinerary.getCost()) == 0) {
                if (getMinInterval() == itinerary.getMinInterval()) {
                    if (getMaxInterval() == itinerary.getMaxInterval()) {
                        return 0;
                    } else {
                        return getMaxInterval() < itinerary.getMaxInterval() ? -1 : 1;
                    }
                } else {
                    return getMinInterval() < itinerary.getMinInterval() ? -1 : 1;
                }
            } else {
                return getCost() < itinerary.getCost() ? -1 : 1;
            }
        } else {
            if (getPrice() == 0) {
                return 1;
            }
            if (itinerary.getPrice() == 0) {
                return -1;
            }
            return getPrice() < itinerary.getPrice() ? -1 : 1;
        }
    }

    public byte directionOf(int i) {
        return i == 0 ? directionA : directionB;
    }

    public int describeContents() {
        return 0;
    }

    public double getDurationA() {
        if (durationA == null) {
            // The difference of schedule times between the two stops on the first route in
            // directionA. It is computed once, then reused by getCost and compareTo.
            durationA = firstRoute.getStops().travelTime(firstStartStop.getId(), firstEndStop.getId(), directionA);
        }
        return durationA;
    }

    public double getDurationB() {
        if (durationB == null) {
            durationB = secondRoute.getStops().travelTime(secondStartStop.getId(), secondEndStop.getId(), directionB);
            // A negative value means the end stop comes before the start stop in the schedule, so
            // the route length for that direction is added. For example, -300 with a forward
            // length of 1200 gives 900. Direction 2 uses the backward length, and any other value
            // uses the forward one.
            if (durationB < 0) {
                durationB += (directionB == 2 ? secondRoute.getLengthBackward() : secondRoute.getLengthForward());
            }
        }
        return durationB;
    }

    public int getMaxInterval() {
        if (isDoubleRoute()) {
            // A transfer adds the waits of both legs: for example, maxima of 10 and 15 give 25.
            return firstRoute.getIntervalMax() + secondRoute.getIntervalMax();
        }
        return firstRoute.getIntervalMax();
    }

    public int getMinInterval() {
        if (isDoubleRoute()) {
            return firstRoute.getIntervalMin() + secondRoute.getIntervalMin();
        }
        return firstRoute.getIntervalMin();
    }

    /**
     * For a single route the price is that route's price, which may itself be 0 and then also
     * sorts last.
     */
    public float getPrice() {
        float price = 0;
        if (isDoubleRoute()) {
            // If either leg has price 0, the price stays 0 and compareTo puts the itinerary last.
            if (!(firstRoute.getPrice() == 0 || secondRoute.getPrice() == 0)) {
                price = firstRoute.getPrice() + secondRoute.getPrice();
            }
        } else {
            price = firstRoute.getPrice();
        }
        return price;
    }

    public double getCost() {
        // Starts with the start stop's distance value and adds each leg's duration divided by 8. A
        // transfer also adds the distance between the first leg's end and the second leg's start.
        // Example for a single route: start distance 100, duration 400 and end distance 200 give
        // 100 + 50 + 200 = 350.
        double cost = firstStartStop.getDistance();
        cost += getDurationA() / 8;
        if (kind == 2) {
            cost += firstEndStop.distanceTo(secondStartStop);
            cost += getDurationB() / 8;
            cost += secondEndStop.getDistance();
        } else {
            cost += firstEndStop.getDistance();
        }
        return cost;
    }

    public Route routeOf(int i) {
        return i == 0 ? firstRoute : secondRoute;
    }

    public Route getRouteA() {
        return firstRoute;
    }

    public Route getRouteB() {
        return secondRoute;
    }

    /**
     * Routes and stops go first, then the cached durations as nullable values, then the
     * directions, the enabled byte and kind.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(firstRoute, flags);
        dest.writeParcelable(secondRoute, flags);
        dest.writeParcelable(firstStartStop, flags);
        dest.writeParcelable(firstEndStop, flags);
        dest.writeParcelable(secondStartStop, flags);
        dest.writeParcelable(secondEndStop, flags);
        dest.writeValue(durationA);
        dest.writeValue(durationB);
        dest.writeByte(directionA);
        dest.writeByte(directionB);
        dest.writeByte((byte) (enabled ? 0x01 : 0x00));
        dest.writeInt(kind);
    }

    public Stop getFirstEndStop() {
        return firstEndStop;
    }

    public Stop getFirstStartStop() {
        return firstStartStop;
    }
}
