package page.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static page.jm.HomeTest.currentPage;
import static page.jm.HomeTest.find;
import static page.jm.HomeTest.tap;
import static page.jm.HomeTest.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.DeviceVpn;
import host.Hosts;
import page.core.Api;
import page.core.Env;
import page.fov.FovVpn;
import page.jm.Home;
import shizuku.ShellService;

/**
 * Pbgj's 进阶版广角 at its VPN step. The pro switch sits behind the card-key gate, which the licence
 * stand-in never opens, so the step after the gate (executeWideOpen) is run directly, with the
 * feature Pbgj loads from the backend and the game's target folder made on the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FovVpnTest {

    private Application app;
    private Home home;
    private Pbgj pbgj;
    private final List<Boolean> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Hosts.start();
        Hosts.shizuku(app).requestPermission(0);
        Api.getInstance(app).setCurrentUserId("0");
        DeviceVpn.install();
        FovVpn.addStateListener(told::add);
        home = Robolectric.buildActivity(Home.class).setup().get();
        tap(home, "平板设备广角");
        pbgj = (Pbgj) currentPage(home);
    }

    @After
    public void tearDown() {
        FovVpn.stop(home);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The backend's target files of feature pbgj, once Pbgj has loaded it, in their folder on the device. */
    private List<File> targets() throws Exception {
        Field loaded = Pbgj.class.getDeclaredField("currentFeature");
        loaded.setAccessible(true);
        waitFor(() -> {
            try {
                return loaded.get(pbgj) != null;
            } catch (IllegalAccessException e) {
                return false;
            }
        });
        Api.FeatureItem feature = (Api.FeatureItem) loaded.get(pbgj);
        File dir = new File(Api.resolveTargetDir(feature.targetDir, new File(ShellService.ROOT, "0").getPath()));
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (String name : feature.fileNames()) files.add(new File(dir, name));
        return files;
    }

    /** What the system does with Pbgj's startForegroundService: create FovVpn and hand it the intent. */
    private FovVpn runStartedService() throws Exception {
        waitFor(() -> shadowOf(home).peekNextStartedService() != null);
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(FovVpn.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FovVpn.class, started).create().startCommand(0, 1).get();
    }

    private static boolean latestDialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void wideOpenRemovesTheTargetsAndBringsTheGameTunnelUpThenStopTakesItDown() throws Exception {
        ShadowVpnService.setPrepareResult(null);   // the user has given VPN consent
        app.getSharedPreferences("fov_wide", Context.MODE_PRIVATE).edit().putInt("dist", 350).apply();
        List<File> targets = targets();
        for (File target : targets) Files.write(target.toPath(), new byte[]{1});

        pbgj.executeWideOpen();
        FovVpn service = runStartedService();
        waitFor(() -> latestDialogShows("进阶版广角已成功开启！请启动游戏"));

        for (File target : targets) assertFalse(target.exists());
        assertTrue(FovVpn.isRunning());
        assertEquals(Arrays.asList(Env.GAME_PACKAGE), DeviceVpn.lastConfig.allowedApplications);
        assertEquals("进阶版广角 180", DeviceVpn.lastConfig.session);   // dist 350, shown as Pbgj shows it
        assertEquals("fov_wide_vpn", shadowOf(service).getLastForegroundNotification().getChannelId());

        // the pro switch that calls it is behind the gate: the stop Pbgj's onWideSwitchOff makes
        FovVpn.stop(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FovVpn.isRunning());
        assertEquals(Arrays.asList(true, false), told);
    }

    @Test
    public void withoutConsentTheTunnelNeverComesUpAndWideOpenFailsAtTheTimeout() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
        targets();

        pbgj.executeWideOpen();
        runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5800));
        assertFalse(latestDialogShows("VPN 启动失败，请检查设置后重试"));
        waitFor(() -> latestDialogShows("VPN 启动失败，请检查设置后重试"));
        assertFalse(FovVpn.isRunning());
        assertTrue(told.isEmpty());
    }
}
