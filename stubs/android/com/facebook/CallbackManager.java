/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in:
 * no login activity ever returns a result to it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Reports every result as not handled. The SDK's manager passes a result to the
            // callback registered for its request code.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
