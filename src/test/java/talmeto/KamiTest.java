/*
 * Drives the Kami card-key screen by typing a key, pressing 登录, then reading the latest toast and
 * the VipAccount singleton. One case waits for the server's refusal and expects the account still
 * logged out at level 0. The other enters only spaces and expects the local 请输入卡密 prompt with
 * LicenceServer's request count unchanged.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.LicenceServer;
import vip.VipAccount;

/** The card-key screen against the licence server's stand-in, which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class KamiTest {

    private Kami kami;

    @Before
    public void setUp() throws Exception {
        host.Hosts.start();
        kami = Robolectric.buildActivity(Kami.class).setup().get();
    }

    @Test
    public void loginWithKeyShowsServerRefusalAndStaysLoggedOut() throws Exception {
        findInput().setText("ABCD-1234-EFGH");
        findTextView("登录").performClick();

        // String.valueOf turns a null latest toast into "null", so the wait keeps polling instead
        // of throwing before any toast appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败"));
        assertEquals("登录失败：卡密无效或已过期", ShadowToast.getTextOfLatestToast());

        VipAccount account = VipAccount.getInstance(kami);
        assertFalse(account.isLoggedIn());
        assertEquals(0, account.getLevel());
        assertFalse(account.isVerifiedWithin(30 * 60 * 1000L));
        assertNotNull(findTextView("未登录"));
    }

    @Test
    public void emptyKeyIsRefusedWithoutRequest() throws Exception {
        // The count is read before the click so the check at the end measures only requests caused
        // by this test.
        int before = LicenceServer.requests();
        findInput().setText("   ");
        findTextView("登录").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast());

        // a request, had one been sent, would be answered (and its refusal shown) well within this time
        long end = System.currentTimeMillis() + 1000;
        // Idling for a fixed second rather than using waitFor, since the expected outcome is that
        // nothing changes and no condition could signal that.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast());
        assertEquals(before, LicenceServer.requests());
        assertFalse(VipAccount.getInstance(kami).isLoggedIn());
    }

    /**
     * Polls every 20 ms, idling the main looper so callbacks posted from worker threads run, and
     * fails with AssertionError after 10 seconds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private EditText findInput() {
        return (EditText) find(kami.getWindow().getDecorView(), v -> v instanceof EditText);
    }

    private TextView findTextView(String text) {
        // EditText extends TextView, so it is excluded here; otherwise an input whose text equals
        // the label could be returned first.
        return (TextView) find(kami.getWindow().getDecorView(),
                v -> v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText()));
    }

    /**
     * Depth-first pre-order search: a parent is tested before its children, the first match wins,
     * and null comes back when nothing matches.
     */
    private static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
