/*
 * Stand-in for the Mapbox Maps SDK, written for this project: a change of camera.
 */
package com.mapbox.mapboxsdk.camera;

public interface CameraUpdate {

    /** The new camera, from the current one. */
    CameraPosition getCameraPosition(CameraPosition current);
}
