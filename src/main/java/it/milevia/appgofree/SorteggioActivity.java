/*
 * Shows a remote image in the proposal layout, then runs the startup routine in StartupHelper.
 * onCreate inflates the layout and hands its ImageView to an ImageDownloadTask. That task fetches
 * and decodes the image on a background thread, then sets it on the view in onPostExecute.
 * onCreate then calls StartupHelper.start with the application context and ignores any exception
 * it throws.
 */
package it.milevia.appgofree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import it.milevia.appgofree.database.StartupHelper;

import java.io.InputStream;
import java.net.URL;

public class SorteggioActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proposal);

        // The download starts before StartupHelper.start, so the fetch runs in the background
        // while the startup work runs on the main thread.
        new ImageDownloadTask((ImageView)findViewById(R.id.proposalView)).
                execute("https://s-media-cache-ak0.pinimg.com/236x/bb/f9/f3/bbf9f328f0d10d2e43a82c6462302aba.jpg");

        try {
            StartupHelper.start(getApplicationContext(), 0);
        } catch (Exception ex){
            // gestire l'eccezione
        }

    }

    private class ImageDownloadTask extends AsyncTask<String,Void,Bitmap> {

        ImageView imageView;

        public ImageDownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap downloadBitmap(String... params) {
            String url = params[0];
            Bitmap result = null;

            try {
                InputStream input = new URL(url).openStream();
                result = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception ex) { ex.printStackTrace(); }

            // On any failure result stays null, and onPostExecute then passes null to
            // setImageBitmap, which leaves the view with no image.
            return result;
        }

        protected void showBitmap(Bitmap bmp) {
            imageView.setImageBitmap(bmp);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

    }

}
