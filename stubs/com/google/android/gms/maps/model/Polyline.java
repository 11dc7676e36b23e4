// Stand-in for the Google Maps SDK's Polyline (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Runnable changed;
    private final Consumer<Polyline> remover;
    private List<LatLng> points;
    private final List<PatternItem> pattern;
    private int color;
    /**
     * Width and pattern are fixed at creation here, while the Maps SDK's Polyline can change both.
     */
    private final float width;
    private float zIndex;
    private boolean visible;

    public Polyline(PolylineOptions options, Runnable changed, Consumer<Polyline> remover) {
        this.changed = changed;
        this.remover = remover;
        points = new ArrayList<>(options.getPoints());
        pattern = options.getPattern();
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed.run();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        changed.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed.run();
    }

    public float getWidth() {
        return width;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void remove() {
        remover.accept(this);
        changed.run();
    }
}
