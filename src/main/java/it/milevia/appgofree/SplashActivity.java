/*
 * Runs the app's launch screen. It shows a splash image, checks a remote version endpoint, reads
 * the last known location and registers the device for GCM push messages, then either hands over
 * to MainActivity or walks a new user through a multi-page sign-up form. The form pages are
 * sibling FrameLayouts switched by showPage, whose id is kept in pageNumber so the back key and
 * activity recreation can return to the right page. openNextScreen is the only place that starts
 * MainActivity, and it does so only once a QR code is known; otherwise it shows the first form
 * page or a page that polls the server for the code. Network calls run in AsyncTasks, mostly
 * through postForm, and their results are written to the hidden SharedPreferences file that the
 * registration, polling and widget code all share.
 */
package it.milevia.appgofree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationServices;

import it.milevia.appgofree.database.StartupHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection callbacks so buildApiClient can register the activity
 * itself as listener; onConnected is where lastLocation and locationDisabled get their values.
 */
public class SplashActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; onConnectionSuspended
     * reconnects it straight away.
     */
    protected GoogleApiClient apiClient;
    /**
     * Null until onConnected or a restored bundle supplies a value; while it is null
     * sendRegistration sends "0,0" and openNextScreen leaves out the coordinate extras.
     */
    protected Location lastLocation;
    /**
     * True only when both the GPS and the network providers are off at connect time; it is handed
     * to MainActivity as the switch_on_gps extra.
     */
    private boolean locationDisabled;

    // parametri per GCM
    GoogleCloudMessaging gcmClient;
    /**
     * Application context set near the start of onCreate; postForm and the background tasks read
     * resources through it, so none of them may run before onCreate assigns it.
     */
    Context appContext;
    /**
     * Sender id passed to gcmClient.register, read from resources in onCreate and again in
     * onResume.
     */
    String googleProjectNumber;
    /**
     * Loaded from preferences in onCreate and replaced by registerInBackground; an empty value
     * means onCreate starts a new registration, and it stays null when Play services are missing.
     */
    String registrationId;

    /**
     * Used for the two-second vibration that follows a successful switch to MainActivity.
     */
    private Vibrator vibrator;
    /**
     * Uptime in milliseconds from which the two-second minimum splash time is counted; -1 means
     * unset, so onStart sets it only once, and the version check resets it when its reply arrives.
     */
    private long startTime = -1;
    /**
     * Set once the splash has handed over, or when a critical update leaves the update button as
     * the only way on, so the tap listener and SplashHandler never call openNextScreen a second
     * time.
     */
    private boolean isDone;
    /**
     * Created in onCreate; the version check queues the delayed launch message on it.
     */
    private SplashHandler handler;

    // The splash page until another is shown, so a recreation during the splash shows it again.
    private int pageNumber = R.id.splash0;
    /**
     * Server user id from preferences, empty when nobody has signed up; it is sent as the id field
     * in GCM registration and QR code queries and decides which form page openNextScreen shows.
     */
    private String loggedInId;
    /**
     * Empty until the server issues a card; openNextScreen bases its whole branch on whether this
     * is empty.
     */
    private String qrCode;
    /**
     * Set by splash4_continua in yyyy-MM-dd form and sent as v9 by splash5_continua, so page 4
     * must be passed before page 5 submits.
     */
    private String birthDate;

    AtomicInteger requestCounter = new AtomicInteger();


    /**
     * Extracts the version code from the PackageInfo.
     */
    protected static int getVersionCode(Context context) {
        try {
            // Flag 0 asks for no extra package data; only versionCode is needed here.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            // Callers compare the result directly, so a missing own package surfaces as an
            // unchecked exception instead of a sentinel value.
            throw new RuntimeException("Could not get package name: " + ex);
        }
    }

    /**
     * Posts the pairs as a UTF-8 url-encoded form to the dbt_service_url resource and returns the
     * whole reply body with line breaks dropped. It does not throw: transport errors turn into a
     * JSON object whose error key holds the exception text, and anything else becomes {"error" :
     * "generic"}. Callers therefore always get a string to parse, but an error string has no errno
     * or result key, so reading those keys raises a JSONException in the caller.
     */
    private String postForm(List<NameValuePair> qparams) {
        String result = "";
        JSONObject jErrObj = new JSONObject();

        String serviceUrl = "";
        try {

            serviceUrl = appContext.getResources().getString(R.string.dbt_service_url);

            BasicHttpParams httpParameters = new BasicHttpParams();
            // 10 s to open the connection and 15 s of socket silence per read before an
            // IOException ends the call.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost request = new HttpPost(serviceUrl);
            try {
                request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                request.setEntity(new UrlEncodedFormEntity(qparams, "UTF-8"));

                HttpResponse response = httpClient.execute(request);
                // The body is read with the platform default charset, line by line, and the lines
                // are joined without separators.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = rd.readLine()) != null) {
                    result += line;
                }
            } catch (ClientProtocolException e) {
                // do some error handling
                jErrObj.put("error", e.toString());
                result = jErrObj.toString();
            } catch (IOException e) {
                // do some error handling
                jErrObj.put("error", e.toString());
                result = jErrObj.toString();
            } finally {
                // Shuts down the per-call client in every outcome; each postForm call builds a
                // fresh DefaultHttpClient.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            result = "{\"error\" : \"generic\"}";
        }
        return result;
    }

    /**
     * The ID is stored as returned, -1 included. loadRegistrationId treats -1 as not registered.
     */
    private void storeRegistration(Context context, String regId, long ID) {
        final SharedPreferences prefs = getSharedPreferences(
                getResources().getString(R.string.hidden_preferences),
                Context.MODE_PRIVATE);
        // The current versionCode is stored next to the id so loadRegistrationId can spot an app
        // update and force a new registration.
        int appVersion = getVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appgo_REG_ID", regId);
        editor.putInt("appgo_VERSION", appVersion);
        // An ID of -1 from sendRegistration is stored as well, so loadRegistrationId keeps
        // returning "" and the next launch registers again.
        editor.putLong("appgo_GCM_DB_ID", ID);
        Log.d("APPGO:SPLASH","SPLASH " + String.valueOf(ID));
        // commit writes synchronously; callers run it on the registerInBackground worker thread.
        editor.commit();
    }

    /**
     * Shows the busy overlay p_splash and hides every page's action button while it is up, so a
     * form cannot be submitted twice during a request; false reverses both. Callers pass true
     * before starting a task and false in that task's onPostExecute.
     */
    private void setSplashVisible(boolean on) {
        LinearLayout lineb;

        FrameLayout flay = (FrameLayout) findViewById(R.id.p_splash);
        flay.setVisibility(on ? View.VISIBLE : View.INVISIBLE);

        Button button = (Button) findViewById(R.id.b_splash1);
        button.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        button = (Button) findViewById(R.id.b_splash2);
        button.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        button = (Button) findViewById(R.id.b_splash2_regolamento);
        button.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        button = (Button) findViewById(R.id.b_splash3);
        button.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        button = (Button) findViewById(R.id.b_splash4);
        button.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        button = (Button) findViewById(R.id.b_splash5);
        button.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        lineb = (LinearLayout) findViewById(R.id.splash6_buttons);
        lineb.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns "" when nothing is stored, when the stored versionCode differs from the installed
     * one or when the server registration failed (ID -1). Integer.MIN_VALUE makes a missing
     * version count as different. An empty result makes onCreate register again.
     */
    private String loadRegistrationId(Context context) {
        final SharedPreferences prefs = getSharedPreferences(
                getResources().getString(R.string.hidden_preferences),
                Context.MODE_PRIVATE);
        String registrationId = prefs.getString("appgo_REG_ID", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appgo_VERSION", Integer.MIN_VALUE);
        int currentVersion = getVersionCode(context);
        // Example: an id stored under versionCode 10203 gives "" after an upgrade to 10300, and
        // onCreate registers again.
        if (registeredVersion != currentVersion) {
            return "";
        }
        // -1 is both the default for a missing key and the value stored after a failed server
        // registration.
        long ID = prefs.getLong("appgo_GCM_DB_ID", -1);
        if (ID == -1) {
            return "";
        }
        Log.d("APPGO:SPLASH", "SPLASH: CHECK DB ID " + String.valueOf(ID));
        Log.d("APPGO:SPLASH", "SPLASH: REG-ID " + registrationId);
        return registrationId;
    }

    /**
     * Makes exactly the page with id pg visible and hides the other seven, then records pg in
     * pageNumber, which onKeyDown and onSaveInstanceState read.
     */
    private void showPage(int pg) {
        FrameLayout flay;
        flay = (FrameLayout) findViewById(R.id.splash0);
        flay.setVisibility(pg == R.id.splash0 ? View.VISIBLE : View.INVISIBLE);
        flay = (FrameLayout) findViewById(R.id.splash1);
        flay.setVisibility(pg == R.id.splash1 ? View.VISIBLE : View.INVISIBLE);
        flay = (FrameLayout) findViewById(R.id.splash2);
        flay.setVisibility(pg == R.id.splash2 ? View.VISIBLE : View.INVISIBLE);
        flay = (FrameLayout) findViewById(R.id.splash2_regolamento);
        flay.setVisibility(pg == R.id.splash2_regolamento ? View.VISIBLE : View.INVISIBLE);
        flay = (FrameLayout) findViewById(R.id.splash3);
        flay.setVisibility(pg == R.id.splash3 ? View.VISIBLE : View.INVISIBLE);
        flay = (FrameLayout) findViewById(R.id.splash4);
        flay.setVisibility(pg == R.id.splash4 ? View.VISIBLE : View.INVISIBLE);
        flay = (FrameLayout) findViewById(R.id.splash5);
        flay.setVisibility(pg == R.id.splash5 ? View.VISIBLE : View.INVISIBLE);
        flay = (FrameLayout) findViewById(R.id.splash6);
        flay.setVisibility(pg == R.id.splash6 ? View.VISIBLE : View.INVISIBLE);
        pageNumber = pg;
    }

    /**
     * Sends the GCM registration id, the ANDROID_ID, the versionCode, the logged-in id and
     * "lat,lng" to the dbt_reg_url resource and returns the ID from the reply. The result is -1
     * unless the reply is JSON with a non-zero result and a positive ID; every exception is
     * swallowed and also yields -1. It runs on the registerInBackground worker thread and uses the
     * client's default timeouts.
     */
    private long sendRegistration(Context context) {
        long ID = -1;
        int appVersion = getVersionCode(context);
        try {
            String uriservice = getResources().getString(R.string.dbt_reg_url);
            String result = "";

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(uriservice);
            String lls = "0,0";
            try {
                // lastLocation may be null; the resulting exception is swallowed and the default
                // "0,0" is sent.
                lls = String.valueOf(lastLocation.getLatitude()) + "," + String.valueOf(lastLocation.getLongitude());
            } catch (Exception e) {
            }

            try {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
                nvps.add(new BasicNameValuePair("registrationId", registrationId));
                nvps.add(new BasicNameValuePair("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
                nvps.add(new BasicNameValuePair("versionCode", String.valueOf(appVersion)));
                // Empty for a user who has not signed up yet.
                nvps.add(new BasicNameValuePair("id", loggedInId));
                nvps.add(new BasicNameValuePair("ll", lls));

                request.setEntity(new UrlEncodedFormEntity(nvps));
                HttpResponse response = httpClient.execute(request);
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = rd.readLine()) != null) {
                    result += line;
                }
                // Example: {"result":1,"ID":42} gives 42, while {"result":1,"ID":0}, {"result":0}
                // or a reply with no ID all give -1.
                JSONObject objJSon = new JSONObject(result);
                if (objJSon.has("result")) {
                    if (objJSon.getInt("result") != 0) {
                        if (objJSon.has("ID")) {
                            ID = objJSon.getLong("ID");
                            if (ID <= 0) {
                                ID = -1;    // e.g. failed
                            }
                        }
                    }
                }
                Log.d("APPGO:SPLASH", "Http-Response " + result);
                Log.d("APPGO:SPLASH", "Http-Response ID = " + String.valueOf(ID));
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception ex) {
        }
        return ID;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                        this,
                        9000);
                dialog.show();
            } else {
                // A state the user cannot resolve ends the activity.
                finish();
            }
            // false makes onCreate skip the whole GCM setup; onResume calls this again on each
            // resume and ignores the result.
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // Runs the blocking GCM registration and the server report off the UI thread, then stores
        // the pair. Only an IOException from register stops it before storing; sendRegistration
        // swallows its own errors, so once register succeeds the id is saved even when the server
        // part failed. The message built here is not shown, since onPostExecute does nothing.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // onCreate sets gcmClient before calling this, but the task still creates the
                    // instance when it is missing.
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(appContext);
                    }
                    registrationId = gcmClient.register(googleProjectNumber);
                    msg = "Device registered, registration ID=" + registrationId;
                    // Send the registration ID to the server
                    long ID = sendRegistration(appContext);

                    // Persist the regID - no need to register again.
                    storeRegistration(appContext, registrationId, ID);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }


    /**
     * Polls the server for the QR code of the logged-in user.
     */
    private void fetchQrCode() {
        // Shows the busy overlay, waits one second, then posts q=chkReg with the user's id; a
        // reply with errno 0 and a non-zero result supplies the qrcode, which is saved and kept in
        // qrCode. Back on the UI thread the overlay is removed and, when a code is now present,
        // openNextScreen starts MainActivity and the phone vibrates for two seconds. Otherwise
        // page splash6 stays visible, and splash6_reload can run the poll again.
        setSplashVisible(true);
        new AsyncTask<Void, Void, Void>() {
            // Preferences are looked up when the task object is built on the UI thread, before
            // doInBackground runs.
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);


            @Override
            protected Void doInBackground(Void... p) {
                try {
                    // One-second pause on the worker thread before every poll, including ones
                    // started by the reload button.
                    Thread.sleep(1000);

                    List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
                    nvps.add(new BasicNameValuePair("q", "chkReg"));
                    nvps.add(new BasicNameValuePair("d", "0"));
                    nvps.add(new BasicNameValuePair("id", loggedInId));

                    JSONObject objJSon = new JSONObject(postForm(nvps));
                    // Any other errno or a zero result leaves qrCode as it was; an error reply
                    // from postForm has no errno and goes to the catch.
                    if (objJSon.getInt("errno") == 0) {
                        if (objJSon.getInt("result") != 0) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            qrCode = objJSon.getString("qrcode");
                            editor.putString("appgo_QRCODE", qrCode);
                            editor.commit();
                        }
                    }
                } catch (Exception e) {
                    Log.e("APPGO:SPLASH", e.getMessage());
                }
                return null;
            }

            protected void handleResult(Void lResult) {
                setSplashVisible(false);
                // qrCode comes from preferences in onCreate or from a successful poll.
                if (qrCode.compareTo("") != 0) {
                    openNextScreen();
                    vibrator.vibrate(2000);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                handleResult(result);
            }

        }.execute(null, null, null);
    }

    private void openNextScreen() {
        // No card yet: the rules page is loaded into its WebView, then a user without an id gets
        // the first form page, while a signed-up user waiting for a card gets the polling page.
        if (qrCode.compareTo("") == 0) {  // wait for QrCode registration...
            WebView w = (WebView) findViewById(R.id.w_regolamento);
            w.loadUrl(appContext.getResources().getString(R.string.app_regolamento_url));
            // loggedInId is "" when the preference is missing, so comparing with "" separates new
            // users from signed-up ones.
            if (loggedInId.compareTo("") == 0) {
                showPage(R.id.splash1);
            } else {
                showPage(R.id.splash6);
                fetchQrCode();
            }
        } else {
            // A card exists: location state goes to MainActivity as extras, and finish removes the
            // splash so back does not return to it.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.putExtra("switch_on_gps", locationDisabled);
            if (lastLocation != null) {
                intent.putExtra("latitude", lastLocation.getLatitude());
                intent.putExtra("longitude", lastLocation.getLongitude());
            }
            startActivity(intent);
            finish();
        }

    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildApiClient() {
        // Only builds the client; onStart connects it, and onConnected runs once the connection is
        // up.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Provides a simple way of getting a device's location and is well suited for
        // applications that do not require a fine-grained location and that do not need location
        // updates. Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        // Provider states are read at connect time only; later changes are not tracked here.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Example: GPS off and network on gives false; both off gives true and shows the
        // location-off toast.
        locationDisabled = !gps_enabled && !network_enabled;
        if (locationDisabled) {
            Toast.makeText(SplashActivity.this, appContext.getResources().getString(R.string.disconnesso_location), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        // Trying to reconnect.
        apiClient.connect();
    }

    /**
     * Posts the same chkReg query as fetchQrCode, without the delay or the overlay, and saves any
     * qrcode returned. It then broadcasts ACTION_APPWIDGET_UPDATE to AppGoWidgetProvider with the
     * ids of all its placed widgets. The broadcast is sent whether or not the query succeeded, and
     * called from onCreate and after a successful login check.
     */
    public void sendWidgetUpdate() {
        new AsyncTask<Void, Void, Void>() {
            // Built on the UI thread from appContext, so this method may only run after onCreate
            // has set appContext.
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(appContext.getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);

            @Override
            protected Void doInBackground(Void... p) {
                try {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
                    nvps.add(new BasicNameValuePair("q", "chkReg"));
                    nvps.add(new BasicNameValuePair("d", "0"));
                    // loggedInId may be empty here for a user who has not signed up.
                    nvps.add(new BasicNameValuePair("id", loggedInId));

                    JSONObject objJSon = new JSONObject(postForm(nvps));
                    if (objJSon.getInt("errno") == 0) {
                        if (objJSon.getInt("result") != 0) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            qrCode = objJSon.getString("qrcode");
                            editor.putString("appgo_QRCODE", qrCode);
                            editor.commit();
                        }
                    }
                } catch (Exception e) {
                    Log.e("APPGO:SPLASH", e.getMessage());
                }
                return null;
            }

            protected void handleResult(Void lResult) {
                Intent intent = new Intent(SplashActivity.this, AppGoWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // getAppWidgetIds returns every placed instance of the provider, an empty array
                // when none is on the home screen.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(SplashActivity.this.getApplication()).getAppWidgetIds(new ComponentName(SplashActivity.this.getApplication(), AppGoWidgetProvider.class)));
                SplashActivity.this.sendBroadcast(intent);
            }

            @Override
            protected void onPostExecute(Void result) {
                handleResult(result);
            }

        }.execute(null, null, null);

    }

    // FACEBOOK

    private CallbackManager callbackManager;
    /**
     * Shows the Facebook access token or a login failure or cancel message.
     */
    private TextView infoView;
    private LoginButton loginButton;

    /**
     * Asks the Graph API for the current user's profile and fills the sign-up form from the reply,
     * only when the e-mail field is still blank. First and last name are set only into empty
     * fields, and gender selects the matching radio button. A missing field or a null object
     * raises an exception that stops the filling at that point, silently. The view argument is not
     * read, which lets onSuccess pass null.
     */
    public final void doFbLogin(View view) {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        // getCurrentAccessToken is read again inside the callback, when the
                        // request has already finished.
                        infoView.setText(AccessToken.getCurrentAccessToken().getToken());

                        EditText et = (EditText) findViewById(R.id.form_email);
                        // A filled e-mail field skips all filling, so typed data, names and gender
                        // included, is never overwritten.
                        if (et.getText().toString().compareTo("") == 0) {
                            try {
                                et.setText(object.getString("email"));
                                et = (EditText) findViewById(R.id.form_nome);
                                if (et.getText().toString().compareTo("") == 0) {
                                    et.setText(object.getString("first_name"));
                                }
                                et = (EditText) findViewById(R.id.form_cognome);
                                if (et.getText().toString().compareTo("") == 0) {
                                    et.setText(object.getString("last_name"));
                                }
                                // Matching ignores case; any other gender value leaves both radio
                                // buttons as they were.
                                if (object.getString("gender").compareToIgnoreCase("male")==0) {
                                    RadioButton rb = (RadioButton) findViewById(R.id.radio_m);
                                    rb.setChecked(true);
                                }
                                if (object.getString("gender").compareToIgnoreCase("female")==0) {
                                    RadioButton rb = (RadioButton) findViewById(R.id.radio_f);
                                    rb.setChecked(true);
                                }
                            } catch(Exception e) {
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Field list for the me request; the callback reads email, first_name, last_name and
        // gender from it.
        parameters.putString("fields", "id,gender,email,name,first_name,last_name,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    // END FACEBOOK subset

    // Nasconde la tastiera a video
    public final void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Needs the window token of a view that is attached; the flag 0 hides the keyboard with no
        // special conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // Every activity result goes to the Facebook callback manager, which is how a LoginButton
        // login reaches the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the SDKs and the layout, restores state, starts GCM registration if needed,
        // queues the version check, refreshes widgets and registers the Facebook login callback.
        // The launch timing is decided by the version check reply and by taps on the splash image.
        super.onCreate(savedInstanceState);

        // FACEBOOK

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The layout is inflated only after the Facebook SDK is initialised, as it contains the
        // LoginButton.
        setContentView(R.layout.activity_splash);

        appContext = getApplicationContext();
        // When the starter sets this extra, GCM registration runs below even if a valid id is
        // stored.
        boolean appUpdate = getIntent().getBooleanExtra("updated app", false);
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            String versionName = pInfo.versionName;
            TextView verName = (TextView) findViewById(R.id.textVersion);
            // Shown as "v" followed by versionName; a missing package leaves the text as the
            // layout set it.
            verName.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        lastLocation = null;
        locationDisabled = false;
        // The client is only built here; onStart connects it, which runs after onCreate.
        buildApiClient();

        if (savedInstanceState != null) {
            // Restoring the start time keeps the two-second count from starting again after a
            // rotation.
            startTime = savedInstanceState.getLong("it.milevia.appgo.key.START_TIME_KEY");
            pageNumber = savedInstanceState.getInt("it.milevia.appgobusiness.key.PAGE_NUMBER_KEY", 0);
            // Shows the page the user was on before recreation, so a half-filled form is not lost
            // from view.
            showPage(pageNumber);
            if ((savedInstanceState.containsKey("it.milevia.appgo.key.LAST_LATITUDE_KEY") &&
                    savedInstanceState.containsKey("it.milevia.appgo.key.LAST_LONGITUDE_KEY"))) {
                // The provider name only labels the rebuilt Location; it carries just the saved
                // latitude and longitude.
                lastLocation = new Location("savedInstanceState");
                lastLocation.setLatitude(savedInstanceState.getDouble("it.milevia.appgo.key.LAST_LATITUDE_KEY"));
                lastLocation.setLongitude(savedInstanceState.getDouble("it.milevia.appgo.key.LAST_LONGITUDE_KEY"));
            }
        }

        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        // Read on every creation, so a sign-up finished earlier skips the form and goes straight
        // to MainActivity once a QR code exists.
        loggedInId = sharedPreferences.getString("appgo_ID_LOGGED_IN", "");
        qrCode = sharedPreferences.getString("appgo_QRCODE", "");

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The handler holds only a weak reference to this activity.
        handler = new SplashHandler(this);
        // Set up splash image on-touch behavior
        ImageView view = (ImageView) findViewById(R.id.splashView);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A tap hands over only once two seconds of uptime have passed since startTime and
                // nothing has launched yet. Example: with startTime 10000, a tap at 11500 is
                // ignored and one at 12000 calls openNextScreen. Returning false leaves the touch
                // event unconsumed.
                if (SystemClock.uptimeMillis() - startTime >= 2000L &&
                        !isDone) {
                    isDone = true;
                    openNextScreen();
                    return false;
                }
                return false;
            }
        });
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // GCM setup runs only when Play services are usable; otherwise registrationId stays
            // null and nothing is registered.
            googleProjectNumber = getResources().getString(R.string.google_project_number);
            gcmClient = GoogleCloudMessaging.getInstance(this);
            registrationId = loadRegistrationId(appContext);
            // Registers when the id is missing or stale, or when the starter flagged an app
            // update.
            if (appUpdate || registrationId.isEmpty()) {
                registerInBackground();
            }
        }

        // Check for new version
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                JSONObject jErrObj = new JSONObject();
                JSONObject json = new JSONObject();

                String versionUrl = "";
                try {

                    versionUrl = appContext.getResources().getString(R.string.app_version_url);

                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);

                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost request = new HttpPost(versionUrl);
                    try {

                        StringEntity se = new StringEntity(json.toString());
                        request.setEntity(se);
                        request.setHeader("Content-Type", "application/json");
                        request.setHeader("Accept", "application/json");
                        HttpResponse response = httpClient.execute(request);
                        BufferedReader rd = new BufferedReader(
                                new InputStreamReader(response.getEntity().getContent()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            result += line;
                        }

                    } catch (ClientProtocolException e) {
                        // do some error handling
                        jErrObj.put("error", e.toString());
                        result = jErrObj.toString();
                    } catch (IOException e) {
                        // do some error handling
                        jErrObj.put("error", e.toString());
                        result = jErrObj.toString();
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {

                    result = "{\"error\" : \"generic\"}";

                }

                return result;
            }

            // Shows a connecting notice when the reply holds an error, then compares versionCode
            // values and queues the launch. The codes are compared after integer division by
            // 10000, then by 100, then as whole numbers. Example with 10203 installed: 20000 shows
            // the critical button and blocks the launch, 10300 shows the important button, 10204
            // shows the plain one, and 10203 or lower shows none.
            protected void handleResult(String lResult) {
                try {
                    JSONObject objJSon = new JSONObject(lResult);
                    // controllo se non siamo in errore di connessione
                    try {
                        // getString throws when the reply has no error key, so the notice on the
                        // next line appears only for failed requests.
                        objJSon.getString("error");
                        TextView textT = (TextView) findViewById(R.id.textConnecting);
                        textT.setVisibility(View.VISIBLE);
                    } catch (JSONException w) {}
                    // controlla se c'è un versionCode
                    try {
                        int versionCode = objJSon.getInt("versionCode");
                        int versionCodeInstalled = getVersionCode(appContext);
                        // startTime moves to the moment the reply arrives, so the delays below and
                        // the tap rule count from here.
                        startTime = SystemClock.uptimeMillis();
                        if (versionCode / 10000 > versionCodeInstalled / 10000) {
                            // critical update
                            isDone = true;
                            Button update = (Button) findViewById(R.id.buttonUpdateCritico);
                            update.setVisibility(View.VISIBLE);
                        } else if (versionCode / 100 > versionCodeInstalled / 100) {
                            // important update
                            Button update = (Button) findViewById(R.id.buttonUpdateImportante);
                            update.setVisibility(View.VISIBLE);
                            Message message = handler.obtainMessage(SplashHandler.LAUNCH_NEXT_ACTIVITY);
                            // Auto-launch five seconds after the reply; a tap still works from two
                            // seconds on.
                            handler.sendMessageAtTime(message, startTime + 5000);
                        } else if (versionCode > versionCodeInstalled) {
                            // update
                            Button update = (Button) findViewById(R.id.buttonUpdate);
                            update.setVisibility(View.VISIBLE);
                            Message message = handler.obtainMessage(SplashHandler.LAUNCH_NEXT_ACTIVITY);
                            handler.sendMessageAtTime(message, startTime + 5000);
                        } else {
                            Message enqueuedMessage = handler.obtainMessage(SplashHandler.LAUNCH_NEXT_ACTIVITY);
                            // No newer version: auto-launch two seconds after the reply.
                            handler.sendMessageAtTime(enqueuedMessage, startTime + 2000L);
                        }
                    } catch (JSONException e) {
                        // A reply without versionCode, every error reply included, also launches
                        // after two seconds.
                        Message enqueuedMessage = handler.obtainMessage(SplashHandler.LAUNCH_NEXT_ACTIVITY);
                        handler.sendMessageAtTime(enqueuedMessage, startTime + 2000L);
                    }
                } catch (Exception e) {
                    // A body that is not JSON queues no launch message, so the splash then waits
                    // for a tap.
                    ;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

        }.execute(null, null, null);

        // Startup initialization
        try {
            // Any failure of the startup helper is ignored, so the splash goes on either way.
            StartupHelper.initialize(getApplicationContext(), 0);
        } catch(Exception e){
        }

        // Refresh the QR code and the home screen widgets
        sendWidgetUpdate();

        // Facebook login manager
        callbackManager = CallbackManager.Factory.create();
        // callbackManager is created before the LoginButton callback is registered, since
        // registerCallback needs it.
        infoView = (TextView) findViewById(R.id.info);

        loginButton = (LoginButton) findViewById(R.id.login_button);

        // A successful login starts the profile request and then submits page 2 at once. doFbLogin
        // is asynchronous, so splash2_continua reads the form before the profile fields arrive; it
        // accepts the new Facebook token in place of a missing e-mail or password.
        loginButton.registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onCancel() {
                        infoView.setText(
                                "Login attempt canceled.");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        infoView.setText(
                                "Login attempt failed.");
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        doFbLogin(null);
                        splash2_continua(null);
                    }
                });

    }

    /**
     * Back moves one step earlier in the form: 2 to 1, rules to 2, 3 to 2, 4 to 3 and 5 to 4. On
     * splash0, splash1 and splash6 the key goes to the default Activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHomeHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (pageNumber) {
                case R.id.splash2:
                    showPage(R.id.splash1);
                    isHomeHandled = true;
                    break;
                case R.id.splash2_regolamento:
                    showPage(R.id.splash2);
                    isHomeHandled = true;
                    break;
                case R.id.splash3:
                    showPage(R.id.splash2);
                    isHomeHandled = true;
                    break;
                case R.id.splash4:
                    showPage(R.id.splash3);
                    isHomeHandled = true;
                    break;
                case R.id.splash5:
                    showPage(R.id.splash4);
                    isHomeHandled = true;
                    break;
                default:
                    break;
            }
            if (isHomeHandled) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This is the restoration of activity state.
     * This is not part of the activity lifecycle.
     * <p>
     * Here is where you retrieve what you stored in the savedInstanceState
     * object and take it back to the state you were in before onPause.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // isDone is restored only here, while startTime and the page are taken from the same
        // bundle in onCreate.
        isDone = savedInstanceState.getBoolean("it.milevia.appgo.key.IS_DONE_KEY", false);
        if ((savedInstanceState.containsKey("it.milevia.appgo.key.LAST_LATITUDE_KEY") &&
                savedInstanceState.containsKey("it.milevia.appgo.key.LAST_LONGITUDE_KEY"))) {
            lastLocation = new Location("savedInstanceState");
            lastLocation.setLatitude(savedInstanceState.getDouble("it.milevia.appgo.key.LAST_LATITUDE_KEY"));
            lastLocation.setLongitude(savedInstanceState.getDouble("it.milevia.appgo.key.LAST_LONGITUDE_KEY"));
        }
        // onCreate has already shown this page from the same bundle, so only the field is updated
        // here.
        pageNumber = savedInstanceState.getInt("it.milevia.appgobusiness.key.PAGE_NUMBER_KEY", 0);

        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        loggedInId = sharedPreferences.getString("appgo_ID_LOGGED_IN", "");
        // Re-read so that a sign-up finished before recreation decides openNextScreen's branch.
        qrCode = sharedPreferences.getString("appgo_QRCODE", "");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again on each resume, so coming back from the Play services dialog re-checks the
        // device; the result is ignored here.
        checkPlayServices();
        googleProjectNumber = getResources().getString(R.string.google_project_number);
    }

    /**
     * Saves the splash state (done flag, start time, last location and current page)
     * so that it can be restored when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match those read in onCreate and onRestoreInstanceState; renaming one on only
        // one side loses that value after recreation.
        outState.putBoolean("it.milevia.appgo.key.IS_DONE_KEY", isDone);
        outState.putLong("it.milevia.appgo.key.START_TIME_KEY", startTime);
        // Coordinates are saved only when known, matching the containsKey check on restore.
        if (lastLocation != null) {
            outState.putDouble("it.milevia.appgo.key.LAST_LATITUDE_KEY", lastLocation.getLatitude());
            outState.putDouble("it.milevia.appgo.key.LAST_LONGITUDE_KEY", lastLocation.getLongitude());
        }
        outState.putInt("it.milevia.appgobusiness.key.PAGE_NUMBER_KEY", pageNumber);
    }

    // START GOOGLE LOCATION
    @Override
    protected void onStart() {
        super.onStart();
        // Only the first start sets the time; later starts and restored values keep it, so
        // returning from the background does not restart the two-second count.
        if (startTime == -1) {
            startTime = SystemClock.uptimeMillis();
        }
        // Connecting here pairs with the disconnect in onStop; onConnected then fills the
        // location.
        apiClient.connect();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a connected client is disconnected.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }
    // END GOOGLE LOCATION

    /**
     * Launches the next screen after the splash delay. It holds only a weak
     * reference to the activity, so enqueued messages do not keep it alive.
     */
    private static class SplashHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;
        /**
         * The only message code handled; any other is ignored.
         */
        public static final int LAUNCH_NEXT_ACTIVITY = 1;


        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // A null reference means the activity has been collected, and the message is dropped.
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case (LAUNCH_NEXT_ACTIVITY):
                        // Applies the same two-second and isDone rule as the tap listener, so
                        // whichever comes first launches and the other does nothing. Example: a
                        // message due at startTime + 5000 passes the check and calls
                        // openNextScreen unless a tap already did.
                        if (SystemClock.uptimeMillis() - activity.startTime >=
                                2000L &&
                                !activity.isDone) {
                            activity.isDone = true;
                            activity.openNextScreen();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void splash1_continua(View view) {
        // From the intro page to the login page.
        showPage(R.id.splash2);
    }

    public final void splash2_back(View view) {
        // Returns from the rules page to the login page.
        showPage(R.id.splash2);
    }

    public final void splash2_regolamento(View view) {
        // Opens the rules page, whose WebView openNextScreen loaded.
        showPage(R.id.splash2_regolamento);
    }

    /**
     * Checks page 2 in this order, e-mail, password, then the read and accept boxes, keeping the
     * message of the first failure. A current Facebook token lets a failed form through to the
     * server check. fromFB is cleared only by a checkbox failure, and the boxes are checked only
     * when e-mail and password are filled. A passing or Facebook request posts q=chkUser with the
     * GCM row id, the password, the e-mail and the token.
     */
    public final void splash2_continua(View view) {
        boolean isOK = true;
        String errMsg = "";

        // Controllo che sia stato fornito un token Facebook
        String fbToken = "";
        boolean fromFB = false;
        try {
            // No current token gives a null access token; the exception is swallowed and fbToken
            // stays "".
            fbToken = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {}
        if (fbToken.compareTo("") != 0) {
            fromFB = true;
        }

        // Controllo che siano stati forniti e-mail e password
        EditText et = (EditText) findViewById(R.id.form_email);
        if (et.getText().toString().compareTo("") == 0) {
            isOK = false;
            errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_email);
        }
        if (isOK) {
            et = (EditText) findViewById(R.id.form_new_pwd);
            if (et.getText().toString().compareTo("") == 0) {
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_pwd);
            }
        }
        if (isOK) {
            CheckBox cb = (CheckBox) findViewById(R.id.form_letto);
            if (!cb.isChecked()) {
                isOK = false;
                fromFB = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_leggere_regolamento);
            }
        }
        if (isOK) {
            CheckBox cb = (CheckBox) findViewById(R.id.form_accetto);
            if (!cb.isChecked()) {
                isOK = false;
                fromFB = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_accettare_regolamento);
            }
        }
        if (!isOK && !fromFB) {
            new AlertDialog.Builder(this).setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(errMsg).setPositiveButton(R.string.button_continua, null).create().show();
        } else {

            setSplashVisible(true);
            final SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
            // -1 when no GCM registration reached the server.
            long ID = prefs.getLong("appgo_GCM_DB_ID", -1);
            List<NameValuePair> qparams = new ArrayList<NameValuePair>(1);
            qparams.add(new BasicNameValuePair("q", "chkUser"));
            qparams.add(new BasicNameValuePair("d", Long.toString(ID)));
            et = (EditText) findViewById(R.id.form_new_pwd);
            qparams.add(new BasicNameValuePair("v1", et.getText().toString()));
            et = (EditText) findViewById(R.id.form_email);
            qparams.add(new BasicNameValuePair("v2", et.getText().toString()));
            qparams.add(new BasicNameValuePair("v3", fbToken));

            // Final copies let the task's handleResult see the validation outcome and its message.
            final boolean isOK0 = isOK;
            final String  errMsg0 = errMsg;
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... p) {
                    return postForm(qparams);
                }

                // errno 0 means the credentials match an existing account: the QR code and user id
                // are saved and the app moves on. errno 1 shows the already-registered alert. Any
                // other errno goes to page 3 for a valid form, or shows the form's own error on
                // the Facebook path.
                protected void handleResult(String pMsg) {
                    setSplashVisible(false);
                    try {
                        JSONObject objJSon = new JSONObject(pMsg);
                        if (objJSon.getInt("errno") == 0) {
                            // L'utente è già registrato: salvo QR code e ID
                            SharedPreferences.Editor editor = prefs.edit();
                            qrCode = objJSon.getString("qrcode");
                            loggedInId = objJSon.getString("id");
                            editor.putString("appgo_QRCODE", qrCode);
                            editor.putString("appgo_ID_LOGGED_IN", loggedInId);
                            editor.commit();
                            // Two-second pause before the widgets are refreshed and the screen
                            // changes.
                            Thread.sleep(2000);
                            sendWidgetUpdate();
                            // qrCode is now set, so openNextScreen starts MainActivity unless the
                            // server sent an empty code.
                            openNextScreen();
                            vibrator.vibrate(2000);
                        } else if (objJSon.getInt("errno") == 1) {
                            // L'utente è già registrato. Forniamo un alert
                            new AlertDialog.Builder(SplashActivity.this).setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(R.string.errore_utente_gia_registrato).setPositiveButton(R.string.button_continua, null).create().show();
                        } else if (isOK0) {
                            // Passiamo alla pagina successiva
                            showPage(R.id.splash3);
                        } else {
                            new AlertDialog.Builder(SplashActivity.this).setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(errMsg0).setPositiveButton(R.string.button_continua, null).create().show();
                        }
                    } catch (Exception e) {
                        // A reply that is not JSON or lacks errno, such as postForm's error
                        // object, ends here and shows errMsg0, which is empty when the form was
                        // valid.
                        Log.e("APPGO:SPLASH", e.getMessage());
                        new AlertDialog.Builder(SplashActivity.this).setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(errMsg0).setPositiveButton(R.string.button_continua, null).create().show();
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResult(result);
                }

            }.execute(null, null, null);
        }
    }

    /**
     * Checks name, surname, phone prefix, phone number and gender in that order and stops at the
     * first gap; only emptiness is tested, not format. Nothing is sent here: a complete page moves
     * on to page 4, and page 5 sends all the fields at once.
     */
    public final void splash3_continua(View view) {
        boolean isOK = true;
        String errMsg = "";

        // Controllo che siano stati forniti nome e cognome
        EditText et = (EditText) findViewById(R.id.form_nome);
        if (et.getText().toString().compareTo("") == 0) {
            isOK = false;
            errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_nome);
        }
        if (isOK) {
            et = (EditText) findViewById(R.id.form_cognome);
            if (et.getText().toString().compareTo("") == 0) {
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_cognome);
            }
        }

        // Controllo che sia stato fornito almeno un recapito telefonico
        if (isOK) {
            et = (EditText) findViewById(R.id.form_pref_tel);
            if (et.getText().toString().compareTo("") == 0) {
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_telefono);
            }
        }
        if (isOK) {
            et = (EditText) findViewById(R.id.form_tel);
            if (et.getText().toString().compareTo("") == 0) {
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_telefono);
            }
        }

        // Controllo che sia stata specificato il sesso
        if (isOK) {
            RadioButton rb = (RadioButton) findViewById(R.id.radio_m);
            RadioButton rb1 = (RadioButton) findViewById(R.id.radio_f);
            if (!rb.isChecked() && !rb1.isChecked()) {
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_sesso);
            }
        }

        if (isOK) {
            // Passiamo alla pagina successiva
            showPage(R.id.splash4);
        } else {
            new AlertDialog.Builder(this).setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(errMsg).setPositiveButton(R.string.button_continua, null).create().show();
        }
    }

    /**
     * Checks birthplace and its province, then builds birthDate from the DatePicker and rejects a
     * date equal to today as not chosen. birthDate is set even when an earlier check failed, so
     * the field always holds the picker's value from the latest call.
     */
    public final void splash4_continua(View view) {
        boolean isOK = true;
        String errMsg = "";

        // Controllo che sia stato fornito il luogo di nascita
        EditText et = (EditText) findViewById(R.id.form_nato_a);
        if (et.getText().toString().compareTo("") == 0) {
            isOK = false;
            errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_nato_a);
        }
        if (isOK) {
            et = (EditText) findViewById(R.id.form_nato_a_prov);
            if (et.getText().toString().compareTo("") == 0) {
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_nato_a_prov);
            }
        }

        // Controllo che sia stata specificata una data di nascita valida
        DatePicker dp  = (DatePicker) findViewById(R.id.form_nato_il);
        int year  = dp.getYear();
        // DatePicker months are zero-based like Calendar's, so the value goes straight into
        // calendar.set.
        int month = dp.getMonth();
        int day   = dp.getDayOfMonth();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // Default-locale format; the same pattern formats both dates, so comparing the strings
        // compares the calendar days.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
        birthDate = sdf.format(calendar.getTime());

        if (isOK) {
            calendar = Calendar.getInstance();
            String cur_date = sdf.format(calendar.getTime());

            if (birthDate.compareTo(cur_date) == 0) {
                // data di nascita non specificata
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_nato_il);

            }
        }
        if (isOK) {
            // Passiamo alla pagina successiva
            showPage(R.id.splash5);
        } else {
            new AlertDialog.Builder(this).setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(errMsg).setPositiveButton(R.string.button_continua, null).create().show();
        }
    }

    /**
     * Checks residence city and province, then posts q=regUser with every form field: v1 password,
     * v2 e-mail, v3 phone, v4 and v5 names, v6 gender, v7 and v8 birthplace, v9 birth date, v10
     * and v11 residence, v12 the Facebook token. The reply decides between an error dialog and the
     * QR code polling page.
     */
    public final void splash5_continua(View view) {
        boolean isOK = true;
        String errMsg = "";

        // Controllo che sia stato fornito un token Facebook
        String fbToken = "";
        try {
            // A missing login leaves fbToken as "", which is sent as v12.
            fbToken = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {}

        // Controllo che siano stati forniti i dati di residenza
        EditText et = (EditText) findViewById(R.id.form_citta_residenza);
        if (et.getText().toString().compareTo("") == 0) {
            isOK = false;
            errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_citta_residenza);
        }
        if (isOK) {
            et = (EditText) findViewById(R.id.form_prov_residenza);
            if (et.getText().toString().compareTo("") == 0) {
                isOK = false;
                errMsg = appContext.getResources().getString(R.string.msg_errore_digitare_prov_residenza);
            }
        }


        if (isOK) {

            setSplashVisible(true);
            final SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
            // The GCM row id stored by storeRegistration, -1 if the server never accepted the
            // device.
            long ID = prefs.getLong("appgo_GCM_DB_ID", -1);
            List<NameValuePair> qparams = new ArrayList<NameValuePair>(1);
            qparams.add(new BasicNameValuePair("q", "regUser"));
            qparams.add(new BasicNameValuePair("d", Long.toString(ID)));
            et = (EditText) findViewById(R.id.form_new_pwd);
            qparams.add(new BasicNameValuePair("v1", et.getText().toString()));
            et = (EditText) findViewById(R.id.form_email);
            qparams.add(new BasicNameValuePair("v2", et.getText().toString()));
            et = (EditText) findViewById(R.id.form_pref_tel);
            EditText et1 = (EditText) findViewById(R.id.form_tel);
            // Prefix and number are joined with no separator: "06" and "1234" give "061234".
            qparams.add(new BasicNameValuePair("v3", et.getText().toString() + et1.getText().toString()));
            et = (EditText) findViewById(R.id.form_nome);
            qparams.add(new BasicNameValuePair("v4", et.getText().toString()));
            et = (EditText) findViewById(R.id.form_cognome);
            qparams.add(new BasicNameValuePair("v5", et.getText().toString()));
            RadioButton rb = (RadioButton) findViewById(R.id.radio_m);
            // v6 is added only for the checked radio button; page 3 required one of them.
            if (rb.isChecked()) {
                qparams.add(new BasicNameValuePair("v6", "M"));
            }
            rb = (RadioButton) findViewById(R.id.radio_f);
            if (rb.isChecked()) {
                qparams.add(new BasicNameValuePair("v6", "F"));
            }
            et = (EditText) findViewById(R.id.form_nato_a);
            qparams.add(new BasicNameValuePair("v7", et.getText().toString()));
            et = (EditText) findViewById(R.id.form_nato_a_prov);
            qparams.add(new BasicNameValuePair("v8", et.getText().toString()));
            qparams.add(new BasicNameValuePair("v9", birthDate));
            et = (EditText) findViewById(R.id.form_citta_residenza);
            qparams.add(new BasicNameValuePair("v10", et.getText().toString()));
            et = (EditText) findViewById(R.id.form_prov_residenza);
            qparams.add(new BasicNameValuePair("v11", et.getText().toString()));
            qparams.add(new BasicNameValuePair("v12", fbToken));

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... p) {
                    return postForm(qparams);
                }

                // result 0 shows the server's msg followed by the raw reply. A non-zero result
                // stores the new user id, shows page 6 and starts polling for the QR code, the one
                // case without a dialog. A missing result key or a non-JSON reply shows the
                // service-unavailable text followed by the raw reply.
                protected void handleResult(String pMsg) {
                    boolean setDefaultError = true;
                    AlertDialog.Builder dlg = new AlertDialog.Builder(SplashActivity.this);
                    setSplashVisible(false);
                    try {
                        JSONObject objJSon = new JSONObject(pMsg);
                        try {
                            if (objJSon.getInt("result") == 0) {
                                // errore
                                String msg = objJSon.getString("msg");
                                // The raw reply body is appended after the server's message.
                                dlg.setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(msg + pMsg);
                            } else {
                                // procedo a card
                                SharedPreferences.Editor editor = prefs.edit();
                                loggedInId = objJSon.getString("id");
                                editor.putString("appgo_ID_LOGGED_IN", loggedInId);
                                editor.commit();
                                showPage(R.id.splash6);
                                fetchQrCode();
                                setDefaultError = false;
                            }
                        } catch (JSONException e) {
                            String msg = appContext.getResources().getString(R.string.servizio_non_disponibile);
                            dlg.setIcon(R.drawable.alert_red32).setTitle(R.string.errore_generico).setMessage(msg + pMsg);
                        }
                    } catch (Exception e) {
                        String msg = appContext.getResources().getString(R.string.servizio_non_disponibile);
                        dlg.setIcon(R.drawable.alert_red32).setTitle(R.string.errore_generico).setMessage(msg + pMsg);
                    }
                    // Only the success branch clears this, so every other path ends in the dialog
                    // built above.
                    if (setDefaultError)
                        dlg.setPositiveButton(R.string.button_continua, null).create().show();
                }

                @Override
                protected void onPostExecute(String result) {
                    handleResult(result);
                }

            }.execute(null, null, null);
        } else {
            new AlertDialog.Builder(this).setIcon(R.drawable.alert_red32).setTitle(R.string.errore_di_compilazione).setMessage(errMsg).setPositiveButton(R.string.button_continua, null).create().show();
        }
    }

    public final void splash6_reload(View view) {
        // Re-polls the server for the card when the user asks, with the same one-second delay and
        // overlay.
        fetchQrCode();
    }

    public final void splash6_restart(View view) {
        // Returns from the waiting page to the login page.
        showPage(R.id.splash2);
    }

    public final void updateApp(View view) {
        // Marked done first so neither a queued SplashHandler message nor a tap can open the next
        // screen; the splash finishes whether or not the store link could be opened.
        isDone = true;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appContext.getResources().getString(R.string.market_uri)));
            startActivity(i);
        } catch (Exception e) {
        }
        finish();
    }
}
