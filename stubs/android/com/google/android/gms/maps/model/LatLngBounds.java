/*
 * Stand-in for Google Play services (maps), which is not served as a jar here: an area
 * between two corners.
 */
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here; Maps throws IllegalArgumentException when southwest lies north of northeast.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
