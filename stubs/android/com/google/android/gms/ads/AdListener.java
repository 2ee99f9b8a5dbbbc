/*
 * Stand-in for Google Play services (ads), which is not served as a jar here and needs Google's
 * ad servers. InterstitialAd reports to it; it shows no ad.
 */
package com.google.android.gms.ads;

/**
 * Lacks the library's other callbacks, such as onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
