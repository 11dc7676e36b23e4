// Part of the Google Maps stand-in: draws the GoogleMap's state (lines, circles and markers on a
// plain background whose colour follows the map type) and turns taps into map or marker clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MapView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        map = new GoogleMap(this);
    }

    /**
     * This hands out the map directly; the real MapView gives it only through getMapAsync and
     * needs its lifecycle calls forwarded.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE || map.getMapType() == GoogleMap.MAP_TYPE_HYBRID
                ? 0xff37474f : map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN ? 0xffdcedc8 : 0xfff1efe9);
        Projection projection = map.getProjection();
        List<Polyline> lines = new ArrayList<>(map.polylines);
        lines.sort(Comparator.comparingDouble(Polyline::getZIndex));
        for (Polyline line : lines) {
            if (!line.isVisible() || line.getPoints().size() < 2) {
                continue;
            }
            Path path = new Path();
            boolean first = true;
            for (LatLng point : line.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (first) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
                first = false;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
        }
        for (Circle circle : new ArrayList<>(map.circles)) {
            if (!circle.isVisible() || circle.getCenter() == null) {
                continue;
            }
            Point c = projection.toScreenLocation(circle.getCenter());
            LatLng edge = new LatLng(circle.getCenter().latitude, circle.getCenter().longitude
                    + Math.toDegrees(circle.getRadius() / 6371009.0 / Math.cos(Math.toRadians(circle.getCenter().latitude))));
            float radius = Math.abs(projection.toScreenLocation(edge).x - c.x);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, radius, paint);
        }
        List<Marker> markers = new ArrayList<>(map.markers);
        markers.sort(Comparator.comparingDouble(Marker::getZIndex));
        for (Marker marker : markers) {
            // Markers with no icon bitmap are skipped, where the real map shows its default pin
            // for a marker without a custom icon.
            if (!marker.isVisible() || marker.getIcon() == null || marker.getIcon().getBitmap() == null) {
                continue;
            }
            Bitmap bitmap = marker.getIcon().getBitmap();
            Point corner = marker.topLeft(projection);
            paint.setAlpha((int) (255 * marker.getAlpha()));
            canvas.drawBitmap(bitmap, corner.x, corner.y, paint);
            paint.setAlpha(255);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift is handled, as a tap, with no panning, pinch zoom or dragging as on
        // the real map.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            return map.tap(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
