/*
 * Stand-in for the Mapbox Maps SDK, written for this project: shows the device's location on the
 * map. Once enabled it asks its LocationEngine (mapbox-android-core) for updates, keeps the last
 * fix for the MapView to draw and, in CameraMode.TRACKING, moves the camera to it.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private LocationEngine locationEngine;
    private boolean activated;
    private boolean enabled;
    private int renderMode = RenderMode.NORMAL;
    private int cameraMode = CameraMode.NONE;
    private Location lastLocation;
    private final LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result != null && result.getLastLocation() != null)
                forceLocationUpdate(result.getLastLocation());
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(Context context, Style style) {
        activateLocationComponent(context, style, LocationEngineProvider.getBestLocationEngine(context));
    }

    /**
     * This stub never uses the style argument, whereas the SDK draws the device's location as
     * layers it adds to that style.
     */
    public void activateLocationComponent(Context context, Style style, LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
        activated = true;
        if (enabled)
            startUpdates();
    }

    public void setLocationComponentEnabled(boolean enabled) {
        if (!activated)
            throw new IllegalStateException("The LocationComponent has to be activated first");
        this.enabled = enabled;
        if (enabled)
            startUpdates();
        else
            stopUpdates();
        mapboxMap.invalidate();
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        mapboxMap.invalidate();
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        followLocation();
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    private void forceLocationUpdate(Location location) {
        lastLocation = location;
        followLocation();
        mapboxMap.invalidate();
    }

    /**
     * The camera jumps to each fix at once here and keeps its zoom, tilt and bearing. The SDK
     * animates these moves, and a drag on the map takes it out of tracking. Here only a call to
     * setCameraMode ends tracking.
     */
    private void followLocation() {
        if (cameraMode == CameraMode.TRACKING && lastLocation != null) {
            CameraPosition camera = new CameraPosition(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), -1, -1, -1);
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    private void startUpdates() {
        if (locationEngine == null)
            return;
        try {
            locationEngine.getLastLocation(callback);
            locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(1000L).build(),
                    callback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // without the location permission there is nothing to show
        }
    }

    private void stopUpdates() {
        if (locationEngine != null)
            locationEngine.removeLocationUpdates(callback);
    }
}
