/*
 * Stand-in for Google Play services (maps), which is not served as a jar here: it keeps the
 * markers added to it, in order.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();

    /**
     * Returns void here, where Maps returns the new Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
