/*
 * Describes one transit route as parsed from JSON and stored through ObjectBox, and derives what
 * screens and the map need from it. Stop lists and the path come from the raw stop strings and
 * points string, parsed once into RouteDirections and RoutePath and cached. The polyline is built
 * once from the path and only recoloured afterwards. Resource ids for backgrounds, colours, icons
 * and labels are looked up by names built from the route type. Parcelling copies the stored fields
 * plus color and permanentColorIndex in one fixed order, while count, selected and the caches stay
 * runtime-only.
 */
package ua.in.citybus.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.annotations.Expose;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Locale;

import ua.in.citybus.kharkiv.R;
import app.core.CityBusUtils;

// Bus route description model
// For JSON parsing

@Entity public class Route implements Parcelable {
    /**
     * Required by Parcelable; it rebuilds routes through the Parcel constructor.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
	    @Override
	    public Route createFromParcel( Parcel in ) { return new Route( in ); }
	    @Override
	    public Route[] newArray( int size )        { return new Route[ size ]; }
    };
	public static final byte     DIRECTION_UNKNOWN = 0;
	public static final byte     DIRECTION_FORWARD = 1;
    public static final byte     DIRECTION_BACKWARD = 2;
    // ----------------------- Fields -------------------------
   	@Expose private long      id;
   	@Expose private int       trackerId;
   	@Expose private int       type;
   	@Expose private String    name;
   	@Expose private int       nameNumeric;
   	@Expose private float     price;
   	@Expose private float     priceMin     = 0;
   	@Expose private int       intervalMin;
   	@Expose private int       intervalMax;
   	@Expose private int       midpoint;
   	@Expose private String    points;
   	@Expose private String    stopsForward;
   	@Expose private String    stopsBackward;
   	@Expose private float     lengthForward;
   	@Expose private float     lengthBackward;
   	@Expose private String    workStart;
   	@Expose private String    workEnd;
   	@Expose private String    description;
   	@Expose private int       disabled     = 0;
   	@Expose private String    note         = "";
	@Expose private float     avgSpeed;
	@Expose private String    zone         = "";
	private int color;
	/**
	 * Set from outside; isTemporarilyDisabled treats a disabled route as off only while this is 0.
	 * It is not parcelled, so a rebuilt route starts at 0.
	 */
	private int count;
	/**
	 * Stays -1 until setPermanentColorIndex is called.
	 */
	private int permanentColorIndex = -1;
	private boolean selected;
	private static final int POLYLINE_WIDTH = 5;
	private PolylineOptions polylineOptions;

	private RouteDirections stops;
	private RoutePath       path;

	// ----------------------- Methods -------------------------
	// empty constructor for ObjectBox
	public Route() {
	}

    // recover from parcel
    protected Route( Parcel in ) {
        // Reads must follow exactly the order writeToParcel writes, since Parcel values carry no
        // names; a new field must be added at the same place in both.
        id              = in.readLong();
        trackerId       = in.readInt();
        type            = in.readInt();
        name            = in.readString();
        nameNumeric     = in.readInt();
        price           = in.readFloat();
	    priceMin        = in.readFloat();
        intervalMin     = in.readInt();
        intervalMax     = in.readInt();
        midpoint        = in.readInt();
        points          = in.readString();
        stopsForward    = in.readString();
        stopsBackward   = in.readString();
        lengthForward   = in.readFloat();
        lengthBackward  = in.readFloat();
        workStart       = in.readString();
        workEnd         = in.readString();
        description     = in.readString();
	    note            = in.readString();
	    zone            = in.readString();
	    disabled        = in.readInt();
	    avgSpeed        = in.readFloat();
	    color           = in.readInt();
	    permanentColorIndex = in.readInt();
    }

    public float getPriceMin() { return priceMin; }

    // formatted price as text string
    public String getPriceText( Locale locale , Context context ) {
    	// A positive priceMin picks the range template; price and priceMin are passed either way,
    	// and String.format ignores unused arguments.
    	int strId = priceMin > 0 ?
		    R.string.route_info_price_range : R.string.route_info_price;
	    String template = context.getString( strId );
	    // The regex strips a decimal separator followed only by zeros when no other digit follows,
	    // so 8.00 or 8,00 becomes 8, while 8.50 and 12.05 stay as they are.
	    return String.format( locale, template, price, priceMin )
			    .replaceAll( "[,.]0+(?!\\d)", "" );
    }

