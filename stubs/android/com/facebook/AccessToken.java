/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in:
 * no one can sign in here, so there is never a current token.
 */
package com.facebook;

public class AccessToken {

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
