// Stand-in for the Google Maps SDK's Circle (Google Play services are not on these machines).
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Circle {
    private final Runnable changed;
    private final Consumer<Circle> remover;
    private LatLng center;
    private double radius;
    /**
     * Fill colour, stroke colour and stroke width are fixed at creation here, while the Maps SDK's
     * Circle can change them afterwards.
     */
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean visible;

    public Circle(CircleOptions options, Runnable changed, Consumer<Circle> remover) {
        this.changed = changed;
        this.remover = remover;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        visible = options.visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        changed.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public void remove() {
        remover.accept(this);
        changed.run();
    }
}
