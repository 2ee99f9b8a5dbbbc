/*
 * Tests SplashActivity's start-up and sign-up flow against the test WebService and shared
 * preferences. Start-up checks the version tier, then routes the user. A stored login and QR code
 * lead to MainActivity, a login without a QR code to splash6, and no login to splash1. The helpers
 * drive the pages in order: launch, then toPage2, fillPage2 and toPage5, each building on the one
 * before. The controller field keeps the last built activity so a test can recreate it. Other
 * tests cover field alerts, back-key paths, push registration renewal, the widget's QR code, the
 * Facebook button and database creation.
 */
package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import webservice.WebService;

public class SplashActivityTest extends AppTestBase {

    /**
     * Set by launch and by tests that build the activity themselves, so controller.recreate() acts
     * on the latest one.
     */
    private ActivityController<SplashActivity> controller;

    /**
     * Starts the splash and runs it until it leaves page splash0 or finishes.
     */
    private SplashActivity launch() throws Exception {
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Waiting for either condition covers both outcomes: a start that stops on a page, and one
        // that goes straight on to MainActivity.
        idleUntil(() -> !shown(splash, R.id.splash0) || splash.isFinishing());
        return splash;
    }

    private SplashActivity toPage2() throws Exception {
        SplashActivity splash = launch();
        splash.findViewById(R.id.b_splash1).performClick();
        return splash;
    }

    /**
     * Fills all four page-2 inputs, so b_splash2 passes the local checks and reaches the server.
     */
    private void fillPage2(SplashActivity splash, String email, String password) {
        type(splash, R.id.form_email, email);
        type(splash, R.id.form_new_pwd, password);
        ((CheckBox) splash.findViewById(R.id.form_letto)).setChecked(true);
        ((CheckBox) splash.findViewById(R.id.form_accetto)).setChecked(true);
    }

    /**
     * Fills pages splash2 to splash4 for a new e-mail and stops on splash5.
     */
    private SplashActivity toPage5(String email) throws Exception {
        SplashActivity splash = toPage2();
        fillPage2(splash, email, "pwd");
        splash.findViewById(R.id.b_splash2).performClick();
        // Page 2 waits for the server's answer before splash3 shows. Pages 3 and 4 move on right
        // after their click, with no idling.
        idleUntil(() -> shown(splash, R.id.splash3));
        type(splash, R.id.form_nome, "Anna");
        type(splash, R.id.form_cognome, "Bianchi");
        type(splash, R.id.form_pref_tel, "+39");
        type(splash, R.id.form_tel, "3331234567");
        ((RadioButton) splash.findViewById(R.id.radio_f)).setChecked(true);
        splash.findViewById(R.id.b_splash3).performClick();
        type(splash, R.id.form_nato_a, "Torino");
        type(splash, R.id.form_nato_a_prov, "TO");
        ((DatePicker) splash.findViewById(R.id.form_nato_il)).updateDate(1990, 4, 7);
        splash.findViewById(R.id.b_splash4).performClick();
        type(splash, R.id.form_citta_residenza, "Milano");
        type(splash, R.id.form_prov_residenza, "MI");
        // Page 5 is filled but not submitted, so each test chooses how to end it.
        assertTrue(shown(splash, R.id.splash5));
        return splash;
    }

    @Test
    public void newUserReachesSignUpPageAfterSplash() throws Exception {
        SplashActivity splash = launch();
        assertTrue(shown(splash, R.id.splash1));
        // The shown name v1.2.3 matches the version code 10203 that other tests store and serve.
        assertEquals("v1.2.3", text(splash.getWindow().getDecorView(), R.id.textVersion));
    }

