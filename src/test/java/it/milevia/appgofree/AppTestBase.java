/*
 * Shared set-up for the app's Robolectric tests. Each test gets the application and a new
 * WebService built with the app's own versionCode, and the service is stopped after the test. The
 * helpers seed the hidden preferences, sign up extra users over HTTP, and fake the location
 * providers. They also advance the main looper until a condition holds, because background tasks
 * finish on real threads while Robolectric's looper only moves when told. waitStarted and started
 * read the intents an activity has started, which Robolectric records instead of launching.
 */
package it.milevia.appgofree;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import webservice.WebService;

/**
 * Runs the app under Robolectric with the web-service stand-in answering on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected WebService service;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service is built with the installed versionCode; AppRunner can change the version it
        // offers later with setLatestVersion.
        service = new WebService(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
    }

    @After
    public void stopService() {
        service.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.hidden_preferences), 0);
    }

    /**
     * Stores what the app keeps once user id has signed up and got its QR code.
     */
    protected void storeLogin(long id) throws Exception {
        // Uses the same keys the app and the widget read. commit writes synchronously, so an
        // activity built right after sees both values.
        prefs().edit().putString("appgo_ID_LOGGED_IN", Long.toString(id)).putString("appgo_QRCODE", service.qrCode(id)).commit();
    }

    /**
     * Signs up e-mail with the service as another device would.
     */
    protected void registerElsewhere(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.dbt_service_url)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // Fixed dummy values fill every field except v2, so sign-ups differ only by the
            // address. The body is not URL-encoded, so the address must not contain characters
            // such as & or =.
            out.write(("q=regUser&v1=a&v2=" + email + "&v3=1&v4=b&v5=c&v6=M&v7=d&v8=e&v9=1990-01-01&v10=f&v11=g").getBytes());
        }
        // getResponseCode sends the request and waits for the reply; any status other than 200
        // fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Turns both location providers on or off; latLon, when given, is the last GPS fix.
     */
    protected void setLocation(boolean providersOn, double... latLon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, providersOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, providersOn);
        // With any length other than 2, the last known GPS fix stays as it was.
        if (latLon.length == 2) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latLon[0]);
            location.setLongitude(latLon[1]);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    /**
     * Runs the main looper, its clock 100 ms a step, while background tasks run, until done holds.
     */
    protected void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 20 s limit is wall-clock time, not looper time, so a condition that never holds
        // fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each step moves the looper clock 100 ms and runs whatever became due. The 10 ms
            // sleep gives background threads real time to post their results.
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Thread.sleep(10);
        }
    }

    protected static boolean shown(Activity activity, int id) {
        // Throws NullPointerException when the id is not in the activity's layout.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Runs the app by itself for millis of its clock.
     */
    protected void runFor(long millis) throws InterruptedException {
        // Example: runFor(8000) with the clock at 1000 idles in 100 ms steps until the clock reads
        // at least 9000, about 80 steps.
        long end = SystemClock.uptimeMillis() + millis;
        idleUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /**
     * Waits for the next activity the given one starts, as its background task comes back.
     */
    protected Intent waitStarted(Activity activity) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued, so started below can still take it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity);
    }

    /**
     * The next activity the given one started, or null.
     */
    protected static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each start is seen only once;
        // the next call gives the following start or null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
