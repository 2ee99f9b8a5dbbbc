/*
 * Runs the app's main screen: three tabs showing the user's QR code, a distance-sorted list of
 * organizations and a list of credits, plus an interstitial ad shown on back. onStart connects the
 * location client and starts two AsyncTasks. Each task posts a form request through postRequest,
 * parses the JSON reply on the UI thread into the organizations or credits list, and re-sets the
 * BaseAdapter built over that list in onCreate. The two loading flags together decide when the
 * shared progress bar is hidden. Row click handlers read ids, phone numbers and navigation uris
 * back from hidden TextViews that getView fills, then open detail, dialer, navigation or map
 * screens.
 */
package it.milevia.appgofree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.milevia.appgofree.database.Category;
import it.milevia.appgofree.database.Item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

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

/**
 * Implements the Play services connection callbacks itself, so buildApiClient can register this
 * activity as both the connected and the failed listener.
 */
public class MainActivity extends Activity 
implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {


	/* ........................................... VARIABILI ................................................ */
	private Context context;
	/**
	 * Set to 2 in onCreate and rewritten by selectTab to 1, 2 or 3 to match the visible tab; the
	 * shown code only writes it.
	 */
	private int tabIndex;
	
	/**
	 * Volley queue that feeds the ImageLoader; both are created once in onCreate and shared by the
	 * two list adapters.
	 */
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	
	/**
	 * True when neither the GPS nor the network provider is enabled. It is set from the launching
	 * intent, then recomputed by loadOrganizations and onConnected, and passed on to MapActivity.
	 */
	private boolean noLocationProvider;
	/**
	 * Last known position in degrees, 0,0 until a fix arrives. The organizations task reads these
	 * fields when its reply arrives, so distances use the newest values at that moment.
	 */
	private double latitude = 0, longitude = 0;
	
	/**
	 * Each flag is raised when its load starts and cleared in onPostExecute. The progress bar is
	 * hidden only when both are false, so it stays up until the slower of the two loads ends.
	 */
	private boolean loadingOrganizations;
	private ListView listOrganizations;
    private  ListAdapter organizationsAdapter;
	/**
	 * Backing list of organizationsAdapter. It is cleared and refilled only on the UI thread in
	 * onPostExecute, which is why the adapter can read it without locking.
	 */
	private List<Item> organizations = new LinkedList<>();	
	 	
	private boolean loadingCredits;
	private ListView listCredits;
	private ListAdapter creditsAdapter;
	/**
	 * Backing list of creditsAdapter, refilled the same way as organizations.
	 */
	private List<Category> credits = new LinkedList<>();	
	
	/**
	 * Both read from the private preferences in onCreate and again in onResume. loggedInId is sent
	 * as the "id" field of every server request, and qrCode holds a Base64 image.
	 */
	private String qrCode, loggedInId;

    /**
     * Created only in builds whose app name contains "Free"; otherwise it stays null and onKeyDown
     * never reaches it.
     */
    private InterstitialAd interstitialAd;
    private boolean adPending;


    /* ********** GOOGLE MAPS ********** */
    // Provides the entry point to Google Play services
    protected GoogleApiClient googleApiClient;


