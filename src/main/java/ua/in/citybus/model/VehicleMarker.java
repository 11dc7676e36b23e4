package ua.in.citybus.model;

import android.animation.TimeAnimator;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;

import app.core.CityBusUtils;
import app.core.MapMarkerIcon;

/**
 * Component of {@link VehicleMarkers} that deals with moving markers on the map
 */
public class VehicleMarker implements TimeAnimator.TimeListener {
	/**
	 * Meters per pixel at zoom 0 of the Web Mercator projection, divided by display density.
	 * updateRefreshRate halves it once more and scales it by 2^zoom for the current level.
	 */
	public static final double metersPerPixel0 = 156543.033984375 / CityBusUtils.getDensity(CityBusApplication.getInstance());
	public static int minOffset = 150;
	public static int maxOffset = 300;
	public static float fadeDuration = 150000;
	private static int mapBearing = 0;
	// 0 applies updates instantly, 1 moves the marker on updates only, 2 animates continuously
	private static int mode = 2;
	private static int minFrames = 0;
	private final ArrivalPredictor vehicle;
	private com.google.android.gms.maps.model.Marker marker;
	private Bitmap icon;
	private int frameInterval = 0;
	public boolean selected = false;
	private double offset;
	private int heading;
	private LatLng position;
	private TimeAnimator animator;
	private long lastRedraw = 0, currentTime;
	private int frameCounter = 0;
	private boolean following = true, paused = false, idle = true;
	// region Motion data
	private int segmentIndex = -1;
	private long anchorTime;
	private double startSpeed, endSpeed, speed, correction;
	private double timeLimit = 8; // timeLimit is in seconds
	// endregion

	/**
	 * Constructor used by {@link VehicleMarkers} to create marker
	 *
	 * @param vehicle {@link ArrivalPredictor} to bind to
	 */
	VehicleMarker(ArrivalPredictor vehicle) {
		this.vehicle = vehicle;
		heading = vehicle.getHeading();
	}

	/* *********** General ************* */

	/**
	 * Updates alpha level to reflect age of the data.
	 *
	 * @param force if <b>true</b>, do not skip redraw
	 */
	private void updateAlpha(boolean force) {
		long currentTime = CityBusUtils.currentServerTime();
		// Alpha is recomputed at most once per 2500 ms of server time unless forced.
		if (force || currentTime - lastRedraw > 2500) {
			lastRedraw = currentTime;
			// Age in ms. With fadeDuration 150000 the raw value 1.15 - delay / fadeDuration is
			// 1.15 at 0 ms, 0.55 at 90 s and 0.25 at 135 s.
			long delay = CityBusUtils.currentServerTime() - (mode == 0 ? vehicle.getLastUpdate() : vehicle.getLastTime());
			if (marker != null) {
				// alpha reduces with age of the prediction
				marker.setAlpha(androidx.core.math.MathUtils.clamp(1.15f - delay / fadeDuration, 0.25f, 1f));
			}
		}
	}

	/* *********** Animation timeline ************* */

	/**
	 * Pauses animation
	 */
	private void pause() {
		paused = true;
	}

	/**
	 * Updates position of marker on screen
	 *
	 * @param redraw set to <b>true</b> to force redraw of icon
	 */
	private void updatePosition(boolean redraw) {
		currentTime = CityBusUtils.currentServerTime();
		RoutePath path = vehicle.getRouteGeometry();
		int largestIndex = vehicle.getRoute().getMidpoint();
		int segment = vehicle.getLastIndex();
		// distanceAfter works in seconds, so the millisecond difference is divided by 1000.
		double age = (currentTime - anchorTime) / 1000.0, distance = distanceAfter(age);
		double lastDistance = vehicle.getLastDistance();
		// Offset from the last known route point at anchor time: the last distance, plus speed
		// over the gap between the last update and the anchor, minus the correction that
		// distanceAfter adds back in.
		double additionalDistance = lastDistance + speed * (anchorTime - vehicle.getLastUpdate()) * 0.001 - correction;
		distance += additionalDistance;

		// A negative offset walks back through previous segments, adding each one's length until
		// the offset fits.
		while (distance < 0) {
			segment = path.previousIndex(segment);
			distance += path.pointAt(segment).getDistance();
		}

		// Walks forward, but never past index 0 or the route midpoint, so the marker does not run
		// across either boundary in one step.
		while (path.pointAt(segment).getDistance() < distance) {
			distance -= path.pointAt(segment).getDistance();
			segment = path.nextIndex(segment);
			if (segment == 0 || segment == largestIndex) {
				break;
			}
		}

		RoutePoint point = path.pointAt(segment);

		// The icon is rebuilt only when the segment changes or a redraw is forced. The point's
		// heading serves as the icon heading.
		if (segmentIndex != segment || redraw) {
			segmentIndex = segment;
			heading = (int) point.getHeading();
			refreshIcon();
		}

		// The walk stopped at index 0 while the last fix is in the second half, or at the midpoint
		// while the last fix is before it. The marker is then held on that point instead of being
		// extrapolated past it.
		if (segment == 0 && vehicle.getLastIndex() > path.getPointCount() / 2 || segment == largestIndex && vehicle.getLastIndex() < largestIndex) {
			offset = 0;
			position = point.getPosition();
		} else {
			offset = distance;
			// get position
			position = com.google.maps.android.SphericalUtil.computeOffset(point.getPosition(), distance, point.getHeading());
		}
		if (marker != null)
			marker.setPosition(position);
	}

