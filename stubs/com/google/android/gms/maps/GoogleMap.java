/* Stand-in for Google Maps / Play services (absent here): a map that keeps what it is given, moves its camera and reports clicks; location from Android's LocationManager. */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** The map of a MapView: what is drawn on it, its camera and its listeners. */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker m); }
    public interface OnMapClickListener { void onMapClick(LatLng l); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location l); }

    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 3);
    final UiSettings ui = new UiSettings();
    int mapType = MAP_TYPE_NORMAL;
    boolean traffic, myLocation;
    OnMarkerClickListener markerClick;
    OnMapClickListener mapClick;
    OnCameraIdleListener cameraIdle;
    OnCameraMoveListener cameraMove;
    OnMyLocationButtonClickListener myLocationClick;
    OnMyLocationChangeListener myLocationChange;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public Polyline addPolyline(PolylineOptions o) {
        Polyline p = new Polyline(o);
        polylines.add(p);
        view.invalidate();
        return p;
    }

    public Circle addCircle(CircleOptions o) {
        Circle c = new Circle(o);
        circles.add(c);
        view.invalidate();
        return c;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        view.invalidate();
    }

    public List<Marker> getMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    public List<Circle> getCircles() { return circles; }

    /** Moves the camera; the move and idle listeners hear of it as on a map. */
    public void moveCamera(CameraUpdate u) {
        camera = new CameraPosition(u.target != null ? u.target : camera.target, u.zoom >= 0 ? u.zoom : camera.zoom);
        view.invalidate();
        if (cameraMove != null)
            cameraMove.onCameraMove();
        if (cameraIdle != null)
            cameraIdle.onCameraIdle();
    }

    public void animateCamera(CameraUpdate u) {
        moveCamera(u);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() { return ui; }
    public void setMapType(int t) { mapType = t; view.invalidate(); }
    public int getMapType() { return mapType; }
    public void setTrafficEnabled(boolean t) { traffic = t; }
    public void setMyLocationEnabled(boolean e) { myLocation = e; }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdle = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMove = l; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { myLocationClick = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationChange = l; }

    /** A tap at a screen point: the marker drawn there, else the map at that position. */
    public void click(int x, int y) {
        Projection p = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point s = p.toScreenLocation(markers.get(i).getPosition());
            if (Math.abs(s.x - x) < 40 && Math.abs(s.y - y) < 40 && markerClick != null
                    && markerClick.onMarkerClick(markers.get(i)))
                return;
        }
        if (mapClick != null)
            mapClick.onMapClick(p.fromScreenLocation(new Point(x, y)));
    }
}
