/*
 * Deletes the game's Paks folder under user 0 of ShellService.ROOT and opens Home with a
 * pending_view extra naming 资源修复, so Home starts on Xiufu. The test then taps 开始修复 and waits until
 * the page reports the folder repaired and it exists again as a directory.
 */
package page.ui;

import static org.junit.Assert.assertTrue;
import static page.jm.HomeTest.currentPage;
import static page.jm.HomeTest.find;
import static page.jm.HomeTest.tap;
import static page.jm.HomeTest.waitFor;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import host.Hosts;
import page.core.Api;
import page.jm.Home;
import shizuku.ShellService;

@RunWith(RobolectricTestRunner.class)
public class XiufuTest {

    /** The pages send the user to 资源修复 with Home's pending_view when a game folder is missing. */
    @Test
    public void resourceRepairMakesTheMissingPaksFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.start();
        Hosts.shizuku(app).requestPermission(0);
        Api.getInstance(app).setCurrentUserId("0");
        File paks = new File(ShellService.ROOT,
                "0/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/Paks");
        // Files.walk yields a folder before its contents, and reverse order puts each child's
        // longer path ahead of its parent. Files are therefore deleted before the folders holding
        // them, because File.delete fails on a folder that is not empty.
        if (paks.exists()) {
            try (Stream<Path> tree = Files.walk(paks.toPath())) {
                tree.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }

        Home home = Robolectric.buildActivity(Home.class,
                new Intent(app, Home.class).putExtra("pending_view", "资源修复")).setup().get();
        assertTrue(currentPage(home) instanceof Xiufu);
        tap(home, "开始修复");

        waitFor(() -> find(home, "存档目录：正常\n资源目录：已修复") != null);
        assertTrue(paks.isDirectory());
    }
}
