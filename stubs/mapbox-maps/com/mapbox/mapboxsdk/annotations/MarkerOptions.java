/*
 * Stand-in for the Mapbox Maps SDK, written for this project: what a new marker looks like.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {

    private LatLng position;
    private Icon icon;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions setTitle(String title) {
        return title(title);
    }

    public MarkerOptions setSnippet(String snippet) {
        return snippet(snippet);
    }

    public LatLng getPosition() {
        return position;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * A marker without a position is made here; the Mapbox SDK's getMarker throws
     * InvalidMarkerPositionException instead.
     */
    public Marker getMarker() {
        return new Marker(this);
    }
}
