/*
 * Covers the function market's detail page: downloading an item's files, unpacking them under the
 * item's token folder, and the enable step that copies them into the game. freeItem asks the
 * backend for the list, fetches each free item's detail, and returns the list entry whose detail
 * matches. The test then builds the page directly with open, clicks by text, and waits for the
 * result dialog with waitForDialog. The local waitFor only runs tasks that are already due, so
 * timed steps such as the enable countdown are moved forward explicitly with idleFor.
 */
package page.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import page.core.Api;
import page.core.Env;
import page.jm.Home;
import shizuku.ShellService;

/**
 * The function market's detail page downloading an item's files, through the cloud drive's
 * share-link flow and through direct links, into getExternalFilesDir("Market")/TOKEN.
 */
@RunWith(RobolectricTestRunner.class)
public class ShichangDetailTest {

    /**
     * Links that start with this prefix go through the drive's share-link flow. Any other link is
     * downloaded directly.
     */
    private static final String DRIVE = "https://my.feishu.cn/";

    private Home home;

    @Before
    public void setUp() throws Exception {
        host.Hosts.start();
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    @Test
    public void shareLinkDownloadUnpacksTheFunctionsFilesIntoItsFolder() throws Exception {
        // One drive link, so this item takes the share-link path.
        Api.FunctionItem fn = freeItem(d -> d.downloadLinks().size() == 1 && d.link1.startsWith(DRIVE));
        View page = open(fn);

        clickText(page, "下载");
        waitForDialog("文件已成功下载并解压");

        assertUnpacked(fn, "wenjian");
    }

    @Test
    public void directLinksDownloadUnpackTheFunctionsFilesIntoItsFolder() throws Exception {
        Api.FunctionItem single = freeItem(d -> d.downloadLinks().size() == 1 && !d.link1.startsWith(DRIVE));
        clickText(open(single), "下载");
        waitForDialog("文件已成功下载并解压");
        assertUnpacked(single, "wenjian");

        // two links: the files and the originals, one after the other into the same folder
        Api.FunctionItem both = freeItem(d -> d.downloadLinks().size() == 2 && !d.link1.startsWith(DRIVE));
        clickText(open(both), "下载");
        waitForDialog("所有文件已下载并解压完成");
        assertUnpacked(both, "wenjian");
        assertUnpacked(both, "beifen");
    }

    @Test
    public void shareLinkTheDriveDoesNotKnowEndsInTheFailureMessage() throws Exception {
        Api.FunctionItem fn = freeItem(d -> d.downloadLinks().size() == 1 && d.link1.startsWith(DRIVE));
        View page = open(fn);
        // Swaps the link inside the page's own item after loading, so the failure comes from the
        // download step rather than from loading the detail.
        Field field = ShichangDetail.class.getDeclaredField("detailItem");
        field.setAccessible(true);
        ((Api.FunctionItem) field.get(page.getTag())).link1 = DRIVE + "file/nosuchfile000000000000";

        clickText(page, "下载");
        AlertDialog failed = waitForDialog(null);

        assertTrue(String.valueOf(shadowOf(failed).getMessage()),
                shadowOf(failed).getMessage().toString().startsWith("下载失败：HTTP 404"));
        assertEquals("下载失败", String.valueOf(shadowOf(failed).getTitle()));
        // A failed download must leave no wenjian folder behind.
        assertFalse(new File(marketDir(fn), "wenjian").exists());
    }

    @Test
    public void enableCopiesTheDownloadedFilesIntoTheGamesPaksFolder() throws Exception {
        // Enabling copies the files through Shizuku, so the grant is needed here but not in the
        // download-only tests.
        host.Hosts.shizuku(home).requestPermission(0);
        Api.FunctionItem fn = freeItem(d -> d.downloadLinks().size() == 1 && !d.link1.startsWith(DRIVE));
        View page = open(fn);
        clickText(page, "下载");
        // The result dialog is dismissed so that the warning can be picked up later as the newest
        // alert.
        waitForDialog("文件已成功下载并解压").dismiss();

        clickText(page, "操作");
        clickText(page, "开启");
        AlertDialog warning = waitForDialog(null);
        // The local waitFor never moves the clock, so the looper is advanced 4 s here to let the 3
        // s countdown finish and enable the confirm button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));   // the 3 s countdown
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("开启成功");

        // Env.paks gives a /storage/emulated/ path. Removing that prefix maps, for example,
        // "/storage/emulated/0/Android/..." to ROOT/0/Android/....
        File paks = new File(ShellService.ROOT, Env.paks(home).substring("/storage/emulated/".length()));
        for (String name : fn.fileNames()) {
            // The game gets the wenjian copy of each file, not the beifen originals.
            assertEquals("wenjian/" + name + " of " + fn.token + "\n",
                    new String(Files.readAllBytes(new File(paks, name).toPath()), StandardCharsets.UTF_8));
        }
    }

    // ==================== helpers ====================

    /** Builds the page the way Shichang opens it and waits for the detail to load. */
    private View open(Api.FunctionItem fn) throws InterruptedException {
        // The back handler pops the page through Home, just as it does when Shichang opens it.
        View root = new ShichangDetail(home, fn).build(b -> home.onBackPressed());
        // Passing fn lets Home keep the page with its item. The tests later read the page object
        // from root's tag.
        home.showView(root, fn);
        View download = findText(root, "下载");
        // The download button's row is hidden until the detail has loaded, so this waits for it to
        // become visible. The local find matches hidden views, which is why the button can be
        // found before then.
        waitFor(() -> ((View) download.getParent()).getVisibility() == View.VISIBLE);
        return root;
    }

    private void assertUnpacked(Api.FunctionItem fn, String folder) throws Exception {
        List<String> names = fn.fileNames();
        // An empty name list would let the loop below pass without checking anything.
        assertFalse(names.isEmpty());
        for (String name : names) {
            File file = new File(marketDir(fn), folder + "/" + name);
            assertTrue(file.getPath(), file.isFile());
            // Each file's content names its subfolder, its file name and the item's token, so a
            // file unpacked into the wrong folder or item fails here.
            assertEquals(folder + "/" + name + " of " + fn.token + "\n",
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    private File marketDir(Api.FunctionItem fn) {
        return new File(home.getExternalFilesDir("Market"), fn.token);
    }

    private Api.FunctionItem listed(Predicate<Api.FunctionItem> which) throws InterruptedException {
        List<Api.FunctionItem> list = await(cb -> Api.getInstance(home).getFunctionList(0, null, null, 1, 100, cb, e -> { }));
        for (Api.FunctionItem f : list) if (which.test(f)) return f;
        throw new AssertionError("no such item in the market");
    }

    /** The first free listed item whose detail (with its links) matches. */
    private Api.FunctionItem freeItem(Predicate<Api.FunctionItem> detail) throws InterruptedException {
        // The error callback does nothing, so a failed request shows up as await timing out.
        List<Api.FunctionItem> list = await(cb -> Api.getInstance(home).getFunctionList(0, null, null, 1, 100, cb, e -> { }));
        for (Api.FunctionItem f : list) {
            if (!"free".equals(f.accessType)) continue;
            // The detail is fetched for each candidate because the links this test filters on come
            // from it.
            Api.FunctionItem d = await(cb -> Api.getInstance(home).getFunctionDetail(f.token, cb, e -> { }));
            // Returns the list entry, not the detail, so the page loads the detail itself as it
            // would when opened from the list.
            if (detail.test(d)) return f;
        }
        throw new AssertionError("no such item in the market");
    }

    private static <T> T await(java.util.function.Consumer<java.util.function.Consumer<T>> call) throws InterruptedException {
        AtomicReference<T> box = new AtomicReference<>();
        // The callback result must be non-null, since null counts as "not arrived yet" and ends in
        // a timeout.
        call.accept(box::set);
        waitFor(() -> box.get() != null);
        return box.get();
    }

    /** Waits for an alert other than the progress dialog, with this message unless null. */
    private static AlertDialog waitForDialog(String message) throws InterruptedException {
        AlertDialog[] found = {null};
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too, so the download's progress window is skipped
            // explicitly, along with any alert that is no longer showing.
            if (d == null || d instanceof ProgressDialog || !d.isShowing()) return false;
            // String.valueOf turns a missing message into "null", which never equals a real
            // message.
            if (message != null && !message.equals(String.valueOf(shadowOf(d).getMessage()))) return false;
            found[0] = d;
            return true;
        });
        return found[0];
    }

    private static void clickText(View root, String text) {
        findText(root, text).performClick();
    }

    private static View findText(View root, String text) {
        View hit = find(root, text);
        if (hit == null) throw new AssertionError("no view reads " + text);
        return hit;
    }

    private static View find(View view, String text) {
        // Unlike HomeTest.find, this does not check visibility, so text in a hidden row can still
        // be matched.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = find(group.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Runs only the tasks that are due and never moves the clock forward. It throws once 10 s
        // of real time have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
