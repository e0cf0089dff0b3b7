/*
 * Stand-in for the Mapbox Maps SDK, written for this project: a map style, named by its URL, with
 * the sources and layers the code adds to it. No style is downloaded; the map is drawn plain.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Runnable onChange;

    Style(Builder builder, Runnable onChange) {
        this.uri = builder.uri;
        this.onChange = onChange;
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
        source.setOnChange(onChange);
        onChange.run();
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        return (T) sources.get(sourceId);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
        onChange.run();
    }

    /** Adds the layer under the named one, or on top when there is no layer of that name. */
    public void addLayerBelow(Layer layer, String below) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                layers.add(i, layer);
                onChange.run();
                return;
            }
        }
        addLayer(layer);
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public static class Builder {
        private String uri;

        public Builder fromUrl(String url) {
            this.uri = url;
            return this;
        }
    }
}