	/**
	 * Resumes animation
	 */
	private void resume() {
		paused = false;
	}

	/**
	 * Calculates motion data to represent movement of the vehicle as precisely as possible.
	 *
	 * @param vehicle vehicle data
	 */
	private void updateMotion(Vehicle vehicle) {
		// calc δx
		// pos = ∫(v_0 + kt)dt, 0→t = (v_0 + kt/2)t = t·v_1
		// δx = pos - v_1 * t
		double correctedT = (currentTime - anchorTime) / 1000.0;
		// Must run before speed is overwritten, because speedAt reads it. A ramp still in progress
		// starts from its current speed so motion stays continuous. timeLimit 1000 marks a stopped
		// vehicle and is not treated as a ramp.
		startSpeed = correctedT < timeLimit && timeLimit < 1000 ? speedAt(correctedT) : speed;
		speed = scaleSpeed(vehicle.getSpeedMs());
		// Correction is measured only when a marker is already moving along a known segment.
		// Otherwise motion starts fresh from the new speed.
		if (isAnimating() && segmentIndex > -1) {
			anchorTime = currentTime;
			RoutePath path = this.vehicle.getRouteGeometry();
			// Position along the route is cumulative distance to the last fix plus the distance
			// past it, extrapolated by speed to the anchor time.
			double position = this.vehicle.getLastDistance() + path.pointAt(this.vehicle.getLastIndex()).getCumulativeDistance();
			position += speed * 0.001 * (anchorTime - vehicle.getTimeMs());
			correction = position - (offset + path.pointAt(segmentIndex).getCumulativeDistance());
			// On a looped path the shorter way round is taken. Total 10000 with correction 7000
			// becomes -3000.
			if (Math.abs(correction) > path.getTotalLength() / 2) {
				correction -= Math.signum(correction) * path.getTotalLength();
			}
		} else {
			correction = 0;
			anchorTime = currentTime;
			startSpeed = speed;
		}

		// Gaps beyond maxOffset are not caught up gradually. The correction is dropped and the
		// marker starts at the steady speed.
		if (Math.abs(correction) > maxOffset) {
			correction = 0;
			startSpeed = speed;
		}

		// calculate delay error and compensate using velocity of vehicle

		// endSpeed = (8·speed + correction - (startSpeed + speed) / 2) / 7
		// initialize parameters
		endSpeed = (8 * speed + correction - (startSpeed + speed) * 0.5) * 0.14285714285714285;
		// endSpeed makes the 8 s ramp cover 8·speed + correction: (start+end)/2 in the first
		// second, 6·end, then (end+speed)/2 in the last second. Example: speed 10, start 10,
		// correction 14 gives end 12. If end would be negative the vehicle stops and timeLimit is
		// shortened instead; speed 0 uses 1000 as "never".
		if (endSpeed < 0) {
			endSpeed = 0;
			timeLimit = speed == 0 ? 1000 : ((startSpeed + speed) * 0.5 - correction) / speed;
		} else {
			timeLimit = 8;
		}
	}

