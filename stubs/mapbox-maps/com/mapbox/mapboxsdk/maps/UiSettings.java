/*
 * Stand-in for the Mapbox Maps SDK, written for this project: settings of the map's controls.
 * No compass is drawn here, so its margins are only kept.
 */
package com.mapbox.mapboxsdk.maps;

public class UiSettings {

    private final int[] compassMargins = new int[4];

    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }
}
