/*
 * Lists the organisations tied to the logged-in user, fetched from a web service, opens an
 * organisation's detail page on tap, and, when the app name contains "Free", shows an interstitial
 * ad on Back. onCreate sets up the adapter, image cache and button panel and reads the logged-in
 * id from private preferences. onStart posts a background query and rebuilds the credits list that
 * the adapter reads. onResume rereads preferences and loads a fresh ad, and adPending, shared by
 * loadAd, the ad listener and onKeyDown, decides whether Back shows the ad or leaves normally.
 * Every request goes through sendPost on an AsyncTask worker thread.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ListaCreditiActivity extends Activity {

    /**
     * Application context set in onCreate; the background tasks pass it to sendPost, which reads
     * the service URL resource from it.
     */
    private Context appContext = null;
    private RequestQueue requestQueue = null;
    private ImageLoader imageLoader = null;

    /**
     * Rows read by the adapter, cleared and refilled on the UI thread in onStart's onPostExecute.
     * A row with id -1 carries a message (no data, or error text) rather than an organisation.
     */
    private List<Category> credits = new LinkedList<Category>();
    private ListView listView;
    private ListAdapter listAdapter;

    private String qrCode = null;
    /**
     * Logged-in user id, sent as the "id" parameter of both requests in this class; it is the
     * empty string when the preference is absent.
     */
    private String loggedInId = null;

    private InterstitialAd interstitialAd = null;
    /**
     * True while no ad can be shown or one is already showing. loadAd and onKeyDown set it, and
     * only onAdLoaded clears it. In builds without "Free" in the name it stays true, so Back is
     * never intercepted.
     */
    private boolean adPending = false;

    /**
     * Blocking form POST to the service URL from resources, returning the response body with its
     * lines joined without separators. The connection timeout is 10 s and the read timeout 15 s. A
     * protocol or I/O failure returns a JSON object whose only key, "error", holds the exception
     * text; any other failure, including one while building that object, returns an "error" of
     * "generic". Callers read "errno", which these objects lack, so their getInt throws and they
     * take their own catch path. It must run off the UI thread.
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
                // Newlines are dropped as lines are appended, which the JSON parsing in the
                // callers tolerates.
                while ((line = bufferedReader.readLine()) != null)
                    ret += line;

            } catch (ClientProtocolException e) {
                errorObj.put("error", e.toString());
                ret = errorObj.toString();

            } catch (IOException e) {
                errorObj.put("error", e.toString());
                ret = errorObj.toString();
            } finally {
                // Runs whether the request worked or not, releasing the connections of the client
                // built for this one call.
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
            ret = "{\"error\" : \"generic\"}";
        }
        return ret;
    }

    // ramo free

    private void loadAd() {

        // Set before the name check, so a build without "Free" has no ad and onKeyDown never
        // reaches the null interstitialAd.
        adPending = true;

        String appName = getResources().getString(R.string.app_name);
        if (appName.contains("Free")) {

            // A new ad object is made on every resume, replacing any earlier one.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.google_ad_id_appgofree));

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Only from here on can Back show the ad.
                    adPending = false;
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad ends the activity, which completes the Back press the ad
                    // replaced.
                    finish();
                }
            });

            // Requests from the listed test device receive test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("C59F90C85BDFE3F7B1BDBC9A410DE1D3")
                    .build();

            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Click handler for a row. It reads the organisation id from the row's hidden text view, asks
     * the service for that organisation's HTML page in the background and opens DetailActivity
     * with the result. The result is the page, the server's "msg" on a service error, the
     * no-connection string on any exception, or the empty string when "result" is 0.
     */
    public final void dettagli_org(View view) {

        final String orgId = ((TextView) view.findViewById(R.id.hidden_id_org)).getText().toString();

        // -1 marks the placeholder message row, which has no organisation to show.
        if (orgId.compareTo("-1") == 0) return;

        final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar);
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

                    // errno 0 means the call succeeded, and "result" then says whether there is a
                    // page. For example, errno 0 with result 1 returns "html", while result 0
                    // leaves the empty string.
                    int err = jsonObj.getInt("errno");
                    if (err == 0) {
                        err = jsonObj.getInt("result");
                        if (err != 0) ansStr = jsonObj.getString("html");
                    }
                    else {
                        ansStr = jsonObj.getString("msg");
                    }
                }
                catch (Exception e) {
                    Log.e("APPGO:LISTA", e.getMessage());
                    // Also reached when sendPost returned its error object, since that object has
                    // no "errno".
                    ansStr = getResources().getString(R.string.internet_assente);
                }

                return ansStr;
            }

            @Override
            protected void onPostExecute(String html) {

                pb.setVisibility(View.GONE);

                // Started even when html holds an error message, so the detail screen shows that
                // text instead.
                Intent showDetail = new Intent(ListaCreditiActivity.this, DetailActivity.class);
                showDetail.putExtra("html_content", html);
                startActivity(showDetail);
            }
        };

        asyncTask.execute(null, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_crediti);

        // A missing extra counts as a widget launch: the panel that opens the main app is shown
        // and the Continue button is hidden. A value of false swaps the two.
        boolean fromWidget = getIntent().getBooleanExtra("from_widget", true);
        if (!fromWidget) {
            LinearLayout pannello = (LinearLayout) findViewById(R.id.b_apri_appgo);
            pannello.setVisibility(View.GONE);
            Button continuaButton = (Button) findViewById(R.id.b_continua);
            continuaButton.setVisibility(View.VISIBLE);
        } else {
            LinearLayout pannello = (LinearLayout) findViewById(R.id.b_apri_appgo);
            pannello.setVisibility(View.VISIBLE);
            Button continuaButton = (Button) findViewById(R.id.b_continua);
            continuaButton.setVisibility(View.GONE);
        }


        this.appContext = this.getApplicationContext();

        this.requestQueue = Volley.newRequestQueue(appContext);
        // LruCache counts entries by default, so at most 10 bitmaps, keyed by URL, stay in memory
        // for the rows.
        this.imageLoader = new ImageLoader(this.requestQueue, new ImageLoader.ImageCache() {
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

        this.listView = (ListView) findViewById(R.id.listListaCrediti);

        // Reads credits directly. No notifyDataSetChanged call is made, so onStart sets the
        // adapter again to refresh the list.
        this.listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ListaCreditiActivity.this.credits.size();
            }

            @Override
            public Object getItem(int position) {
                return ListaCreditiActivity.this.credits.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is the organisation id of the Category at that position.
                final Category c = (Category) this.getItem(position);
                return c.id;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every field below, background included, is set on each
                // call.
                if (null == convertView) convertView = getLayoutInflater().inflate(R.layout.crediti_appgo_item, null);
                Category category = (Category) this.getItem(position);
                // Alternating backgrounds: position 0 is white, 1 gray, 2 white, and so on.
                if (position % 2 == 0) convertView.setBackgroundResource(R.color.white_overlay);
                else convertView.setBackgroundResource(R.color.gray_overlay);

                NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.imLogo);
                // Shown until the logo loads, or if it cannot be loaded.
                image.setDefaultImageResId(R.drawable.appgo128);
                // The logo path is built from the id; for example, id 42 gives folder 42 with
                // logo128.jpg inside.
                image.setImageUrl("http://media.example/images/".concat(Long.toString(category.id)).concat("/logo128.jpg"), imageLoader);

                TextView orgNameView = (TextView) convertView.findViewById(R.id.tRagSoc);
                // Both texts go through Html.fromHtml, so any markup in them is rendered.
                orgNameView.setText(Html.fromHtml(category.name));

                TextView orgAppGoView = (TextView) convertView.findViewById(R.id.tCreditoAppGo);
                orgAppGoView.setText(Html.fromHtml(category.icon));

                TextView orgIdView = (TextView) convertView.findViewById(R.id.hidden_id_org);
                // Hidden id that dettagli_org reads back when the row is clicked; it is -1 for
                // message rows.
                orgIdView.setText(Long.toString(category.id));

                return convertView;
            }
        };

        this.listView.setAdapter(this.listAdapter);

        // Read here so that onStart, which runs next, already has the id on first start; onResume
        // reads it again afterwards.
        SharedPreferences settings = appContext.getSharedPreferences(appContext.getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        qrCode = settings.getString("appgo_QRCODE", "");
        loggedInId = settings.getString("appgo_ID_LOGGED_IN", "");
    }

    /**
     * Back with a loaded ad shows the ad and consumes the key, and onAdClosed then finishes the
     * activity. adPending is set first, so a second Back while the ad is up falls through to the
     * default handling. Any other key, a pending or unloaded ad, or any exception from the ad
     * calls also uses the default handling.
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

    @Override
    protected void onResume() {

        super.onResume();

        // Reread on every resume, so an id stored while this screen was in the background is used
        // by later requests.
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        qrCode = settings.getString("appgo_QRCODE", "");
        loggedInId = settings.getString("appgo_ID_LOGGED_IN", "");

        // Each resume starts a new ad load, and Back's ad path stays blocked until it completes.
        loadAd();
    }

    /**
     * Runs each time the activity becomes visible again after being stopped, and reloads the whole
     * list from the service.
     */
    @Override
    protected void onStart() {

        super.onStart();

        final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar);
        pb.setVisibility(View.VISIBLE);

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                String ansStr = "";

                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("q", "queryDetail"));
                    nameValuePairs.add(new BasicNameValuePair("d", "0"));
                    // loggedInId was set by onCreate on first start, or by the last onResume
                    // otherwise.
                    nameValuePairs.add(new BasicNameValuePair("id", loggedInId));

                    JSONObject jsonObj = new JSONObject(sendPost(appContext, nameValuePairs));

                    int err = jsonObj.getInt("errno");
                    if (err == 0) {
                        err = jsonObj.getInt("result");
                        // "resultSet" is expected to hold the array as JSON text. A non-zero errno
                        // gives plain "msg" text instead, which the parse below rejects.
                        if (err != 0) ansStr = jsonObj.getString("resultSet");
                    }
                    else {
                        ansStr = jsonObj.getString("msg");
                    }
                }
                catch (Exception e) {
                    Log.e("APPGO:LISTA", e.getMessage());
                    // This message also fails to parse as an array and ends up as a single list
                    // row.
                    ansStr = getResources().getString(R.string.internet_assente);
                }

                return ansStr;
            }

            @Override
            protected void onPostExecute(String jsonStr) {

                // Cleared on the UI thread, where the adapter also reads it.
                credits.clear();
                try {
                    JSONArray array = new JSONArray(jsonStr);

                    // An empty array, such as "[]", gives a single -1 row with the no-data text.
                    if (array.length() == 0) {
                        Category cat = Category.create(-1L, getResources().getString(R.string.niente_dati_disponibili), "");
                        credits.add(cat);
                    }
                    else {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject currentObj = array.getJSONObject(i);
                            // Each object needs id, ragsoc and tot. A missing key jumps to the
                            // catch, which keeps the rows already added and appends a row with the
                            // raw text.
                            Category cat = Category.create(currentObj.getLong("id"),
                                    currentObj.getString("ragsoc"),
                                    currentObj.getString("tot"));

                            credits.add(cat);
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("APPGO:LISTA", e.getMessage());
                    // Non-array text, such as a server message or the no-connection string,
                    // becomes one -1 row. An empty string, returned when "result" is 0, leaves the
                    // list empty.
                    if (jsonStr.length() != 0) {
                        Category cat = Category.create(-1L, jsonStr, "");
                        credits.add(cat);
                    }
                }

                pb.setVisibility(View.GONE);

                // Setting the adapter again makes the ListView requery the changed list.
                listView.setAdapter(listAdapter);
            }
        };

        asyncTask.execute(null, null, null);
    }

    /**
     * Button handler that opens SplashActivity and finishes this list, so Back from the splash
     * does not return here.
     */
    public final void run_appgo(View view) {

        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        this.finish();
    }
}
