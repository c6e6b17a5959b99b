/*
 * Checks the app market inside Home, from the backend's list through a detail page to downloading
 * and installing a package. openMarket opens the market through Home and waits until the first
 * page has loaded. openDetail then clicks a listed app's card and returns the detail page Home
 * puts on top. This class has its own waitFor, which runs the main looper but never moves its
 * clock forward, and an idleFor that spins for a fixed amount of real time. setUp calls
 * forgetFileProviderRoots before building Home because the install test hands a file to the
 * installer.
 */
package page.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import page.core.Api;
import page.jm.Home;

/** The app market inside Home, against the tools backend's and the cloud drive's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppMarketTest {

    /**
     * Built again in setUp for every test, so each test starts from an empty page stack.
     */
    private Home home;

    @Before
    public void setUp() throws Exception {
        host.Hosts.start();
        host.Hosts.forgetFileProviderRoots();
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    @Test
    public void listsBackendAppsAndOpensDetailWithPreviewsFromTheFolder() throws Exception {
        AppMarket market = openMarket();
        // the backend has 25 apps in 3 categories: the first page holds 20, then "加载更多..."
        assertEquals(20, market.apps.size());
        // 20 app cards plus one "加载更多..." row.
        assertEquals(21, market.listLayout.getChildCount());
        assertEquals("加载更多...", ((TextView) market.listLayout.getChildAt(20)).getText().toString());
        // The categories arrive separately from the list, so the test waits for them: "全部" plus
        // the backend's 3 categories makes 4.
        waitFor(() -> market.categoryBar.getChildCount() == 4);
        assertEquals("全部", ((TextView) market.categoryBar.getChildAt(0)).getText().toString());

        AppMarketDetail detail = openDetail(market, app -> !app.previewFolder.isEmpty());
        // The previews load in the background, and loadingPreview drops to false once they have
        // finished or failed.
        waitFor(() -> !detail.loadingPreview);

        // the folder holds four screenshots; the page asks for three
        assertEquals(3, detail.screenshotLayout.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView shot = (ImageView) detail.screenshotLayout.getChildAt(i);
            assertTrue(shot.getDrawable() instanceof BitmapDrawable);
            // Each screenshot must be a decoded bitmap, not a placeholder drawable.
            assertNotNull(((BitmapDrawable) shot.getDrawable()).getBitmap());
        }
        // the package found in the folder replaces the configured link, and its size joins the version
        assertTrue(detail.resolvedUrl, detail.resolvedUrl.startsWith("https://my.feishu.cn/"));
        // The version line has the form "版本 <versionName>  ·  <size>", with the size taken from
        // the package found in the folder.
        assertTrue(detail.versionView.getText().toString().startsWith("版本 " + detail.item.versionName + "  ·  "));
    }

    @Test
    public void installButtonDownloadsTheFoldersApkThroughGengxinAndOpensTheInstaller() throws Exception {
        AppMarket market = openMarket();
        AppMarketDetail detail = openDetail(market,
                app -> !app.previewFolder.isEmpty() && "free".equals(app.accessType));
        waitFor(() -> !detail.loadingPreview);
        assertEquals("立即下载", detail.installButton.getText().toString());

        detail.installButton.performClick();

        // The download is saved as <packageName>.apk in the app's Downloads folder.
        File apk = new File(home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), detail.item.packageName + ".apk");
        waitFor(apk::exists);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
            // The first zip entry carries the package name and versionName, so the test can prove
            // the file came from this app's folder.
            assertEquals("AndroidManifest.xml", zip.getNextEntry().getName());
            assertEquals("package=" + detail.item.packageName + " versionName=" + detail.item.versionName + "\n",
                    new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // getNextStartedActivity removes the intent it returns, so the value is kept from the same
        // call that checks it. The array is used so the lambda can write to it.
        Intent[] installer = {null};
        waitFor(() -> (installer[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("content", installer[0].getData().getScheme());
        assertEquals("com.yu.xiao.man.fileprovider", installer[0].getData().getAuthority());
        // Without this read grant, the installer could not open the content URI.
        assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void memberAppInstallIsRefusedBehindTheCardKey() throws Exception {
        AppMarket market = openMarket();
        // "normal" apps are the ones that need a member card key.
        AppMarketDetail detail = openDetail(market, app -> "normal".equals(app.accessType));
        waitFor(() -> !detail.loadingPreview);

        detail.installButton.performClick();
        // Runs the looper for 500 ms of real time so the refusal dialog has time to appear.
        idleFor(500);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("该应用为会员专属，请先登录卡密", shadowOf(dialog).getMessage().toString());
        File[] downloads = home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles returns null when the folder doesn't exist, so both null and an empty folder
        // mean nothing was downloaded.
        assertTrue(downloads == null || downloads.length == 0);
    }

    @Test
    public void folderTheDriveDoesNotKnowShowsThePreviewErrorAndNoPackage() throws Exception {
        Api.AppItem app = new Api.AppItem();
        app.name = "测试应用";
        app.accessType = "free";
        app.previewFolder = "https://my.feishu.cn/drive/folder/nosuchfolder000000000000";
        // The detail is built directly from an AppItem that the backend never listed, so the drive
        // is asked about a folder it doesn't have.
        AppMarketDetail detail = new AppMarketDetail(home, app);
        home.showView(detail.createView(v -> home.onBackPressed()));
        waitFor(() -> !detail.loadingPreview);

        // On failure, the screenshot area holds a single error TextView instead of images.
        assertEquals(1, detail.screenshotLayout.getChildCount());
        assertEquals("预览图加载失败，请检查云盘文件夹",
                ((TextView) detail.screenshotLayout.getChildAt(0)).getText().toString());
        assertEquals("", detail.resolvedUrl);
        // The install button stays visible even though no package link was found.
        assertEquals(View.VISIBLE, detail.installButton.getVisibility());
    }

    // ==================== helpers ====================

    private AppMarket openMarket() throws InterruptedException {
        // Opens the market by name through Home, the same path a menu tap would take.
        home.navigateToFeature("应用市场");
        AppMarket market = (AppMarket) currentPage();
        // loading alone can be false before the first request starts, so the test also requires
        // the list to be non-empty.
        waitFor(() -> !market.loading && !market.apps.isEmpty());
        return market;
    }

    /** Taps the card of the first listed app that matches and returns the detail page Home shows. */
    private AppMarketDetail openDetail(AppMarket market, Predicate<Api.AppItem> which) {
        int index = -1;
        // Stops at the first match: the loop condition ends it once index is set.
        for (int i = 0; i < market.apps.size() && index < 0; i++) {
            if (which.test(market.apps.get(i))) index = i;
        }
        assertTrue("no such app on the first page", index >= 0);
        Api.AppItem app = market.apps.get(index);
        // Assumes the list's children start with the app cards, in the same order as market.apps.
        market.listLayout.getChildAt(index).performClick();
        AppMarketDetail detail = (AppMarketDetail) currentPage();
        // The detail must hold the exact object that was listed, not a reloaded copy.
        assertSame(app, detail.item);
        return detail;
    }

    private Object currentPage() {
        ViewGroup content = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        return content.getChildAt(content.getChildCount() - 1).getTag();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Unlike HomeTest.waitFor, this throws once the 10 s pass and uses idle(), which runs only
        // tasks that are already due. Delayed posts never fire here.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Spins for ms of real time, running the tasks that are due on each pass.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
