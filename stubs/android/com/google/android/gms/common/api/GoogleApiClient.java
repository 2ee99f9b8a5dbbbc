/*
 * Stand-in for Google Play services, which is not served as a jar here: connect() reports
 * onConnected to the callbacks at once; the location itself comes from LocationServices.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // A later call replaces these, unlike Play services, which keeps every added callback.
            client.callbacks = callbacks;
            return this;
        }

        /**
         * The listener is dropped, so it is never called, unlike Play services, which reports
         * failed connections.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private ConnectionCallbacks callbacks;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
        callbacks.onConnected(null);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
