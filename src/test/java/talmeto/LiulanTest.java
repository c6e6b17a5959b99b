/*
 * Starts Liulan through its startBrowser helper from a plain activity, builds Liulan from the
 * captured intent, and checks that the first x5 WebView in its view tree last loaded the URL
 * passed in.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser opens the link it is given in the tree's x5 WebView. */
@RunWith(RobolectricTestRunner.class)
public class LiulanTest {

    @Test
    public void loadsTheLinkInTheX5WebView() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        Liulan.startBrowser(caller, "https://site.example/index.php/archives/7.html");
        // getNextStartedActivity returns the intent startBrowser fired, so Liulan receives exactly
        // what the helper put in.
        Liulan liulan = Robolectric.buildActivity(Liulan.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        com.valteza.app.x5.WebView web = Forum.views(liulan.getWindow().getDecorView(), com.valteza.app.x5.WebView.class).get(0);
        assertEquals("https://site.example/index.php/archives/7.html", shadowOf(web).getLastLoadedUrl());
    }
}
