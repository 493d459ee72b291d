/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.common.api;

/** A Play services API a client asks for. */
public class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