	/**
	 * Applies vehicle data
	 *
	 * @param vehicle vehicle data
	 */
	private void applyVehicle(Vehicle vehicle) {
		this.vehicle.updateFrom(vehicle);
		heading = vehicle.getHeading();
		if (marker != null) {
			marker.setPosition(vehicle.getLatLng());
			refreshIcon();
		}
	}

	/**
	 * Applies received vehicle data to the animation
	 *
	 * @param vehicle received vehicle data
	 */
	private void applyUpdate(Vehicle vehicle) {
		// Compared before updateFrom replaces the predictor's state.
		boolean redraw = this.vehicle.getSpeed() != vehicle.getSpeed();
		idle = false;
		// Motion is computed while this.vehicle still holds the previous data, before updateFrom
		// below.
		updateMotion(vehicle);
		this.vehicle.updateFrom(vehicle);
		if (mode == 2) {
			// when the state changes, redraw icon
			if (redraw) refreshIcon();
			startAnimation();
		} else {
			updatePosition(redraw);
		}
	}

	/**
	 * Calculates travelled distance
	 *
	 * @param t interval before frame
	 * @return travel distance
	 */
	private double distanceAfter(double t) { // parameter is in seconds
		// Piecewise distance: linear speed change from startSpeed to endSpeed during the first
		// second, then constant endSpeed, then a change to speed in the last second before
		// timeLimit, then steady speed. At timeLimit it equals speed·t + correction, so the pieces
		// join without a jump.
		if (t >= timeLimit) {
			return speed * t + correction;
		} else if (t > timeLimit - 1) {
			double localT = timeLimit - t;
			double v = speed + (endSpeed - speed) * localT / 1;
			return speed * timeLimit + correction - (v + speed) * .5 * localT;
		} else if (t >= 1) {
			return (endSpeed + startSpeed) * .5 + endSpeed * (t - 1);
		} else {
			return (startSpeed + (t / 1) * (endSpeed - startSpeed) + startSpeed) * .5 * t;
		}
	}

	/**
	 * Resets vehicle and tries to locate vehicle
	 *
	 * @param data received vehicle data
	 */
	private void resetAndApply(Vehicle data) {
		stopAnimation();
		idle = true;
		segmentIndex = -1;
		applyVehicle(data);
	}

	/**
	 * Calculates speed at give moment by using linear interpolation
	 *
	 * @param time time to measure speed at
	 * @return speed value
	 */
	private double speedAt(double time) {
		// Speed matching the pieces of distanceAfter.
		if (time >= timeLimit) return speed;
		else if (time < 1) {
			return startSpeed + (time / 1) * (endSpeed - startSpeed);
		} else if (time <= timeLimit - 1) {
			return endSpeed;
		} else {
			return endSpeed + ((time - (timeLimit - 1)) / 1) * (speed - endSpeed);
		}
	}

	/**
	 * Sets current marker mode
	 *
	 * @param newMode mode to set
	 */
	public static void setMode(int newMode) {
		mode = newMode;
	}

	/**
	 * Sets current map bearing.
	 *
	 * @param newBearing current bearing of map
	 * @return <b>true</b> if bearing changed, <b>false</b> if bearing was the same as old value
	 */
	static boolean setBearingIfChanged(float newBearing) {
		int newB = (int) newBearing;
		if (mapBearing == newB) {
			return false;
		} else {
			mapBearing = newB;
			return true;
		}
	}

	/**
	 * Sets minimal refresh rate
	 *
	 * @param newMinFrames minimal refresh rate
	 */
	public static void setMinFrames(int newMinFrames) {
		minFrames = newMinFrames;
	}

	/**
	 * Returns current map bearing that is used to rotate icons for direction of vehicle.
	 *
	 * @return map's bearing
	 */
	public static int getMapBearing() {
		return mapBearing;
	}

	/**
	 * Scales speed to be more representative
	 *
	 * @param meterPerSec original speed (in m/s)
	 * @return scaled speed
	 */
	private double scaleSpeed(double meterPerSec) {
		// Compresses the speed range: 1 m/s gives about 2.38, and 10 m/s about 5.98. 4 / 10. is a
		// double division; 4 / 10 would give an exponent of 0.
		return Math.pow(meterPerSec * 8.7616, 4 / 10.);
	}

