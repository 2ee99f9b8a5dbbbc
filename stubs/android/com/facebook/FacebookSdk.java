/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /**
     * An empty body, where the SDK's call sets the SDK up.
     */
    public static void sdkInitialize(Context context) {
    }
}
