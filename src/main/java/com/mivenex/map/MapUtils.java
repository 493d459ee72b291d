/*
 * Static map helpers: getMapView builds and initialises the map view, ignoring the requested type
 * and using GoogleMapImp, while getDistance, outOfChina and the transform functions do coordinate
 * math in degrees. transformLat and transformLon are polynomial-plus-sine series that
 * transform2Mars evaluates on offsets from 105°E and 35°N, then scales to degrees with the
 * ellipsoid constants a and ee.
 */
package com.mivenex.map;

import android.view.View;

import com.mivenex.Utils.MyApplication;

public class MapUtils {
	public static final double ee = 0.00669342162296594323;// 椭球的第一偏心率平方
	public static final double a = 6378245d;// 椭球的长半轴
	public static final double pi = 3.14159265358979324; // 圆的周长与直径的比值
	public static final double x_pi = pi * 3000.0 / 180.0; // 常量 (PI*3000)/180
	private static double EARTH_RADIUS = 6378.137;
	private static IMap   _map;
	private static String _maptype = "undefine";
	private static MyApplication app;
	private static MapUtils instance;

	public static IMap getMapView(String type, View view) {
	    _maptype = "google";
	    IMap map = new GoogleMapImp();
	    map.init(view);
	    
	    return map;
	}
	private static void clean() {
	    // Releases the map before dropping the reference; does nothing when none is held.
	    if(_map != null) {
	    	_map.release();
	        _map = null;
	    }
	}

	// transformlat
	public static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0* y + 0.2* y* y + 0.1* x* y
				+ 0.2* Math.sqrt(Math.abs(x));
		ret += (20.0* Math.sin(6.0* x* pi) + 20.0* Math.sin(2.0* x* pi)) * 2.0 / 3.0;
		ret += (20.0* Math.sin(y* pi) + 40.0* Math.sin(y / 3.0* pi)) * 2.0 / 3.0;
		ret += (160.0* Math.sin(y / 12.0* pi) + 320* Math.sin(y* pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	public static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0* y + 0.1* x* x + 0.1* x* y + 0.1* Math.sqrt(Math.abs(x));
		ret += (20.0* Math.sin(6.0* x* pi) + 20.0* Math.sin(2.0* x* pi)) * 2.0 / 3.0;
		ret += (20.0* Math.sin(x* pi) + 40.0* Math.sin(x / 3.0* pi)) * 2.0 / 3.0;
		ret += (150.0* Math.sin(x / 12.0* pi) + 300.0* Math.sin(x / 30.0* pi)) * 2.0 / 3.0;
		return ret;
	}

	public static void transform2Mars(double lat, double lon, double wgLat, double wgLon) {
		double dLat, dLon;
		if (outOfChina(lat, lon)) {
			wgLat = lat;
			wgLon = lon;
			return;
		}
		dLat = transformLat(lon - 105.0, lat - 35.0);
		dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0* pi;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic* magic;
		double sqrtMagic = Math.sqrt(magic);
		// Degrees per metre of latitude is 180/(M·pi), with M = a(1-ee)/(1-ee·sin²lat)^1.5 the
		// meridian radius of curvature; magic·sqrtMagic is that 1.5 power.
		dLat = (dLat* 180.0) / ((a* (1 - ee)) / (magic * sqrtMagic) * pi);
		// Longitude uses the parallel's radius, a/sqrt(1-ee·sin²lat)·cos(lat), instead.
		dLon = (dLon * 180.0) / (a/sqrtMagic*Math.cos(radLat)*pi);
	}

	/* 根据经纬度计算距离 */
	private static double getRadian(double d) {
		return d* pi / 180.0;
	}

	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = getRadian(lat1);
		double radLat2 = getRadian(lat2);
		double a = radLat1 - radLat2;
		double b = getRadian(lng1) - getRadian(lng2);
		// Haversine formula giving the central angle in radians; e.g. two points one degree of
		// latitude apart give 0.017453 rad, which times 6378.137 km is about 111.32 km, returned
		// as about 111319 m.
		double s = 2* Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)* Math.pow(Math.sin(b / 2), 2)));
		s = s* EARTH_RADIUS;
		s = s * 1000;
		return s;
	}
	
	public static boolean outOfChina(double lat, double lon) {
		// Bounds are inclusive: a longitude of exactly 72.004 counts as inside.
		if (lon < 72.004 || lon > 137.8347)
			return true;
		if (lat < 0.8293 || lat > 55.8271)
			return true;
		return false;
	}

	public static MapUtils getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null) {
			instance = new MapUtils();
		}
		return instance;
	}
	
	public static String getMapType() {
		return "google";
	}

}
