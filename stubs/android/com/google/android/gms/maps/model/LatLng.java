/*
 * Stand-in for Google Play services (maps), which is not served as a jar here: a position.
 */
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Stores the values as given; Maps LatLng clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
