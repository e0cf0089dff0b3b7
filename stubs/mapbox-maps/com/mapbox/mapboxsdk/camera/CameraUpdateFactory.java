/*
 * Stand-in for the Mapbox Maps SDK, written for this project: makes camera changes. Fields of a
 * CameraPosition left unset (negative, or a null target) keep the current value.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return current -> new CameraPosition(
                position.target != null ? position.target : current.target,
                position.zoom >= 0 ? position.zoom : current.zoom,
                position.tilt >= 0 ? position.tilt : current.tilt,
                position.bearing >= 0 ? position.bearing : current.bearing);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return newCameraPosition(new CameraPosition(latLng, zoom, -1, -1));
    }
}
