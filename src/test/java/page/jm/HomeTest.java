/*
 * Holds the shared UI helpers (waitFor, find, tap, currentPage) that the other test classes
 * import, and also tests Home against the tools backend. waitFor is the pump that every
 * asynchronous check relies on: it advances the main looper and sleeps so background work can
 * finish. find and tap walk the view tree by exact text, skipping anything not visible. Tests that
 * change the backend's app config rely on tearDown to put the defaults back, so a later test never
 * starts in update or maintenance mode.
 */
package page.jm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Hosts;
import page.shop.Shichang;
import page.shop.ShichangDetail;
import server.ToolsBackend;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by startHome and kept so the activity's controller stays reachable for the rest of the
     * test.
     */
    private ActivityController<Home> controller;

    @Before
    public void setUp() throws Exception {
        Hosts.start();
    }

    @After
    public void tearDown() {
        // Restores the version and maintenance defaults after each test, because the backend
        // config outlives a single test and would otherwise block Home in later tests.
        ToolsBackend.setAppConfig("latest_version", "1.0.0");
        ToolsBackend.setAppConfig("min_version", "1.0.0");
        ToolsBackend.setAppConfig("maintenance", false);
        ToolsBackend.setAppConfig("maintenance_message", "");
    }

    private Home startHome(Intent intent) {
        controller = Robolectric.buildActivity(Home.class, intent).setup();
        return controller.get();
    }

    private Home startHome() {
        return startHome(new Intent(RuntimeEnvironment.getApplication(), Home.class));
    }

    /** Lets the main looper and the app's workers run until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time, not Robolectric's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the looper clock forward 100 ms, so delayed posts and timeouts fire
            // much sooner than real time. A 3 s countdown, for example, ends within about 30
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Sleeping real time lets the app's worker threads make progress between passes.
            Thread.sleep(20);
        }
        // Checks the condition one last time so a timeout fails with "timed out" instead of
        // returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The shown view with exactly this text, or null. */
    public static TextView find(View view, String text) {
        // A GONE or INVISIBLE view hides its whole subtree, so text on a page that isn't showing
        // is never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares any CharSequence, including styled text, and the match must cover
        // the whole text, not part of it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the view with this text, or the nearest parent that takes clicks. */
    public static void tap(Activity activity, String text) {
        // Labels are often plain TextViews inside a clickable row, so the loop below climbs to the
        // first ancestor that has a click listener.
        View view = find(activity, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Running the main looper afterwards lets work posted by the click, such as page changes,
        // finish before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page object on top of Home (the list has none). */
    public static Object currentPage(Home home) {
        // The first child of the content view is Home's page container, and each page added to it
        // carries its page object as the view tag, so the last child is the page on top.
        ViewGroup content = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        return content.getChildAt(content.getChildCount() - 1).getTag();
    }

    @Test
    public void startUnderTheHostShowsItsSignatureNoticeAndGoesNoFurther() {
        // Start is built on its own, outside Home, to check the check it runs at launch.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(find(start, "当前应用可能是盗版！"));
        // No next activity means Start stopped at the notice instead of moving on.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void theBackendsMinimumVersionBlocksWithTheForceUpdatePage() throws Exception {
        // A minimum version above the app's own forces the update page. The latest version is what
        // the page offers.
        ToolsBackend.setAppConfig("latest_version", "9.1.0");
        ToolsBackend.setAppConfig("min_version", "9.0.0");
        // Called before Home starts in the tests that hand a downloaded package to the installer.
        Hosts.forgetFileProviderRoots();
        Home home = startHome();

        waitFor(() -> find(home, "立即更新") != null);
        assertTrue(Home.updateAvailable);
        assertEquals("9.1.0", Home.updateAvailableVersion);

        // the page's button downloads the backend's package and hands it to the installer
        tap(home, "立即更新");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The installer intent is taken only after the download has finished and the file exists.
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "com.yu.xiao.man.apk").isFile());
    }

    @Test
    public void maintenancePageShowsWhileTheBackendSaysSoAndGoesWhenItStops() throws Exception {
        ToolsBackend.setAppConfig("maintenance", true);
        ToolsBackend.setAppConfig("maintenance_message", "服务器升级中，预计一小时后恢复");
        Home home = startHome();
        waitFor(() -> find(home, "服务器升级中，预计一小时后恢复") != null);

        // Turning maintenance off while Home is running should remove the page without a restart,
        // so Home keeps checking the config.
        ToolsBackend.setAppConfig("maintenance", false);
        waitFor(() -> find(home, "服务器升级中，预计一小时后恢复") == null);
        // Once maintenance ends, the feature list is back.
        assertNotNull(find(home, "屏幕比例"));
    }

    @Test
    public void helpPageListsTheBackendsPublishedArticles() throws Exception {
        Home home = startHome();
        tap(home, "新手帮助");

        waitFor(() -> find(home, "新手必读：如何授权 Shizuku") != null);
        assertNotNull(find(home, "常见问题汇总"));
        // This article exists on the backend but is a draft, so the list must leave it out.
        assertNull(find(home, "卡密激活说明（草稿）"));
    }

    @Test
    public void cachePageMeasuresAndClearsTheAppsFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 3000-byte file in a subfolder checks that the size is counted recursively.
        File cached = new File(app.getCacheDir(), "img/cover.png");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3000]);
        }
        Home home = startHome();
        tap(home, "缓存清理");
        // Formatting through Formatter makes the expected text match whatever units and locale the
        // page uses.
        waitFor(() -> find(home, Formatter.formatFileSize(app, 3000)) != null);

        tap(home, "立即清理");
        waitFor(() -> find(home, "清理完成") != null);
        assertFalse(cached.exists());
        assertNotNull(find(home, Formatter.formatFileSize(app, 0)));
        // The toast reports the size that was freed, taken from before the clear.
        assertEquals("已清理 " + Formatter.formatFileSize(app, 3000), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketListsFiltersByCategoryAndOpensADetailThatPopsBack() throws Exception {
        Home home = startHome();
        tap(home, "功能市场");
        waitFor(() -> find(home, "高清贴图包") != null && find(home, "音效替换") != null);

        assertNull(find(home, "击倒音效"));   // 全部 shows its first page of 20 only

        // Tapping the category swaps the list to that category's items, which includes ones beyond
        // the first page of the full list.
        tap(home, "音效替换");
        waitFor(() -> find(home, "击倒音效") != null);
        assertNull(find(home, "高清贴图包"));

        tap(home, "查看详情");
        assertTrue(currentPage(home) instanceof ShichangDetail);
        // The first back press pops the detail, and the second pops the market back to Home's
        // list.
        home.onBackPressed();
        assertTrue(currentPage(home) instanceof Shichang);
        home.onBackPressed();
        assertNotNull(find(home, "平板设备广角"));
    }

    @Test
    public void matchHelperPageStartsAndStopsTheOverlayService() {
        // With overlay permission already granted, the switch starts the service directly instead
        // of asking for permission.
        ShadowSettings.setCanDrawOverlays(true);
        Home home = startHome();
        tap(home, "对局助手");
        View row = find(home, "悬浮窗");
        // The label sits inside a row, and the row's grandparent holds the switch as child 1
        // beside it.
        CompoundButton overlaySwitch = (CompoundButton) ((ViewGroup) row.getParent().getParent()).getChildAt(1);

        overlaySwitch.performClick();
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(MatchHelperService.class.getName(), started.getComponent().getClassName());

        overlaySwitch.performClick();
        // The second click must stop the same service the first one started.
        Intent stopped = shadowOf(home).getNextStoppedService();
        assertEquals(MatchHelperService.class.getName(), stopped.getComponent().getClassName());
    }
}