	/**
	 * Creates a new animator or starts existing animator if required.
	 */
	private void ensureAnimator() {
		if (animator == null) {
			animator = new TimeAnimator();
			animator.setTimeListener(this);
			animator.setInterpolator(null);
			// -1 is ValueAnimator.INFINITE. A null interpolator means linear timing.
			animator.setRepeatCount(-1);
		}

		if (mode == 2 && !idle && !animator.isStarted())
			startAnimation();
	}

	/**
	 * @return Whether this marker is in the process of animating right now
	 */
	private boolean isAnimating() {
		return animator != null && animator.isStarted();
	}

	/* *********** Marker lifecycle *************/

	/**
	 * Processes animation update. Updates position of vehicle.
	 *
	 * @param animation {@link TimeAnimator} animator instance that requested update
	 * @param totalTime total animation time
	 * @param deltaTime time since previous frame
	 */
	@Override
	public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
		// While paused, frames are ignored, but only once a position exists, so the first frame
		// still places the marker.
		if (paused && position != null) return;

		// Only every (frameInterval + 1)th frame is handled, and for markers that are not
		// followed, about every 60th. Example: frameInterval 3 handles every 4th frame.
		if (frameCounter++ < frameInterval || (!following && frameCounter < 60)) {
			return;
		} else {
			frameCounter = 0;
		}

		updateAlpha(false);

