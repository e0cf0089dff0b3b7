/*
 * Stand-in for the Mapbox Maps SDK, written for this project. The real renderer is native code
 * built for Android alone; this view draws a plain map area instead: a light background with a
 * grid of meridians and parallels, the style's line and fill layers, the polylines, the device's
 * location and the markers its MapboxMap holds, with the info window of the selected marker. It
 * can be dragged, pinched and double-tapped; a tap on a marker selects it, a tap elsewhere goes to
 * the map's click listeners, a long press to its long-click listeners.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.List;

public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private View infoWindow;
    private Marker infoWindowMarker;
    private final List<OnMapReadyCallback> waiting = new java.util.ArrayList<>();
    private boolean laidOut;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = context.getResources().getDisplayMetrics().density;
        mapboxMap = new MapboxMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker hit = markerAt(e.getX(), e.getY());
                if (hit != null) {
                    mapboxMap.selectMarker(hit);
                } else {
                    if (mapboxMap.getSelectedMarker() != null)
                        mapboxMap.deselectMarkers();
                    mapboxMap.dispatchClick(mapboxMap.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mapboxMap.dispatchLongClick(mapboxMap.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                PointF center = new PointF(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                setTarget(mapboxMap.getProjection().fromScreenLocation(center), mapboxMap.getCameraPosition().zoom);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setTarget(mapboxMap.getCameraPosition().target, Math.min(22, mapboxMap.getCameraPosition().zoom + 1));
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                double zoom = mapboxMap.getCameraPosition().zoom + Math.log(detector.getScaleFactor()) / Math.log(2);
                setTarget(mapboxMap.getCameraPosition().target, Math.max(0, Math.min(22, zoom)));
                return true;
            }
        });
    }

    private void setTarget(LatLng target, double zoom) {
        CameraPosition c = mapboxMap.getCameraPosition();
        mapboxMap.moveCamera(current -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    /** The map is ready once its view has been laid out, as a real map's surface is made then. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // This stub posts the callback to the main looper even when the map is already ready. The
        // SDK calls onMapReady at once in that case.
        if (laidOut)
            handler.post(() -> callback.onMapReady(mapboxMap));
        else
            waiting.add(callback);
    }

    /**
     * Every lifecycle hook here is empty. The SDK's MapView needs them forwarded from the host to
     * start, pause and release its renderer. It also restores the camera in onCreate from the
     * bundle that onSaveInstanceState filled.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /**
     * UiSettings is never read here, so every gesture stays on whatever its flags say, unlike the
     * SDK. Pinch and double tap also zoom about the current target here, while the SDK zooms about
     * the touched point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress())
            gestures.onTouchEvent(event);
        return true;
    }

    /** Redraws the map and puts the selected marker's info window in place. */
    void refresh() {
        Marker selected = mapboxMap.getSelectedMarker();
        if (selected != infoWindowMarker) {
            if (infoWindow != null)
                removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = selected;
            if (selected != null) {
                MapboxMap.InfoWindowAdapter adapter = mapboxMap.getInfoWindowAdapter();
                // In this stub, an adapter that returns null leaves the marker with no window. The
                // SDK falls back to its default info window then.
                infoWindow = adapter != null ? adapter.getInfoWindow(selected) : defaultInfoWindow(selected);
                if (infoWindow != null) {
                    if (infoWindow.getParent() instanceof android.view.ViewGroup)
                        ((android.view.ViewGroup) infoWindow.getParent()).removeView(infoWindow);
                    addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
        }
        requestLayout();
        invalidate();
    }

    private View defaultInfoWindow(Marker marker) {
        if (marker.getTitle() == null && marker.getSnippet() == null)
            return null;
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * density);
        box.setPadding(pad, pad, pad, pad);
        if (marker.getTitle() != null) {
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            box.addView(title);
        }
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            box.addView(snippet);
        }
        return box;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            laidOut = true;
            for (OnMapReadyCallback callback : waiting)
                handler.post(() -> callback.onMapReady(mapboxMap));
            waiting.clear();
        }
        if (infoWindow != null && infoWindowMarker != null && infoWindowMarker.getPosition() != null) {
            PointF p = mapboxMap.getProjection().toScreenLocation(infoWindowMarker.getPosition());
            int iconHeight = infoWindowMarker.getIcon() != null ? infoWindowMarker.getIcon().getBitmap().getHeight() : 0;
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int x = (int) (p.x - w / 2f);
            int y = (int) (p.y - iconHeight - h);
            infoWindow.layout(x, y, x + w, y + h);
        }
    }

    private Marker markerAt(float x, float y) {
        List<Marker> markers = mapboxMap.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (m.getPosition() == null)
                continue;
            PointF p = mapboxMap.getProjection().toScreenLocation(m.getPosition());
            Bitmap b = m.getIcon() != null ? m.getIcon().getBitmap() : null;
            float w = Math.max(b != null ? b.getWidth() : 0, 24 * density);
            float h = Math.max(b != null ? b.getHeight() : 0, 24 * density);
            if (x >= p.x - w / 2 && x <= p.x + w / 2 && y >= p.y - h && y <= p.y)
                return m;
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(238, 236, 228));
        drawGrid(canvas);
        Style style = mapboxMap.getStyle();
        if (style != null) {
            for (Layer layer : style.getLayers())
                drawLayer(canvas, style, layer);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : mapboxMap.polylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth() * density);
            canvas.drawPath(path(line.getPoints(), false), paint);
        }
        drawLocation(canvas);
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : mapboxMap.markers()) {
            if (m.getPosition() == null || m.getIcon() == null)
                continue;
            PointF p = mapboxMap.getProjection().toScreenLocation(m.getPosition());
            Bitmap b = m.getIcon().getBitmap();
            canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight(), paint);
        }
    }

    private void drawGrid(Canvas canvas) {
        double zoom = mapboxMap.getCameraPosition().zoom;
        double step = 360.0 / Math.pow(2, Math.max(0, Math.floor(zoom)) + 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(215, 212, 200));
        Projection projection = mapboxMap.getProjection();
        LatLng topLeft = projection.fromScreenLocation(new PointF(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new PointF(getWidth(), getHeight()));
        double lngStart = Math.floor(topLeft.getLongitude() / step) * step;
        for (double lng = lngStart; lng <= bottomRight.getLongitude() && lng - lngStart < 360; lng += step) {
            float x = projection.toScreenLocation(new LatLng(0, lng)).x;
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        double latStart = Math.floor(bottomRight.getLatitude() / step) * step;
        for (double lat = latStart; lat <= topLeft.getLatitude() && lat - latStart < 180; lat += step) {
            float y = projection.toScreenLocation(new LatLng(lat, 0)).y;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    private void drawLayer(Canvas canvas, Style style, Layer layer) {
        Source source = style.getSourceAs(layer.getSourceId());
        if (!(source instanceof GeoJsonSource))
            return;
        boolean fill = layer instanceof FillLayer;
        // This stub draws only fill and line layers over GeoJSON sources and skips everything
        // else. The SDK also renders symbol, circle and other layer types, vector and raster
        // sources, and the base map of the style.
        if (!fill && !(layer instanceof LineLayer))
            return;
        int color = ((Number) layer.getProperty(fill ? "fill-color" : "line-color", Color.BLACK)).intValue();
        float opacity = ((Number) layer.getProperty(fill ? "fill-opacity" : "line-opacity", 1f)).floatValue();
        paint.setColor(color);
        paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, opacity))));
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(((Number) layer.getProperty("line-width", 1f)).floatValue() * density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Geometry g : ((GeoJsonSource) source).getGeometries()) {
            if (g instanceof LineString) {
                canvas.drawPath(path(latLngs(((LineString) g).coordinates()), fill), paint);
            } else if (g instanceof MultiLineString) {
                for (List<Point> line : ((MultiLineString) g).coordinates())
                    canvas.drawPath(path(latLngs(line), fill), paint);
            } else if (g instanceof Polygon) {
                for (List<Point> ring : ((Polygon) g).coordinates())
                    canvas.drawPath(path(latLngs(ring), true), paint);
            } else if (g instanceof MultiPolygon) {
                for (List<List<Point>> polygon : ((MultiPolygon) g).coordinates())
                    for (List<Point> ring : polygon)
                        canvas.drawPath(path(latLngs(ring), true), paint);
            }
        }
        paint.setAlpha(255);
    }

    private static List<LatLng> latLngs(List<Point> points) {
        List<LatLng> list = new java.util.ArrayList<>();
        for (Point p : points)
            list.add(new LatLng(p.latitude(), p.longitude()));
        return list;
    }

    private Path path(List<LatLng> points, boolean close) {
        Path path = new Path();
        Projection projection = mapboxMap.getProjection();
        for (int i = 0; i < points.size(); i++) {
            PointF p = projection.toScreenLocation(points.get(i));
            if (i == 0)
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        if (close)
            path.close();
        return path;
    }

    /**
     * The render mode is never read here, so a plain dot is drawn in every mode. The SDK draws a
     * bearing arrow in COMPASS and GPS modes, plus an accuracy ring.
     */
    private void drawLocation(Canvas canvas) {
        if (!mapboxMap.getLocationComponent().isLocationComponentEnabled())
            return;
        Location location = mapboxMap.getLocationComponent().getLastKnownLocation();
        if (location == null)
            return;
        PointF p = mapboxMap.getProjection().toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, 9 * density, paint);
        paint.setColor(Color.rgb(30, 136, 229));
        canvas.drawCircle(p.x, p.y, 6 * density, paint);
    }
}
