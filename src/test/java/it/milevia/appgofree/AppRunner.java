/*
 * A single Robolectric test used as a launcher. It optionally stores a login and a latest version,
 * then runs SplashActivity for 8 s of looper time. If that screen started another activity, it
 * replays that start and runs it for 3 s more. Finally it reports which splash page is visible and
 * draws the window into a PNG.
 */
package it.milevia.appgofree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does: the web-service stand-in, then SplashActivity, left to run by
 * itself; prints the screen and page it shows and saves a screenshot (target/screen.png).
 * -Dappgo.user=ID starts it as a user that has signed up and has its QR code stored;
 * -Dappgo.latestVersion=N makes the stand-in offer version N.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner extends AppTestBase {

    @Test
    public void run() throws Exception {
        String user = System.getProperty("appgo.user", "");
        if (!user.isEmpty()) storeLogin(Long.parseLong(user));
        String latest = System.getProperty("appgo.latestVersion", "");
        if (!latest.isEmpty()) service.setLatestVersion(Integer.parseInt(latest));

        Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runFor(8000);
        // A null intent means SplashActivity started nothing, and the splash screen itself is then
        // reported.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            // Robolectric only records a start without running it, so the recorded intent is fed
            // into a new controller of the same class.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            runFor(3000);
        }

        String page = "";
        // Later ids win, so if several pages are visible the last one in this list is the one
        // reported.
        for (int id : new int[]{R.id.splash0, R.id.splash1, R.id.splash2, R.id.splash2_regolamento, R.id.splash3, R.id.splash4, R.id.splash5, R.id.splash6}) {
            View view = shown.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) page = ", page " + app.getResources().getResourceEntryName(id);
        }
        System.out.println("Shown: " + shown.getClass().getSimpleName() + page);

        View root = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The appgo.screenshot property overrides the output path.
        String path = System.getProperty("appgo.screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