		// Idle markers show the raw predictor position without interpolation.
		if (idle) {
			position = vehicle.getPosition();
			if (marker != null)
				marker.setPosition(position);
		} else {
			updatePosition(false);
		}
	}

	/**
	 * Prepares marker for removal
	 */
	void release() {
		stopAnimation();
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	/**
	 * Redraws icon of marker. Always existing bitmap will be used, to recreate icon, call {@link #setIcon(Bitmap)}.
	 */
	void refreshIcon() {
		if (marker == null) return;
		Bitmap iconToShow;

		// prepare icons and check whether icon is empty icon (everything is default)
		if (heading == 0 && vehicle.getSpeed() <= 0) {
			iconToShow = selected ? MapMarkerIcon.wrapInCircle(icon, vehicle.getRoute().getColor()) : icon;
		} else {
			iconToShow = MapMarkerIcon.decorateBitmap(
					icon,
					vehicle.getRoute().getColor(),
					heading - mapBearing,
					vehicle.hasSpeed() ? vehicle.getSpeed() : 30,
					selected,
					false);
		}

		marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconToShow));
		// icon is the bitmap shared through the VehicleMarkers caches, so only a derived bitmap is
		// recycled here.
		if (!iconToShow.equals(icon)) iconToShow.recycle();

		updateAlpha(true);
	}

	/**
	 * Immediately resumes animation and starts animator.
	 */
	private void startAnimation() {
		// The next throttled alpha update waits 2.5 s from the start of the animation.
		lastRedraw = CityBusUtils.currentServerTime();
		if (animator != null && !animator.isStarted()) animator.start();
		resume();
	}

	/**
	 * Pauses and stops animation.
	 */
	void stopAnimation() {
		pause();
		if (isAnimating()) animator.cancel();
	}

	/**
	 * Returns vehicle, associated with this marker
	 *
	 * @return {@link ArrivalPredictor}
	 */
	public ArrivalPredictor getVehicle() {
		return vehicle;
	}

	/**
	 * Returns map marker instance
	 */
	com.google.android.gms.maps.model.Marker getMarker() {
		return marker;
	}

	/**
	 * Checks, whether this vehicle is visible in provided bounds <i>(usually map bounds)</i>.
	 *
	 * @param area bound to check
	 * @return <b>true</b> if vehicle is visible, <b>false</b> otherwise
	 */
	boolean isVisible(LatLngBounds area) {
		// A null area counts as visible. Before the first animated frame the predictor position is
		// checked.
		return area == null || area.contains(position == null ? vehicle.getPosition() : position);
	}

	/**
	 * Checks if vehicle should be removed according to its fields
	 *
	 * @param ids                   route ids
	 * @param compact               whether compact mode is on
	 * @param isVisible             whether vehicle is visible
	 * @param lazyRemove            whether to also remove vehicles with outdated data
	 * @param timeFilterThresholdMs maximal age of vehicle data
	 */
	boolean shouldRemove(ArrayList<Long> ids, boolean compact, boolean isVisible, boolean lazyRemove, int timeFilterThresholdMs) {
		boolean routeMatches = ids.contains(getVehicle().getRoute().getId());
		boolean isCompact = compact && isVisible;
		boolean shouldTimeFilter = CityBusUtils.currentServerTime() - getVehicle().getLastUpdate() > timeFilterThresholdMs;
		// Removed when the route is not listed, unless compact mode keeps visible vehicles. With
		// lazyRemove, data older than the threshold also removes it.
		return (!routeMatches && !isCompact) || (lazyRemove && shouldTimeFilter);
	}

	/**
	 * Applies received vehicle data to the marker.
	 *
	 * @param vehicle vehicle data
	 */
	synchronized void update(final Vehicle vehicle) {
		// check received vehicle
		if (vehicle.getTimeMs() == 0) {
			// Data without a timestamp is stamped 5 s old when anything changed. Otherwise it
			// reuses the current update time.
			boolean stateChanged = vehicle.getSpeed() != this.vehicle.getSpeed()
					|| vehicle.getHeading() != this.vehicle.getHeading()
					|| !vehicle.getLatLng().equals(this.vehicle.getPosition());
			vehicle.setTimeMs(stateChanged ? CityBusUtils.currentServerTime() - 5000 : this.vehicle.getLastUpdate());
		} else if (vehicle.getTimeMs() <= this.vehicle.getLastUpdate()) {
			// received data is not newer than current data
			updateAlpha(true);
			// extend timeLimit
			if (currentTime - anchorTime >= timeLimit * 1000) {
				endSpeed = speed;
			}
			if (mode == 1 && segmentIndex != -1) {
				updatePosition(false);
			}
			return;
		}

		if (mode == 0) {
			applyVehicle(vehicle);
			return;
		}
		// Paused before the predictor is matched, so frames do not draw half-applied data. Mode 2
		// resumes in startAnimation, while mode 1 stays paused and moves only through
		// updatePosition.
		pause();
		int index = this.vehicle.selectPathIndex(vehicle);

		if (index > -1) {
			applyUpdate(vehicle);
		} else {
			// No stop index matched: animation stops and the marker shows the raw position while
			// idle.
			resetAndApply(vehicle);
		}
	}

	/**
	 * Updates refresh rate of marker animation.
	 *
	 * @param isNear  is vehicle within frame
	 * @param mapZoom current map zoom level
	 */
	void updateRefreshRate(boolean isNear, float mapZoom) {
		double speed = Math.max(this.speed, endSpeed);
		// Stationary vehicles drop to every 61st frame once 1 s has passed since the anchor.
		if (speed == 0) { // vehicles lying around
			if (currentTime - anchorTime >= 1000)
				frameInterval = 60;
		} else {
			double multiplier = isNear ? 4 : 1;
			// scaled on-screen speed of the vehicle
			double screenSpeed = multiplier / (metersPerPixel0 * 0.5 / Math.pow(2, mapZoom)) * speed;
			int value = 60;
			if (screenSpeed != 0) value = (int) (Math.floor(60.0 / screenSpeed) - 1.0);
			// do not interrupt animation when traveling, increase refresh interval instead
			if (!isNear && value < 10) value = 10; // approx 6 fps
			frameInterval = Math.max(minFrames, value);
		}
	}

	/* *********** Main code ************* */

	/**
	 * Sets attached marker, applies the <b>following</b> flag to it
	 * and starts animator <i>(if required)</i>
	 *
	 * @param newMarker attached marker
	 */
	void attachMarker(com.google.android.gms.maps.model.Marker newMarker) {
		newMarker.setVisible(following);
		marker = newMarker;
		ensureAnimator();
	}

	/**
	 * Sets new bitmap as label icon for vehicle.
	 *
	 * @param icon new icon
	 */
	void setIcon(Bitmap icon) {
		this.icon = icon;
		refreshIcon();
	}

	/**
	 * Changes refresh policy for provided vehicle:
	 * <ul>
	 * <li><b>if false</b> – refreshes at most every 60 frames;</li>
	 * <li><b>if true</b> – refreshes at the normal rate.</li>
	 * </ul>
	 *
	 * @param following whether this marker's updates should be processed always
	 */
	public void setFollowing(boolean following) {
		this.following = following;
		// The map marker is touched only when the flag actually differs.
		if (marker != null && marker.isVisible() != following)
			marker.setVisible(following);
	}
}
