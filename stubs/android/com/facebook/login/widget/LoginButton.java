/*
 * Stand-in for Facebook's SDK, which is not served as a jar here and needs a Facebook sign-in:
 * a plain button; since no sign-in can happen, a click reports onCancel to its callback.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored, and any earlier click listener is replaced. The SDK's button
        // starts a login on click.
        setOnClickListener(view -> callback.onCancel());
    }
}
