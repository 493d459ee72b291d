/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Screen points and positions, linear around the camera: the view's centre is the camera's
 * target, and a pixel spans 360 / (256 * 2^zoom) degrees.
 */
public class Projection {
    final CameraPosition camera;
    final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, camera.zoom));
    }

    public LatLng fromScreenLocation(Point p) {
        double d = degreesPerPixel();
        return new LatLng(camera.target.latitude - (p.y - height / 2.0) * d,
                camera.target.longitude + (p.x - width / 2.0) * d);
    }

    public Point toScreenLocation(LatLng l) {
        double d = degreesPerPixel();
        return new Point((int) Math.round(width / 2.0 + (l.longitude - camera.target.longitude) / d),
                (int) Math.round(height / 2.0 - (l.latitude - camera.target.latitude) / d));
    }
}