    @Test
    public void versionTiersShowTheirUpdateButton() throws Exception {
        // Each tier changes one part of the installed 10203: 20203 the first, 10303 the middle,
        // 10204 the last, and 10203 none. The second entry is the button expected, with 0 meaning
        // no button.
        int[][] tiers = {{20203, R.id.buttonUpdateCritico}, {10303, R.id.buttonUpdateImportante}, {10204, R.id.buttonUpdate}, {10203, 0}};
        for (int[] tier : tiers) {
            service.setLatestVersion(tier[0]);
            controller = Robolectric.buildActivity(SplashActivity.class).setup();
            SplashActivity splash = controller.get();
            long start = SystemClock.uptimeMillis();
            if (tier[1] == R.id.buttonUpdateCritico) {
                // The critical tier must still be on splash0 more than 8 seconds later, which
                // shows it never moves on. Recreating keeps both the page and its button.
                idleUntil(() -> shown(splash, R.id.buttonUpdateCritico) && SystemClock.uptimeMillis() - start > 8000);
                assertTrue(shown(splash, R.id.splash0));
                // Recreated, as on a rotation: still the splash page, with its update button.
                SplashActivity recreated = controller.recreate().get();
                idleUntil(() -> shown(recreated, R.id.buttonUpdateCritico));
                assertTrue(shown(recreated, R.id.splash0));
                continue;
            }
            idleUntil(() -> shown(splash, R.id.splash1));
            // Counted from the reply, when the splash sets startTime again.
            Field replied = SplashActivity.class.getDeclaredField("startTime");
            replied.setAccessible(true);
            long waited = SystemClock.uptimeMillis() - replied.getLong(splash);
            // Without an update, splash1 comes 2 to 5 seconds after the reply. With an update
            // button it comes at least 5 seconds after, and the button stays shown.
            assertTrue(tier[1] == 0 ? waited >= 2000 && waited < 5000 : waited >= 5000 && shown(splash, tier[1]));
            assertFalse(shown(splash, R.id.textConnecting));
        }
        // With the service stopped, the splash still reaches splash1 and shows textConnecting.
        service.stop();
        SplashActivity offline = launch();
        assertTrue(shown(offline, R.id.textConnecting));
        assertTrue(shown(offline, R.id.splash1));
    }

