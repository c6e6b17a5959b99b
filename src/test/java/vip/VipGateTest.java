package vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import page.jm.Home;
import talmeto.Kami;

/**
 * The card-key gate on the tools pages, with the licence server's stand-in refusing every key: no
 * account can log in, so the gated actions stop at the login dialog, whose button opens Kami.
 */
@RunWith(RobolectricTestRunner.class)
public class VipGateTest {

    private Home home;

    @Before
    public void setUp() throws Exception {
        host.Hosts.start();
        home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void biliRefusesAnActionWithTheLoginDialog() {
        tap("屏幕比例");
        drainStartedActivities();

        tap("帮助");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), "请先登录卡密"));
        assertNull("the help page must not open", shadowOf(home).getNextStartedActivity());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Kami.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void marketDetailDownloadAsksForLogin() throws Exception {
        tap("功能市场");
        waitFor(() -> find(home.getWindow().getDecorView(), "高清贴图包") != null);
        tap("查看详情");   // the first card: 高清贴图包, a "normal" (普通VIP) item
        waitFor(() -> find(home.getWindow().getDecorView(), "画质优化") != null);
        assertNotNull(find(home.getWindow().getDecorView(), "高清贴图包"));
        drainStartedActivities();

        tap("下载");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), "该功能为会员专属，请先登录卡密"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Kami.class.getName(), started.getComponent().getClassName());
    }

    private void drainStartedActivities() {
        while (shadowOf(home).getNextStartedActivity() != null) {
            // earlier starts are not what these tests look at
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Clicks the shown view with this text, or the nearest parent that takes clicks. */
    private void tap(String text) {
        View view = find(home.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