    /**
     * Posts the pairs URL-encoded as UTF-8 to the service URL from resources and returns the body
     * as a single string. Lines are joined without line breaks, which is harmless for JSON.
     * Callers always get a string back: on a protocol or I/O failure it is {"error": ...}. Because
     * that object has no "errno" key, the callers' getInt("errno") throws and they fall into their
     * "no internet" branch.
     */
    private String postRequest(Context context, List<NameValuePair> nameValuePairs) {
        JSONObject jData = new JSONObject();
		String data = "";
		
        try {
            String url = context.getResources().getString(R.string.dbt_service_url);
            // Create a new HttpClient and Post Header
            BasicHttpParams httpParams = new BasicHttpParams();
            // Waits at most 10 s to connect and 15 s between reads, so a dead server fails the
            // AsyncTask instead of hanging it.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);
            // Each call builds its own client, so shutting its connection manager down in the
            // finally block releases the sockets of this request only.
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost(url);

            try {
                httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpClient.execute(httppost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                String line;
                while ((line = reader.readLine()) != null) data = data + line;

            } catch (ClientProtocolException e) {
            	jData.put("error", e.toString());
            	data = jData.toString();

            } catch (IOException e) {
            	jData.put("error", e.toString());
            	data = jData.toString();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

        } catch (Exception e) {

            // Reached when the resource lookup or a JSONObject.put throws; it still yields an
            // error object, so callers parse it like any other failure.
            data = "{\"error\" : \"generic\"}";
        }

        return data;
    }    
	
    
    
	/* ........................................... CARICAMENTO AZIENDE .................................................. */
	private void loadOrganizations() {

        // Takes the last fix of the preferred provider before the request goes out, GPS first and
        // the network provider only when GPS is off.
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        noLocationProvider = !enabledGPS && !enabledWiFi;

        if (!noLocationProvider) {

            // leggi le ultime posizioni salvate
            try {
                // getLastKnownLocation can return null. The resulting exception is swallowed by
                // the empty catch, and the previous latitude and longitude are kept.
                Location localLocation = enabledGPS ? service.getLastKnownLocation(LocationManager.GPS_PROVIDER) : service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                latitude = localLocation.getLatitude();
                longitude = localLocation.getLongitude();

            } catch (Exception e) {
            }
        }
		
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		loadingOrganizations = true;
		
		// A box covering the whole globe. Its corners are sent as the one-letter fields below, and
		// the server filters results by those bounds.
		final LatLngBounds latLngBounds = new LatLngBounds(new LatLng(-90.0, -179.99000549316406), new LatLng(90.0, 179.99000549316406));
		
		// Crea un task in background
	    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
	    	@Override
			protected String doInBackground(Void... params) {
				String data = "";
	         
	            try {
	            	// Invia richiesta al web server
	                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
	                // Asks for the full organization list: "o" is 0 here, while the detail
	                // handlers send a row id in the same field.
	                nameValuePairs.add(new BasicNameValuePair("q", "queryOrg"));
	                nameValuePairs.add(new BasicNameValuePair("d", "0"));
	                nameValuePairs.add(new BasicNameValuePair("id", loggedInId));
	                nameValuePairs.add(new BasicNameValuePair("o", "0"));

                    double latSW = latLngBounds.southwest.latitude;
                    double latNE = latLngBounds.northeast.latitude;
                    double lonSW = latLngBounds.southwest.longitude;
                    double lonNE = latLngBounds.northeast.longitude;

	                nameValuePairs.add(new BasicNameValuePair("a", Double.toString(latSW)));
	                nameValuePairs.add(new BasicNameValuePair("b", Double.toString(latNE)));
					nameValuePairs.add(new BasicNameValuePair("c", Double.toString(lonSW)));
					nameValuePairs.add(new BasicNameValuePair("d", Double.toString(lonNE)));
					nameValuePairs.add(new BasicNameValuePair("e", ""));						
					
					// Runs on the background thread; the context passed is the application context
					// stored in onCreate.
					String result = postRequest(context, nameValuePairs);

                    // Parsing json
                    JSONObject root = new JSONObject(result);

                    // The task returns three kinds of string. resultSet is returned on success. An
                    // empty string is returned when errno is 0 but result is 0. msg is returned
                    // when errno is nonzero. onPostExecute tells them apart only by trying to
                    // parse the string as a JSON array.
                    if (root.getInt("errno") == 0) {

                        if (root.getInt("result") != 0) {
                            // Success
                            data = root.getString("resultSet");
                        }

                    } else {

                        data = root.getString("msg");
                    }
							
				} catch (Exception e) {
                    Log.e("APPGO:MAIN", e.getMessage());

					// Any parse or network failure becomes the localized "no internet" text, which
					// onPostExecute then shows as a single row.
					data = getResources().getString(R.string.internet_assente);
						
				}
				
				return(data);
	        }

	        @Override
			protected void onPostExecute(String resultSet) {

                // Clearing and refilling here on the UI thread keeps the list consistent with what
                // the adapter reads. When no provider is enabled, the "switchOnGPS" marker row is
                // added first; getView turns it into the prompt layout.
                organizations.clear();
                if (noLocationProvider) organizations.add(Item.create(0, "switchOnGPS", "", 0, 0, 0, "", ""));

		    	try {
		    		// Parsing json
		    		JSONArray jData = new JSONArray(resultSet);
		    		// Decodifica dati
		    		if (jData.length() != 0) {
		    			for (int i = 0; i < jData.length(); i++) {
		    				JSONObject jobj = jData.getJSONObject(i);
			    			// Great-circle distance by the spherical law of cosines with an earth
			    			// radius of 6378000 m. Example: (0,0) to (1,0) gives an angle of about
			    			// 0.0174533 rad, times 6378000 = 111317 m. With no fix, the origin is
			    			// 0,0.
			    			double lat1 = Math.toRadians(latitude);
		    				double lng1 = Math.toRadians(longitude);
		    				double lat2 = Math.toRadians(jobj.getDouble("lat"));
		    				double lng2 = Math.toRadians(jobj.getDouble("lon"));
		    				// For two identical points, rounding can push the cosine just above 1.
		    				// acos then returns NaN, and Math.round turns NaN into 0, so the
		    				// distance becomes 0.
		    				double angle = Math.acos(Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng1 - lng2));            
		    				// Rounded to whole metres and narrowed to int; getView later formats
		    				// this value as m or km.
		    				long res = Math.round( angle * 6378000.0 );
		    				int distance = (int)res;
		    				organizations.add(Item.create(jobj.getLong("id"), jobj.getString("ragsoc"), jobj.getString("tel"), distance, jobj.getDouble("lat"), jobj.getDouble("lon"), jobj.getString("credito"), jobj.getString("tag-sconto") ));
		    			}
		    		} else organizations.add(Item.create(-1, getResources().getString(R.string.niente_dati_disponibili), "", 0, 0, 0, "", ""));
	           } catch (Exception e) {

                    Log.e("APPGO:MAIN", e.getMessage());
	        	   
	        	   // A non-array reply, such as the server's msg or the "no internet" text, is
	        	   // shown as a row with id -1. dettagli_org ignores rows with that id. An empty
	        	   // reply leaves the list empty, apart from any GPS row.
	        	   if (resultSet.length() != 0) organizations.add(Item.create(-1, resultSet, "", 0, 0, 0, "", ""));
	           }

                // Orders rows by categoryId, the field getView reads as the distance in metres, so
                // the nearest come first. Collections.sort is stable, so rows with equal values
                // keep their order.
                Collections.sort(organizations, new Comparator<Item>() {

                    public int compareDistance(final Item o1, final Item o2) {

                        return o1.categoryId - o2.categoryId;
                    }

                    @Override
                    public int compare(final Item left, final Item right) {

                        return compareDistance(left, right);
                    }
                });
		    	
		    	// Cleared before the check below, so whichever of the two loads finishes last
		    	// hides the bar.
		    	loadingOrganizations = false;

		    	// Elimina la progress bar al completamento di tutti i cariconi
		    	if (!loadingOrganizations && !loadingCredits) progressBar.setVisibility(View.GONE);
		    		
		    	// Setting the adapter again makes the ListView rebuild its rows from the refilled
		    	// list.
		    	listOrganizations.setAdapter(organizationsAdapter);
		    }
	    };// Esegue il task
	    task.execute(null, null, null);
	}
		
	
	
	
	/* ........................................... CARICAMENTO CREDITI .................................................. */
	private void loadCredits(){
		
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		loadingCredits = true;
		
		// Crea un task in background
	    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

	    	@Override
			protected String doInBackground(Void... params) {
				String data = "";
	         
	            try {
	            	// Invia richiesta al web server
	                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
	                // Same reply handling as loadOrganizations; the only fields sent are the query
	                // name, "d" and the user id.
	                nameValuePairs.add(new BasicNameValuePair("q", "queryDetail"));
	                nameValuePairs.add(new BasicNameValuePair("d", "0"));
	                nameValuePairs.add(new BasicNameValuePair("id", loggedInId));					
					
					String result = postRequest(context, nameValuePairs);
                    // Parsing json
                    JSONObject root = new JSONObject(result);

                    if (root.getInt("errno") == 0) {

                        if (root.getInt("result") != 0) {
                            // Success
                            data = root.getString("resultSet");
                        }

                    } else {

                        data = root.getString("msg");
                    }

                } catch (Exception e){
                    Log.e("APPGO:MAIN", e.getMessage());

					data = getResources().getString(R.string.internet_assente);

				}

				return(data);
	        }

	        @Override
			protected void onPostExecute(String resultSet){

                credits.clear();

		    	try {

		    		// Parsing json
		    		JSONArray entries = new JSONArray(resultSet);

		    		// Decodifica dati
		    		if (entries.length() != 0) {

		    			for (int i = 0; i < entries.length(); i++) {
		    				JSONObject jobj=entries.getJSONObject(i);
		    				// Each credit row stores the id, the organization's name and the "tot"
		    				// string; the adapter shows the last one as the credit amount.
		    				credits.add(Category.create(jobj.getLong("id"), jobj.getString("ragsoc"), jobj.getString("tot")));
		    			}
		    		} else credits.add(Category.create(-1, getResources().getString(R.string.niente_dati_disponibili), ""));
	           } catch (Exception e) {
                    Log.e("APPGO:MAIN", e.getMessage());

					// As for organizations, an unparsable non-empty reply becomes one row with id
					// -1 carrying the text itself.
					if (resultSet.length() != 0) credits.add(Category.create(-1, resultSet, ""));
				}
	    		
		    	// Same shared-flag rule as in loadOrganizations: the bar goes away only once both
		    	// loads are done.
		    	loadingCredits = false;
		    	
		    	// Elimina la progress bar al completamento di tutti i cariconi
		    	if (!loadingOrganizations && !loadingCredits) progressBar.setVisibility(View.GONE);
		    		
		    	listCredits.setAdapter(creditsAdapter);
		    }
	    };// Esegue il task
	    task.execute(null, null, null);	
	}

    /* ........................................... PUBBLICITA' .................................................. */
    private void loadInterstitialAd() {

        // Set before the "Free" check. In builds whose app name lacks "Free", it is never cleared,
        // so onKeyDown always falls through to the default back handling. Otherwise it stays true
        // until the listener's onAdLoaded() callback clears it.
        adPending = true;

        // visualizza la pubblicità solo nella versione Free
        if (getResources().getString(R.string.app_name).contains("Free")) {

            // Loading starts here on every resume, so a fresh ad is requested each time the
            // activity returns to the foreground.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.google_ad_id_appgofree));

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    adPending = false;
                }

                @Override
                public void onAdClosed() {

                    // The listener's onAdClosed() callback finishes this activity, so dismissing the ad
                    // shown on back completes the back action.
                    MainActivity.this.finish();
                }
            });

            AdRequest.Builder builder = new AdRequest.Builder();
            // Registers one device as a test device, so that device receives test ads instead of
            // live ones.
            builder.addTestDevice("C58884B7D72E2C3D1104292B33D147C6");
            AdRequest interstitialRequest = builder.build();

            interstitialAd.loadAd(interstitialRequest);
        }
    }


    /* ********** GOOGLE MAPS ********** */
    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildApiClient() {

        // Must run before onStart calls connect, which is why onCreate builds the client first.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // The fused provider may have no fix yet and return null; in that case the previous
        // coordinates stay.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        // posizione attuale geografica
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        // controllo della presenza di almeno un provider di localizzazione
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Recomputed on every connection, so a provider switched on in settings is picked up after
        // the user comes back.
        noLocationProvider = !enabledGPS && !enabledWiFi;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in onConnectionFailed.
        Log.i("APPGO:MAIN", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }


    /**
     * Reconnects at once whenever the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost: attempt to re-establish it.
        googleApiClient.connect();
    }

    
    
	
	/* ........................................... ONCLICK ACTIONS .................................................. */	
	public final void avviaNavigatore(View v) {

        // The clicked view must contain hidden_navi_uri, which getView fills with the row's
        // navigation uri.
        final TextView textNaviUri = (TextView) v.findViewById(R.id.hidden_navi_uri);
        // The text is the google.navigation uri that getView builds from the row's coordinates.
        // ACTION_VIEW hands it to whatever app handles that scheme.
        this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(textNaviUri.getText().toString())));
	}
	
	
	public final void chiamaSubito(View v) {

        // The clicked view must contain hidden_tel, which getView fills with the row's number.
        final TextView textTel = (TextView) v.findViewById(R.id.hidden_tel);
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to press
        // call.
        this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + textTel.getText().toString())));
	}
	
	
	public final void continua (View v){
		
        // Closes this screen without showing the interstitial ad.
        finish();
	}
	
	
	public final void dettagli_org (View v){

        // The id is the text getView wrote from the row's id, so "-1" marks the placeholder rows
        // that carry an error or an empty-list message.
        final TextView textIDorg = (TextView) v.findViewById(R.id.hidden_id_org);
        final String id = textIDorg.getText().toString();


        // Placeholder rows open nothing. Any other id fetches that organization's detail HTML and
        // opens DetailActivity with it.
        if (id.compareTo("-1") != 0) {

            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            // Crea un task in background
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String html = "";

                    try {

                        // Invia richiesta al web server
                        final List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                        nameValuePairs.add(new BasicNameValuePair("q", "queryOrg"));
                        nameValuePairs.add(new BasicNameValuePair("d", "0"));
                        nameValuePairs.add(new BasicNameValuePair("id", loggedInId));
                        nameValuePairs.add(new BasicNameValuePair("o", id));

                        String detail = postRequest(context, nameValuePairs);

                        // Parsing json
                        JSONObject jobj = new JSONObject(detail);

                        if (jobj.getInt("errno") == 0) {

                            // When result is 0, the empty string is kept and DetailActivity opens
                            // with empty content.
                            if (jobj.getInt("result") != 0) html = jobj.getString("html");

                        } else {

                            html = jobj.getString("msg");

                        }

                    } catch (Exception e) {

                        Log.e("APPGO:MAIN", e.getMessage());

                        html = getResources().getString(R.string.internet_assente);
                    }

                    return (html);
                }

                @Override
                protected void onPostExecute(String html) {

                    // Runs on the UI thread and always opens DetailActivity, even when html holds
                    // the server's msg or the "no internet" text.
                    progressBar.setVisibility(View.GONE);

                    Intent detailActivity = new Intent(MainActivity.this, DetailActivity.class);
                    detailActivity.putExtra("html_content", html);
                    MainActivity.this.startActivity(detailActivity);
                }


            }; // Esegue il task
            task.execute(null, null, null);
        }
	}
	
	
	/**
	 * Does the same request as dettagli_org but has no -1 check, so a placeholder row still sends
	 * o=-1 and opens DetailActivity with whatever the server answers.
	 */
	public final void mostraDettagli (View v){	
		
		final ProgressBar progressBar= (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
			
		final TextView textIDorg = (TextView)v.findViewById(R.id.hidden_id_org);
		final String id = textIDorg.getText().toString();	
		
		// Crea un task in background
	    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
	    	
	    	@Override
			protected String doInBackground(Void... params) {
				String html = "";
	         
	            try {
	            	// Invia richiesta al web server
	                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
	                nameValuePairs.add(new BasicNameValuePair("q", "queryOrg"));
	                nameValuePairs.add(new BasicNameValuePair("d", "0"));
	                nameValuePairs.add(new BasicNameValuePair("id", loggedInId));
	                nameValuePairs.add(new BasicNameValuePair("o", id));						
						
					String detail = postRequest(context, nameValuePairs);
                    // Parsing json
                    JSONObject jobj = new JSONObject(detail);

                    if (jobj.getInt("errno") == 0) {

                        // Reply handling matches dettagli_org: html on success, an empty string
                        // when result is 0, msg when errno is nonzero.
                        if (jobj.getInt("result") != 0) html = jobj.getString("html");

                    } else {

                        html = jobj.getString("msg");
                    }
				} catch (Exception e) {

                    Log.e("APPGO:MAIN", e.getMessage());
	        		
				    html = getResources().getString(R.string.internet_assente);
				}
			     
				return(html);
	        }
	        
	        @Override
			protected void onPostExecute(String html){
 
		    	progressBar.setVisibility(View.GONE);

                Intent detailActivity = new Intent(MainActivity.this, DetailActivity.class);
                detailActivity.putExtra("html_content", html);
                MainActivity.this.startActivity(detailActivity);
		    }
	    }; // Esegue il task
	    task.execute(null, null, null);
	}
	

	/* ********** ACTIVITY OVERRIDE ********** */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.activity_main);

        // recupera eventuali parametri passati
		Intent intent = getIntent();
        // MapActivity can start this screen with the same three extras that show_mappa sends;
        // defaults of 0 and false apply when the activity is launched without them.
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        noLocationProvider = intent.getBooleanExtra("switch_on_gps", false);

        // Loactions API
        buildApiClient();

		// The application context outlives this activity, which matters because postRequest runs
		// it from background tasks.
		context = this.getApplicationContext();

		// The organizations tab is the starting tab.
		tabIndex = 2;

		// Coda delle richieste e cache delle immagini
		requestQueue = Volley.newRequestQueue(this.getApplicationContext());
			
		imageLoader = new ImageLoader(requestQueue,
            new ImageLoader.ImageCache() {
				
				// LruCache counts one per entry by default, so this cache holds at most 10
				// bitmaps, keyed by image URL.
				private final LruCache<String, Bitmap> cache = new LruCache<>(10);
					
				@Override
				public Bitmap getBitmap(String url) {
					
					return cache.get(url);
				}
				
				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					
					cache.put(url, bitmap);
				}
			});


        // ORGANIZATIONS ADAPTER
        listOrganizations = (ListView) findViewById(R.id.listListaAziende);
        // Adapter over the organizations list. Its views read fields of each Item and write hidden
        // values that the click handlers read back.
        organizationsAdapter = new BaseAdapter() {

            @Override
            public int getCount() {

                return organizations.size();
            }


            @Override
            public Object getItem(int position) {

                return (organizations.get(position));
            }

            @Override
            public long getItemId(int position) {

                return (((Item) getItem(position)).id);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Uso la convertView per riciclare i layout
                if (convertView == null) {
                    // Reuses the recycled row when one is passed in, so every branch below must
                    // reset whatever the other branch changed.
                    convertView = getLayoutInflater().inflate (R.layout.dettaglio_org_item, null);
                }

                // Extrae gli oggetti da elaborare
                Item o = (Item) getItem(position);

                // The marker row added when no location provider is on: it shows the switch-on-GPS
                // prompt in place of the organization details.
                if (o.title.compareTo("switchOnGPS") == 0) {

                    convertView.findViewById(R.id.switchOnGPS).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.orgDetail).setVisibility(View.GONE);


                } else {

                    // A recycled view may be the GPS row, so both parts are set back.
                    convertView.findViewById(R.id.switchOnGPS).setVisibility(View.GONE);
                    convertView.findViewById(R.id.orgDetail).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.orgDetail).setBackgroundResource(R.color.transparent);

                    // Generate ListView Item using TextView
                    NetworkImageView imgView = (NetworkImageView)convertView.findViewById(R.id.imPoster);
                    imgView.setDefaultImageResId(R.drawable.poster);
                    // The poster and logo URLs are built from the row id. Until the download
                    // finishes, or if it fails, the default drawables are shown.
                    imgView.setImageUrl("http://www.images.example/images/".concat(Long.toString(o.id)).concat("/poster.jpg"), imageLoader);

                    NetworkImageView imgView2 = (NetworkImageView)convertView.findViewById(R.id.imLogo);
                    imgView2.setDefaultImageResId(R.drawable.appgo128);
                    imgView2.setImageUrl("http://www.images.example/images/".concat(Long.toString(o.id)).concat("/logo128.jpg"), imageLoader);

                    TextView textViewRagSoc = (TextView)convertView.findViewById(R.id.textRagSoc);
                    textViewRagSoc.setText(Html.fromHtml(o.title));

                    TextView textViewCredito = (TextView)convertView.findViewById(R.id.textCredito);
                    // Renders the credit label followed by the Item's phone field as HTML.
                    textViewCredito.setText(Html.fromHtml(getResources().getString(R.string.credito_appgo).concat(" ").concat(o.phone)));

                    TextView textViewSconto = (TextView)convertView.findViewById(R.id.textSconto);
                    textViewSconto.setText(Html.fromHtml(o.note));

                    TextView textIDorg = (TextView)convertView.findViewById(R.id.hidden_id_org);
                    // Hidden fields carry the row's id, navigation uri and phone number for
                    // dettagli_org, mostraDettagli, avviaNavigatore and chiamaSubito.
                    textIDorg.setText(Long.toString(o.id));


                    TextView textNaviUri = (TextView)convertView.findViewById(R.id.hidden_navi_uri);
                    String naviAddress = "google.navigation:q=" + Double.toString(o.latitude) + "," +	Double.toString(o.longitude);
                    Uri uri = Uri.parse(naviAddress);
                    textNaviUri.setText(uri.toString());


                    TextView textTel = (TextView)convertView.findViewById(R.id.hidden_tel);
                    textTel.setText(o.description);


                    TextView textDistance = (TextView)convertView.findViewById(R.id.textDistanceOrg);
                    int dist = o.categoryId;
                    // Integer division keeps whole hundreds of metres, and the result is then
                    // shown in km with one decimal. Example: 2345 → 23 → 2.3 km. Values up to 1.0
                    // km fall back to metres: 1099 → 10 → 1.0, which shows "1099m". From 1000100 m
                    // upward the value exceeds 1000.0 and shows "???km".
                    double distancia = ((Math.round(dist/100))/10.0);
                    if (distancia > 1000.0) textDistance.setText(getResources().getString(R.string.distanza).concat(" ???km"));
                    else if (distancia > 1.0) textDistance.setText(getResources().getString(R.string.distanza).concat(Double.toString(distancia)).concat("km"));
                    else textDistance.setText(getResources().getString(R.string.distanza).concat(Integer.toString(dist)).concat("m"));
                }
                return (convertView);
            }
        };

		// Attached now with an empty list; loadOrganizations sets it again once data arrives.
		listOrganizations.setAdapter(organizationsAdapter);
			
		// CATEGORIES ADAPTER
		listCredits = (ListView) findViewById(R.id.listListaCrediti);
		// Adapter over the credits list; each row shows the logo, the name and the credit text for
		// one organization.
		creditsAdapter = new BaseAdapter() {
				
			@Override
			public int getCount() {
					
				return credits.size();
			}

			@Override
			public Object getItem(int position) {
						
				return (credits.get(position));
			}
			
			@Override
			public long getItemId(int position) {
					
				return (((Category)getItem(position)).id);
			}


			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// Uso la convertView per riciclare i layout
				if (convertView == null) {
						
					LayoutInflater mLayoutInflater = getLayoutInflater();		
					convertView = mLayoutInflater.inflate (R.layout.crediti_appgo_item, null);
				}
			
				// Extrae gli oggetti da elaborare
				Category o = (Category) getItem(position);
			
				// Alternates row backgrounds: even positions white, odd positions gray. This is
				// reset on every call, so recycled rows never keep the wrong shade.
				if (position % 2 == 0) convertView.setBackgroundResource(R.color.white_overlay);
				else convertView.setBackgroundResource(R.color.gray_overlay);
					
				// Generate ListView Item using TextView
				NetworkImageView imgView2 = (NetworkImageView)convertView.findViewById(R.id.imLogo);
				imgView2.setDefaultImageResId(R.drawable.appgo128);
				imgView2.setImageUrl("http://www.images.example/images/".concat(Long.toString(o.id)).concat("/logo128.jpg"), imageLoader);
				
				TextView textViewRagSoc = (TextView)convertView.findViewById(R.id.tRagSoc);
				textViewRagSoc.setText(Html.fromHtml(o.name));
				
				TextView textViewCreditoAppGo = (TextView)convertView.findViewById(R.id.tCreditoAppGo);
				textViewCreditoAppGo.setText(Html.fromHtml(o.icon));
				
				TextView textIDorg = (TextView)convertView.findViewById(R.id.hidden_id_org);
				// The row id is written here too, so the shared detail handlers also work from
				// credit rows.
				textIDorg.setText(Long.toString(o.id));				
		
				return (convertView);
			}
		};

		// Like the organizations list, this starts empty and is re-set when loadCredits finishes.
		listCredits.setAdapter(creditsAdapter);

        /* ********** LEGGI PREFERENZE DELL'APPLICAZIONE ********** */
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.hidden_preferences), MODE_PRIVATE);

        // id utente loggato
        loggedInId = sharedPreferences.getString("appgo_ID_LOGGED_IN", "");

        // QR code utente loggato
        qrCode = sharedPreferences.getString("appgo_QRCODE", "");

        // The stored QR code is a Base64 image. If the bytes are not a valid image,
        // decodeByteArray returns null and the view is left without a bitmap.
        if (qrCode.length() != 0) {

            byte[] encodeByte = Base64.decode(qrCode, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            ImageView qrCodeView = (ImageView)findViewById(R.id.imQRCode);
            qrCodeView.setImageBitmap(bitmap);
        }
	}	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// con il tasto back mostra l'annuncio, se disponibile
        if (keyCode == KeyEvent.KEYCODE_BACK && !adPending) {

            try {
                // isLoaded is true only after an ad has arrived. Setting adPending before show
                // stops repeated back presses from showing it again, and returning true consumes
                // the key so the activity stays open until onAdClosed finishes it.
                if (interstitialAd.isLoaded()) {
                    adPending = true;
                    interstitialAd.show();
                    return (true);

                }
            } catch (Exception e) {}
        }

		// Any other key, and a back press with no ad ready, goes to the default handling, which
		// for back closes the activity.
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onPause() {

		super.onPause();
	}	
		

	@Override
	protected void onResume() {
			
		super.onResume();

        /* ********** LEGGI PREFERENZE DELL'APPLICAZIONE ********** */
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.hidden_preferences), MODE_PRIVATE);

        // Read again on every resume, so a login or QR code saved by another screen is picked up
        // here.
        qrCode = sharedPreferences.getString("appgo_QRCODE", "");
        loggedInId = sharedPreferences.getString("appgo_ID_LOGGED_IN", "");

        // Also sets adPending back to true, so back presses do not try to show an ad until the new
        // one has loaded.
        loadInterstitialAd();
	}	
	

	@Override
	protected void onStart() {
	
		super.onStart();

		// onConnected takes the position and the provider state before the lists load.
		googleApiClient.connect();

		// Both lists are reloaded each time the activity becomes visible. The two tasks run
		// independently and may finish in either order.
		loadOrganizations();
		loadCredits();
	}
	
	
	@Override
	protected void onStop() {
	
		super.onStop();

        // disconnect is called only on a connected client; onStart connects it again.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
	}
	
	
	/* ********** SELEZIONA TAB ********** */
	public final void selectTab(int index) {
		
		int toast;
		
		// Turns a tab number into its layout id. Cases 0 and 1 both open the QR tab, 2 and 3
		// reload their list first, and any other value opens the map and returns before the tab
		// switch and the toast.
		switch (index) {
		
		    case 0:
                ((TextView) findViewById(R.id.txt_help)).setText(R.string.txt_QRCode);
                toast = R.string.toast_QRCode;
                index = R.id.tab_QRCode;
		    	break;
    		
		    case 1:
		    	((TextView) findViewById(R.id.txt_help)).setText(R.string.txt_QRCode);
		    	toast = R.string.toast_QRCode;
		    	index = R.id.tab_QRCode;
		    	break;
    		
		    case 2: 		
		    	loadOrganizations();
	    		((TextView) findViewById(R.id.txt_help)).setText(R.string.txt_listaAziende);
		    	toast = R.string.toast_listaAziende;
	    		index = R.id.tab_listaAziende;
	    		break;
	    		
		    case 3: 		
		    	loadCredits();
	    		((TextView) findViewById(R.id.txt_help)).setText(R.string.txt_listaCrediti);
		    	toast = R.string.toast_listaCrediti;
	    		index = R.id.tab_listaCrediti;
	    		break;

		    default:
		    	show_mappa(null);
		    	return;
		}
		
		// seleziona il tab interessato e rilascia gli altri
        if (index == R.id.tab_QRCode) {
			tabIndex = 1;
			((LinearLayout) findViewById(R.id.tab_QRCode)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.b_QRCode)).setBackgroundResource(R.color.transparent);
        } else {
			((LinearLayout) findViewById(R.id.tab_QRCode)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.b_QRCode)).setBackgroundResource(R.drawable.button_main);
        }
        
        if (index == R.id.tab_listaAziende) {        	
        	tabIndex = 2;
			((LinearLayout) findViewById(R.id.tab_listaAziende)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.b_listaAziende)).setBackgroundResource(R.color.transparent);
        } else {
			((LinearLayout) findViewById(R.id.tab_listaAziende)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.b_listaAziende)).setBackgroundResource(R.drawable.button_main);
        }
        
        if (index == R.id.tab_listaCrediti) {        	
        	tabIndex = 3;
			((LinearLayout) findViewById(R.id.tab_listaCrediti)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.b_listaCrediti)).setBackgroundResource(R.color.transparent);
        } else {
			((LinearLayout) findViewById(R.id.tab_listaCrediti)).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.b_listaCrediti)).setBackgroundResource(R.drawable.button_main);
        }
	
        // Shows the help toast for the chosen tab; every case that reaches this point has set
        // toast.
        Toast toastAlert = Toast.makeText(this, toast, Toast.LENGTH_LONG);
        toastAlert.show();
	}
	
	
	public final void show_mappa (View v) {
		
        // Passes the current position and provider state under the same extra keys that onCreate
        // reads.
        Intent mapActivity = new Intent(this, MapActivity.class);
        mapActivity.putExtra("switch_on_gps", noLocationProvider);
        mapActivity.putExtra("latitude", latitude);
        mapActivity.putExtra("longitude", longitude);
        this.startActivity(mapActivity);
	}

	
	public final void show_tab_QRCode (View v) {
		
		selectTab (1);
	}

	
	public final void show_tab_listaAziende (View v) {
		
		selectTab (2);
	}

	
	public final void show_tab_listaCrediti (View v) {
		
		selectTab (3);
	}
	
	
	public final void switchOnGPS (View v) {

        // Opens the system location settings. When the user comes back, onStart reloads the list,
        // and loadOrganizations and onConnected recheck the providers.
        Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivity(gpsIntent);

    }


}
