/*
 * Launches Videoview through create, start and resume with a "video" extra. A missing path
 * finishes with a toast. An existing file is handed to the player as a file URI and started, and
 * is shown in landscape when "sfhp" is true. An http URL goes to the player unchanged.
 */
package com.valteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.ViewGroup;

import com.valteza.app.ui.CustomerVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoviewTest {

    private static Videoview start(Intent i) {
        return Robolectric.buildActivity(Videoview.class, i).create().start().resume().get();
    }

    private static Intent intent(String video) {
        return new Intent(RuntimeEnvironment.getApplication(), Videoview.class).putExtra("video", video);
    }

    /**
     * Assumes the player is the first child of the content view's first child; changing that
     * nesting breaks the cast.
     */
    private static CustomerVideoView player(Videoview a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (CustomerVideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void refusesAMissingFile() {
        Videoview a = start(intent("/no/such/dir/v.mp4"));
        assertTrue(a.isFinishing());
        assertEquals("视频文件不存在!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsAGivenFile() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v.mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Sixteen zero bytes suffice, as the test only needs the file to exist.
            out.write(new byte[16]);
        }
        Videoview a = start(intent(f.getPath()).putExtra("sfhp", true));
        assertFalse(a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        ShadowVideoView v = shadowOf(player(a));
        assertEquals(Uri.fromFile(f).toString(), v.getVideoURIString());
        // START shows that start() was called after the URI was set.
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
    }

    @Test
    public void playsAUrlWithoutLookingForAFile() {
        // No file exists at this path, yet the activity stays open, so URLs skip the existence
        // check.
        Videoview a = start(intent("https://video.example/a.mp4"));
        assertFalse(a.isFinishing());
        assertEquals("https://video.example/a.mp4", shadowOf(player(a)).getVideoURIString());
    }
}
