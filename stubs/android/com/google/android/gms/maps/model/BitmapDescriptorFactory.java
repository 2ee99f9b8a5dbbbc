/*
 * Stand-in for Google Play services (maps), which is not served as a jar here.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
