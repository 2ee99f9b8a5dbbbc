/*
 * Shows an HTML fragment, passed in the html_content extra, as a whole page in a WebView. It wraps
 * the fragment in a fixed header that carries the title, the styles and the viewport, closes the
 * body and html tags, and loads the result as data. MainActivity and ListaCreditiActivity start it
 * to show an organisation's page, as the tests show.
 */
package it.milevia.appgofree;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

public class DetailActivity extends FragmentActivity {

    private Context appContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie);


        Intent intent = getIntent();

        appContext = getApplicationContext();


        // The page header sets the charset and a fixed viewport and makes images fill the width.
        final String html_header = "<html><head><title>" + getResources().getString(R.string.title_activity_detail) + "</title>\n" +
                "    <meta http-equiv=\"content-type\" content=\"text/html; charset=iso-8859-1\" />\n" +
                "    <meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">\n" +
                "    <style type=\"text/css\" title=\"currentStyle\">\n" +
                "      body { background: #f1e34e; padding: 0; }\n" +
                "      div, p, img { margin: 0; padding: 0; }\n" +
                "      img { width: 100%; }\n" +
                "    </style>\n" +
                "  </head><body>";

        // A missing extra makes string concatenation insert the text "null" into the body.
        final String html = html_header + intent.getStringExtra("html_content") + "</body></html>";

        // The layout's SelfieActivityFragment holds the WebView that shows the page.
        WebView webView = (WebView) findViewById(R.id.webDetail);
        // loadDataWithBaseURL takes the markup as it is, with no URL encoding, and the test reads
        // back exactly this string, header included.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
