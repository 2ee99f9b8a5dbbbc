/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
