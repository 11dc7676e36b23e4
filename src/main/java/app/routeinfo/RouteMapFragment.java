/*
 * Shows a route on a Google map. The route is read from the route cache by id in onCreate, a map
 * fragment is attached in onResume, and onMapReady draws the path, the stop markers and the camera
 * fit. A one-way route gets one closed polyline and the direction buttons are hidden. Otherwise
 * the path is split at the route midpoint into forward and backward polylines, each with its own
 * marker list. The buttons call selectDirection, which swaps colors, alpha and z-order so the
 * chosen direction is drawn on top, and a marker tap shows its info window and centers on it.
 */
package app.routeinfo;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteDirections;
import ua.in.citybus.model.RoutePoint;
import ua.in.citybus.model.Stop;

public class RouteMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    private Route route;
    private Polyline forwardPolyline;
    private Polyline backwardPolyline;
    /**
     * These stay null until onMapReady has drawn the route; backwardStopMarkers also stays null
     * for one-way routes.
     */
    private List<Marker> forwardStopMarkers;
    private List<Marker> backwardStopMarkers;

    private View buttonsContainer;
    private ImageView forwardButton;
    private ImageView backwardButton;

    private BitmapDescriptor activeStopIcon;
    private BitmapDescriptor inactiveStopIcon;
    private BitmapDescriptor startStopIcon;
    private BitmapDescriptor endStopIcon;

    private int activeColor;
    private int inactiveColor;

    /**
     * Alpha 64 of 255 (about a quarter) marks the direction that is not selected.
     */
    private int activeFadedColor;
    private int inactiveFadedColor;

    public static RouteMapFragment newInstance(long routeId) {
        RouteMapFragment fragment = new RouteMapFragment();

        Bundle args = new Bundle();
        // Only the id goes into the arguments; onCreate resolves the Route again from the cache.
        args.putLong("route_id", routeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.route = CityBusApplication.getInstance().getRouteCache().getRoute(args.getLong("route_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_routes_info_map, container, false);

        buttonsContainer = view.findViewById(R.id.route_info_btn_container);
        forwardButton = view.findViewById(R.id.route_info_btn_forward);
        backwardButton = view.findViewById(R.id.route_info_btn_backward);

        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new map fragment replaces any previous one under the same tag on every resume.
        // onMapReady then runs again and redraws everything on the new map.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        getChildFragmentManager().beginTransaction()
                .replace(R.id.map_container,
                        mapFragment,
                        "routes_info_map")
                .commit();

        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map callback is asynchronous and can arrive after this fragment's view is gone. The
        // buttons used below belong to that view.
        if (getView() == null) {
            return;
        }

        // map settings
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(),
                AppPrefs.isMapPoiEnabled() ? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));
        map.setMapType(AppPrefs.getMapType());
        map.setTrafficEnabled(AppPrefs.isMapTrafficEnabled());
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(AppPrefs.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(AppPrefs.isMapRotationEnabled());

        // popup window
        map.setOnMarkerClickListener(marker -> showMarkerInfo(map, marker));

        // colors & icons
        // fill colors
        inactiveColor = ContextCompat.getColor(getContext(), R.color.markerColor3);
        activeColor = ContextCompat.getColor(getContext(), R.color.markerColor1);

        // faded colors
        inactiveFadedColor = ColorUtils.setAlphaComponent(inactiveColor, 64);
        activeFadedColor = ColorUtils.setAlphaComponent(activeColor, 64);

        // stop marker icons
        int stopSize = AppPrefs.getStopSize();
        // One layer drawable is recolored and converted four times. Each icon gets the color set
        // just before its drawableToDescriptor call, so the order of each setColor and its
        // conversion must be kept.
        LayerDrawable stop = (LayerDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        GradientDrawable layer = (GradientDrawable) stop.findDrawableByLayerId(R.id.circle);

        layer.setColor(activeColor);
        activeStopIcon = CityBusUtils.drawableToDescriptor(stop, stopSize, stopSize);

        layer.setColor(inactiveColor);
        inactiveStopIcon = CityBusUtils.drawableToDescriptor(stop, stopSize, stopSize);

        layer.setColor(ContextCompat.getColor(getContext(), R.color.markerColor2));
        startStopIcon = CityBusUtils.drawableToDescriptor(stop, stopSize, stopSize);

        layer.setColor(ContextCompat.getColor(getContext(), R.color.markerColor0));
        endStopIcon = CityBusUtils.drawableToDescriptor(stop, stopSize, stopSize);

        // route data
        RouteDirections stops = route.getStops();
        // Timeline 1 feeds the forward markers and timeline 2 the backward markers.
        ArrayList<Long> forwardStopIds = stops.getTimeline(1);
        ArrayList<Long> backwardStopIds = stops.getTimeline(2);

        // Copied because points are appended below, some through a subList; the route's own point
        // list is left unchanged.
        List<RoutePoint> points = new ArrayList<>(route.getPath().getPoints());
        // With no path nothing is drawn and the camera is not moved. forwardPolyline stays null,
        // so selectDirection returns early if a button is tapped.
        if (points.size() == 0) {
            return;
        }

        // circular route: one closed polyline, no direction switch
        if (route.isOneWay()) {
            buttonsContainer.setVisibility(View.GONE);
            // Repeating the first point closes the loop: A,B,C becomes A,B,C,A.
            points.add(points.get(0));
            forwardPolyline = drawPolyline(map, points, activeColor);
            // If the forward timeline is empty, the backward stop ids are used instead. Passing
            // true for circular means no stop gets the end icon.
            forwardStopMarkers = buildStopMarkers(map, forwardStopIds.size() == 0 ? backwardStopIds : forwardStopIds, true, true);
        } else {
            forwardButton.setSelected(true);

            // draw forward and backward polylines
            forwardPolyline = drawPolyline(map, points.subList(0, route.getMidpoint() + 1), activeColor);
            // The selected direction sits at z 10 and the other at z 1; selectDirection reuses
            // these values.
            forwardPolyline.setZIndex(10f);

            List<RoutePoint> backwardList = points.subList(route.getMidpoint(), points.size());
            // Adding to a subList writes through to points, appending point 0 at its end. The
            // forward polyline is already drawn, so it is not affected.
            backwardList.add(points.get(0));  // the first point closes the backward route

            backwardPolyline = drawPolyline(map, backwardList, inactiveFadedColor);
            backwardPolyline.setZIndex(1f);

            // Forward markers start active (alpha 1, z 10) and backward markers inactive (alpha
            // 0.25, z 1), matching the forward button selected above.
            forwardStopMarkers = buildStopMarkers(map, forwardStopIds, false, true);
            backwardStopMarkers = buildStopMarkers(map, backwardStopIds, false, false);
        }

        // all points on polylines
        List<LatLng> allPoints = forwardPolyline.getPoints();
        if (backwardPolyline != null) {
            allPoints.addAll(backwardPolyline.getPoints());
        }

        map.moveCamera(boundsFor(allPoints));
    }

    @Override
    public void onClick(View view) {
        // Tapping the button that is already selected changes nothing.
        if (view.isSelected()) {
            return;
        }

        // Any view other than the forward button counts as the backward button.
        boolean isForward = view.getId() == R.id.route_info_btn_forward;

        selectDirection(isForward);
    }

    private void selectDirection(boolean toForward) {
        // Returns when the route has not been drawn yet or the view was never created.
        if (forwardPolyline == null || forwardButton == null) {
            return;
        }

        forwardButton.setSelected(toForward);
        backwardButton.setSelected(!toForward);

        // Each line keeps its own hue and only its opacity and z-order change. Switching to
        // backward, for example, gives forward activeFadedColor at z 1 and backward full
        // inactiveColor at z 10.
        forwardPolyline.setColor(toForward ? activeColor : activeFadedColor);
        forwardPolyline.setZIndex(toForward ? 10f : 1f);

        backwardPolyline.setColor(toForward ? inactiveFadedColor : inactiveColor);
        backwardPolyline.setZIndex(toForward ? 1f : 10f);

        // Markers follow their polyline: the selected direction gets alpha 1.0 and z 10, the other
        // gets alpha 0.25 and z 1, the same values buildStopMarkers starts with.
        for (Marker marker : forwardStopMarkers) {
            marker.setZIndex(toForward ? 10 : 1);
            marker.setAlpha(toForward ? 1.0f : 0.25f);
        }

        for (Marker marker : backwardStopMarkers) {
            marker.setZIndex(toForward ? 1 : 10);
            marker.setAlpha(toForward ? 0.25f : 1.0f);
        }
    }

    private CameraUpdate boundsFor(List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            builder.include(points.get(i));
        }

        // build() throws on an empty builder; onMapReady has already returned when the path is
        // empty, so at least one point is passed here.
        return CameraUpdateFactory.newLatLngBounds(builder.build(), 32); // 32 - padding
    }

    private Polyline drawPolyline(GoogleMap map, List<RoutePoint> points, int color) {
        // Line width is 2 times the value returned by CityBusUtils.getDensity.
        PolylineOptions polyline = new PolylineOptions()
                .width(2 * CityBusUtils.getDensity(null))
                .color(color);

        for (int i = 0; i < points.size(); i++) {
            polyline.add(points.get(i).getPosition());
        }

        return map.addPolyline(polyline);
    }

    private List<Marker> buildStopMarkers(GoogleMap map, ArrayList<Long> stopIds, boolean circular, boolean isActive) {
        // Stops come back in the order of the given ids, and marker indices follow that order.
        List<Stop> itemList = CityBusApplication.getDataRepository().queryStopsOrdered(stopIds);
        List<Marker> markers = new ArrayList<>(itemList.size());

        BitmapDescriptor icon = isActive ? activeStopIcon : inactiveStopIcon;
        int lastIndex = itemList.size() - 1;

        for (int i = 0; i <= lastIndex; i++) {
            Stop stop = itemList.get(i);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(stop.getPosition())
                    .anchor(0.5f, 0.5f)
                    .alpha(isActive ? 1.0f : 0.25f)
                    .zIndex(isActive ? 10 : 1)
                    .icon(i == 0 ? startStopIcon : (circular || i != lastIndex ? icon : endStopIcon))
                    .title(stop.getName()));

            markers.add(marker);
        }

        return markers;
    }

    /**
     * Static because it uses only the given map and marker.
     */
    private static boolean showMarkerInfo(GoogleMap map, Marker marker) {

        marker.showInfoWindow();
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));

        // true - the event is consumed, the default marker click behaviour is skipped
        return true;
    }
}
