/*
 * Plays back a recorded track point by point. setPath copies the usable points of a source tree
 * into _path, records their ids in _lst in kept order, and stores each point's converted
 * coordinates and running distance. next() is then called repeatedly as a tick: it interpolates
 * between consecutive points and publishes position, heading, speed and mileage through static
 * fields that the getters read. All state is static and shared, so setPath must run before next(),
 * and any later setPath restarts playback from the first point.
 */
package com.mivenex.Utils;

import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UtilsMapPath
{
    /**
     * Default number of ticks per segment; down() also uses it as its upper bound.
     */
    static final int PLAY_DIV_NUM = 10;
    public static TreeNode _path = new TreeNode();
    /**
     * Index into _lst of the point where the current segment starts.
     */
    private static int _lstPos = 0;
    /**
     * Tick within the current segment, counting from 0 up to _div - 1.
     */
    public static int _divPos = 0;
    public static int _div = PLAY_DIV_NUM;
    public static int _speed = 0;
    public static int _tdt = 0;
    public static double _mileage = 0.0;
    public static double _lat = 0.0;
    public static double _lng = 0.0;
    public static double _mlat = 0.0;
    public static double _mlng = 0.0;
    /**
     * Each toMars call overwrites these, so callers copy them out straight after the call.
     */
    public static double _cmlat = 0.0;
    public static double _cmlng = 0.0;
    public static double _rotate = 0.0;
    public static double _rotate2 = 0.0;
    /**
     * Counts segment advances and wraps to 0 after passing 3; next() reports 1 while it is 0.
     */
    public static int _setCenter = 0;

    public static int _running = 0;

    /**
     * Ids of the kept points in playback order; pathLat and the other indexed getters look up
     * points through this list.
     */
    public static List<String> _lst = new ArrayList<String>();

    public static TreeNode path() {
        return _path;
    }

    public static void setPath(TreeNode node) {
        _div = PLAY_DIV_NUM;
        Set<String> s = node.enumerator(-14);
        _path.clear();
        _lst.clear();
        // Playback starts at half the default, 5 ticks per segment.
        _div = PLAY_DIV_NUM / 2;
        _rotate = 0;
        _divPos = 0;
        _lstPos = 0;
        _path.setType(18);
        double dlast_t = 0;
        double dlast_g= 0;
        double di = 0;
        boolean isFirst = true;
        for(String id : s){
            TreeNode k = node.node(id);
            if(isFirst) {
                dlast_t = k.getDouble("t");
                dlast_g= k.getDouble("g");
                // Leading points at (0,0) are skipped, so the first kept point is the first one
                // with a real coordinate.
                if(Math.abs(dlast_t)<0.000001 && Math.abs(dlast_g)<0.000001) continue;
                TreeNode m = _path.node(id);
                m.copy(k);
                _lst.add(id);
                di = 0;
                toMars(dlast_t, dlast_g);
                m.set("mt", ""+_cmlat);
                m.set("mg", ""+_cmlng);
                m.set("mi", "0");
                isFirst = false;
                continue;
            }

            double lat = k.getDouble("t");
            double lng = k.getDouble("g");
            // A later point is dropped if it is near (0,0) or repeats the last kept point; here
            // the longitude tolerance is ten times wider than the latitude one. A dropped point
            // leaves dlast_t/dlast_g unchanged, so each distance is measured from the last kept
            // point.
            if(Math.abs(lat)<0.00001 && Math.abs(lng)<0.00001) continue;
            if(Math.abs(dlast_t-lat)<0.000001 && Math.abs(lng-dlast_g)<0.00001) continue;
            TreeNode m = _path.node(id);
            m.copy(k);
            _lst.add(id);
            // di adds up distance from the first kept point; e.g. legs of 120.5 and 80.25 give mi
            // "200.75" on the third point. Locale.US keeps a dot as the decimal separator so the
            // text parses back as a double.
            di += MapUtils.getDistance(dlast_t, dlast_g, lat, lng);
            dlast_t = lat;
            dlast_g = lng;
            toMars(lat, lng);
            m.set("mt", ""+_cmlat);
            m.set("mg", ""+_cmlng);
            m.set("mi", String.format(Locale.US, "%.2f", di));
        }
        // Seeds the current position from the first entry of the filtered path, or zeroes
        // everything when no point survived.
        s = _path.enumerator(-14);
        _lstPos = 0;
        _divPos = 0;
        Iterator<String> t = s.iterator();
        if(t.hasNext()) {
            TreeNode m = _path.node(t.next());
            _lat = m.getDouble("t");
            _lng = m.getDouble("g");
            _rotate = m.getFloat("d");
            toMars(_lat, _lng);
            _mlat = _cmlat;
            _mlng = _cmlng;
        }
        else {
            _lat = 0.0;
            _lng = 0.0;
            _rotate = 0.0;
            _mlat = 0.0;
            _mlng = 0.0;
        }
    }

    /**
     * Jumps to point m, clamping to the last point when m is past the end; with an empty path the
     * clamp stores -1.
     */
    public static void setPos(int m) {
        if(m<_path.size()) {
            _lstPos = m;
            _divPos = 0;
        }
        else {
            _lstPos = _path.size()-1;
            _divPos = 0;
        }
    }

    public static int pos() { return _lstPos; }

    public static void setRunning(int t) { _running = t; }
    public static int running() { return _running; }

    public static int maxPos() { return _lst.size(); }

    /**
     * Adds t ticks per segment and clamps the result to 2..18; a larger _div means slower
     * playback.
     */
    public static void setSpeed(int t) {
        _div += t;
        if(_div < 2) _div = 2;
        if(_div > 18) _div = 18;
    }

    /**
     * Returns 0.0 for an index at or past the end; a negative index throws from List.get.
     */
    public static double pathLat(int idx) {
        if(idx<_lst.size()) {
            TreeNode m = _path.node(_lst.get(idx));
            return m.getDouble("t");
        }
        return 0.0;
    }

    public static double pathLng(int idx) {
        if(idx<_lst.size()) {
            TreeNode m = _path.node(_lst.get(idx));
            return m.getDouble("g");
        }
        return 0.0;
    }

    public static double pathMLat(int idx) {
        if(idx<_lst.size()) {
            TreeNode m = _path.node(_lst.get(idx));
            return m.getDouble("mt");
        }
        return 0.0;
    }

    public static double pathMLng(int idx) {
        if(idx<_lst.size()) {
            TreeNode m = _path.node(_lst.get(idx));
            return m.getDouble("mg");
        }
        return 0.0;

    }

    public static double pathRotate(int idx) {
        if(idx<_lst.size()) {
            TreeNode m = _path.node(_lst.get(idx));
            return m.getDouble("d");
        }
        return 0.0;
    }


    /**
     * Angle in degrees of the vector from (fx,fy) to (tx,ty), in the range -180 to 180; e.g. (0,0)
     * to (1,1) gives 45. next() passes latitude as x and longitude as y.
     */
    public static double getAngle(double fx, double fy, double tx, double ty) {
        double angle = 0.0;
        double dx = tx - fx;
        double dy = ty - fy;
        angle = Math.atan2(dy, dx) * 180.0 / Math.PI;
        return angle;
    }


    /**
     * Fewer ticks per segment, down to 1, so playback moves faster.
     */
    public static void up() {
        if(--_div<1) _div = 1;
    }
    /**
     * More ticks per segment, capped at PLAY_DIV_NUM; this also pulls any value above 10 set
     * through setSpeed back to 10.
     */
    public static void down() {
        if(++_div>PLAY_DIV_NUM) _div = PLAY_DIV_NUM;
    }

    /**
     * Advances playback by one tick. Returns -1 once the current point is the last one, 1 while
     * _setCenter is 0, and 0 otherwise.
     */
    public static int next() {
        if(_lst.isEmpty()) {
            _lat = 0.0;
            _lng = 0.0;
            _rotate = 0.0;
            return 0;
        }
        int ret = 0;
        // After _div ticks the segment is finished: move to the next point and count the advance
        // for _setCenter.
        ++_divPos;
        if(_divPos>=_div) {
            ++_lstPos;
            _divPos = 0;
            ++_setCenter;
        }

        // Consecutive points with the same coordinate are stepped over so that interpolation
        // always runs on a real segment. If the end is reached inside the loop, the position
        // fields keep their previous values.
        while( (_lstPos+1) < _lst.size()) {
            TreeNode o = _path.node(_lst.get(_lstPos));
            TreeNode n = _path.node(_lst.get(_lstPos + 1));
            double lat0 = o.getDouble("t");
            double lng0 = o.getDouble("g");
            double lat1 = n.getDouble("t");
            double lng1 = n.getDouble("g");
            _rotate = getAngle(lat0, lng0, lat1, lng1);
            if(Math.abs(lat0-lat1)<0.000001 && Math.abs(lng1-lng0)<0.000001) {
                ++_lstPos;
                continue;
            }
            // Linear interpolation by the tick fraction; e.g. lat0 30.0, lat1 30.5, _divPos 2 and
            // _div 5 give 30.0 + 0.5*2/5 = 30.2.
            _lat = lat0 + (lat1-lat0)*(double)_divPos/(double)_div;
            _lng = lng0 + (lng1-lng0)*(double)_divPos/(double)_div;
            _speed = o.getInt("s");
            _tdt = o.getInt("u");
            // Mileage is the running distance that setPath stored on the segment's start point;
            // text that fails to parse falls back to 0.0.
            try {
                _mileage = o.getDouble("mi");
            }
            catch (NumberFormatException e) {
                _mileage = 0.0;
            }
            toMars(_lat, _lng);
            _mlat = _cmlat;
            _mlng = _cmlng;
            break;
        }

        if(_lstPos+1>=_lst.size()) return -1;
        // _setCenter runs 1, 2, 3, 4 and wraps to 0 on the fourth advance. So 1 is returned on
        // every tick before the first advance and on every tick of the segment after each fourth
        // advance.
        if(_setCenter>3) _setCenter = 0;
        if(_setCenter==0) ret = 1;
        return ret;
    }

    public static int setCenter() {
        return _setCenter;
    }

    public static double lat() {
        return _lat;
    }
    public static double lng() {
        return _lng;
    }
    public static double mlat() {
        return _mlat;
    }
    public static int speed() {
        return _speed;
    }
    public static double mileage() {
        return _mileage;
    }
    public static int tdt() {
        return _tdt;
    }
    public static double mlng() {
        return _mlng;
    }

    public static double rotate() {
        return _rotate;
    }

    // WGS-84 坐标转换为 GCJ-02（火星坐标），结果写入 _cmlat/_cmlng
    static void toMars(double wgLat, double wgLon) {
        double tmp  = 0;
        // Outside the area MapUtils.outOfChina flags, the coordinate is returned unchanged.
        if(MapUtils.outOfChina(wgLat, wgLon)) {
            _cmlat = wgLat;
            _cmlng = wgLon;
            return;
        }
        // Offsets come from MapUtils polynomials on the coordinate shifted by (105, 35). They are
        // then divided by latitude-dependent scale factors to become degree offsets, which are
        // added to the input.
        double dLat = MapUtils.transformLat(wgLon - 105.0,
                wgLat - 35.0);
        double dLon = MapUtils.transformLon(wgLon - 105.0,
                wgLat - 35.0);
        double radLat = wgLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - 0.006693421622965943 * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / (6335552.717000426 / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (6378245.0 / sqrtMagic * Math.cos(radLat) * Math.PI);

        tmp = (wgLat + dLat);
        _cmlat = tmp;
        _cmlng = (wgLon + dLon);
    }


}
