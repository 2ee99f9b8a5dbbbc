/*
 * Stand-in for Google Play services (location), which is not served as a jar here: the last
 * location is the platform LocationManager's last known one, GPS first, else network.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
