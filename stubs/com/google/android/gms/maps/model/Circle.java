/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps.model;

public class Circle {
    LatLng center;
    double radius;
    public final int fill, stroke;
    public final float strokeWidth;
    boolean removed;

    public Circle(CircleOptions o) {
        center = o.center;
        radius = o.radius;
        fill = o.fill;
        stroke = o.stroke;
        strokeWidth = o.strokeWidth;
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng c) { center = c; }
    /** Metres. */
    public double getRadius() { return radius; }
    public void setRadius(double r) { radius = r; }
    public void remove() { removed = true; }
    public boolean isRemoved() { return removed; }
}
