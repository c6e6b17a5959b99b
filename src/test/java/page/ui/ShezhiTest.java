/*
 * Drives the settings page Shezhi through Home under Robolectric. Before each test, setUp starts
 * Hosts, grants the Shizuku permission and sets the current user to "0". One test picks the dark
 * theme in a choice dialog, then checks the saved mode, AppCompat's default night mode and the
 * recreated Home. The other makes user folders under ShellService.ROOT, runs the multi-user scan,
 * reads the report dialog's text and switches to user 10. tearDown puts the night mode back to
 * follow-system.
 */
package page.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static page.jm.HomeTest.currentPage;
import static page.jm.HomeTest.find;
import static page.jm.HomeTest.tap;
import static page.jm.HomeTest.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.Hosts;
import page.core.Api;
import page.core.Env;
import page.jm.Home;
import shizuku.ShellService;

/** The settings page as Home opens it, on the device stand-in with Shizuku granted. */
@RunWith(RobolectricTestRunner.class)
public class ShezhiTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Hosts.start();
        // The multi-user test later waits for Shezhi's isAuthorized flag, which needs this grant
        // in place before Home is built.
        Hosts.shizuku(app).requestPermission(0);
        Api.getInstance(app).setCurrentUserId("0");
    }

    @After
    public void tearDown() {
        // The default night mode is static, process-wide AppCompat state, so without this reset
        // the dark mode chosen in one test would carry into the next test run in the same JVM.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * The search runs in the dialog's own decor view because a dialog has its own window and its
     * views are not in the activity's tree.
     */
    private static void tapIn(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("the dialog shows no " + text, view);
        view.performClick();
        // Idling the main looper runs whatever the click posted to the main thread before the
        // caller's next lookup or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text the view shows, one after another. */
    private static String text(View view) {
        // A TextView ends the recursion and adds its text plus a newline, so children "0 可用" and
        // "10 可用" give "0 可用\n10 可用\n".
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Children are visited in order, so texts appear in on-screen tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void darkModeIsSavedAndHomeComesBackOnTheSettingsPage() throws Exception {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        tap(home, "软件设置");
        tap(home, "深色模式");
        Dialog choose = ShadowDialog.getLatestDialog();
        tapIn(choose, "深色模式");
        tapIn(choose, "确定");

        // 2 is the mode Env keeps after the dark choice; the next line checks the same choice
        // reached AppCompat as MODE_NIGHT_YES.
        assertEquals(2, Env.getSavedMode(app));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Changing the default night mode makes AppCompat recreate the activity, so the controller
        // now holds a new Home; assertNotSame proves that recreation happened.
        Home recreated = controller.get();
        assertNotSame(home, recreated);
        assertTrue(currentPage(recreated) instanceof Shezhi);
        assertNotNull(find(recreated, "当前：深色模式"));
    }

    @Test
    public void multiUserScanListsTheUserFoldersItFinds() throws Exception {
        // Only user 10 gets an Android subfolder, and the report is expected to list 10 as 可用 and
        // 11 as 不可用.
        new File(ShellService.ROOT, "10/Android").mkdirs();
        new File(ShellService.ROOT, "11").mkdirs();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        tap(home, "软件设置");
        // The scan entry is tapped only after the page reports isAuthorized.
        waitFor(() -> ((Shezhi) currentPage(home)).isAuthorized);

        tap(home, "多用户适配");
        // The report dialog appears asynchronously, so the test polls until the latest dialog
        // exists and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog report = ShadowDialog.getLatestDialog();
        String listed = text(report.getWindow().getDecorView());
        // The leading newline needs another text before the entry and stops "10 可用" from matching
        // inside a longer entry such as "110 可用".
        assertTrue(listed, listed.contains("\n0 可用\n"));
        assertTrue(listed, listed.contains("\n10 可用\n"));
        assertTrue(listed, listed.contains("\n11 不可用\n"));
        tapIn(report, "选择用户");
        Dialog choose = ShadowDialog.getLatestDialog();
        tapIn(choose, "用户 10");
        tapIn(choose, "确定");
        // Confirming the pick changes Api's current user, and Home then shows the label "用户10".
        assertEquals("10", Api.getInstance(app).getCurrentUserId());
        assertNotNull(find(home, "用户10"));
    }
}
