package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Vehicle data.
 */
public class Vehicle implements Parcelable {
	@Expose
	@SerializedName("dir")
	private int direction = 0;
	// region realtime data
	@Expose
	private long id;
	@Expose
	@SerializedName("sn")
	private String plates;
	@Expose
	@SerializedName("lt")
	private double lat;
	@Expose
	@SerializedName("ln")
	private double lng;
	/**
	 * -1 means unknown speed (see hasSpeed). Raw values are km/h.
	 */
	@Expose
	@SerializedName("s")
	private int speed = -1;
	@Expose
	@SerializedName("c")
	private int heading;
	@Expose
	@SerializedName("lf")
	private boolean lowFloor;
	@Expose
	@SerializedName("ac")
	private boolean conditioner;
	@Expose
	@SerializedName("d")
	private long time;
	// endregion
	// region other data
	@Expose
	@SerializedName("t")
	private long timeMs = -1;
	@Expose
	@SerializedName("rid")
	private long routeID;
	@Expose
	@SerializedName("r")
	private String routeName = "";
	@Expose
	@SerializedName("g")
	private String schedule;
	@Expose
	@SerializedName("td")
	private int delay;
	// endregion
	private LatLng position;

	public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
		@Override
		public Vehicle createFromParcel(Parcel source) {
			return new Vehicle(source);
		}

		@Override
		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};

	/**
	 * <p>Retrieves instance of created vehicle from {@linkplain Parcel parcel}</p> <strong>NOTE</strong> You
	 * must write object used to create parcel in same order.
	 *
	 * @param source {@linkplain Parcel parcel}
	 */
	protected Vehicle(Parcel source) {
		// Read order must match writeToParcel. routeID, schedule and delay are not in the parcel,
		// so they come back as 0, null and 0.
		id = source.readLong();
		plates = source.readString();
		lat = source.readDouble();
		lng = source.readDouble();
		speed = source.readInt();
		heading = source.readInt();
		direction = source.readInt();
		// Booleans travel as bytes 1 and 0.
		lowFloor = source.readByte() == 1;
		conditioner = source.readByte() == 1;
		time = source.readLong();
		timeMs = source.readLong();
		routeName = source.readString();
		position = source.readParcelable(LatLng.class.getClassLoader());
	}

	public Vehicle() {
	}

	/**
	 * Returns delay of vehicle
	 *
	 * @return delay
	 */
	public int getDelay() {
		return delay;
	}

	public int getDirection() {
		return direction;
	}

	/**
	 * Returns heading of the vehicle. <i>Heading</i> represents angle of direction.
	 *
	 * @return heading value
	 */
	public int getHeading() {
		return heading;
	}

	public long getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getPlates() {
		return plates;
	}

	/**
	 * Returns vehicle position
	 *
	 * @return LatLng
	 */
	public LatLng getLatLng() {
		// Built once and cached. A position read from a parcel is used as is.
		if (position == null)
			position = new LatLng(lat, lng);
		return position;
	}

	/**
	 * Returns route ID
	 *
	 * @return route ID
	 */
	public long getRouteId() {
		return routeID;
	}

	public String getSchedule() {
		return schedule;
	}

	/**
	 * Retrieves raw speed value of vehicle, -1 if unknown
	 *
	 * @return speed
	 */
	public int getSpeed() {
		return speed;
	}

	/**
	 * Retrieves speed of vehicle <strong>in meters per second</strong>
	 *
	 * @return speed
	 */
	public double getSpeedMs() {
		// Converts km/h to m/s, so 36 becomes 10. With no speed, a known heading assumes 6 m/s and
		// no heading gives 0.
		double speedResult = hasSpeed() ? speed / 3.6 : (hasHeading() ? 6 : 0);
		return speedResult;
	}

	/**
	 * Returns time of the vehicle
	 *
	 * @return time in milliseconds
	 */
	@SuppressWarnings("WeakerAccess")
	public long getTimeMs() {
		// -1 means not yet derived: time is in seconds, so 12 becomes 12000 ms. A value from
		// setTimeMs is returned unchanged.
		if (timeMs == -1) {
			timeMs = time * 1000L;
		}
		return timeMs;
	}

	public boolean hasConditioner() {
		return conditioner;
	}

	/**
	 * Returns whether heading ({@link #getHeading() heading property}) is available, aka vehicle has some direction it
	 * is heading to.
	 *
	 * @return <b>true</b> if heading property is set, <b>false</b> otherwise
	 */
	public boolean hasHeading() {
		// A heading of exactly 0 is treated as absent.
		return heading != 0;
	}

	public boolean isLowFloor() {
		return lowFloor;
	}

	/**
	 * Returns whether speed ({@link #getSpeed() speed property}) is available.
	 *
	 * @return <b>true</b> if speed property is set, <b>false</b> otherwise
	 */
	public boolean hasSpeed() {
		return speed != -1;
	}

	/**
	 * Changes heading of vehicle
	 *
	 * @param heading heading
	 */
	public void setHeading(int heading) {
		this.heading = heading;
	}

	/**
	 * Returns text description of vehicle
	 *
	 * @return description
	 */
	@Override
	public String toString() {
		return String.format(Locale.US, "route:%s, lat:%f, lng:%f, speed:%d, heading:%d, time:%d, plates:%s",
				routeName, lat, lng, speed, heading, time, plates);
	}

	public void setTimeMs(long newTime) {
		timeMs = newTime;
	}

	/**
	 * <p>Writes fields of this object to provided parcel.</p>
	 * <strong>NOTE</strong> Maintain order of writing fields! It must match order of reading fields.
	 *
	 * @param dest the {@linkplain Parcel parcel} to write to
	 * @param flags any additional flags used to describe the object
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(plates);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeInt(speed);
		dest.writeInt(heading);
		dest.writeInt(direction);
		dest.writeByte(lowFloor ? (byte) 1 : 0);
		dest.writeByte(conditioner ? (byte) 1 : 0);
		dest.writeLong(time);
		dest.writeLong(timeMs);
		dest.writeString(routeName);
		dest.writeParcelable(position, flags);
	}
}
