/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in:
 * a sign-in never succeeds here, so no result is made.
 */
package com.facebook.login;

public class LoginResult {
}
