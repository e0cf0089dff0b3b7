/*
 * Stand-in for the Mapbox Maps SDK, written for this project: a layer of a Style, drawing the
 * data of one source with the properties it is given.
 */
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new HashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values)
            properties.put(v.name, v.value);
    }

    /** A property's value, or the fallback when it is not set. */
    public Object getProperty(String name, Object fallback) {
        Object value = properties.get(name);
        return value != null ? value : fallback;
    }
}
