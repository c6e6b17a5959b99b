/*
 * Opens Shouquan with no Shizuku binder and polls, advancing the main looper 100 ms at a time for
 * up to 5 seconds, until the not-running text appears, then checks it and the 启动Shizuku prompt.
 * shows searches TextViews depth-first by substring.
 */
package talmeto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShouquanTest {

    private static boolean shows(View root, String text) {
        // Uses contains rather than equals, so a status line with extra words around the phrase
        // still counts.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void showsThatTheShizukuServiceIsNotRunning() throws Exception {
        // no Shizuku service on this host (an earlier test in this JVM may have handed one in)
        rikka.shizuku.Shizuku.onBinderReceived(null, "com.yu.xiao.man");
        Shouquan activity = Robolectric.buildActivity(Shouquan.class).setup().get();
        View root = activity.getWindow().getDecorView();
        long end = System.currentTimeMillis() + 5_000;
        // Unlike Forum.waitFor this loop does not throw on timeout; the assertion after it reports
        // the failure instead.
        while (!shows(root, "Shizuku服务未运行") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(shows(root, "Shizuku服务未运行"));
        assertTrue(shows(root, "启动Shizuku"));
    }
}
