/*
 * Stand-in for the Mapbox Maps SDK, written for this project: the map of a MapView. It keeps the
 * markers, polylines, camera, style (with its sources and layers) and location component the code
 * gives it, calls back setStyle/getStyle once the style is set, and hands taps on the map to the
 * click listeners. The MapView draws what it holds.
 */
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleListeners = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 1, 0, 0);
    private Style style;
    private boolean styleLoaded;
    private Marker selectedMarker;
    private InfoWindowAdapter infoWindowAdapter;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
        this.locationComponent = new LocationComponent(this);
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        final Style newStyle = new Style(builder, this::invalidate);
        style = newStyle;
        styleLoaded = false;
        if (callback != null)
            styleListeners.add(0, callback);
        handler.post(() -> {
            if (style != newStyle)
                return;
            styleLoaded = true;
            List<Style.OnStyleLoaded> pending = new ArrayList<>(styleListeners);
            styleListeners.clear();
            for (Style.OnStyleLoaded l : pending)
                l.onStyleLoaded(newStyle);
            invalidate();
        });
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null && styleLoaded)
            callback.onStyleLoaded(style);
        else
            styleListeners.add(callback);
    }

    public Style getStyle() {
        return styleLoaded ? style : null;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        if (marker.getIcon() == null)
            marker.setIcon(IconFactory.getInstance(mapView.getContext()).defaultMarker());
        marker.setMapboxMap(this);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void removeMarker(Marker marker) {
        removeAnnotation(marker);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polyline.setMapboxMap(this);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        removeAnnotation(polyline);
    }

    public void removeAnnotation(Annotation annotation) {
        if (annotation == null)
            return;
        markers.remove(annotation);
        polylines.remove(annotation);
        if (annotation == selectedMarker)
            selectedMarker = null;
        annotation.setMapboxMap(null);
        invalidate();
    }

    public void removeAnnotations() {
        for (Marker m : markers)
            m.setMapboxMap(null);
        for (Polyline p : polylines)
            p.setMapboxMap(null);
        markers.clear();
        polylines.clear();
        selectedMarker = null;
        invalidate();
    }

    public void clear() {
        removeAnnotations();
    }

    /**
     * Here a null marker clears the selection. The SDK ignores a null, clears selections only
     * through its public deselectMarkers, and can keep several markers selected, which it returns
     * from getSelectedMarkers.
     */
    public void selectMarker(Marker marker) {
        if (marker != null && !markers.contains(marker))
            return;
        selectedMarker = marker;
        invalidate();
    }

    void deselectMarkers() {
        selectMarker(null);
    }

    /**
     * Only one selected marker is kept here, so only one info window can be open at a time. The
     * SDK can keep several selected markers, each with its own info window.
     */
    Marker getSelectedMarker() {
        return selectedMarker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        invalidate();
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.getCameraPosition(camera);
        invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Like the one-argument form, this jumps at once and ignores durationMs. The SDK animates over
     * the given time, or over a default duration when none is passed.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The camera that shows the whole box inside the view, less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = Math.max(1, mapView.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, mapView.getHeight() - padding[1] - padding[3]);
        double ws = projection.worldSize(0);
        double dx = Math.abs(Projection.x(bounds.longitudeEast, ws) - Projection.x(bounds.longitudeWest, ws));
        double dy = Math.abs(Projection.y(bounds.latitudeSouth, ws) - Projection.y(bounds.latitudeNorth, ws));
        double zoom = Math.min(dx > 0 ? Math.log(width / dx) / Math.log(2) : 20,
                dy > 0 ? Math.log(height / dy) / Math.log(2) : 20);
        return new CameraPosition(bounds.getCenter(), Math.max(0, Math.min(20, zoom)), camera.tilt, camera.bearing);
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    /** Redraws the MapView. */
    public void invalidate() {
        mapView.refresh();
    }

    List<Marker> markers() {
        return markers;
    }

    List<Polyline> polylines() {
        return polylines;
    }

    void dispatchClick(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) {
            if (l.onMapClick(point))
                return;
        }
    }

    void dispatchLongClick(LatLng point) {
        for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) {
            if (l.onMapLongClick(point))
                return;
        }
    }
}
