/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps.model;

public class CircleOptions {
    LatLng center = new LatLng(0, 0);
    double radius;
    int fill, stroke = 0xFF000000;
    float strokeWidth = 2;

    public CircleOptions center(LatLng c) { center = c; return this; }
    public CircleOptions radius(double r) { radius = r; return this; }
    public CircleOptions fillColor(int c) { fill = c; return this; }
    public CircleOptions strokeColor(int c) { stroke = c; return this; }
    public CircleOptions strokeWidth(float w) { strokeWidth = w; return this; }
}
