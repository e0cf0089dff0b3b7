/*
 * Stand-in for the Mapbox Maps SDK, written for this project: data a Style's layers draw.
 */
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;
    private Runnable onChange;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Set by the Style the source is added to, so that the map is redrawn when the data change. */
    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    protected void changed() {
        if (onChange != null)
            onChange.run();
    }
}
