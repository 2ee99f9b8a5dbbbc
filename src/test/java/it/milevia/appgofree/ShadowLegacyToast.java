package it.milevia.appgofree;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast as a device makes it for an app that targets SDK 29 or lower: with its text
 * view, which MainActivity.selectTab reads through getView(). Robolectric's own shadow has none.
 */
@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < 30) toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }
}
