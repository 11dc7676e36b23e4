// Stand-in for the Google Maps SDK's Projection (Google Play services are not on these machines):
// Web Mercator with 256 px tiles at zoom 0, centred on the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double scale;

    /**
     * The padding argument is ignored and the camera's bearing and tilt never enter the projection
     * here, while the Google Maps SDK's projection reflects map padding, rotation and tilt.
     */
    Projection(CameraPosition camera, int width, int height, int[] padding) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.scale = 256 * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng point) {
        double x = (point.longitude - camera.target.longitude) / 360.0 * scale;
        double y = (CameraUpdateFactory.mercatorY(camera.target.latitude) - CameraUpdateFactory.mercatorY(point.latitude))
                / (2 * Math.PI) * scale;
        return new Point((int) Math.round(width / 2.0 + x), (int) Math.round(height / 2.0 + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = camera.target.longitude + (point.x - width / 2.0) / scale * 360.0;
        double y = CameraUpdateFactory.mercatorY(camera.target.latitude) - (point.y - height / 2.0) / scale * 2 * Math.PI;
        double lat = Math.toDegrees(Math.atan(Math.sinh(y)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
