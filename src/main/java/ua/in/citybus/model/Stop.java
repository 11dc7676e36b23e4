/*
 * Represents a transit stop that is read from JSON through Gson, stored as an ObjectBox entity and
 * passed between Android components as a Parcelable. Its source data are its coordinates and a
 * comma-separated list of route ids. getPosition and getRouteIds build a LatLng and a list of ids
 * from these on first use and cache the results. distance and favourite are set from outside. The
 * parcel constructor reads fields in the exact order writeToParcel writes them, so both must
 * change together.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.google.maps.android.SphericalUtil;
import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

@Entity
public class Stop implements Parcelable {
    /**
     * Separator between route ids in routes, e.g. "12,7".
     */
    private static final String SPLITTER = ",";

    @Expose
    private long id;

    @Expose
    @SerializedName("tracker_id")
    private String trackerId = "";

    @Expose
    private String name;

    @Expose
    private float lat;

    @Expose
    private float lng;

    @Expose
    private String routes;

    private LatLng position;
    private List<Long> routeIDs;
    private boolean favourite;
    /**
     * Set by callers through setDistance; the class does not compute it.
     */
    private double distance;

    public Stop() {

    }

    protected Stop(Parcel in) {
        id = in.readLong();
        trackerId = in.readString();
        name = in.readString();
        lat = in.readFloat();
        lng = in.readFloat();
        routes = in.readString();
        // Null when getPosition had not been called before the stop was written.
        position = in.readParcelable(LatLng.class.getClassLoader());
        // Null when the list was never built, so getRouteIds parses the routes string.
        routeIDs = in.readArrayList(Long.class.getClassLoader());
        distance = in.readDouble();
        favourite = in.readByte() != 0;
    }

    public double getDistance() {
        return distance;
    }

    public double distanceTo(Stop stop) {
        // Great-circle distance in metres between the two stops' positions.
        return SphericalUtil.computeDistanceBetween(getPosition(), stop.getPosition());
    }

    public long getId() {
        return id;
    }

    public float getLat() {
        return lat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        // Built once from the float coordinates; lat and lng have no setters, so the cached value
        // stays in step with them.
        if(position == null) {
            position = new LatLng(lat, lng);
        }
        return position;
    }

    public List<Long> getRouteIds() {
        if(routeIDs == null) {
            // An empty routes string gives an empty list. Each part must be a plain number, since
            // Long.valueOf throws on anything else, such as a space after a comma.
            String[] routeIdsStr = TextUtils.split(routes, SPLITTER);
            routeIDs = new ArrayList<>(routeIdsStr.length);
            for (String s : routeIdsStr) {
                routeIDs.add(Long.valueOf(s));
            }
        }
        return routeIDs;
    }

    public String getRoutes() {
        return routes;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean isFixed() {
        return false;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setFavourite(boolean isFavorite) {
        favourite = isFavorite;
    }

    /**
     * Takes the store id, as StopCursor does after a put.
     */
    public void setId(long trackerId) {
        this.id = trackerId;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the parcel constructor.
        dest.writeLong(id);
        dest.writeString(trackerId);
        dest.writeString(name);
        dest.writeFloat(lat);
        dest.writeFloat(lng);
        dest.writeString(routes);
        dest.writeParcelable(position, flags);
        dest.writeList(routeIDs);
        dest.writeDouble(distance);
        dest.writeByte((byte) (favourite ? 1 : 0));
    }

    /**
     * Required by Parcelable to rebuild single stops and arrays of stops from a parcel.
     */
    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };
}
