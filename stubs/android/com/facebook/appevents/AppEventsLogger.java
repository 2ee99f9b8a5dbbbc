/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in:
 * no events are logged.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }
}
