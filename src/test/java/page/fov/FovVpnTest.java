package page.fov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.DeviceVpn;

@RunWith(RobolectricTestRunner.class)
public class FovVpnTest {

    private Activity activity;
    private final List<Boolean> told = new ArrayList<>();
    private final Boolean[] result = {null};

    @Before
    public void setUp() {
        DeviceVpn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FovVpn.addStateListener(told::add);
    }

    @After
    public void tearDown() {
        FovVpn.stop(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system does with startForegroundService: create the service and hand it the intent. */
    private FovVpn runStartedService() {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FovVpn.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FovVpn.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void startAndWaitBringsTheGameTunnelUpAndStopTakesItDown() {
        // the user has given VPN consent (Shezhi's switch)
        ShadowVpnService.setPrepareResult(null);
        assertTrue(FovVpn.hasVpnPermission(activity));
        activity.getSharedPreferences("fov_wide", Context.MODE_PRIVATE).edit().putInt("dist", 350).apply();

        FovVpn.startAndWait(activity, 6000L, ok -> result[0] = ok);
        FovVpn service = runStartedService();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(FovVpn.isRunning());
        assertEquals(Arrays.asList(true), told);
        assertEquals(Arrays.asList("com.tencent.tmgp.pubgmhd"), DeviceVpn.lastConfig.allowedApplications);
        assertEquals("进阶版广角 180", DeviceVpn.lastConfig.session);
        assertEquals("fov_wide_vpn", shadowOf(service).getLastForegroundNotification().getChannelId());

        FovVpn.stop(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FovVpn.isRunning());
        assertEquals(Arrays.asList(true, false), told);
    }

    @Test
    public void withoutConsentThereIsNoPermissionAndAStartFailsAtTheTimeout() {
        // Robolectric's default too: prepare answers with the consent screen's intent
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.PREPARE"));
        assertFalse(FovVpn.hasVpnPermission(activity));

        FovVpn.startAndWait(activity, 6000L, ok -> result[0] = ok);
        runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertNull(result[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Boolean.FALSE, result[0]);
        assertFalse(FovVpn.isRunning());
        assertTrue(told.isEmpty());
    }
}
