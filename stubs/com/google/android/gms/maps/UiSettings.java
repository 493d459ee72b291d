/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps;

public class UiSettings {
    boolean myLocationButton = true;

    public void setMyLocationButtonEnabled(boolean e) { myLocationButton = e; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
