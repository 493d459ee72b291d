/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("location");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
