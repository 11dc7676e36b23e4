package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: what the map stand-in shows, and a user's tap on or drag of one of its markers.
 */
public final class MapTaps {
    private MapTaps() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>(map.markers);
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return new ArrayList<>(map.polylines);
    }

    public static void drag(GoogleMap map, Marker marker, int toX, int toY) {
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        map.drag(at.x, at.y, toX, toY);
    }

    public static void tap(GoogleMap map, Marker marker) {
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        map.tap(at.x, at.y);
    }
}
