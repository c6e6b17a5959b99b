/*
 * Checks AiActivity's home screen against answers from the forum API. Most tests first read the
 * expected banners or announcement through HttpURLConnection, then build the activity and compare
 * what it shows. Views are found by tag, by class or by shown text, and asynchronous loads are
 * awaited by polling while the main looper is idled. Further tests cover the search box starting
 * Sousuo and the tool dialog starting AeActivity. The last checks that qdym shows its notice and
 * starts nothing.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import aiyu.iapp.AeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AiActivityTest {

    @Before
    public void setUp() throws Exception {
        host.Hosts.start();
    }

    /** What the forum stand-in answers for an action, read the way the app reaches it. */
    private static JSONObject forum(String action) throws Exception {
        // The action is appended to the query unencoded, so callers pass plain names such as
        // get_banners.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://bbs.forum.example/api.php?action=" + action).openConnection();
        StringBuilder body = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) body.append(line);
        }
        return new JSONObject(body.toString());
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so callbacks
     * posted by background loads can run. The final assert checks once more, so a condition still
     * false at the deadline fails the test instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Depth-first, in child order, with the root itself checked first; returns the first match or
     * null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A substring match, so a short label such as "公告" also matches a longer text that contains
     * it.
     */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static int carouselCount(AiActivity activity) {
        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        // Returns 0 while no ViewPager or adapter exists yet, so waitFor keeps polling instead of
        // failing on null.
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Test
    public void opensWithTheServersCarouselAndTheToolEntries() throws Exception {
        JSONArray banners = forum("get_banners").getJSONArray("data");
        // Requiring at least one banner stops the count comparison from passing against an empty
        // carousel that never loaded.
        assertTrue(banners.length() > 0);

        AiActivity activity = Robolectric.buildActivity(AiActivity.class).setup().get();
        waitFor(() -> carouselCount(activity) == banners.length());

        View root = activity.getWindow().getDecorView();
        for (String tag : new String[]{"service_button", "announcement_button", "shop_button", "tool_button"}) {
            assertNotNull(tag, root.findViewWithTag(tag));
        }
        assertTrue(shows(root, "公告"));
        assertTrue(shows(root, "工具"));
    }

    @Test
    public void preloadedHomeShowsTheCarouselAtOnce() throws Exception {
        int banners = forum("get_banners").getJSONArray("data").length();
        // Home data is preloaded before the activity is built, and the count is asserted straight
        // after setup with no waiting, so the carousel must be filled during creation.
        AiActivity.preloadHomeData(RuntimeEnvironment.getApplication());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiActivity.class)
                .putExtra("preloaded", true);
        AiActivity activity = Robolectric.buildActivity(AiActivity.class, intent).setup().get();
        assertEquals(banners, carouselCount(activity));
    }

    @Test
    public void announcementEntryShowsTheServersText() throws Exception {
        JSONObject announcement = forum("get_announcement").getJSONObject("data");

        AiActivity activity = Robolectric.buildActivity(AiActivity.class).setup().get();
        activity.getWindow().getDecorView().findViewWithTag("announcement_button").performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title and message come from the dialog's shadow; the message only has to contain the
        // announcement content, so extra text around it is allowed.
        assertEquals(announcement.getString("title"), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(announcement.getString("content")));
    }

    @Test
    public void searchBoxOpensSousuo() {
        AiActivity activity = Robolectric.buildActivity(AiActivity.class).setup().get();
        // The first EditText in the tree is taken to be the search box, and its click must start
        // Sousuo directly.
        find(activity.getWindow().getDecorView(), EditText.class).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Sousuo.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void toolsDialogOpensTheIniEditor() {
        AiActivity activity = Robolectric.buildActivity(AiActivity.class).setup().get();
        activity.getWindow().getDecorView().findViewWithTag("tool_button").performClick();

        // Item 0 of the tool list is the entry expected to start AeActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void qdymUnderTheHostShowsTheSignatureNotice() {
        qdym activity = Robolectric.buildActivity(qdym.class).setup().get();

        assertTrue(shows(activity.getWindow().getDecorView(), "当前应用可能是盗版！"));
        // qdym must show the notice and start no activity, so getNextStartedActivity returns null.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
