package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificaActivityTest extends AppTestBase {

    private Intent notification(String picId, int questionId) {
        return new Intent(app, NotificaActivity.class).putExtra("PIC_ID", picId).putExtra("TITLE", "AppGo")
                .putExtra("MSG", "Nuova offerta al <b>Bar Centrale</b>").putExtra("ID_ORG", "11")
                .putExtra("ID_EMO_Q", questionId).putExtra("EMO_Q", "Ti è piaciuta la colazione?");
    }

    @Test
    public void ratingSendsTheAnswerAndThanks() throws Exception {
        storeLogin(1);
        NotificaActivity notifica = Robolectric.buildActivity(NotificaActivity.class, notification("2", 5)).setup().get();
        View root = notifica.getWindow().getDecorView();
        assertEquals("Nuova offerta al Bar Centrale", text(root, R.id.t_notifica));
        assertEquals(R.drawable.notifica2, shadowOf(((ImageView) notifica.findViewById(R.id.i_notifica)).getDrawable()).getCreatedFromResId());
        assertTrue(shown(notifica, R.id.l_emo));
        assertEquals("Ti è piaciuta la colazione?", text(root, R.id.t_emo_q));

        notifica.findViewById(R.id.emo3).performClick();
        idleUntil(() -> shown(notifica, R.id.l_grazie));
        assertEquals(View.GONE, notifica.findViewById(R.id.l_emo).getVisibility());
        JSONObject rating = service.getRatings().get(0);
        assertEquals("1 11 5 3", rating.getString("id") + " " + rating.getString("o") + " " + rating.getString("n") + " " + rating.getString("p"));
    }

    @Test
    public void withoutQuestionPictureLeadsToDetailAfterRecreation() throws Exception {
        ActivityController<NotificaActivity> controller = Robolectric.buildActivity(NotificaActivity.class, notification("1", -1)).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.l_emo).getVisibility());
        controller.recreate();
        NotificaActivity notifica = controller.get();
        assertEquals(R.drawable.notifica1, shadowOf(((ImageView) notifica.findViewById(R.id.i_notifica)).getDrawable()).getCreatedFromResId());

        notifica.findViewById(R.id.i_notifica).performClick();
        idleUntil(notifica::isFinishing);
        Intent detail = started(notifica);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("html_content").startsWith("<h1>Bar Centrale</h1>"));
    }

    @Test
    public void backShowsTheAdThenFinishes() throws Exception {
        NotificaActivity notifica = Robolectric.buildActivity(NotificaActivity.class, notification("7", 0)).setup().get();
        assertTrue(notifica.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(notifica.isFinishing());
    }
}
