/*
 * Drives the game feature pages that Home opens, using Home's shared helpers, and checks their
 * effect on the save files in the game's SaveGames folder. Each game test builds a save with
 * save() before Home starts, because a page reads the file as soon as it opens. After a change,
 * the test reads the file back through GVASParser with property(). setUp must run first: it starts
 * the hosts, grants Shizuku for user 0 and points saves at that user's folder under
 * ShellService.ROOT.
 */
package page.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static page.jm.HomeTest.currentPage;
import static page.jm.HomeTest.find;
import static page.jm.HomeTest.tap;
import static page.jm.HomeTest.waitFor;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.Hosts;
import page.core.Api;
import page.core.GVASParser;
import page.core.ShizukuHelper;
import page.jm.Home;
import shizuku.ShellService;

/** The game pages as Home opens them, on the device stand-in (Shizuku granted, user 0, the game's folders made). */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {

    private Application app;
    private File saves;

    @Before
    public void setUp() throws Exception {
        // Hosts.start() comes before the Shizuku grant and the Api user, since both go through the
        // hosts it starts.
        app = RuntimeEnvironment.getApplication();
        Hosts.start();
        Hosts.shizuku(app).requestPermission(0);
        // User "0" matches the "0/" that starts the saves path below, so the pages look in the
        // folder these tests fill.
        Api.getInstance(app).setCurrentUserId("0");
        saves = new File(ShellService.ROOT,
                "0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/SaveGames");
    }

    /** A game save holding one property, laid out as the game writes it. */
    private static byte[] save(String name, String type, byte[] value) throws Exception {
        // Layout, in order: header bytes, the property name, its type, nine fixed bytes, the raw
        // value, then a property named "None" that ends the list, and four trailing zero bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'G', 'V', 'A', 'S', 2, 0, 0, 0});
        out.write(lengthPrefixed(name));
        out.write(lengthPrefixed(type));
        // These nine bytes are written unchanged for every type this class uses (FloatProperty and
        // IntProperty), and only the value bytes differ.
        out.write(new byte[]{4, 0, 0, 0, 0, 0, 0, 0, 0});
        out.write(value);
        out.write(lengthPrefixed("None"));
        out.write(new byte[]{0, 0, 0, 0});
        return out.toByteArray();
    }

    private static byte[] lengthPrefixed(String s) {
        // The NUL is counted in the length. "None" becomes length 5 followed by 5 bytes, 9 bytes
        // in all.
        byte[] text = (s + "\0").getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length).put(text).array();
    }

    /**
     * Gives the four little-endian bytes of an int. Callers pass Float.floatToIntBits to store a
     * float in the same four bytes.
     */
    private static byte[] le(int bits) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bits).array();
    }

    /**
     * Parses the whole file on every call and returns the parsedValue of the first property with
     * this name, or null if none has it.
     */
    private static String property(File sav, String name) throws Exception {
        for (GVASParser.PropertyDebugInfo info : new GVASParser().parse(Files.readAllBytes(sav.toPath())).debugInfos) {
            if (info.name.equals(name)) return info.parsedValue;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first SeekBar in child order. It ignores visibility,
     * unlike HomeTest.find.
     */
    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Home home() {
        // setup() takes the activity through create, start and resume, so Home's views exist when
        // the caller looks them up.
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    @Test
    public void brightnessPageReadsTheSaveAndWritesTheNewBrightness() throws Exception {
        File sav = new File(saves, "Active.sav");
        // A stored brightness of 2.5 should show as "250", so the page's slider works in
        // hundredths.
        Files.write(sav.toPath(), save("ScreenLightness", "FloatProperty", le(Float.floatToIntBits(2.5f))));
        Home home = home();
        tap(home, "游戏亮度");
        // The page reads the save in the background, so this waits for the read notice before
        // checking the shown value.
        waitFor(() -> find(home, "已读取当前游戏亮度") != null);
        assertNotNull(find(home, "250"));

        // On the same scale as above, progress 400 should be written as 4.0.
        seekBar(home.getWindow().getDecorView()).setProgress(400);
        tap(home, "开启");
        // The write is asynchronous, and parsing can fail on a half-written file, so a parse error
        // counts as "not yet" rather than a failure.
        waitFor(() -> {
            try {
                return "4.0".equals(property(sav, "ScreenLightness"));
            } catch (Exception e) {
                return false;
            }
        });
        // Only the most recent dialog is checked, and it must be showing and contain the success
        // text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "开启成功") != null);
    }

    @Test
    public void tabletBasicModeWritesTpViewValueAndTurnsCachedSavIntoAFolder() throws Exception {
        File active = new File(saves, "Active.sav");
        File cached = new File(saves, "Cached.sav");
        cached.delete();   // a folder left by an earlier run
        // Both saves start at 82, the same value, so the test can tell the write to Active.sav
        // apart from the change to Cached.sav.
        Files.write(active.toPath(), save("TpViewValue", "IntProperty", le(82)));
        Files.write(cached.toPath(), save("TpViewValue", "IntProperty", le(82)));
        Home home = home();
        tap(home, "平板设备广角");
        waitFor(() -> find(home, "已读取当前游戏视野") != null);
        assertNotNull(find(home, "82"));

        // The slider starts at 80, so progress 8 stands for 88.
        seekBar(home.getWindow().getDecorView()).setProgress(88 - 80);
        tap(home, "开启");
        // The page ends by making Cached.sav a directory, so the test waits for that before
        // checking the value in Active.sav.
        waitFor(cached::isDirectory);
        assertEquals("88", property(active, "TpViewValue"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "操作成功") != null);
    }

    /**
     * Every Bili action is behind the card-key gate, which the licence stand-in never opens, so the
     * code after it is run directly: its apply step, and the shell command it sends.
     */
    @Test
    public void screenRatioApplyRunsWmSizeThroughShizuku() throws Exception {
        // Tapping the entry puts the page on top, and currentPage returns it as a Bili.
        Home home = home();
        tap(home, "屏幕比例");
        Bili bili = (Bili) currentPage(home);

        bili.changeScreenResolution(3000, 4400);
        waitFor(() -> "分辨率已修改为 3000 × 4400".equals(ShadowToast.getTextOfLatestToast()));
        // Asks the shell itself, so the test confirms that the new size actually reached the
        // device, not just the toast.
        assertTrue(ShizukuHelper.getInstance(app).executeShell("wm size").contains("Override size: 3000x4400"));
        // The page also updates its own field to the height it applied.
        assertNotNull(find(home, "4400"));
    }
}
