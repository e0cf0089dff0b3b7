/*
 * Stand-in for the Mapbox Navigation UI SDK, written for this project: draws the routes it is
 * given as polylines on the map it is given, the primary one on top in blue and the alternatives
 * in grey. Tapping near an alternative makes it the primary route and tells the listener.
 */
package com.mapbox.services.android.navigation.ui.v5.route;

import android.graphics.Color;
import android.graphics.PointF;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public class NavigationMapRoute {

    private final MapboxMap mapboxMap;
    private final float density;
    private final List<DirectionsRoute> routes = new ArrayList<>();
    private final List<List<LatLng>> lines = new ArrayList<>();
    private final List<Polyline> drawn = new ArrayList<>();
    private int primary;
    private OnRouteSelectionChangeListener listener;

    public NavigationMapRoute(MapView mapView, MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        this.density = mapView.getResources().getDisplayMetrics().density;
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    public void setOnRouteSelectionChangeListener(OnRouteSelectionChangeListener listener) {
        this.listener = listener;
    }

    public void addRoutes(List<? extends DirectionsRoute> directionsRoutes) {
        routes.clear();
        lines.clear();
        for (DirectionsRoute route : directionsRoutes) {
            List<LatLng> line = new ArrayList<>();
            if (route.geometry() != null) {
                for (Point p : LineString.fromPolyline(route.geometry(), Constants.PRECISION_6).coordinates())
                    line.add(new LatLng(p.latitude(), p.longitude()));
            }
            routes.add(route);
            lines.add(line);
        }
        primary = 0;
        draw();
    }

    /**
     * Each route becomes a plain Polyline annotation with a fixed colour and width; the real
     * NavigationMapRoute draws through style layers, with traffic colours on the primary route.
     */
    private void draw() {
        for (Polyline p : drawn)
            mapboxMap.removePolyline(p);
        drawn.clear();
        for (int i = 0; i < lines.size(); i++) {
            if (i != primary)
                drawn.add(mapboxMap.addPolyline(new PolylineOptions().addAll(lines.get(i))
                        .color(Color.rgb(140, 150, 160)).width(5)));
        }
        if (primary < lines.size())
            drawn.add(mapboxMap.addPolyline(new PolylineOptions().addAll(lines.get(primary))
                    .color(Color.rgb(33, 150, 243)).width(6)));
    }

    private boolean onMapClick(LatLng point) {
        if (routes.size() < 2)
            return false;
        PointF tap = mapboxMap.getProjection().toScreenLocation(point);
        float best = 24 * density;
        int chosen = -1;
        for (int i = 0; i < lines.size(); i++) {
            for (LatLng p : lines.get(i)) {
                PointF s = mapboxMap.getProjection().toScreenLocation(p);
                float d = (float) Math.hypot(s.x - tap.x, s.y - tap.y);
                if (d < best) {
                    best = d;
                    chosen = i;
                }
            }
        }
        if (chosen < 0 || chosen == primary)
            return false;
        primary = chosen;
        draw();
        if (listener != null)
            listener.onNewPrimaryRouteSelected(routes.get(primary));
        return true;
    }
}
