package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void newUserReachesSignUpPageAfterSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> splash.findViewById(R.id.splash1).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash0).getVisibility());
    }
}