    public ArrayList<Long> getStopIdsByDirection( byte direction ) {
    	return getStops().getTimeline( direction );
    }

	public androidx.collection.LongSparseArray<Schedule> getStopsByDirection( byte direction ) {
    	// Any direction other than DIRECTION_FORWARD, DIRECTION_UNKNOWN included, gets the
    	// backward map.
    	return direction == DIRECTION_FORWARD
		        ? getStops().getForwardMap()
		        : getStops().getBackwardMap();
	}

	public RouteDirections getStops() {
    	// Built once from the stop strings and the one-way flag; later changes to those fields are
    	// not picked up.
    	if ( null == stops ) {
    		stops = new RouteDirections( stopsForward, stopsBackward, isOneWay() );
	    }
    	return stops;
	}

	public String getStopsBackward() { return stopsBackward; }

	public String getStopsForward() { return stopsForward; }

	public int getTrackerId() {
		return trackerId;
	}

	public int getType() { return type; }

	public int getBackgroundResId() {
		// A temporarily disabled route uses the gray background whatever its type; otherwise type
		// 3 maps to the name bg_rounded_3.
		String resName = isTemporarilyDisabled()
				? "bg_rounded_gray"
				: String.format( Locale.US, "bg_rounded_%d", type );
		return CityBusUtils.getResourceId( null , resName, "drawable" );
	}

	/**
	 * Returns resource name id according to route type
	 *
	 * @return id of color resource
	 */
	public int getMarkerColorResId() {
		// Same rule as the background: a disabled route gives plain markerColor, type 2 gives
		// markerColor2.
		String resName =
				isTemporarilyDisabled() ? "markerColor" : String.format( Locale.US
						, "markerColor%d" , type );
		return CityBusUtils.getResourceId( null , resName , "color" );
	}

	/**
	 * Returns resource name id according to route type
	 *
	 * @return id of drawable resource
	 */
	public int getVehicleIconResId() {
		return CityBusUtils.getResourceId(
				null, String.format( Locale.US, "ic_vehicle_type_%d", type )
				, "drawable");
	}

	/**
	 * Returns resource name id according to route type
	 *
	 * @return id of string value
	 */
	public int getVehicleShortNameResId() {
		return CityBusUtils.getResourceId(
				null, String.format( Locale.US, "vehicle_type_short_%d", type )
				, "string");
	}

	/**
	 * Returns resource name id according to route type
	 *
	 * @return id of string value
	 */
	public int getVehicleTypeResId() {
		return CityBusUtils.getResourceId(
				null, String.format( Locale.US, "vehicle_type_%d", type )
				, "string");
	}

	public String getWorkEnd() { return workEnd; }

	public String getWorkStart() { return workStart; }

	public String getZone() {
		return zone;
	}

	public boolean isOneWay() {
		// getStops and isStartStop both depend on this flag.
		return 0 == lengthBackward || 0 == lengthForward;
	}

	public boolean isTemporarilyDisabled() {
		// Both conditions must hold: a route with disabled set to 1 but a nonzero count is not
		// treated as disabled here.
		return 1 == disabled && 0 == count;
	}

	public boolean isSelected() {
		return selected;
	}

	// check that stop is first of route by specified direction
	public boolean isStartStop( long stopId ) {
    	// By this rule only one-way routes have a start stop; two-way routes always give false.
    	if ( !isOneWay() ) { return false; }
		// The direction with a nonzero length is used: lengthForward 12.3 and lengthBackward 0
		// pick the forward timeline.
		byte direction = 0 == lengthBackward ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
    	ArrayList<Long> stops = getStopIdsByDirection( direction );
    	if ( 0 == stops.size() ) return false;
	    Long startStop = stops.get( 0 );
    	// Unboxes the Long and compares values, so equal ids match.
    	return startStop == stopId;
	}

