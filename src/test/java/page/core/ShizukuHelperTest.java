package page.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.Hosts;
import rikka.shizuku.Shizuku;

@RunWith(RobolectricTestRunner.class)
public class ShizukuHelperTest {

    private Context context;
    private ShizukuHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Hosts.shizuku(context);
        helper = ShizukuHelper.getInstance(context);
        Api.getInstance(context).setCurrentUserId("0");
    }

    private void grant() throws InterruptedException {
        final AtomicReference<String> answer = new AtomicReference<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.requestPermission(activity, 100, new ShizukuHelper.PermissionCallback() {
            @Override public void onResult(boolean granted) { answer.set("result " + granted); }
            @Override public void onError(Exception e) { answer.set("error " + e); }
            @Override public void onServiceNotRunning() { answer.set("not running"); }
        });
        long end = System.currentTimeMillis() + 10000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("result true", answer.get());
    }

    @Test
    public void executeShellAnswersMarkersUntilServiceAndGrantThenTrimmedOutput() throws Exception {
        assertEquals(ShizukuHelper.PERMISSION_NOT_GRANTED, helper.executeShell("echo test"));
        assertTrue(helper.isServiceRunning());
        assertFalse(helper.isPermissionGranted());

        grant();
        assertTrue(helper.checkAndUpdateStatus());
        assertEquals("hi", helper.executeShell("echo '  hi  '; echo"));
        // the device's storage: user 0's folder is there, as the settings page's user scan expects
        assertTrue(Arrays.asList(helper.executeShell("ls -1 /storage/emulated/").split("\n")).contains("0"));
        assertFalse(helper.isGameRunning(Env.GAME_PACKAGE));

        Shizuku.onBinderReceived(null, context.getPackageName());
        assertFalse(helper.isServiceRunning());
        assertEquals(ShizukuHelper.SERVICE_NOT_RUNNING, helper.executeShell("echo test"));
        assertTrue(ShizukuHelper.shellFailed(helper.executeShell("wm size 1x1")));
    }

    @Test
    public void dirStateAndProbeWriteTellMissingFromWritable() throws Exception {
        grant();
        String paks = Env.paks(context);
        assertEquals(1, helper.dirState(paks));
        assertEquals(1, helper.probeWrite(paks));
        assertEquals(0, helper.dirState(paks + "/missing"));
        assertEquals(0, helper.probeWrite(paks + "/missing"));
        assertFalse(helper.fileExists(paks + "/.probe_write"));
    }

    @Test
    public void writeFileAtomicReplacesTheFileWhole() throws Exception {
        grant();
        String sav = Env.saveGames(context) + "Active.sav";
        byte[] data = "GVAS it's a save\n".getBytes(StandardCharsets.UTF_8);
        ShizukuHelper.PushResult result = helper.writeFileAtomic(data, sav);
        assertTrue(result.detail, result.ok());
        assertTrue(helper.fileExists(sav));
        assertFalse(helper.fileExists(sav + ".tmp"));
        assertEquals("GVAS it's a save", helper.executeShell("cat " + ShizukuHelper.shellQuote(sav)));

        ShizukuHelper.PushResult missing = helper.writeFileAtomic(data, Env.saveGames(context) + "none/Active.sav");
        assertEquals(2, missing.state);
        assertTrue(ShizukuHelper.needsResourceRepair(missing.state));
        assertEquals("目标目录不存在，请先进行资源修复", ShizukuHelper.failureMessage(missing));
    }

    @Test
    public void pushAndRemoveGameFilesCountWhatMoved() throws Exception {
        grant();
        File wenjian = new File(context.getExternalFilesDir("Market"), "item 1/wenjian");
        wenjian.mkdirs();
        List<String> names = Arrays.asList("a.pak", "b.pak");
        for (String name : names) Files.write(new File(wenjian, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        String paks = Env.paks(context);

        assertTrue(helper.pushGameFiles(wenjian.getPath() + "/", paks, names).ok());
        assertEquals("b.pak", helper.executeShell("cat " + ShizukuHelper.shellQuote(paks + "/b.pak")));
        ShizukuHelper.PushResult noSource = helper.pushGameFiles(wenjian.getPath(), paks, Arrays.asList("c.pak"));
        assertEquals(1, noSource.state);
        assertFalse(ShizukuHelper.needsResourceRepair(noSource.state));

        ShizukuHelper.RemoveResult removed = helper.removeGameFiles(paks, names);
        assertEquals(-1, removed.fail);
        assertTrue(removed.removedAny);
        assertFalse(helper.fileExists(paks + "/a.pak"));
        ShizukuHelper.RemoveResult again = helper.removeGameFiles(paks, names);
        assertEquals(-1, again.fail);
        assertFalse(again.removedAny);
        assertEquals(2, helper.removeGameFiles(paks + "/missing", names).fail);

        // a folder goes only when asked to recurse
        helper.executeShell("mkdir -p " + ShizukuHelper.shellQuote(paks + "/Cached.sav/x"));
        assertEquals(4, helper.removeGamePath(paks + "/Cached.sav", false));
        assertEquals(1, helper.removeGamePath(paks + "/Cached.sav", true));
        assertEquals(0, helper.removeGamePath(paks + "/Cached.sav", true));
    }
}
