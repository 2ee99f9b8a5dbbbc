/*
 * Stand-in for Google Play services (ads), which is not served as a jar here and needs Google's
 * ad servers. A request carries nothing that the stand-in uses.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * Ignores the id, which the library uses to mark a device for test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
