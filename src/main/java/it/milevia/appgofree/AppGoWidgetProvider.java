/*
 * Draws every instance of the home-screen widget from the QR code kept in the hidden preferences,
 * and makes a tap anywhere on it open ListaCreditiActivity. onUpdate reads the stored string once
 * for the whole batch. It then builds a fresh RemoteViews for each widget id, so all instances
 * show the same image and share one PendingIntent.
 */
package it.milevia.appgofree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.RemoteViews;

/**
 * Home-screen widget: shows the stored QR code and opens the credits list on a tap.
 * SplashActivity.sendWidgetUpdate broadcasts the update after each poll of the code.
 */
public class AppGoWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.hidden_preferences), Context.MODE_PRIVATE);
        String qrCode = sharedPreferences.getString("appgo_QRCODE", "");

        // ListaCreditiActivity defaults from_widget to true and shows its open-app panel.
        Intent intent = new Intent(context, ListaCreditiActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT hands back the same PendingIntent for this
        // intent on every update, instead of creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        for (int appWidgetId : appWidgetIds) {

            // updateAppWidget replaces the whole widget view with what is set on this object, so
            // each id gets its own freshly filled RemoteViews.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_appgo);

            // The stored value is Base64 of the image bytes, as MainActivity decodes it. With no
            // code the layout's app icon stays.
            if (qrCode.length() != 0) {

                byte[] encodeByte = Base64.decode(qrCode, Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not an image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                views.setImageViewBitmap(R.id.widget_qrcode, bitmap);
            }
            views.setOnClickPendingIntent(R.id.widget, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
