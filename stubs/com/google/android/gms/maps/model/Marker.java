// Stand-in for the Google Maps SDK's Marker (Google Play services are not on these machines): the
// marker's state, drawn by the stand-in MapView.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.function.Consumer;

public final class Marker {
    private final Runnable changed;
    private final Consumer<Marker> remover;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private float zIndex;
    private float alpha;
    private float rotation;
    private String title;
    private String snippet;
    private boolean visible;
    private final boolean draggable;
    private Object tag;
    private boolean infoWindowShown;

    /**
     * Anchor, draggability and rotation are fixed at creation here, while the Maps SDK's Marker
     * has setters for each.
     */
    public Marker(MarkerOptions options, Runnable changed, Consumer<Marker> remover) {
        this.changed = changed;
        this.remover = remover;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
        alpha = options.alpha;
        rotation = options.rotation;
        title = options.title;
        visible = options.visible;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        changed.run();
    }

    public float getAlpha() {
        return alpha;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getRotation() {
        return rotation;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Nothing here clears infoWindowShown again, while the Maps SDK's Marker also offers
     * hideInfoWindow.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        remover.accept(this);
        changed.run();
    }

    /** The icon's top-left corner on screen for this projection. */
    public Point topLeft(Projection projection) {
        Point anchor = projection.toScreenLocation(position);
        Bitmap bitmap = icon == null ? null : icon.getBitmap();
        int w = bitmap == null ? 24 : bitmap.getWidth();
        int h = bitmap == null ? 24 : bitmap.getHeight();
        return new Point(anchor.x - Math.round(w * anchorU), anchor.y - Math.round(h * anchorV));
    }

    /**
     * The topLeft and hit methods have no counterpart in the Maps SDK; without an icon bitmap they
     * treat the marker as 24 by 24 pixels.
     */
    public boolean hit(Projection projection, float x, float y) {
        Point corner = topLeft(projection);
        Bitmap bitmap = icon == null ? null : icon.getBitmap();
        int w = bitmap == null ? 24 : bitmap.getWidth();
        int h = bitmap == null ? 24 : bitmap.getHeight();
        return x >= corner.x && x < corner.x + w && y >= corner.y && y < corner.y + h;
    }
}
