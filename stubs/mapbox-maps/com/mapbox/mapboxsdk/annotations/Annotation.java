/*
 * Stand-in for the Mapbox Maps SDK, written for this project: something drawn on a MapboxMap,
 * which it can be removed from.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation {

    private static long nextId;
    private final long id = nextId++;
    private MapboxMap mapboxMap;

    public long getId() {
        return id;
    }

    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    protected MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    public void remove() {
        if (mapboxMap != null)
            mapboxMap.removeAnnotation(this);
    }

    protected void update() {
        if (mapboxMap != null)
            mapboxMap.invalidate();
    }
}
