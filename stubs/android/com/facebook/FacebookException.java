/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
