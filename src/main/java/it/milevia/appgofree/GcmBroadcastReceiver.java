/*
 * Turns each incoming push intent into a notification. The message's string fields are copied onto
 * an intent for NotificaActivity, and the question id is converted to an int. The PendingIntent
 * built from that intent becomes the tap action, and the notification cancels itself once tapped.
 */
package it.milevia.appgofree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

/**
 * Takes a push message from GCM and posts the notification whose tap opens NotificaActivity with
 * the message's fields. A new message replaces the one still shown.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent notifica = new Intent(context, NotificaActivity.class);
        // A key that is absent from the message is still copied, with a null value.
        for (String key : new String[]{"PIC_ID", "TITLE", "MSG", "ID_ORG", "EMO_Q"}) {
            notifica.putExtra(key, intent.getStringExtra(key));
        }
        // GCM hands every value over as a string; NotificaActivity reads the question id as an
        // int, and a missing one hides the question.
        if (intent.hasExtra("ID_EMO_Q")) {
            notifica.putExtra("ID_EMO_Q", Integer.parseInt(intent.getStringExtra("ID_EMO_Q")));
        }
        // FLAG_CANCEL_CURRENT drops the earlier PendingIntent with request code 0, so a tap on the
        // new notification carries this message's extras, not those of an older one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifica, PendingIntent.FLAG_CANCEL_CURRENT);

        // MSG is rendered from HTML markup into styled text, while TITLE is shown as plain text.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.appgo128)
                .setContentTitle(intent.getStringExtra("TITLE"))
                .setContentText(Html.fromHtml(intent.getStringExtra("MSG")))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .getNotification();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id 1 is used for every message, which is how a new notification takes the place
        // of the one already shown.
        notificationManager.notify(1, notification);
    }
}
