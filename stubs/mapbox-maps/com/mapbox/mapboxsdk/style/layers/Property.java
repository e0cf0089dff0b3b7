/*
 * Stand-in for the Mapbox Maps SDK, written for this project: property values the code names.
 */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String LINE_JOIN_ROUND = "round";

    private Property() {
    }
}
