/*
 * Checks that SorteggioActivity loads its proposal picture over https and creates the APPGODB
 * database on start. Before any test runs, every https URL is answered with a bundled PNG. The
 * test then waits for the picture to appear in proposalView.
 */
package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class SorteggioActivityTest extends AppTestBase {

    /**
     * This machine reaches no outside host: the test answers https URLs with a bundled picture.
     */
    @BeforeClass
    public static void answerHttpsWithAPicture() {
        // The JVM accepts a stream handler factory only once and throws an Error on a second call,
        // so it is set once per class. Returning null for other protocols leaves their default
        // handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws java.io.IOException {
                        // The path is relative, so the tests must run with the module root as the
                        // working directory.
                        return new FileInputStream("src/main/res/drawable/notifica3.png");
                    }
                };
            }
        });
    }

    @Test
    public void showsTheDownloadedImageAndStartsTheDatabase() throws Exception {
        SorteggioActivity sorteggio = Robolectric.buildActivity(SorteggioActivity.class).setup().get();
        ImageView proposal = sorteggio.findViewById(R.id.proposalView);
        // The picture arrives after setup, so the test waits for a BitmapDrawable. 96 is the width
        // the bundled picture decodes to.
        idleUntil(() -> proposal.getDrawable() instanceof BitmapDrawable);
        assertEquals(96, ((BitmapDrawable) proposal.getDrawable()).getBitmap().getWidth());
        assertTrue(app.getDatabasePath("APPGODB").exists());
    }
}
