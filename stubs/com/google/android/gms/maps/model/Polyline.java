/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    List<LatLng> points;
    public final float width;
    public final int color;
    boolean removed;

    public Polyline(PolylineOptions o) {
        points = new ArrayList<>(o.points);
        width = o.width;
        color = o.color;
    }

    public List<LatLng> getPoints() { return points; }
    public void setPoints(List<LatLng> ps) { points = new ArrayList<>(ps); }
    public void remove() { removed = true; }
    public boolean isRemoved() { return removed; }
}
