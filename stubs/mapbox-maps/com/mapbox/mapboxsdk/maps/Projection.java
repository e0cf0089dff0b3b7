/*
 * Stand-in for the Mapbox Maps SDK, written for this project: turns map coordinates into screen
 * pixels and back, in Web Mercator around the camera's target (tilt and bearing are not drawn).
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Maps points as flat Web Mercator offsets from the view's centre at the camera's zoom; unlike the
 * Mapbox SDK, whose projection follows the camera's tilt and bearing, a tilted or rotated camera
 * gives the same points here.
 */
public class Projection {

    private static final double MAX_LAT = 85.05112878;
    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    double worldSize(double zoom) {
        return 512.0 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double lat = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double ws = worldSize(camera.zoom);
        float sx = (float) (mapView.getWidth() / 2.0 + x(location.getLongitude(), ws) - x(camera.target.getLongitude(), ws));
        float sy = (float) (mapView.getHeight() / 2.0 + y(location.getLatitude(), ws) - y(camera.target.getLatitude(), ws));
        return new PointF(sx, sy);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double ws = worldSize(camera.zoom);
        double px = x(camera.target.getLongitude(), ws) + point.x - mapView.getWidth() / 2.0;
        double py = y(camera.target.getLatitude(), ws) + point.y - mapView.getHeight() / 2.0;
        double longitude = px / ws * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * py / ws);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        return new LatLng(latitude, longitude);
    }
}
