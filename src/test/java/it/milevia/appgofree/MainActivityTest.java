/*
 * Drives MainActivity against the local WebService, starting it as SplashActivity would with a
 * position and a provider flag. List rows are read straight from the adapters rather than from
 * laid-out views. The tests cover the three tabs, the order and distance text of the
 * organisations, the extra GPS row when providers are off, and offline and empty lists. They also
 * cover where each row and button leads: detail pages, the map, navigation, dialling, and
 * finishing. Several tests launch twice in one method, which relies on each launch waiting for its
 * own progress bar.
 */
package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * Opens the main screen as SplashActivity does, at the given position, and waits for both lists.
     */
    private MainActivity launch(double latitude, double longitude, boolean providersOn) throws Exception {
        // The intent carries switch_on_gps as the opposite of providersOn, so the flag and the
        // faked providers always agree.
        setLocation(providersOn);
        Intent intent = new Intent(app, MainActivity.class).putExtra("switch_on_gps", !providersOn)
                .putExtra("latitude", latitude).putExtra("longitude", longitude);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleUntil(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return main;
    }

    /**
     * The views of a list's rows, as its adapter makes them.
     */
    private static List<View> rows(MainActivity main, int listId) {
        ListView list = main.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // getView with no view to recycle builds every row fresh, including rows a real ListView
        // would not yet have laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    @Test
    public void tabsShowTheirPanelHelpAndToast() throws Exception {
        storeLogin(1);
        MainActivity main = launch(45.0703, 7.6869, true);
        // The stored code for user 1 is decoded into a bitmap 240 pixels wide for the QR view.
        assertEquals(240, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imQRCode)).getDrawable()).getBitmap().getWidth());
        // Each entry holds the tab button, its panel, its help text and its toast text.
        int[][] tabs = {{R.id.b_QRCode, R.id.tab_QRCode, R.string.txt_QRCode, R.string.toast_QRCode},
                {R.id.b_listaCrediti, R.id.tab_listaCrediti, R.string.txt_listaCrediti, R.string.toast_listaCrediti},
                {R.id.b_listaAziende, R.id.tab_listaAziende, R.string.txt_listaAziende, R.string.toast_listaAziende}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            for (int other : new int[]{R.id.tab_QRCode, R.id.tab_listaCrediti, R.id.tab_listaAziende}) {
                // After each tap exactly one panel is visible and the other two are GONE.
                assertEquals(other == tab[1] ? View.VISIBLE : View.GONE, main.findViewById(other).getVisibility());
            }
            assertEquals(app.getString(tab[2]), text(main.getWindow().getDecorView(), R.id.txt_help));
            assertEquals(app.getString(tab[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void organisationsComeNearestFirstWithTheirDistance() throws Exception {
        storeLogin(1);
        // At this position the first row reads 0 m and the second 125.6 km, so the rows come
        // nearest first.
        List<View> rows = rows(launch(45.4642, 9.19, true), R.id.listListaAziende);
        assertEquals(3, rows.size());
        assertEquals("Libreria Il Portico", text(rows.get(0), R.id.textRagSoc));
        assertEquals("Bar Centrale", text(rows.get(1), R.id.textRagSoc));
        assertEquals("Pizzeria Da Mario", text(rows.get(2), R.id.textRagSoc));
        // Credit is shown with two decimals after its label, as in the credits list.
        assertEquals("Credito AppGo: 12.50", text(rows.get(1), R.id.textCredito));
        assertEquals("Sconto 10% sulla colazione", text(rows.get(1), R.id.textSconto));
        assertEquals("Distanza: 0m", text(rows.get(0), R.id.textDistanceOrg));
        // Kilometres are shown with one decimal.
        assertEquals("Distanza: 125.6km", text(rows.get(1), R.id.textDistanceOrg));
    }

    @Test
    public void distanceShowsMetresUpToOneKilometreThenKilometres() throws Exception {
        // The first two positions lie on the same meridian, 0.0018 degrees apart, which is about
        // 200 m. The first row goes from 846 m to 1046 m and still reads in metres, while the
        // second goes from 1.8 to 2.0 km. At 0, 0 both rows read ???km.
        double[][] positions = {{45.0779, 7.6869}, {45.0797, 7.6869}, {0, 0}};
        String[][] texts = {{"Distanza: 846m", "Distanza: 1.8km"}, {"Distanza: 1046m", "Distanza: 2.0km"}, {"Distanza:  ???km", "Distanza:  ???km"}};
        for (int i = 0; i < positions.length; i++) {
            List<View> rows = rows(launch(positions[i][0], positions[i][1], true), R.id.listListaAziende);
            assertEquals(texts[i][0], text(rows.get(0), R.id.textDistanceOrg));
            assertEquals(texts[i][1], text(rows.get(1), R.id.textDistanceOrg));
        }
    }

    @Test
    public void providersOffAddTheGpsRowThatOpensLocationSettings() throws Exception {
        MainActivity main = launch(45.0703, 7.6869, false);
        List<View> rows = rows(main, R.id.listListaAziende);
        // The GPS row comes first, followed by the three organisations.
        assertEquals(4, rows.size());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.switchOnGPS).getVisibility());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.orgDetail).getVisibility());
        rows.get(0).findViewById(R.id.switchOnGPS).performClick();
        // The GPS row's switch opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(main).getAction());
        // An organisation's row given the GPS row's view to recycle.
        ListView list = main.findViewById(R.id.listListaAziende);
        View recycled = list.getAdapter().getView(1, rows.get(0), list);
        // Both the switch and the detail visibility must be reset for an organisation; otherwise a
        // reused view would keep the GPS row's layout.
        assertEquals(View.GONE, recycled.findViewById(R.id.switchOnGPS).getVisibility());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.orgDetail).getVisibility());
        assertEquals("Bar Centrale", text(recycled, R.id.textRagSoc));
    }

    @Test
    public void listsShowErrorRowsAndNoDataRow() throws Exception {
        // Stopping the service before the launch makes both lists fail to load and show their
        // error row.
        service.stop();
        MainActivity offline = launch(45.0703, 7.6869, true);
        View orgRow = rows(offline, R.id.listListaAziende).get(0);
        assertEquals(app.getString(R.string.internet_assente), text(orgRow, R.id.textRagSoc));
        assertEquals(app.getString(R.string.internet_assente), text(rows(offline, R.id.listListaCrediti).get(0), R.id.tRagSoc));
        // Tapping info on an error row must not start a load: the progress bar stays hidden.
        orgRow.findViewById(R.id.orgInfo).performClick();
        assertEquals(View.GONE, offline.findViewById(R.id.progressBar).getVisibility());

        // startService builds a new WebService so the second half runs online again; @After then
        // stops this new one.
        startService();
        registerElsewhere("senza.crediti@example.it");
        // A second sign-up followed by a login as id 2 gives a user with no credits.
        storeLogin(2);
        service.getOrganizations().clear();
        // With no organisations, that list has zero rows, while the empty credits list gets one
        // niente_dati_disponibili row.
        MainActivity empty = launch(45.0703, 7.6869, true);
        assertEquals(0, rows(empty, R.id.listListaAziende).size());
        List<View> credits = rows(empty, R.id.listListaCrediti);
        assertEquals(1, credits.size());
        assertEquals(app.getString(R.string.niente_dati_disponibili), text(credits.get(0), R.id.tRagSoc));
    }

    @Test
    public void creditsAlternateRowShades() throws Exception {
        storeLogin(1);
        List<View> rows = rows(launch(45.0703, 7.6869, true), R.id.listListaCrediti);
        assertEquals(2, rows.size());
        assertEquals("Bar Centrale", text(rows.get(0), R.id.tRagSoc));
        assertEquals("12.50", text(rows.get(0), R.id.tCreditoAppGo));
        // Even rows use white_overlay and odd rows use gray_overlay.
        assertEquals(app.getColor(R.color.white_overlay), ((ColorDrawable) rows.get(0).getBackground()).getColor());
        assertEquals(app.getColor(R.color.gray_overlay), ((ColorDrawable) rows.get(1).getBackground()).getColor());
    }

    @Test
    public void organisationDetailOpensDetailActivityWithItsPage() throws Exception {
        storeLogin(1);
        MainActivity main = launch(45.4642, 9.19, true);
        String page = "<h1>Libreria Il Portico</h1><p>Corso Vittorio Emanuele 5, Milano.</p><p>Credito doppio il sabato.</p>";
        View row = rows(main, R.id.listListaAziende).get(0);
        // orgInfo and orgDetail lead to the same page, each awaited separately because the page is
        // fetched in the background.
        for (int clicked : new int[]{R.id.orgInfo, R.id.orgDetail}) {
            row.findViewById(clicked).performClick();
            Intent detail = waitStarted(main);
            assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(page, detail.getStringExtra("html_content"));
        }
        // The second credit row leads to its own organisation's page.
        rows(main, R.id.listListaCrediti).get(1).performClick();
        Intent detail = waitStarted(main);
        assertTrue(detail.getStringExtra("html_content").startsWith("<h1>Pizzeria Da Mario</h1>"));

        DetailActivity shown = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        // Reads the string actually passed to loadDataWithBaseURL, so the wrapped header and the
        // closing tags can be checked.
        String html = shadowOf((WebView) shown.findViewById(R.id.webDetail)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<title>Dettagli</title>") && html.endsWith("<h1>Pizzeria Da Mario</h1><p>Via Roma 120, Torino.</p><p>Una bibita in omaggio con ogni pizza.</p></body></html>"));
    }

    @Test
    public void mapButtonOpensMapWithPosition() throws Exception {
        // Providers are off, so the map intent must carry switch_on_gps as true.
        MainActivity main = launch(45.0703, 7.6869, false);
        main.findViewById(R.id.b_mappa).performClick();
        Intent map = started(main);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("switch_on_gps", false));
        assertEquals(45.0703, map.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(7.6869, map.getDoubleExtra("longitude", 0), 1e-9);

        // Once connected, the client's last location replaces the one handed over.
        setLocation(true, 45.4642, 9.19);
        // launch turns the providers off again, but the last GPS fix set above stays, and that is
        // what the client reports.
        MainActivity located = launch(45.0703, 7.6869, false);
        located.findViewById(R.id.b_mappa).performClick();
        assertEquals(45.4642, started(located).getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void rowStartsNavigationAndCall() throws Exception {
        MainActivity main = launch(45.0703, 7.6869, true);
        View row = rows(main, R.id.listListaAziende).get(0);
        row.findViewById(R.id.navi).performClick();
        Intent navigation = started(main);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // Navigation goes to the organisation's coordinates, with no spaces after the comma.
        assertEquals("google.navigation:q=45.0703,7.6869", navigation.getDataString());
        row.findViewById(R.id.tel).performClick();
        Intent call = started(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI holds the phone number as stored, space included.
        assertEquals("tel:011 5551234", call.getData().toString());
    }

    @Test
    public void continuaFinishesAndBackShowsTheAdThenFinishes() throws Exception {
        MainActivity main = launch(45.0703, 7.6869, true);
        // continua finishes the screen directly.
        main.findViewById(R.id.b_continua).performClick();
        assertTrue(main.isFinishing());

        MainActivity other = launch(45.0703, 7.6869, true);
        assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(other.isFinishing());
        // Back finishes the screen without starting another activity.
        assertNull(started(other));
    }
}
