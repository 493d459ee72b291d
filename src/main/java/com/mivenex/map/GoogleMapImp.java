/*
 * Shows device positions on a MapView in four scenes chosen by _curMode: live tracking of the
 * device list (1), replay of a stored history path (2), a geofence editor with a cross and a
 * circle (5), and a flow line from the phone to the current device (6). init asks for the map
 * asynchronously. onMapReady stores it in _gmap, registers this object for marker, map-click,
 * camera and my-location callbacks, and calls initMode, which clears the map and builds the scene.
 * The update methods (updateVecl, updateFlow, onPlayMove, onGeoFence) then move markers kept in
 * mMarks and mTexts, keyed by device tid. The phone position lives in _plat/_plng, fed by
 * onMyLocationChange and onPhone.
 */
package com.mivenex.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.PermissionUtils;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GoogleMapImp extends IMap implements LocationListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleApiClient.ConnectionCallbacks, GoogleMap.OnMyLocationChangeListener {
    private final static String TAG = "GoogleMapImp";
    /**
     * After init, _layout and _mapview refer to the same MapView; _layout supplies the context and
     * resources for the location client, the label bitmaps and the dp conversions.
     */
    View _layout;

    MapView _mapview = null;
    /**
     * Holds the force flag passed to onPhone when no usable phone fix was available.
     */
    boolean _lphone = false;

    /**
     * Device icon markers keyed by tid, filled by initTrack and initGeoFence; flow mode also
     * stores "begin" and "dev" here. clear() empties it along with the map.
     */
    private Map<String, Marker> mMarks = new TreeMap<String, Marker>();
    /**
     * Name-label markers keyed by tid, created by initTrack and refreshed by updateVecl; clear()
     * empties mMarks but not this map.
     */
    private Map<String, Marker> mTexts = new TreeMap<String, Marker>();

    @Override
    public void init(View p) {
        // The passed view must be a MapView; both view fields are set to it.
        _layout = _mapview = (MapView)p;

        // Resetting _gmap keeps every mode method inert until onMapReady delivers the map for this
        // view.
        _gmap = null;

        try {
            // getMapAsync later calls onMapReady with the map, which applies whatever mode was
            // stored meanwhile.
            _mapview.getMapAsync(this);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs init to have run first; otherwise neither the MapView lifecycle call nor the
        // location client happens.
        if (null != _mapview) {
            _mapview.onCreate(savedInstanceState);

            // The client carries only the fused location API; onPhone reads from it once it
            // reports connected.
            mGoogleApiClient = new GoogleApiClient.Builder(_layout.getContext())
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
            // connect() returns before the connection is up; onConnected is empty, so readiness is
            // only seen through isConnected() in onPhone.
            mGoogleApiClient.connect();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (null != _mapview)
            _mapview.onSaveInstanceState(outState);
    }

    public void release() {
    }

    public void onDestroy() {
    }

    /**
     * The MapView needs the host's lifecycle calls mirrored to it; pause goes to the superclass
     * first, then to the view.
     */
    public void onPause() {
        super.onPause();

        if (null != _mapview)
            _mapview.onPause();
    }

    public void onResume() {
        if (null != _mapview)
            _mapview.onResume();
    }

    public View getMap() {
        return _mapview;
    }

    ///////////////////////////////////////////////////////////////////////////////
    public void initMode() {
        // Called from onMapReady; returns until both the view and the map exist, so a mode chosen
        // earlier by setMode is built once the map arrives. Modes outside the switch, such as 0,
        // leave the map empty.
        if (_layout == null)
            return;

        if(_gmap == null) {
            return;
        }

        // Wipes overlays and mMarks before the mode builder adds its own markers.
        clear();

        switch (_curMode) {
            case 5:
                initGeoFence();
                break;
            case 1:
                initTrack();
                break;
            case 2:
                initHistory();
                break;
            case 6:
                initFlow();
                break;
            default:
                break;
        }
    }

    /**
     * The mode is stored and mMarks cleared even without a map, so initMode can build the scene
     * later from onMapReady.
     */
    public void setMode(int type) {
        clear();
        _curMode = type;

        if (_gmap == null)
            return;

        switch (type) {
            case 0:
                break;
            case 5:
                initGeoFence();
                break;
            case 2:
                initHistory();
                break;
            case 1:
                initTrack();
                break;
            case 6:
                initFlow();
            default:
                break;
        }
    }

    /**
     * Replaces everything on the map with one centred marker, moves there and animates to zoom 15;
     * _gmap must already be set.
     */
    public void setLocation(double lat, double lng) {
        _gmap.clear();
        LatLng xy = new LatLng(lat, lng);
        _gmap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(xy));
        _gmap.moveCamera(CameraUpdateFactory.newLatLng(xy));
        _gmap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

    public void clear() {
        if (_gmap != null) {
            _gmap.clear();
            // Recentres on the phone's last fix when one is known, so a mode build starts from the
            // phone position before setting its own camera.
            this.onPhone(false);
        }

        mMarks.clear();
    }

    public void setCamera(LatLng at, float level) {
        if (_gmap == null)
            return;

        // The position is built with only a target, so zoom, tilt and bearing take the builder's
        // defaults; the second move then applies the wanted zoom level.
        CameraPosition cp = CameraPosition.builder().target(at).build();
        _gmap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        _gmap.moveCamera(CameraUpdateFactory.zoomTo(level));
    }

    /**
     * Keeps the current zoom; _gmap must be set.
     */
    public void setCamera(LatLng xy) {
        _gmap.moveCamera(CameraUpdateFactory.newLatLng(xy));
    }

    private void setCamera(double lat, double lng) {
        setCamera(new LatLng(lat, lng));
    }

    ////////////////////////////////////////////////////////////////////////////
    void initHistory() {
        // Draws the path held by UtilsMapPath as one polyline, puts a begin marker and the moving
        // marker _hmark on the first point, and zooms to 13 there; onPlayMove later walks _hmark
        // along the path.
        if(_gmap == null)
            return;
        _gmap.clear();
        TreeNode hist = UtilsMapPath.path();
        int cc = hist.size();
        // With fewer than two points nothing is drawn, though the map is already cleared and
        // _hmark keeps its previous value.
        if(cc < 2)
            return;
        // Caps the drawn points: with 12000 stored nodes only the first 10000 in enumeration order
        // are drawn and _hcount becomes 10000.
        if(cc > 10000)
            cc = 10000;
        _hcount = cc;

        TreeNode fnode = null;
        TreeNode node = null;
        _maxspd = 0;

        PolylineOptions line = null;
        // An empty colour setting gives the default rgb(255, 34, 0); otherwise DensityUtil.getRgb
        // parses the string.
        String scolor = UtilsApp.gsAppCfg().get("widget.map.config.trip.color");
        if(scolor.isEmpty()) {
            line = new PolylineOptions().width(10).color(Color.rgb(255, 0x22, 0));
        } else {
            line = new PolylineOptions().width(10).color(DensityUtil.getRgb(scolor));
        }

        int idx = 0;
        // fnode ends as the first node visited and node as the last; the loop stops at cc even if
        // more keys remain.
        Iterator<String> itor = hist.enumerator(-1).iterator();
        while(idx < cc && itor.hasNext()) {
            node = hist.node(itor.next());
            // Each node carries "s", read as the speed, "t" as the latitude and "g" as the
            // longitude; _maxspd keeps the highest speed seen.
            int spd = node.getInt("s");
            double lat = node.getDouble("t");
            double lng = node.getDouble("g");
            if(_maxspd < spd)
                _maxspd = spd;
            if(fnode == null) {
                fnode = node;
            }
            line.add(new LatLng(lat, lng));
            ++idx;
        }
        _gmap.addPolyline(line);

        // The heading "d" of the first node turns the history marker when rotation is enabled.
        double lat = fnode.getDouble("t");
        double lng = fnode.getDouble("g");
        float rot = (float)fnode.getDouble("d");
        LatLng xy = new LatLng(lat, lng);
        {
            MarkerOptions mo = new MarkerOptions();
            mo.position(xy);
            mo.draggable(false);

            mo.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")));

            _gmap.addMarker(mo);
        }

        {
            MarkerOptions mo = new MarkerOptions();
            mo.position(xy);
            mo.draggable(false);
            // Any rotation setting other than "0" anchors the icon at its centre so that turning
            // it spins it in place; otherwise the default bottom-centre anchor applies.
            if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
                mo.anchor(0.5f, 0.5f);
            }
            mo.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory()));

            // Kept so onPlayMove can move and turn this marker during playback.
            _hmark = _gmap.addMarker(mo);
            if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
                _hmark.setRotation(rot);
            }
        }

        // node now holds the last point that was read.
        lat = node.getDouble("t");
        lng = node.getDouble("g");
        {
            // The end marker is prepared but not placed on the map
            MarkerOptions mo = new MarkerOptions();
            mo.position(new LatLng(lat, lng));
            mo.draggable(false);

            mo.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("end")));
        }

        // The camera opens on the first point at zoom 13.
        setCamera(xy, 13);
    }

    /**
     * Each call advances playback by exactly one path step.
     */
    public void onPlay() {
        onPlayMove();
    }

    /**
     * Advances the UtilsMapPath cursor by one and moves _hmark to the new point; the camera
     * follows only when setCenter() returns 0. Without a history marker nothing visible changes.
     */
    protected void onPlayMove() {
        if(_gmap == null)
            return;

        double lat, lng;
        UtilsMapPath.next();
        lat = UtilsMapPath.lat();
        lng = UtilsMapPath.lng();
        float rot = (float)UtilsMapPath.rotate();
        LatLng xy = new LatLng(lat, lng);
        if(_hmark != null) {
            if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
                _hmark.setRotation(rot);
            }
            _hmark.setPosition(xy);
            // When setCenter() returns 0, setCamera(LatLng) recentres and keeps the current zoom.
            if(UtilsMapPath.setCenter() == 0)
                setCamera(xy);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public void initTrack() {
        // For each device it adds an icon marker and a name label at lloc, stores them under tid
        // in mMarks and mTexts, and ends at zoom 15 on the current device, or on the first listed
        // device if the current one is absent.
        clear();

        LatLng xy = null;
        TreeNode lst = UtilsField.devices();
        String curtid = UtilsField.tid();
        // clear() has already run, so returning here leaves an empty map.
        if (_gmap == null)
            return;

        if (lst == null) {
            return;
        }
        for (String k : lst.enumerator(-1)) {
            TreeNode n = lst.node(k);
            TreeNode lloc = n.node("lloc");
            double lat = lloc.getDouble("lat");
            double lng = lloc.getDouble("lng");
            LatLng cxy = new LatLng(lat, lng);

            String dkey = n.get("tid");
            String dname = n.get("dev_name");
            // A fix within 0.0001 of 0,0 on both axes counts as missing and asks CmdHelper for a
            // state update, but the marker is still placed at that point.
            if (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001) {
                CmdHelper.runUpdateState();
            }

            MarkerOptions mo = new MarkerOptions();
            mo.position(cxy);
            // The snippet holds the tid and the title holds the colour string from getVeclColor;
            // updateVecl compares that title to decide whether to rebuild the icon.
            mo.snippet(dkey);
            mo.title(UtilsField.getVeclColor(n));
            mo.draggable(false);
            // The icon's bottom centre sits on the position, while the label below is anchored at
            // its top centre, so the label hangs under the icon.
            mo.anchor(0.5f, 1.0f);
            mo.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(n)));

            Marker m = _gmap.addMarker(mo);
            if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
                m.setRotation(lloc.getInt("dir"));
            }
            mMarks.put(dkey, m);

            TextPaint mPaint = new TextPaint();
            Paint p = new Paint();
            Rect bounds = new Rect();
            mPaint.setTextSize(FONT_SIZE);
            mPaint.getTextBounds(dkey, 0, dkey.length(), bounds);

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // Decoded resources are immutable, so a mutable ARGB_8888 copy is made before a Canvas
            // can draw on it.
            Bitmap bmp = BitmapFactory.decodeResource(_layout.getResources(), R.drawable.vecl_label).copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(FONT_SIZE + 1);
            // STROKE draws glyph outlines. With CENTER alignment the text is centred on x = width
            // / 2, and y = height / 2 is the baseline, so the glyphs sit just above the middle of
            // the label.
            paint.setStyle(Paint.Style.STROKE);
            // draw the device name onto the label
            canvas.drawText(dname, bmp.getWidth() / 2, bmp.getHeight() / 2, paint);

            BitmapDrawable pd = new BitmapDrawable(_layout.getResources(), bmp);
            bmp = pd.getBitmap();

            mo = new MarkerOptions();
            mo.position(cxy);
            mo.draggable(false);
            mo.anchor(0.5f, 0.0f);
            // The label's snippet holds the device name, which updateVecl compares to redraw the
            // label only when the name changes.
            mo.snippet(dname);
            mo.icon(BitmapDescriptorFactory.fromBitmap(bmp));
            m = _gmap.addMarker(mo);
            if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
                m.setRotation(lloc.getInt("dir"));
            }

            mTexts.put(dkey, m);

            // The first device sets the target, and the current device overrides it wherever it
            // appears in the list.
            if (dkey.equals(curtid) || xy == null) {
                xy = cxy;
            }
        }
        if (xy != null) {
            setCamera(xy, 15);
        }
    }
    /**
     * Refreshing locations means repositioning the vehicle markers.
     */
    public void updateLocation() {
        updateVecl();
    }

    /**
     * Moves the existing markers to each device's new fix without rebuilding the scene. The camera
     * keeps its zoom and goes to the last device in the loop that qualified as a target.
     */
    public void updateVecl() {
        LatLng xy = null;
        String curtid = UtilsField.tid();
        if (_gmap == null)
            return;

        TreeNode lst = UtilsField.devices();
        if (lst != null) {
            for (String k : lst.enumerator(-1)) {
                TreeNode n = lst.node(k);
                TreeNode lloc = n.node("lloc");
                String dkey = n.get("tid");
                double lat = lloc.getDouble("lat");
                double lng = lloc.getDouble("lng");

                // Both coordinates must exceed 0.001 in magnitude; a latitude of 0.0005 falls to
                // the else branch, which can still pick that point as the camera target.
                if (Math.abs(lat) > 0.001 && Math.abs(lng) > 0.001) {
                    LatLng cxy = new LatLng(lat, lng);
                    dkey = n.get("tid");
                    String dname = n.get("dev_name");

                    // Only devices that already have a marker under their tid are moved; a label
                    // is expected in mTexts under the same tid.
                    Marker m = mMarks.get(dkey);
                    if (m != null) {
                        Marker mt = mTexts.get(dkey);
                        mt.setPosition(cxy);
                        m.setPosition(cxy);

                        // The icon is rebuilt only when the colour string differs from the title
                        // stored at creation.
                        if (!m.getTitle().equals(UtilsField.getVeclColor(n))) {
                            m.setIcon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(n)));
                        }
                        if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                            m.setRotation(lloc.getInt("dir"));
                            mt.setRotation(lloc.getInt("dir"));
                        }

                        // The label bitmap is redrawn only when the name differs from the label's
                        // snippet.
                        if (!mt.getSnippet().equals(dname)) {
                            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                            Bitmap bmp = BitmapFactory.decodeResource(_layout.getResources(), R.drawable.vecl_label).copy(Bitmap.Config.ARGB_8888, true);
                            Canvas canvas = new Canvas(bmp);
                            Paint paint = new Paint();
                            paint.setColor(Color.BLUE);
                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setTextSize(FONT_SIZE + 1);
                            paint.setStyle(Paint.Style.STROKE);
                            // draw the device name onto the label
                            canvas.drawText(dname, bmp.getWidth() / 2, bmp.getHeight() / 2, paint);

                            BitmapDrawable pd = new BitmapDrawable(_layout.getResources(), bmp);
                            bmp = pd.getBitmap();

                            mt.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                        }

                        // For the current device, a reverse geocode runs only while no address is
                        // stored under lloc.addr.
                        if (dkey.compareTo(curtid) == 0) {
                            if (n.get("lloc.addr").isEmpty())
                                getLocalAddress(lat, lng);
                        }

                        // Other devices become the camera target only while their "ontrack" flag
                        // is "1"; the flag is reset to "0", so each setting of the flag gives one
                        // geocode and one recentre.
                        if (!dkey.equals(curtid)) {
                            if(!n.get("ontrack").equals("1"))
                                continue;

                            n.set("ontrack", "0");
                            getLocalAddress(lat, lng);
                        }
                        // Reached for the current device and for a flagged device; a later device
                        // in the loop overrides an earlier one.
                        xy = cxy;
                    }
                } else {
                    // Without a usable fix, the current device or a flagged device can still
                    // become the camera target at its raw coordinates.
                    if(dkey.equals(curtid))
                        xy = new LatLng(lat, lng);
                    else if(n.get("ontrack").equals("1")) {
                        xy = new LatLng(lat, lng);
                        n.set("ontrack", "0");
                    }
                }
            }
        }

        if (xy != null) {
            setCamera(xy);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public void initFlow() {
        // Flow mode puts a begin marker and the device marker at the current device's fix and
        // draws flow_plpc, a straight line from the phone position (_plat, _plng) to the device;
        // updateFlow extends the scene from there.
        clear();

        TreeNode mClick = UtilsField.curdev();
        if(_layout == null)
            return;

        if(_gmap == null)
            return;

        if(mClick == null)
            return;

        TreeNode node = mClick.node("lloc");
        // The raw strings are kept so that updateFlow can detect a change by string comparison.
        flow_lat = node.get("lat");
        flow_lng = node.get("lng");
        double lat = node.getDouble("lat");
        double lng = node.getDouble("lng");
        flow_latlng = new LatLng(lat, lng);
        MarkerOptions addMarker = new MarkerOptions();
        addMarker.position(flow_latlng);
        addMarker.draggable(false);
        addMarker.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")));
        Marker m = _gmap.addMarker(addMarker);
        // The device marker is stored as "dev" and also under its tid, so onCar and onTrack find
        // it by tid.
        mMarks.put("begin", m);

        MarkerOptions marker = new MarkerOptions();
        marker.position(flow_latlng);
        marker.draggable(false);
        marker.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(mClick)));
        Marker mark = _gmap.addMarker(marker);
        if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
            mark.setRotation(node.getInt("dir"));
        }
        // Raises the device marker 100 above the begin marker so the vehicle is drawn on top.
        mark.setZIndex(m.getZIndex() + 100.0f);
        mMarks.put("dev", mark);
        mMarks.put(mClick.get("tid"), mark);

        //构建路线
        PolylineOptions line = new PolylineOptions().width(10).color(Color.rgb(255, 0x22, 0));
        //路线开始点
        line.add(new LatLng(_plat, _plng));
        //路线结束点
        line.add(flow_latlng);
        //绘制
        flow_plpc = _gmap.addPolyline(line);
        // Centres on the device at zoom 13.
        setCamera(flow_latlng, 13);
    }

    /**
     * When the device's coordinate strings change, it adds a separate segment from the previous
     * point to the new one, so the trail builds up piece by piece. It also moves the "dev" marker,
     * reshapes flow_plpc from the phone to the new point, geocodes the new point and recentres
     * there.
     */
    public void updateFlow() {
        TreeNode mClick = UtilsField.curdev();
        if (_layout == null)
            return;

        if (_gmap == null)
            return;

        if(mClick == null)
            return;

        TreeNode node = mClick.node("lloc");
        // Change is judged on the strings, so "22.5" and "22.50" count as different positions.
        if (node.get("lat").equals(flow_lat) && node.get("lng").equals(flow_lng))
            return;
        flow_lat = node.get("lat");
        flow_lng = node.get("lng");
        double lat = node.getDouble("lat");
        double lng = node.getDouble("lng");
        LatLng latlng = new LatLng(lat, lng);

        PolylineOptions line = new PolylineOptions().width(10).color(Color.rgb(255, 0x22, 0));
        //路线结束点
        line.add(flow_latlng);
        //路线下一结束点
        line.add(latlng);
        //绘制
        _gmap.addPolyline(line);

        Marker mark = mMarks.get("dev");
        if (mark != null) {
            if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0")) {
                mark.setRotation((float)mClick.getDouble("lloc.dir"));
            }
            mark.setPosition(latlng);
        }

        // flow_latlng must hold the new point before flow_plpc is rebuilt and before the next call
        // uses it as the segment start.
        flow_latlng = latlng;
        if (flow_plpc != null) {
            //构后续路线
            List<LatLng> list = new ArrayList<LatLng>();
            //路线开始点
            list.add(new LatLng(_plat, _plng));
            //路线结束点
            list.add(flow_latlng);
            //更新
            flow_plpc.setPoints(list);
        }

        // Geocoder lookups block the calling thread until they finish.
        getLocalAddress(lat, lng);
        setCamera(latlng);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void initGeoFence() {
        // Shows the current device's marker and centres on it; the cross and circle are drawn by
        // onGeoFence, which the camera callbacks trigger in mode 5.
        clear();

        TreeNode lst = UtilsField.devices();
        String curtid = UtilsField.tid();
        if(_layout == null)
            return;

        if(_gmap == null)
            return;

        TreeNode mClick = UtilsField.curdev();
        if(mClick == null)
            return;

        {
            TreeNode node = mClick.node("lloc");
            double lat = node.getDouble("lat");
            double lng = node.getDouble("lng");
            LatLng xy = new LatLng(lat, lng);

            String deviceId = mClick.get("tid");
            String dname = mClick.get("dev_name");
            MarkerOptions mo = new MarkerOptions();
            mo.position(xy);
            mo.title(dname);
            mo.snippet(deviceId);
            mo.draggable(false);

            mo.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(mClick)));

            Marker m = _gmap.addMarker(mo);
            if(!UtilsApp.gsAppCfg().get("widget.map.config.car.rotate").equals("0") ) {
                m.setRotation(node.getInt("dir"));
            }
            mMarks.put(deviceId, m);

            // In mode 5 this camera move leads the camera callbacks to take the new target as the
            // fence centre and redraw the fence.
            setCamera(xy);
        }
    }

    /**
     * Chooses the fence centre. sd 2 forces the stored swap coordinates. sd 0, or no centre yet,
     * uses the stored values when they look set (|lat| > 1 and |lng| > 2) and the device fix
     * otherwise. Any other sd keeps centerLatLng as the caller left it. It then applies a pending
     * zoom reset and redraws the fence.
     */
    public void onGeoFence(int sd) {
        if(_gmap == null)
            return;

        double lat, lng;

        String curtid = UtilsField.tid();
        TreeNode devNode = UtilsField.curdev();

        //读取圆心的指经纬度
        if (sd == 2) {
            lat = UtilsApp.gsSwap().getFloat("geo.circle.lat");
            lng = UtilsApp.gsSwap().getFloat("geo.circle.lng");
            centerLatLng = new LatLng(lat, lng);
        } else if (sd == 0 || centerLatLng == null) {
            lat = UtilsApp.gsSwap().getFloat("geo.circle.lat");
            lng = UtilsApp.gsSwap().getFloat("geo.circle.lng");
            // Stored values of 0.5 and 113 fail the latitude test, so the centre falls back to the
            // device's fix.
            if (Math.abs(lat) > 1 && Math.abs(lng) > 2) {
                centerLatLng = new LatLng(lat, lng);
            } else if (devNode != null) {
                lat = devNode.getDouble("lloc.lat");
                lng = devNode.getDouble("lloc.lng");
                centerLatLng = new LatLng(lat, lng);
            }
        }

        // A reset flag of "1" is consumed here, so the zoom is chosen only once per request.
        String reset = UtilsApp.gsSwap().get("geo.circle.reset");
        double range = UtilsApp.gsSwap().getDouble("geo.circle.radius");
        if (reset.equals("1")) {
            UtilsApp.gsSwap().set("geo.circle.reset", "0");
            // The zoom follows the radius: 35000 gives level 8, 15000 gives 9 and 5000 gives 11.
            if (range > 40000) {
                setCamera(centerLatLng, 8);
            } else if (range > 30000) {
                setCamera(centerLatLng, 8);
            } else if (range > 12000) {
                setCamera(centerLatLng, 9);
            } else if (range > 100000) {
                setCamera(centerLatLng, 10);
            } else {
                setCamera(centerLatLng, 11);
            }
        }

        updateGeoFenceCross();
    }

    /**
     * Writes the centre back to the swap store, then builds a horizontal line through the centre,
     * a vertical line at screen middle and a circle of the configured radius around the centre.
     */
    void updateGeoFenceCross() {
        Point mid = new Point(), lft = new Point(), rgt = new Point(), top = new Point(), bot = new Point();
        Projection prProjection = _gmap.getProjection();

        LatLng xy = centerLatLng;
        double lat = xy.latitude;
        double lng = xy.longitude;
        LatLng midData = new LatLng(lat, lng);

        // Saved with six decimals so that a later onGeoFence(0) or onGeoFence(2) restores this
        // centre.
        UtilsApp.gsSwap().set("geo.circle.lat", String.format("%.6f", midData.latitude));
        UtilsApp.gsSwap().set("geo.circle.lng", String.format("%.6f", midData.longitude));

        // Screen points come from ConfigActivity's width and app height. With 1080 by 1920: left
        // (54, 960), right (1026, 960), top (540, 474), bottom (540, 1446), since 0.45 × 1080 =
        // 486.
        lft.x = (int) (ConfigActivity._width * 0.05);
        lft.y = (int) (ConfigActivity.appheight() * 0.5);
        rgt.x = (int) (ConfigActivity._width * 0.95);
        rgt.y = (int) (ConfigActivity.appheight() * 0.5);
        top.x = (int) (ConfigActivity._width * 0.5);
        top.y = (int) (ConfigActivity.appheight() * 0.5 - ConfigActivity._width * 0.45);
        bot.x = (int) (ConfigActivity._width * 0.5);
        bot.y = (int) (ConfigActivity.appheight() * 0.5 + ConfigActivity._width * 0.45);
        mid.x = (int) (ConfigActivity._width * 0.5);
        mid.y = (int) (ConfigActivity.appheight() * 0.5);

        List<LatLng> polygon = new ArrayList<LatLng>();
        List<LatLng> polygon2 = new ArrayList<LatLng>();

        LatLng pl = prProjection.fromScreenLocation(lft);
        LatLng pr = prProjection.fromScreenLocation(rgt);
        LatLng pm = centerLatLng;
        LatLng pt = prProjection.fromScreenLocation(top);
        LatLng pb = prProjection.fromScreenLocation(bot);

        // The horizontal line uses the centre's latitude with the projected left and right
        // longitudes, so it passes through the centre; the vertical line uses the projected top
        // and bottom points directly.
        polygon.add(new LatLng(lat, pl.longitude));
        polygon.add(pm);
        polygon.add(new LatLng(lat, pr.longitude));
        polygon2.add(pt);
        polygon2.add(pb);

        // Cross and circle widths are configured in dp and converted to pixels for the map.
        int cw = DensityUtil.dip2px(_layout.getContext(), UtilsApp.gsAppCfg().getInt("widget.map.config.geofence.cross.width"));
        int rw = DensityUtil.dip2px(_layout.getContext(), UtilsApp.gsAppCfg().getInt("widget.map.config.geofence.circle.width"));
        // The circle radius is taken in metres.
        int range = (int)UtilsApp.gsSwap().getInt("geo.circle.radius");

        // The previous cross and circle are removed, so the overlays are recreated on each call
        // with the current colours and widths.
        if(this.polygon != null) {
            this.polygon.remove();
            this.polygon2.remove();
            circle.remove();
            this.polygon = null;
        }

        if (this.polygon == null) {
            this.polygon = _gmap.addPolyline(new PolylineOptions().addAll(polygon).width(cw).color(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.cross.color"))));
            this.polygon2 = _gmap.addPolyline(new PolylineOptions().addAll(polygon2).width(cw).color(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.cross.color"))));
            circle = _gmap.addCircle(new CircleOptions().center(pm).radius(range).fillColor(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.circle.fill.color"))).strokeColor(DensityUtil.getArgb(UtilsApp.gsAppCfg().get("widget.map.config.geofence.circle.stroke.color"))).strokeWidth(rw));
        } else {
            this.polygon.setPoints(polygon);
            this.polygon2.setPoints(polygon2);
            this.circle.setRadius(range);
            this.circle.setCenter(pm);
        }
    }

    /**
     * Line from the phone to the device in flow mode, reshaped by updateFlow.
     */
    Polyline flow_plpc;
    /**
     * The geofence circle and its two cross lines, replaced on each updateGeoFenceCross call.
     */
    Circle circle;

    Polyline polygon;
    Polyline polygon2;

    String flow_lat;
    String flow_lng;
    LatLng flow_latlng;

    GoogleMap _gmap;
    /**
     * Geofence centre, set by onGeoFence and by the camera callbacks.
     */
    LatLng centerLatLng;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Refreshes _plat/_plng from the fused provider's last fix when available, then centres on the
     * phone while keeping the zoom if both coordinates exceed 0.001 in magnitude; otherwise it
     * stores force in _lphone.
     */
    public void onPhone(boolean force) {
        // Before onCreate builds the client, or before it connects, there is no location (asking
        // an unconnected client throws); with none, the previous _plat and _plng are kept.
        Location mLocation = mGoogleApiClient != null && mGoogleApiClient.isConnected()
                ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
        if (mLocation != null) {
            _plat = mLocation.getLatitude();
            _plng = mLocation.getLongitude();
        }
        // setCamera needs a map; clear() calls this only after checking _gmap.
        if (Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001) {
            setCamera(_plat, _plng);
        } else {
            _lphone = force;
        }
    }

    //地图上某个车
    public void onCar() {
        // Centres on the current device's marker and keeps the zoom; it does nothing when that tid
        // has no marker.
        String curtid = UtilsField.tid();
        if (_gmap == null)
            return;

        Marker m = mMarks.get(curtid);
        if (m != null) {
            setCamera(m.getPosition());
        }
    }

    //地图跟踪
    public void onTrack(boolean a) {
        // The flag argument is not read; this only selects the current device's marker as
        // _curMark.
        String curtid = UtilsField.tid();
        if (_gmap == null)
            return;

        // _curMark is then the marker whose info window the click handlers hide.
        _curMark = mMarks.get(curtid);
    }

    //卫星
    public void setSatellite(boolean a) {
        // Switches between satellite and normal map types; it is ignored until the map exists.
        if (_gmap == null)
            return;

        if (a)
            _gmap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else
            _gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void setTraffic(boolean a) {
        if (_gmap == null)
            return;

        _gmap.setTrafficEnabled(a);
    }

    /**
     * Label text is drawn at FONT_SIZE + 1, which is 26 px.
     */
    private final static int FONT_SIZE = 25;
    private final static int TITLE_MARGIN = 3;

    /**
     * Last selected marker, set by onTrack and onMarkerClick and cleared by onMapClick.
     */
    private Marker _curMark;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on the mode and update methods can act on the map.
        _gmap = googleMap;

        _gmap.setOnMyLocationButtonClickListener(this);
        _gmap.setOnMapClickListener(this);
        _gmap.setOnMarkerClickListener(this);
        _gmap.setOnCameraIdleListener(this);
        _gmap.setOnCameraMoveListener(this);
        _gmap.setOnMyLocationChangeListener(this);

        // Check if the permissions is granted or not
        if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, a request with code 100 goes to the top activity and the
            // my-location layer stays off here.
            PermissionUtils.requestPermission(ConfigActivity.topActivity(), 100, Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else {
            if (_gmap != null)
                _gmap.setMyLocationEnabled(true);
        }

        // The built-in location button is hidden; recentring on the phone goes through onPhone.
        _gmap.getUiSettings().setMyLocationButtonEnabled(false);

        // Builds the scene for the mode stored before the map was ready.
        initMode();
    }

    void initNavi() {
    }

    private Geocoder geocoderSearch;

    /**
     * Lazily creates one Geocoder, looks up a single address and passes address, city (locality
     * followed by sublocality) and province to _mapevt. Any exception, including a failed network
     * lookup, is printed and dropped.
     */
    public void getLocalAddress(double latitude, double longitude) {
        // 定义Geo搜索类
        if(geocoderSearch == null)
            geocoderSearch = new Geocoder(ConfigActivity.topActivity());

        try {
            List<Address> addresses =geocoderSearch.getFromLocation(latitude, longitude,1);
            // An empty result or a missing listener delivers nothing.
            if (addresses.size() > 0 && _mapevt != null)
            {
                TreeNode loc = new TreeNode();

                loc.set("addr", addresses.get(0).getAddressLine(0));
                loc.set("city", addresses.get(0).getLocality() + addresses.get(0).getSubLocality());
                loc.set("province", addresses.get(0).getAdminArea());

                _mapevt.OnGetAddress(loc);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Marker moved by onPlayMove during history playback.
     */
    private Marker _hmark;
    /**
     * Number of path points initHistory drew.
     */
    private int _hcount;
    /**
     * Highest speed seen while drawing the history path.
     */
    private int _maxspd;

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // In tracking mode the click is consumed: the previous selection's info window is hidden,
        // the marker is recorded, its tid is reported, and returning true stops the map's default
        // centring and info window.
        if(_curMode == 1 || _curMode == 1) {
            // Device markers carry the tid in their snippet and labels carry the name, so only a
            // device marker is found in mMarks here.
            if(_curMark != null && mMarks.get(_curMark.getSnippet()) != null)
                _curMark.hideInfoWindow();
            _curMark = marker;
            if (null != _mapevt) {
                TreeNode n = new TreeNode();
                // Label clicks report the tid as well, through markerTid.
                n.set("tid", markerTid(marker));
                _mapevt.OnMarkClick(n);
            }
            marker.hideInfoWindow();
            return true;
        }
        return false;
    }

    /**
     * Scans mTexts for the clicked label; e.g. a label stored under "A1" with snippet "Truck 1"
     * yields "A1". Other markers fall back to their snippet, which holds the tid for device
     * markers.
     */
    private String markerTid(Marker marker) {
        for (Map.Entry<String, Marker> e : mTexts.entrySet()) {
            if (e.getValue().equals(marker))
                return e.getKey();
        }
        return marker.getSnippet();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // In tracking mode a map click is reported with no payload and the selection is dropped.
        if(_curMode == 1 || _curMode == 1) {
            if (null != _mapevt)
                _mapevt.OnMapClick(null);

            // The info window is hidden only when the selection is a device marker found in
            // mMarks.
            if(_curMark != null && mMarks.get(_curMark.getSnippet()) != null) {
                _curMark.hideInfoWindow();
                _curMark = null;
            } else {
                _curMark = null;
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // In geofence mode the fence centre follows the camera target; sd 1 keeps that centre
        // instead of reading the stored one.
        if (_curMode == 5) {
            centerLatLng = _gmap.getCameraPosition().target;
            onGeoFence(1);
        }
    }

    @Override
    public void onCameraMove() {
        // During a drag the fence is rebuilt on every move callback, so the cross and circle track
        // the map centre continuously.
        if (_curMode == 5) {
            centerLatLng = _gmap.getCameraPosition().target;
            onGeoFence(1);
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Keeps the phone position used by onPhone and as the start of the flow lines.
        _plng = location.getLongitude();
        _plat = location.getLatitude();
    }
}
