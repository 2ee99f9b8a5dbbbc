/*
 * Stand-in for Google Play services (maps), which is not served as a jar here: the drawable
 * resource a marker shows.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
