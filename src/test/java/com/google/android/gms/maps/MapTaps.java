/*
 * Reads the lists of markers and polylines a GoogleMap holds and acts on its markers as a user
 * would. It sits in the map's package to reach the package-level markers and polylines lists and
 * the map's drag and tap methods. Both getters return copies.
 */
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
        // A copy, so callers such as a removeIf filter leave the map's own list alone.
        return new ArrayList<>(map.markers);
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return new ArrayList<>(map.polylines);
    }

    public static void drag(GoogleMap map, Marker marker, int toX, int toY) {
        // The drag starts at the marker's screen point from the map's projection.
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        map.drag(at.x, at.y, toX, toY);
    }

    /** A tap on the middle of the marker's icon: one anchored at its bottom lies above its point. */
    public static void tap(GoogleMap map, Marker marker) {
        Point corner = marker.topLeft(map.getProjection());
        android.graphics.Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
        // Without an icon a 24 by 24 size is used; an icon 48 wide at corner x 100 is tapped at x
        // 124.
        map.tap(corner.x + (icon == null ? 24 : icon.getWidth()) / 2, corner.y + (icon == null ? 24 : icon.getHeight()) / 2);
    }
}
