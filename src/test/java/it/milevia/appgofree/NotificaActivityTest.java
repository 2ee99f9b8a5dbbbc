/*
 * Tests for NotificaActivity, reached either by an intent built here or through a push broadcast
 * that posts a notification whose content intent opens it. The tests check the shown message with
 * its markup removed, the picture chosen by PIC_ID, and the question panel, which appears only
 * when ID_EMO_Q is present. Answering the question sends a rating to the test service and shows a
 * thank-you panel. Tapping the picture opens DetailActivity, and the back key finishes at once.
 */
package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class NotificaActivityTest extends AppTestBase {

    /**
     * Builds the intent directly, with ID_EMO_Q as an int rather than the strings a push carries.
     * picId selects the picture: "2" gives notifica2 and "1" gives notifica1. A question id of -1
     * leaves the question panel hidden.
     */
    private Intent notification(String picId, int questionId) {
        return new Intent(app, NotificaActivity.class).putExtra("PIC_ID", picId).putExtra("TITLE", "AppGo")
                .putExtra("MSG", "Nuova offerta al <b>Bar Centrale</b>").putExtra("ID_ORG", "11")
                .putExtra("ID_EMO_Q", questionId).putExtra("EMO_Q", "Ti è piaciuta la colazione?");
    }

    /**
     * Delivers a push as GCM does, every value a string, and opens the notification it posts.
     */
    private NotificaActivity openPushed(String questionId) throws Exception {
        // ID_EMO_Q is added only when given, so passing null tests a push without a question.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("PIC_ID", "2").putExtra("TITLE", "AppGo")
                .putExtra("MSG", "Nuova offerta al <b>Bar Centrale</b>").putExtra("ID_ORG", "11").putExtra("EMO_Q", "Ti è piaciuta?");
        if (questionId != null) push.putExtra("ID_EMO_Q", questionId);
        app.sendBroadcast(push);
        // Idling the main looper lets the broadcast be handled. Exactly one notification, titled
        // AppGo, must be posted before its content intent is fired.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("AppGo", shadowOf(posted.get(0)).getContentTitle());
        posted.get(0).contentIntent.send();
        // Firing the content intent records an activity start, and that recorded intent builds the
        // NotificaActivity under test.
        return Robolectric.buildActivity(NotificaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pushPostsNotificationThatOpensTheMessage() throws Exception {
        NotificaActivity notifica = openPushed("5");
        // The <b> tags in MSG do not appear in the shown text.
        assertEquals("Nuova offerta al Bar Centrale", text(notifica.getWindow().getDecorView(), R.id.t_notifica));
        assertEquals(R.drawable.notifica2, shadowOf(((ImageView) notifica.findViewById(R.id.i_notifica)).getDrawable()).getCreatedFromResId());
        assertTrue(shown(notifica, R.id.l_emo));
        assertEquals("Ti è piaciuta?", text(notifica.getWindow().getDecorView(), R.id.t_emo_q));
        // The second push still leaves exactly one posted notification, as openPushed asserts.
        // Without ID_EMO_Q the question panel is gone.
        assertEquals(View.GONE, openPushed(null).findViewById(R.id.l_emo).getVisibility());
    }

    @Test
    public void ratingSendsTheAnswerAndThanks() throws Exception {
        // Logs in user 1, the id the rating is expected to carry.
        storeLogin(1);
        NotificaActivity notifica = Robolectric.buildActivity(NotificaActivity.class, notification("2", 5)).setup().get();
        View root = notifica.getWindow().getDecorView();
        assertEquals("Nuova offerta al Bar Centrale", text(root, R.id.t_notifica));
        assertEquals(R.drawable.notifica2, shadowOf(((ImageView) notifica.findViewById(R.id.i_notifica)).getDrawable()).getCreatedFromResId());
        assertTrue(shown(notifica, R.id.l_emo));
        assertEquals("Ti è piaciuta la colazione?", text(root, R.id.t_emo_q));

        notifica.findViewById(R.id.emo3).performClick();
        // The thank-you panel appears only once the answer has been handled, hence the wait. The
        // question panel is hidden by then.
        idleUntil(() -> shown(notifica, R.id.l_grazie));
        assertEquals(View.GONE, notifica.findViewById(R.id.l_emo).getVisibility());
        JSONObject rating = service.getRatings().get(0);
        // Each field traces to an input: id 1 comes from the login, o 11 from ID_ORG, n 5 from
        // ID_EMO_Q and p 3 from the emo3 button.
        assertEquals("1 11 5 3", rating.getString("id") + " " + rating.getString("o") + " " + rating.getString("n") + " " + rating.getString("p"));
    }

    @Test
    public void withoutQuestionPictureLeadsToDetailAfterRecreation() throws Exception {
        ActivityController<NotificaActivity> controller = Robolectric.buildActivity(NotificaActivity.class, notification("1", -1)).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.l_emo).getVisibility());
        // After recreation the picture must still be notifica1 and laid out with a nonzero width,
        // so it can be tapped.
        controller.recreate();
        NotificaActivity notifica = controller.get();
        assertEquals(R.drawable.notifica1, shadowOf(((ImageView) notifica.findViewById(R.id.i_notifica)).getDrawable()).getCreatedFromResId());
        assertTrue(notifica.findViewById(R.id.i_notifica).getWidth() > 0);

        notifica.findViewById(R.id.i_notifica).performClick();
        // The tap is expected to finish the activity and start DetailActivity, whose html_content
        // opens with a Bar Centrale heading.
        idleUntil(notifica::isFinishing);
        Intent detail = started(notifica);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("html_content").startsWith("<h1>Bar Centrale</h1>"));
    }

    @Test
    public void backShowsTheAdThenFinishes() throws Exception {
        NotificaActivity notifica = Robolectric.buildActivity(NotificaActivity.class, notification("7", 0)).setup().get();
        // With the ad classes here, show() calls onAdClosed at once. So back is consumed and the
        // activity is finishing without any idling.
        assertTrue(notifica.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(notifica.isFinishing());
    }
}