	public void setColor( int color ) {
		this.color = color;
	}

	public void setCount( int count ) {
		this.count = count;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public float getAvgSpeed() {
		return avgSpeed;
	}

	public void setDisabled( int disabled ) {
		this.disabled = disabled;
	}

	public void setSelected( boolean selected ) {
		this.selected = selected;
	}

	// [ Getters ]

	public int getColor() {
		return color;
	}

	public void setId( long id ) {
		this.id = id;
	}

	public int getCount() {
		return count;
	}

	public int getDirectionAt( int pointIndex ) {
		// Indexes below midpoint belong to the forward leg; with 80 points and midpoint 40, index
		// 39 is forward, 40 backward, and -1 or 80 unknown.
		if ( pointIndex >= 0 && pointIndex < getPath().getPointCount()) {
			return pointIndex < midpoint ? DIRECTION_FORWARD : DIRECTION_BACKWARD;
		}
		return DIRECTION_UNKNOWN;
	}

	public void setPermanentColorIndex( int position) {
		this.permanentColorIndex = position;
	}

	public String getDescription() { return description; }

	public void toggleSelected() {
		selected = !selected;
	}

	public int getDisabled() { return disabled; }

	public long getId() { return id; }

	public int getIntervalMax() { return intervalMax; }

	public int getIntervalMin() { return intervalMin; }

	public float getLengthBackward() {
		return lengthBackward;
	}

	public float getLengthForward() { return lengthForward; }

	public int getMidpoint() { return midpoint; }

	/**
	 * Trimmed on every read, while toString uses the untrimmed name.
	 */
	public String getName() { return name.trim(); }

	public int getNameNumeric() { return nameNumeric; }

	public String getNote() {
		return note;
	}

	public RoutePath getPath() {
		if ( null == path ) {
			// Parsed once from the points JSON and cached.
			path = RoutePath.fromJson( points );
		}
		return path;
	}

	@Override
	public String toString() {
		return String.format( Locale.US, "Route %s; id:%d; type:%d", name, id, type );
	}

	public int getPermanentColorIndex() {
		return permanentColorIndex;
	}

	public String getPoints() {
		return points;
	}

	// ----------------------- Parcelable -------------------------

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// Order must mirror the Parcel constructor; count, selected and the cached stops, path and
		// polyline are not written.
		dest.writeLong( id );
		dest.writeInt( trackerId );
		dest.writeInt( type );
		dest.writeString( name );
		dest.writeInt( nameNumeric );
		dest.writeFloat( price );
		dest.writeFloat( priceMin );
		dest.writeInt( intervalMin );
		dest.writeInt( intervalMax );
		dest.writeInt( midpoint );
		dest.writeString( points );
		dest.writeString( stopsForward );
		dest.writeString( stopsBackward );
		dest.writeFloat( lengthForward );
		dest.writeFloat( lengthBackward );
		dest.writeString( workStart );
		dest.writeString( workEnd );
		dest.writeString( description );
		dest.writeString( note );
		dest.writeString( zone );
		dest.writeInt( disabled );
		dest.writeFloat( avgSpeed );
		dest.writeInt( color );
		dest.writeInt( permanentColorIndex );
	}

	public PolylineOptions getPolylineOptions() {
		if ( null == polylineOptions ) {
			RoutePath path = getPath();
			// Built only on the first call, so width, z-index and points are fixed from then on;
			// later calls only reapply the current color, which lets setColor take effect.
			this.polylineOptions = new PolylineOptions()
					.width(POLYLINE_WIDTH)
					.zIndex(-2)
					.color( getColor() );
			for ( RoutePoint point : path.getPoints() )
				this.polylineOptions.add( point.getPosition() );
			// Repeats the first point at the end so the drawn line closes into a loop: points P0,
			// P1, P2 are drawn as P0, P1, P2, P0.
			if ( path.getPointCount() > 0 )
				this.polylineOptions.add( path.pointAt( 0 ).getPosition() );
		} else
			this.polylineOptions.color( getColor() );
		return this.polylineOptions;
	}

	public float getPrice() { return price; }

}