    @Test
    public void storedQrCodeOpensMainActivityWithPosition() throws Exception {
        setLocation(true, 45.0703, 7.6869);
        storeLogin(1);
        SplashActivity splash = launch();
        Intent main = started(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With location on, switch_on_gps is expected to be false, and the stored position is
        // passed to MainActivity as extras.
        assertFalse(main.getBooleanExtra("switch_on_gps", true));
        assertEquals(45.0703, main.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(7.6869, main.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void loggedInUserWaitsOnSplash6AndReloadFetchesQrCode() throws Exception {
        // A login id with no stored QR code keeps the user on splash6.
        prefs().edit().putString("appgo_ID_LOGGED_IN", "2").commit();
        SplashActivity splash = launch();
        idleUntil(() -> !shown(splash, R.id.p_splash));
        assertTrue(shown(splash, R.id.splash6));
        assertEquals("", prefs().getString("appgo_QRCODE", ""));
        // The test expects this registration to make id 2 known to the service. Reload then
        // fetches its QR code and opens MainActivity.
        registerElsewhere("anna.bianchi@example.it");
        splash.findViewById(R.id.b_splash6_reload).performClick();
        idleUntil(splash::isFinishing);
        assertEquals(service.qrCode(2), prefs().getString("appgo_QRCODE", ""));
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void splash6RestartGoesToSplash2() throws Exception {
        prefs().edit().putString("appgo_ID_LOGGED_IN", "3").commit();
        SplashActivity splash = launch();
        splash.findViewById(R.id.b_splash6_restart).performClick();
        assertTrue(shown(splash, R.id.splash2));
    }

    @Test
    public void signUpPageAlertsFirstMissingField() throws Exception {
        SplashActivity splash = toPage2();
        // The messages follow the order of the checks. Each step fills one more input, so step 0
        // reports the e-mail and step 3 reports the second checkbox.
        String[] messages = {"Digitare l'e-mail", "Digitare la password", "Leggere il regolamento", "Accettare il regolamento"};
        for (int step = 0; step < messages.length; step++) {
            if (step == 1) type(splash, R.id.form_email, "nuovo@example.it");
            if (step == 2) type(splash, R.id.form_new_pwd, "pwd");
            if (step == 3) ((CheckBox) splash.findViewById(R.id.form_letto)).setChecked(true);
            splash.findViewById(R.id.b_splash2).performClick();
            assertEquals(messages[step], alertMessage());
            assertTrue(shown(splash, R.id.splash2));
        }
    }

    @Test
    public void chkUserAnswersDecideTheNextStep() throws Exception {
        SplashActivity splash = toPage2();
        // Three answers from the service. A known e-mail with the wrong password gives an alert, a
        // new e-mail opens splash3, and the known e-mail with its password logs in as user 1.
        fillPage2(splash, "mario.rossi@example.it", "sbagliata");
        splash.findViewById(R.id.b_splash2).performClick();
        idleUntil(() -> !shown(splash, R.id.p_splash));
        assertEquals(app.getString(R.string.errore_utente_gia_registrato), alertMessage());

        fillPage2(splash, "nuovo@example.it", "pwd");
        splash.findViewById(R.id.b_splash2).performClick();
        idleUntil(() -> shown(splash, R.id.splash3));

        // The page-2 views can still be filled and clicked while splash3 shows.
        fillPage2(splash, "mario.rossi@example.it", "segreta");
        splash.findViewById(R.id.b_splash2).performClick();
        idleUntil(splash::isFinishing);
        assertEquals("1", prefs().getString("appgo_ID_LOGGED_IN", ""));
        assertEquals(service.qrCode(1), prefs().getString("appgo_QRCODE", ""));
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void rulesPageShowsRulesAndGoesBack() throws Exception {
        SplashActivity splash = toPage2();
        // The rules WebView has already loaded the rules URL by the time page 2 is reached.
        assertEquals(app.getString(R.string.app_regolamento_url), shadowOf((WebView) splash.findViewById(R.id.w_regolamento)).getLastLoadedUrl());
        splash.findViewById(R.id.b_splash2_regolamento).performClick();
        assertTrue(shown(splash, R.id.splash2_regolamento));
        splash.findViewById(R.id.b_splash2_back).performClick();
        assertTrue(shown(splash, R.id.splash2));
    }

    @Test
    public void signUpPagesRegisterUserAndOpenMainActivity() throws Exception {
        SplashActivity splash = toPage5("anna.bianchi@example.it");
        splash.findViewById(R.id.b_splash5).performClick();
        idleUntil(() -> shown(splash, R.id.splash6));
        // The new user's id, 2, is stored while splash6 shows. The QR code is fetched before the
        // activity finishes.
        String id = prefs().getString("appgo_ID_LOGGED_IN", "");
        assertEquals("2", id);
        idleUntil(splash::isFinishing);
        assertEquals(service.qrCode(2), prefs().getString("appgo_QRCODE", ""));
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void signUpPagesAlertFirstMissingField() throws Exception {
        SplashActivity splash = toPage5("anna.bianchi@example.it");
        // The first entry of each row is the page's button, and the rest are its inputs in check
        // order. So messages[page][field - 1] is the alert for that input. For example, page 0
        // field 3, form_pref_tel, maps to the phone message.
        int[][] pages = {
                {R.id.b_splash3, R.id.form_nome, R.id.form_cognome, R.id.form_pref_tel, R.id.form_tel},
                {R.id.b_splash4, R.id.form_nato_a, R.id.form_nato_a_prov},
                {R.id.b_splash5, R.id.form_citta_residenza, R.id.form_prov_residenza}};
        String[][] messages = {
                {"Digitare il nome", "Digitare il cognome", "Digitare prefisso e numero di telefono", "Digitare prefisso e numero di telefono"},
                {"Digitare il luogo di nascita", "Digitare la provincia di nascita"},
                {"Digitare la città di residenza", "Digitare la provincia di residenza"}};
        for (int page = 0; page < pages.length; page++) {
            for (int field = 1; field < pages[page].length; field++) {
                String kept = text(splash.getWindow().getDecorView(), pages[page][field]);
                type(splash, pages[page][field], "");
                // All checks run from splash5 by clicking earlier pages' buttons. Restoring the
                // kept text afterwards leaves only one empty input per click.
                splash.findViewById(pages[page][0]).performClick();
                assertEquals(messages[page][field - 1], alertMessage());
                type(splash, pages[page][field], kept);
            }
        }
        ((RadioButton) splash.findViewById(R.id.radio_f)).setChecked(false);
        splash.findViewById(R.id.b_splash3).performClick();
        assertEquals("Indicare il sesso", alertMessage());
        DatePicker date = splash.findViewById(R.id.form_nato_il);
        java.util.Calendar today = java.util.Calendar.getInstance();
        // A birth date of today is rejected.
        date.updateDate(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH));
        splash.findViewById(R.id.b_splash4).performClick();
        assertEquals("Indicare la data di nascita", alertMessage());
        // No failed check moved the activity away from splash5.
        assertTrue(shown(splash, R.id.splash5));
    }

    @Test
    public void regUserResultZeroShowsServerMessage() throws Exception {
        SplashActivity splash = toPage5("doppio@example.it");
        // Another device registers the same e-mail meanwhile.
        registerElsewhere("doppio@example.it");
        splash.findViewById(R.id.b_splash5).performClick();
        idleUntil(() -> !shown(splash, R.id.p_splash));
        assertTrue(alertMessage().startsWith("E-mail già registrata."));
        assertTrue(shown(splash, R.id.splash5));
    }

    @Test
    public void backKeyWalksSignUpPagesInReverseAndUpdateOpensMarket() throws Exception {
        SplashActivity splash = toPage5("anna.bianchi@example.it");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Each back press is consumed and steps one page back. From the rules page, back returns
        // to splash2 instead.
        for (int page : new int[]{R.id.splash4, R.id.splash3, R.id.splash2, R.id.splash1}) {
            assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertTrue(shown(splash, page));
        }
        splash.findViewById(R.id.b_splash1).performClick();
        splash.findViewById(R.id.b_splash2_regolamento).performClick();
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shown(splash, R.id.splash2));

        // The update button opens the market URI from R.string.market_uri and finishes the splash.
        splash.findViewById(R.id.buttonUpdate).performClick();
        Intent market = started(splash);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(app.getString(R.string.market_uri), market.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pushRegistrationIsStoredAndRenewedAfterUpdate() throws Exception {
        // With the service down, a registration id is still stored, but appgo_GCM_DB_ID is stored
        // as -1. The read default of 0 shows -1 was written.
        service.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> !prefs().getString("appgo_REG_ID", "").isEmpty());
        assertEquals(-1, prefs().getLong("appgo_GCM_DB_ID", 0));
        // A fresh service at the same version accepts the registration, which is stored as id 1
        // together with appgo_VERSION 10203.
        service = new WebService(10203);
        launch();
        idleUntil(() -> prefs().getLong("appgo_GCM_DB_ID", -1) == 1);
        String registrationId = prefs().getString("appgo_REG_ID", "");
        assertFalse(registrationId.isEmpty());
        assertEquals(10203, prefs().getInt("appgo_VERSION", 0));

        // An older stored version and a different id make the next launch register again. Only the
        // id and version are replaced, and the registration id stays the same.
        prefs().edit().putInt("appgo_VERSION", 10100).putLong("appgo_GCM_DB_ID", 7).commit();
        launch();
        idleUntil(() -> prefs().getInt("appgo_VERSION", 0) == 10203);
        assertEquals(1, prefs().getLong("appgo_GCM_DB_ID", -1));
        assertEquals(registrationId, prefs().getString("appgo_REG_ID", ""));
    }

    @Test
    public void widgetShowsPolledQrCodeAndOpensCredits() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(AppGoWidgetProvider.class, R.layout.widget_appgo);
        prefs().edit().putString("appgo_ID_LOGGED_IN", "1").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The service gives the QR code as Base64 PNG text. It is decoded here so the widget's
        // bitmap can be compared pixel by pixel.
        byte[] png = Base64.decode(service.qrCode(1), Base64.DEFAULT);
        Bitmap qrCode = BitmapFactory.decodeByteArray(png, 0, png.length);
        idleUntil(() -> ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_qrcode)).getDrawable() instanceof BitmapDrawable drawable
                && drawable.getBitmap().sameAs(qrCode));
        assertEquals(service.qrCode(1), prefs().getString("appgo_QRCODE", ""));
        // Clicking the widget is expected to open ListaCreditiActivity.
        widgets.getViewFor(widgetId).performClick();
        assertEquals(ListaCreditiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookLoginButtonReportsCancel() throws Exception {
        SplashActivity splash = toPage2();
        splash.findViewById(R.id.login_button).performClick();
        // The LoginButton here reports onCancel on a click, and the activity writes this text to
        // R.id.info.
        assertEquals("Login attempt canceled.", text(splash.getWindow().getDecorView(), R.id.info));
        // With a null result the e-mail field is expected to stay empty.
        splash.doFbLogin(null);
        assertEquals("", text(splash.getWindow().getDecorView(), R.id.form_email));
    }

    @Test
    public void locationOffShowsToastAndPageSurvivesRecreation() throws Exception {
        setLocation(false);
        SplashActivity splash = toPage2();
        assertEquals(app.getString(R.string.disconnesso_location), ShadowToast.getTextOfLatestToast());
        // After recreation the activity must stay on splash2, even after 3 seconds have passed.
        controller.recreate();
        SplashActivity recreated = controller.get();
        assertTrue(shown(recreated, R.id.splash2));
        runFor(3000);
        assertTrue(shown(recreated, R.id.splash2));
    }

    @Test
    public void startupCreatesTheDatabase() throws Exception {
        launch();
        assertTrue(app.getDatabasePath("APPGODB").exists());
    }
}
