/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps.model;

public class Marker {
    LatLng position;
    final String title, snippet;
    public final float anchorU, anchorV;
    BitmapDescriptor icon;
    float rotation, zIndex;
    boolean removed;

    public Marker(MarkerOptions o) {
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        icon = o.icon;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor i) { icon = i; }
    public float getRotation() { return rotation; }
    public void setRotation(float r) { rotation = r; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float z) { zIndex = z; }
    public void hideInfoWindow() { }
    public void remove() { removed = true; }
    public boolean isRemoved() { return removed; }
}
