/*
 * Stand-in for the Mapbox Maps SDK, written for this project: how the device's location is drawn.
 */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int NORMAL = 18;
    public static final int COMPASS = 4;
    public static final int GPS = 8;

    private RenderMode() {
    }
}
