/*
 * Shows one notification passed in intent extras: its HTML message, a bundled or downloaded
 * picture, and, when a question id is present, a five-button rating question. The chosen rating is
 * posted to the web service before a thank-you panel appears. A details button fetches the
 * organisation's HTML page, hands it to DetailActivity and closes this screen. onCreate stores the
 * extras, the instance-state methods carry picId and orgId across recreation, and onResume fills
 * the views from those fields and loads an interstitial ad. Back shows that ad through the shared
 * adPending flag when the app name contains "Free".
 */
package it.milevia.appgofree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import it.milevia.appgofree.database.Category;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class NotificaActivity extends Activity {

    private Context appContext = null;
    private RequestQueue requestQueue = null;
    private ImageLoader imageLoader = null;

    /**
     * picId and orgId come from the extras and are also saved and restored with the instance
     * state; the other notification fields come only from the intent.
     */
    private String picId = null;
    private String title = null;
    private String message = null;
    private String orgId = null;
    /**
     * Rating question id. It is -1 when the extra is missing, and only values above 0 show the
     * question.
     */
    private int emoQuestionId;
    private String emoQuestion = null;

    private List<Category> credits = new LinkedList<Category>();

    private String qrCode = null;
    /**
     * Logged-in id, sent as "id" with each request; it is empty when the preference is absent.
     */
    private String loggedInId = null;

    private InterstitialAd interstitialAd = null;
    /**
     * True while no ad can be shown. loadAd and a shown ad set it, and onAdLoaded clears it. It
     * stays true in builds without "Free" in the name, so Back always takes the default path.
     */
    private boolean adPending = false;

    /**
     * Blocking form POST to the configured service URL (10 s to connect, 15 s to read) that
     * returns the body with its lines joined. Protocol and I/O failures return JSON with only an
     * "error" key; any other failure returns an "error" of "generic". These objects have no
     * "errno", so a caller reading it ends in its catch branch. Call it only from a worker thread.
     */
    private String sendPost(Context context, List<NameValuePair> pairs) {
        JSONObject errorObj = new JSONObject();

        String ret = "";
        try {
            String url = context.getResources().getString(R.string.dbt_service_url);

            BasicHttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost(url);
            InputStream inputStream = null;

            try {

                httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                inputStream = entity.getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = bufferedReader.readLine()) != null)
                    ret += line;

            } catch (ClientProtocolException e) {
                errorObj.put("error", e.toString());
                ret = errorObj.toString();

            } catch (IOException e) {
                errorObj.put("error", e.toString());
                ret = errorObj.toString();
            } finally {
                // The client built for this call is shut down here whether the request worked or
                // not.
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            ret = "{\"error\" : \"generic\"}";
        }
        return ret;
    }

    // ramo free

    private void loadAd() {

        // Set before the name check, so non-free builds keep Back on its default path.
        adPending = true;

        String appName = getResources().getString(R.string.app_name);
        if (appName.contains("Free")) {

            // Each resume replaces the previous ad object.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.google_ad_id_appgofree));

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is ready, so the next Back press will show it.
                    adPending = false;
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad finishes the activity, completing the Back press it replaced.
                    finish();
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("C59F90C85BDFE3F7B1BDBC9A410DE1D3")
                    .build();

            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Posts score p for question emoQuestionId and organisation orgId, then swaps the question
     * panel for the thank-you panel. The question becomes INVISIBLE, keeping its space while the
     * progress bar shows, and only becomes GONE when the task ends. The thank-you panel appears
     * after the request ends whatever its outcome; a failure is only logged.
     */
    private void sendEmoRating(final int p) {

        LinearLayout layoutEmo = (LinearLayout)findViewById(R.id.l_emo);
        layoutEmo.setVisibility(View.INVISIBLE);

        LinearLayout layoutGrazie = (LinearLayout)findViewById(R.id.l_grazie);
        layoutGrazie.setVisibility(View.GONE);

        final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar);
        pb.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("q", "emoRating"));
                    nameValuePairs.add(new BasicNameValuePair("d", "0"));
                    nameValuePairs.add(new BasicNameValuePair("id", loggedInId));
                    nameValuePairs.add(new BasicNameValuePair("o", orgId));
                    // n carries the question id and p the score, 1 to 5, from the emo buttons.
                    nameValuePairs.add(new BasicNameValuePair("n", Integer.toString(emoQuestionId)));
                    nameValuePairs.add(new BasicNameValuePair("p", Integer.toString(p)));

                    JSONObject jsonObj = new JSONObject(sendPost(appContext, nameValuePairs));
                }
                catch (Exception e) {
                    Log.e("APPGO:NOTIFICA", e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {

                pb.setVisibility(View.GONE);

                LinearLayout layoutEmo = (LinearLayout)findViewById(R.id.l_emo);
                layoutEmo.setVisibility(View.GONE);

                LinearLayout layoutGrazie = (LinearLayout)findViewById(R.id.l_grazie);
                layoutGrazie.setVisibility(View.VISIBLE);
            }
        };

        asyncTask.execute(null, null, null);
    }

    /**
     * The five emo handlers map buttons one to five onto scores 1 to 5 for sendEmoRating.
     */
    public final void emo1_click(View view) {

        sendEmoRating(1);
    }

    public final void emo2_click(View view) {

        sendEmoRating(2);
    }

    public final void emo3_click(View view) {

        sendEmoRating(3);
    }

    public final void emo4_click(View view) {

        sendEmoRating(4);
    }

    public final void emo5_click(View view) {

        sendEmoRating(5);
    }

    /**
     * Fetches the organisation's HTML page in the background and opens DetailActivity with the
     * resulting text. That text is the page, the server's "msg", the no-connection string on any
     * failure, or the empty string when "result" is 0. Nothing happens when orgId is the empty
     * string.
     */
    public final void mostraDettagli(View view) {

        if (!"".equals(orgId)) {

            final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);

            AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    String ansStr = "";

                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                        nameValuePairs.add(new BasicNameValuePair("q", "queryOrg"));
                        nameValuePairs.add(new BasicNameValuePair("d", "0"));
                        nameValuePairs.add(new BasicNameValuePair("id", loggedInId));
                        nameValuePairs.add(new BasicNameValuePair("o", orgId));

                        JSONObject jsonObj = new JSONObject(sendPost(appContext, nameValuePairs));

                        // errno 0 with a non-zero result yields "html". The error objects from
                        // sendPost lack errno and land in the catch.
                        int err = jsonObj.getInt("errno");
                        if (err == 0) {
                            err = jsonObj.getInt("result");
                            if (err != 0) ansStr = jsonObj.getString("html");
                        } else {
                            ansStr = jsonObj.getString("msg");
                        }
                    } catch (Exception e) {
                        Log.e("APPGO:NOTIFICA", e.getMessage());
                        ansStr = getResources().getString(R.string.internet_assente);
                    }

                    return ansStr;
                }

                @Override
                protected void onPostExecute(String html) {

                    pb.setVisibility(View.GONE);

                    Intent showDetail = new Intent(NotificaActivity.this, DetailActivity.class);
                    showDetail.putExtra("html_content", html);
                    startActivity(showDetail);
                    // Finishes after starting the detail screen, so Back from it skips this
                    // notification.
                    finish();
                }
            };

            asyncTask.execute(null, null, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Extras are read on every creation. The intent survives recreation, so the message and
        // question come back, while picId and orgId are then overwritten by
        // onRestoreInstanceState.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifica);

        Intent sourceIntent = getIntent();
        picId = sourceIntent.getStringExtra("PIC_ID");
        title = sourceIntent.getStringExtra("TITLE");
        message = sourceIntent.getStringExtra("MSG");
        orgId = sourceIntent.getStringExtra("ID_ORG");
        // -1 when the extra is absent, which hides the rating question in onResume.
        emoQuestionId = sourceIntent.getIntExtra("ID_EMO_Q", -1);
        emoQuestion = sourceIntent.getStringExtra("EMO_Q");


        this.appContext = this.getApplicationContext();

        this.requestQueue = Volley.newRequestQueue(appContext);
        this.imageLoader = new ImageLoader(this.requestQueue, new ImageLoader.ImageCache() {
            // LruCache counts entries by default, so at most 10 bitmaps, keyed by URL, are kept.
            private final LruCache<String, Bitmap>
                    _cache = new LruCache<String, Bitmap>(10);

            @Override
            public Bitmap getBitmap(String url) {
                return _cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                _cache.put(url, bitmap);
            }
        });

        // Read here and again in onResume and onRestoreInstanceState, so each request uses the
        // latest stored id.
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        qrCode = settings.getString("appgo_QRCODE", "");
        loggedInId = settings.getString("appgo_ID_LOGGED_IN", "");
    }

    /**
     * Back shows a loaded ad and consumes the key, and onAdClosed then finishes the activity.
     * adPending is set first, so a further Back while the ad is up goes to the default handler.
     * Other keys, a pending or unloaded ad, or an exception from the ad calls all use the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!adPending) {
                try {

                    if (interstitialAd.isLoaded()) {
                        adPending = true;
                        interstitialAd.show();
                        ret = true;
                    }
                    else ret = super.onKeyDown(keyCode, event);
                }
                catch (Exception e) {

                    ret = super.onKeyDown(keyCode, event);
                }
            }
            else {

                ret = super.onKeyDown(keyCode, event);
            }
        }
        else {

            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * On recreation this runs after onStart and before onResume, so onResume draws with the
     * restored picId and orgId. The keys must match those written in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        picId = savedInstanceState.getString("it.milevia.appgo.key.PIC_ID_KEY");
        orgId = savedInstanceState.getString("it.milevia.appgo.key.ID_ORG_KEY");

        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        loggedInId = settings.getString("appgo_ID_LOGGED_IN", "");
        qrCode = settings.getString("appgo_QRCODE", "");
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reread on each resume, which picks up an id stored while this screen was in the
        // background.
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        qrCode = settings.getString("appgo_QRCODE", "");
        loggedInId = settings.getString("appgo_ID_LOGGED_IN", "");

        TextView notifica = (TextView)findViewById(R.id.t_notifica);
        // message is the "MSG" extra, rendered with its HTML markup.
        notifica.setText(Html.fromHtml(message));

        NetworkImageView po = (NetworkImageView)findViewById(R.id.i_notifica);

        // The picture's layout weight is 1 while the question panel is shown and 2 when it is
        // hidden, which changes its share of the LinearLayout against its siblings.
        if (emoQuestionId > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            po.setLayoutParams(params);

            LinearLayout layoutEmo = (LinearLayout)findViewById(R.id.l_emo);
            layoutEmo.setVisibility(View.VISIBLE);

            TextView question = (TextView)findViewById(R.id.t_emo_q);
            question.setText(Html.fromHtml(emoQuestion));
        }
        else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
            po.setLayoutParams(params);

            LinearLayout layoutEmo = (LinearLayout)findViewById(R.id.l_emo);
            layoutEmo.setVisibility(View.GONE);
        }

        // Hidden on every resume, so it appears only after sendEmoRating completes; a resumed
        // screen shows the question again.
        LinearLayout layoutGrazie = (LinearLayout)findViewById(R.id.l_grazie);
        layoutGrazie.setVisibility(View.GONE);

        // "1" to "3" pick bundled pictures, set at once so the picture is measured, and as the
        // default image: with no URL, NetworkImageView shows its default image at layout and
        // clears any other. Any other value downloads the organisation poster.
        switch (picId) {
            case "1": {
                po.setImageResource(R.drawable.notifica1);
                po.setDefaultImageResId(R.drawable.notifica1);
                break;
            }
            case "2": {
                po.setImageResource(R.drawable.notifica2);
                po.setDefaultImageResId(R.drawable.notifica2);
                break;
            }
            case "3": {
                po.setImageResource(R.drawable.notifica3);
                po.setDefaultImageResId(R.drawable.notifica3);
                break;
            }
            default: {
                po.setDefaultImageResId(R.drawable.notifica1);
                // The poster path is built from orgId; for example, orgId "42" gives folder 42
                // with poster.jpg inside.
                po.setImageUrl("http://media.example/images/".concat(orgId).concat("/poster.jpg"), imageLoader);
                break;
            }
        }

        final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
        // Starts hidden; the rating and details tasks show it while they run.
        pb.setVisibility(View.GONE);

        // A new ad loads on each resume, and Back's ad path stays blocked until it loads.
        loadAd();
    }

    /**
     * Saves only picId and orgId, under the keys that onRestoreInstanceState reads; the other
     * fields come back from the intent extras in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("it.milevia.appgo.key.PIC_ID_KEY", picId);
        savedInstanceState.putString("it.milevia.appgo.key.ID_ORG_KEY", orgId);
    }
}
