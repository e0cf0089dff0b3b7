/*
 * Stand-in for the Mapbox Maps SDK, written for this project: GeoJSON geometries for the layers
 * to draw.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {

    private List<Geometry> geometries = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(Geometry geometry) {
        geometries = geometry != null ? Collections.singletonList(geometry) : Collections.<Geometry>emptyList();
        changed();
    }

    /**
     * Keeps only the geometries. Feature properties are dropped, and so are features without a
     * geometry, whereas the real source keeps whole features.
     */
    public void setGeoJson(FeatureCollection collection) {
        List<Geometry> list = new ArrayList<>();
        if (collection != null && collection.features() != null) {
            for (Feature f : collection.features()) {
                if (f.geometry() != null)
                    list.add(f.geometry());
            }
        }
        geometries = list;
        changed();
    }

    public List<Geometry> getGeometries() {
        return geometries;
    }
}
