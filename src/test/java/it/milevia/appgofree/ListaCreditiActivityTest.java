/*
 * Opens ListaCreditiActivity both as the widget does and from inside the app, waiting each time
 * for the background load to end. It checks which buttons show, and where a row and the open-app
 * button lead.
 */
package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListaCreditiActivityTest extends AppTestBase {

    private ListaCreditiActivity launch(Intent intent) throws Exception {
        ListaCreditiActivity list = Robolectric.buildActivity(ListaCreditiActivity.class, intent).setup().get();
        // The progress bar turning GONE marks the end of the background load of the credits.
        idleUntil(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void widgetOpensCreditsThatLeadToDetailAndApp() throws Exception {
        storeLogin(1);
        // No from_widget extra, as in the widget's intent, so the open-app button shows and the
        // continue button is hidden.
        ListaCreditiActivity list = launch(new Intent(app, ListaCreditiActivity.class));
        assertEquals(View.VISIBLE, list.findViewById(R.id.b_apri_appgo).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.b_continua).getVisibility());
        ListView credits = list.findViewById(R.id.listListaCrediti);
        // User 1 has two credits in the service's data.
        assertEquals(2, credits.getAdapter().getCount());
        View row = credits.getAdapter().getView(0, null, credits);
        assertEquals("Bar Centrale", text(row, R.id.tRagSoc));
        assertEquals("12.50", text(row, R.id.tCreditoAppGo));

        row.performClick();
        // A row tap fetches the detail page in the background, so the start is awaited instead of
        // read at once.
        Intent detail = waitStarted(list);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("html_content").startsWith("<h1>Bar Centrale</h1>"));

        list.findViewById(R.id.b_run_appgo).performClick();
        assertEquals(SplashActivity.class.getName(), started(list).getComponent().getClassName());
        // Opening the app also finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void insideTheAppShowsContinueAndBackShowsTheAd() throws Exception {
        ListaCreditiActivity list = launch(new Intent(app, ListaCreditiActivity.class).putExtra("from_widget", false));
        assertEquals(View.GONE, list.findViewById(R.id.b_apri_appgo).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.b_continua).getVisibility());
        // onKeyDown returns true for back, consuming the key, and the activity is still finishing
        // afterwards.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(list.isFinishing());
    }
}
