/*
 * Stand-in for Google Play services, which is not served as a jar here: the type of
 * LocationServices.API.
 */
package com.google.android.gms.common.api;

public class Api {
}
