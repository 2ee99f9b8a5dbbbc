/*
 * Stand-in for Google Play services (GCM), which is not served as a jar here and needs Google's
 * servers: register returns a registration id made once for this install and kept in its own
 * preferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Ignores senderIds and never throws, unlike GCM, which throws IOException when unavailable.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString();
            prefs.edit().putString("registration_id", registrationId).commit();
        }
        return registrationId;
    }
}
