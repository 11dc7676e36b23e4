/*
 * Draws a found itinerary on a Google map inside a dialog. onCreate reads the itinerary and the
 * two user positions from the arguments. Each onResume installs a fresh SupportMapFragment, and
 * its onMapReady callback draws everything: faded and solid lines for each ridden route, dotted
 * walking segments, labelled A and B markers, and stop markers. Stop icons are built by
 * createMarkerIcons before any stop marker is added, and onDestroyView clears them. For a
 * two-route itinerary, stops that both routes pass near the transfer are found first, so each gets
 * a single marker.
 */
package app.search;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.base.BaseDialog;

import androidx.collection.LongSparseArray;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.kharkiv.R;
import ua.in.citybus.model.Itinerary;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RoutePath;
import ua.in.citybus.model.RoutePoint;
import ua.in.citybus.model.Schedule;
import ua.in.citybus.model.Stop;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;

import app.core.AppPrefs;
import app.core.CityBusUtils;
import app.core.MapMarkerIcon;

public class RouteMapFragment extends BaseDialog
    implements com.google.android.gms.maps.OnMapReadyCallback, View.OnClickListener {

    /**
     * Itinerary read from the arguments; methods taking routeKey use 0 for its first route and 1
     * for its second, as onMapReady does.
     */
    private Itinerary               foundRoute;
    /**
     * Density factor from CityBusUtils that scales line widths, dash lengths and the small stop
     * icon size.
     */
    private float                   mapScale;
    /**
     * Search origin and destination, drawn as the A and B markers and included in the camera
     * bounds.
     */
    private LatLng                  positionA;
    private LatLng                  positionB;
    /**
     * Stop icons set by createMarkerIcons: three full-size colors here and two small, ringless,
     * half-transparent ones below.
     */
    private BitmapDescriptor iconPrimary;
    private BitmapDescriptor iconSecondary;
    private BitmapDescriptor iconTertiary;
    private BitmapDescriptor iconSmallPrimary;
    private BitmapDescriptor iconSmallSecondary;

    /**
     * Fits the camera to all points with 40 pixels of padding; LatLngBounds.Builder cannot build
     * from an empty list, and onMapReady always passes at least A and B.
     */
    private com.google.android.gms.maps.CameraUpdate cameraForBounds(List<LatLng> points) {
        LatLngBounds.Builder builder;

        builder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            builder.include(points.get(i));
        }

        return CameraUpdateFactory.newLatLngBounds(builder.build(), 40);
    }

    /**
     * Dotted walking segment at z-index 1; color is a resource id resolved through the context, so
     * the fragment must be attached.
     */
    private PolylineOptions createSegmentLine(LatLng p1, LatLng p2, int color) {
        return new PolylineOptions()
                .add(p1).add(p2)
                .pattern(Collections.singletonList(new Dot()))
                .zIndex(1f)
                .color(androidx.core.content.ContextCompat.getColor(getContext(), color))
                .width(mapScale * 3f);
    }

    /**
     * Moves a stop onto the path leg starting at index by projecting it along that point's
     * heading. An angle of 90 degrees or more puts the stop behind p1. Otherwise the projected
     * length is checked against p1.getDistance(): a projection of 50 with a stored distance of 40
     * returns p2, and with 80 returns the point 50 along the heading from p1.
     */
    private LatLng projectOntoRoute(LatLng marker, RoutePath path, int index) {
        RoutePoint p1;
        RoutePoint p2;
        double angle;
        double lenP1ToMarker;
        double lenP1ToOrg;
        p1 = path.pointAt(index);
        p2 = path.pointAfter(index);
        angle = com.google.maps.android.SphericalUtil.computeHeading(p1.getPosition(), marker);
        angle = RoutePath.circularDifference(p1.getHeading(), angle);
        if (angle >= 90d) {
            // Bad match: fall back to p1.
            return p1.getPosition();
        } else {
            lenP1ToMarker = com.google.maps.android.SphericalUtil.computeDistanceBetween(p1.getPosition(), marker);
            // Length along the direction from p1.getHeading(): a stop 100 from p1 at 60 degrees
            // gives 100 * cos 60° = 50.
            lenP1ToOrg = lenP1ToMarker * Math.cos(Math.toRadians(angle));
            if (lenP1ToOrg >= p1.getDistance()) {
                // Bad match: fall back to p2.
                return p2.getPosition();
            } else {
                return com.google.maps.android.SphericalUtil.computeOffset(p1.getPosition(), lenP1ToOrg, p1.getHeading());
            }
        }
    }

    /**
     * Returning true marks the click as handled, so the map skips its default marker behaviour.
     */
    private static boolean onMarkerClick(com.google.android.gms.maps.GoogleMap map, com.google.android.gms.maps.model.Marker marker) {
        marker.showInfoWindow();
        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return true;
    }

    /**
     * Adds one marker per stop of the route in the itinerary's direction, choosing the icon by
     * whether the stop is inside the ridden stretch, at either end of it, or in sharedIds. Index a
     * is compared with positions in stopIds, so queryStopsOrdered must return stops in stopIds
     * order.
     */
    public void drawStopMarkers(com.google.android.gms.maps.GoogleMap map, int routeKey, List<Long> sharedIds) {
        Stop            stop;
        List<Stop>      stops;
        BitmapDescriptor             icon;
        ArrayList<Long> stopIds;
        boolean         shared;
        boolean         firstRoute;
        int             a;
        int             startIndex;
        int             endIndex;

        firstRoute = routeKey == 0;

        stopIds = foundRoute.routeOf(routeKey)
                .getStopIdsByDirection(foundRoute.directionOf(routeKey));

        stops = CityBusApplication.getDataRepository()
                .queryStopsOrdered(stopIds);

        // First occurrence of the boarding stop and last occurrence of the alighting stop, which
        // gives the widest stretch on a timeline that lists a stop twice.
        startIndex = stopIds.indexOf(foundRoute.startStopOf(routeKey).getId());
        endIndex = stopIds.lastIndexOf(foundRoute.endStopOf(routeKey).getId());

        for (a = 0; a < stops.size(); a++) {
            stop = stops.get(a);
            shared = sharedIds.contains(stop.getId());

            // The first route skips shared stops; the second route draws them.
            if (!firstRoute || !shared) {
                if (a >= startIndex && a <= endIndex) {
                    if (a == startIndex) {
                        icon = firstRoute ? iconPrimary : iconTertiary;
                    } else if (a == endIndex) {
                        // With routeKey 0 on an itinerary that is not a single route, the
                        // alighting stop marks the transfer and gets the third color; in every
                        // other case it gets the second.
                        icon = !foundRoute.isSingleRoute() && routeKey != 1 ?
                                iconTertiary : iconSecondary;
                    } else {
                        icon = firstRoute ? iconPrimary : iconSecondary;
                        if (!firstRoute && shared) {
                            icon = iconTertiary;
                        }
                    }
                } else {
                    // Outside the stretch, the first route uses small icons; on the second route,
                    // shared stops still get the third color.
                    if (firstRoute) {
                        icon = iconSmallPrimary;
                    } else {
                        if (shared) {
                            icon = iconTertiary;
                        } else {
                            icon = iconSmallSecondary;
                        }
                    }
                }

                // Small icons sit at z-index 1, below full-size ones at 2; the test compares
                // against the icon fields assigned above.
                map.addMarker(new MarkerOptions()
                        .position(stop.getPosition())
                        .anchor(.5f, .5f)
                        .icon(icon)
                        .zIndex(icon.equals(iconSmallPrimary) ||
                                icon.equals(iconSmallSecondary) ? 1 : 2)
                        .title(stop.getName()));
            }
        }
    }

    /**
     * Recolors the circle layer of one layered drawable between renders, so each
     * drawableToDescriptor call must follow its own setColor. Reads mapScale, so it must run after
     * onCreate.
     */
    public void createMarkerIcons() {
        LayerDrawable stopDrawable;
        GradientDrawable circle;
        GradientDrawable ring;
        int             circleSize;

        stopDrawable = (LayerDrawable) androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        circle = (GradientDrawable) stopDrawable.findDrawableByLayerId(R.id.circle);
        ring = (GradientDrawable) stopDrawable.findDrawableByLayerId(R.id.ring);

        ring.setAlpha(255);

        circle.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor1));
        iconPrimary = CityBusUtils.drawableToDescriptor(stopDrawable, 10, 10);

        circle.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor2));
        iconSecondary = CityBusUtils.drawableToDescriptor(stopDrawable, 10, 10);

        circle.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor3));
        iconTertiary = CityBusUtils.drawableToDescriptor(stopDrawable, 10, 10);

        // The small size shrinks at low density: mapScale 1 gives 8 - 2 = 6, mapScale 2 gives 7,
        // and mapScale 0.75 gives 5.
        circleSize = 8 - (int) Math.ceil(2f / mapScale);

        ring.setAlpha(0);
        circle.setAlpha(128);

        circle.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor1));
        iconSmallPrimary = CityBusUtils.drawableToDescriptor(stopDrawable, circleSize, circleSize);

        circle.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor2));
        iconSmallSecondary = CityBusUtils.drawableToDescriptor(stopDrawable, circleSize, circleSize);
    }

    /**
     * Draws one ridden route as three polylines and returns the options of the solid one. The
     * boarding and alighting stops get path indices from the per-direction schedule and are
     * projected onto the path. The direction's range a..b is then split into a faded lead-in, the
     * solid ride and a faded tail.
     */
    public PolylineOptions drawRoutePolyline(com.google.android.gms.maps.GoogleMap map, int routeKey) {
        PolylineOptions                  line;
        List<PatternItem>            fadedPattern;
        Route                route;
        RoutePath            path;
        LatLng               startAdjusted;
        LatLng               endAdjusted;
        Stop                 startStop;
        Stop                 endStop;
        LongSparseArray<Schedule>        stopTimes;
        int                  startIndex;
        int                  endIndex;
        int                  colorActive;
        int                  colorFaded;
        float                fadedWidth;
        int a;
        int b;

        route = foundRoute.routeOf(routeKey);
        path = route.getPath();
        startStop = foundRoute.startStopOf(routeKey);
        endStop = foundRoute.endStopOf(routeKey);

        stopTimes = route.getStopsByDirection(foundRoute.directionOf(routeKey));
        // When the start stop is the route's start stop, the schedule entry under key 0 is used
        // instead of the stop id.
        startIndex = stopTimes.get(route.isStartStop(startStop.getId())
                ? 0 : startStop.getId()).getPointIndex();
        endIndex = stopTimes.get(endStop.getId()).getPointIndex();

        // Example with 50 points: start 49 and end 10 become start 0; start 30 and end 10 become
        // end 49.
        if (endIndex < startIndex) {
            if (startIndex == path.getPointCount() - 1) {
                // The start stop lies at the end of the path, so shift it to the beginning.
                startIndex = 0;
            } else {
                // Otherwise extend the end up to the last path point.
                endIndex = path.getPointCount() - 1;
            }
        }

        // Project first and last stops onto route path for line drawing.
        startAdjusted = projectOntoRoute(startStop.getPosition(), path, startIndex);
        endAdjusted = projectOntoRoute(endStop.getPosition(), path, endIndex);

        // A one-way route uses the whole path; otherwise direction 1 uses points 0 to the
        // midpoint, and the other direction uses the midpoint to the last point.
        if (route.isOneWay()) {
            a = 0;
            b = path.getPointCount() - 1;
        } else {
            a = foundRoute.directionOf(routeKey) == 1 ? 0 : route.getMidpoint();
            b = foundRoute.directionOf(routeKey) == 1 ? route.getMidpoint() : path.getPointCount() - 1;
        }

        // The dashes use a gap twice the width and a dash three times it: mapScale 2 gives width
        // 3, gap 6 and dash 9.
        fadedWidth = mapScale * 1.5f;
        fadedPattern = Arrays.asList(
                new com.google.android.gms.maps.model.Gap(fadedWidth * 2f),
                new com.google.android.gms.maps.model.Dash(fadedWidth * 3f));

        colorActive = androidx.core.content.ContextCompat.getColor(getContext(), routeKey == 0 ?
                R.color.markerColor1 : R.color.markerColor2);
        colorFaded = androidx.core.graphics.ColorUtils.setAlphaComponent(colorActive, 128);

        line = new PolylineOptions().width(fadedWidth)
                .pattern(fadedPattern)
                .color(colorFaded);

        // The faded lead-in runs from the range start through the boarding point and ends at the
        // projected boarding stop.
        for (int i1 = a; i1 <= startIndex; i1++) {
            line.add(path.pointAt(i1).getPosition());
        }

        line.add(startAdjusted);
        map.addPolyline(line);

        line = new PolylineOptions().width(fadedWidth)
                .pattern(fadedPattern)
                .color(colorFaded);

        line.add(endAdjusted);

        for (int i1 = endIndex + 1; i1 <= b; i1++) {
            line.add(path.pointAt(i1).getPosition());
        }
        map.addPolyline(line);

        // The solid line goes from the real boarding stop to its projection, along the path, then
        // out to the real alighting stop; z-index 1 keeps it above the faded parts.
        line =  new PolylineOptions().width(mapScale * 3f)
                .zIndex(1f)
                .color(colorActive);

        line.add(startStop.getPosition());
        line.add(startAdjusted);

        for (int i1 = startIndex + 1; i1 <= endIndex; i1++) {
            line.add(path.pointAt(i1).getPosition());
        }

        line.add(endAdjusted);
        line.add(endStop.getPosition());

        map.addPolyline(line);
        return line;
    }

    /**
     * Walks outward from the first route's end stop and the second route's start stop while both
     * timelines hold equal ids at the same offset; the transfer stops themselves are not added.
     * Timelines [1,2,3,4] and [9,2,3,4,7] with transfer stop 3 on both give [2,4]. Itineraries
     * that are not double routes give an empty list.
     */
    public List<Long> sharedStopIds() {
        List<Long>      result;
        Route         routeB;
        ArrayList<Long> timelineA;
        ArrayList<Long> timelineB;
        int             startA;
        int             startB;
        int             offset;

        result = new ArrayList<>();
        if (foundRoute.isDoubleRoute()) {
            timelineA = foundRoute.getRouteA().getStopIdsByDirection(
                    foundRoute.directionOf(0));

            routeB = foundRoute.getRouteB();
            timelineB = routeB.getStopIdsByDirection(
                    foundRoute.directionOf(1));

            startA = timelineA.indexOf(foundRoute.getFirstEndStop().getId());
            startB = timelineB.indexOf(foundRoute.getSecondStartStop().getId());

            offset = 1;
            while (startA - offset >= 0 &&
                    startB - offset >= 0 &&
                    timelineA.get(startA - offset).equals(
                            timelineB.get(startB - offset))) {
                result.add(timelineA.get(startA - offset));
                offset += 1;
            }

            offset = 1;
            while (startA + offset < timelineA.size() &&
                    startB + offset < timelineB.size() &&
                    timelineA.get(startA + offset).equals(
                            timelineB.get(startB + offset))) {
                result.add(timelineA.get(startA + offset));
                offset += 1;
            }
        }
        return result;
    }

    /**
     * Order matters here: icons before stop markers, both route lines before the camera move, and
     * shared stops before drawStopMarkers.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        if (getView() == null) {
            // View is gone: nothing to draw on.
            return;
        }

        map.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions
                .loadRawResourceStyle(getContext(), AppPrefs.isMapPoiEnabled() ?
                        R.raw.map_style_no_stops :
                        R.raw.map_style_no_stops_no_poi));

        map.setMapType(AppPrefs.getMapType());
        map.setTrafficEnabled(AppPrefs.isMapTrafficEnabled());

        map.getUiSettings().setCompassEnabled(AppPrefs.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(AppPrefs.isMapRotationEnabled());
        map.getUiSettings().setZoomControlsEnabled(false);

        map.setOnMarkerClickListener(marker -> onMarkerClick(map, marker));

        createMarkerIcons();

        List<LatLng> mapBounds;

        // This list gathers the second route's points and both user positions, so the camera
        // covers the whole trip.
        mapBounds = drawRoutePolyline(map, 0).getPoints();
        if (foundRoute.isDoubleRoute()) {
            mapBounds.addAll(drawRoutePolyline(map, 1).getPoints());
        }
        mapBounds.add(positionA);
        mapBounds.add(positionB);

        map.moveCamera(cameraForBounds(mapBounds));

        MapMarkerIcon markerLabel;

        markerLabel = new MapMarkerIcon(CityBusApplication.getInstance());

        markerLabel.applyColorIndex(1);
        BitmapDescriptor markerA = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(
                markerLabel.renderLabel(getString(R.string.search_marker_name_a)));

        markerLabel.applyColorIndex(2);
        BitmapDescriptor markerB = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(
                markerLabel.renderLabel(getString(R.string.search_marker_name_b)));

        // The A and B markers sit at z-index 3, above stop markers and lines.
        map.addPolyline(createSegmentLine(positionA, foundRoute.getFirstStartStop().getPosition(), R.color.markerColor1));
        map.addMarker(new MarkerOptions()
                .position(positionA)
                .anchor(.5f, .5f)
                .zIndex(3f)
                .icon(markerA));

        Stop lastStop;

        // The walk to B starts at the second route's end stop on a transfer trip, and otherwise at
        // the first route's end stop.
        lastStop = foundRoute.isDoubleRoute() ?
                foundRoute.getSecondEndStop() : foundRoute.getFirstEndStop();

        map.addPolyline(createSegmentLine(positionB, lastStop.getPosition(), R.color.markerColor2));
        map.addMarker(new MarkerOptions()
                .position(positionB)
                .anchor(.5f, .5f)
                .zIndex(3f)
                .icon(markerB));

        if (foundRoute.isDoubleRoute() &&
            !foundRoute.getFirstEndStop().equals(foundRoute.getSecondStartStop())) {
            // Transfer stops differ: draw the segment between them.
            map.addPolyline(createSegmentLine(foundRoute.getFirstEndStop().getPosition(),
                    foundRoute.getSecondStartStop().getPosition(), R.color.markerColor3));
        }

        List<Long> sharedStops = sharedStopIds();

        drawStopMarkers(map, 0, sharedStops);

        if (foundRoute.isDoubleRoute()) {
            drawStopMarkers(map, 1, sharedStops);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args;

        super.onCreate(savedInstanceState);
        args = getArguments();
        foundRoute = args.getParcelable("route_found");
        positionA = args.getParcelable("position_a");
        positionB = args.getParcelable("position_b");
        mapScale = CityBusUtils.getDensity(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout supplies button1 and map_container, which onResume fills.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        return view;
    }

    /**
     * The icons belong to this view; onMapReady creates them again.
     */
    @Override
    public void onDestroyView() {
        iconPrimary = null;
        iconSecondary = null;
        iconTertiary = null;
        iconSmallPrimary = null;
        iconSmallSecondary = null;
        super.onDestroyView();
    }

    /**
     * A new map fragment goes into map_container on each resume, and onMapReady then draws the map from
     * scratch.
     */
    @Override
    public void onResume() {
        super.onResume();

        SupportMapFragment mapFragment;

        mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.map_container, mapFragment, "routes_map_dialog_map")
                .commit();
        // The callback goes to onMapReady, which returns early if the view is already gone.
        mapFragment.getMapAsync(this);
    }
}
