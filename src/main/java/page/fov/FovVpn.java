package page.fov;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 进阶版广角的本地 VPN. The tunnel takes only the game's traffic (IPv4 routed in; with no IPv6
 * address the system blocks the game's IPv6) and drops every packet, so while it is up the game
 * cannot reach its servers. The distance (prefs fov_wide/dist, set on the Pbgj page) is read at
 * start and shown in the session name and the notification.
 */
public class FovVpn extends VpnService {

    public interface StateListener {
        void onStateChanged(boolean running);
    }

    public interface StartCallback {
        void onResult(boolean ok);
    }

    private static final String GAME_PACKAGE = "com.tencent.tmgp.pubgmhd";
    // Shezhi opens this channel's settings page by the same id
    private static final String CHANNEL_ID = "fov_wide_vpn";
    private static final int NOTIFICATION_ID = 23075;

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean running = false;
    private static volatile FovVpn instance;

    private ParcelFileDescriptor tunnel;

    /** App notifications allowed and the VPN channel, once created, not blocked. */
    public static boolean notificationsAvailable(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** prepare returns null once the user has consented (Shezhi asks for it). */
    public static boolean hasVpnPermission(Context context) {
        return VpnService.prepare(context) == null;
    }

    public static boolean isRunning() {
        return running;
    }

    /** Listeners are told on the main thread, on every change. */
    public static void addStateListener(StateListener listener) {
        if (listener != null) listeners.add(listener);
    }

    /**
     * Starts the service and answers on the main thread: true once the tunnel is up, false when
     * timeoutMs passes first.
     */
    public static void startAndWait(Activity activity, long timeoutMs, StartCallback callback) {
        if (running) {
            callback.onResult(true);
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean[] done = {false};
        final StateListener[] waiter = new StateListener[1];
        final Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            listeners.remove(waiter[0]);
            callback.onResult(false);
        };
        waiter[0] = up -> {
            if (!up || done[0]) return;
            done[0] = true;
            listeners.remove(waiter[0]);
            handler.removeCallbacks(timeout);
            callback.onResult(true);
        };
        listeners.add(waiter[0]);
        handler.postDelayed(timeout, timeoutMs);

        Intent intent = new Intent(activity, FovVpn.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    /** Closes the tunnel; isRunning turns false and the listeners are told. */
    public static void stop(Activity activity) {
        FovVpn vpn = instance;
        if (vpn != null) vpn.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int dist = getSharedPreferences("fov_wide", MODE_PRIVATE).getInt("dist", 300);
        dist = Math.max(250, Math.min(400, dist));
        // Pbgj shows the stored value minus 170 (80~230)
        int shown = dist - 170;
        startForeground(NOTIFICATION_ID, buildNotification(shown));
        if (tunnel == null) {
            tunnel = establishTunnel(shown);
            if (tunnel == null) {
                shutdown();
                return START_NOT_STICKY;
            }
            instance = this;
            drain(tunnel);
            setRunning(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        shutdown();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    /** null when the system gives no interface (the user has not consented) or refuses it. */
    private ParcelFileDescriptor establishTunnel(int shown) {
        try {
            return new Builder()
                    .setSession("进阶版广角 " + shown)
                    .addAddress(InetAddress.getByAddress(new byte[]{10, 8, 0, 2}), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .addAllowedApplication(GAME_PACKAGE)
                    .setBlocking(true)
                    .establish();
        } catch (PackageManager.NameNotFoundException | UnknownHostException | RuntimeException e) {
            return null;
        }
    }

    /** Reads the game's packets and drops them, until the interface is closed. */
    private static void drain(ParcelFileDescriptor tun) {
        Thread reader = new Thread(() -> {
            FileInputStream in = new FileInputStream(tun.getFileDescriptor());
            byte[] packet = new byte[32767];
            try {
                while (in.read(packet) >= 0) {
                    // dropped
                }
            } catch (IOException ignored) {
            }
        }, "fov-vpn");
        reader.setDaemon(true);
        reader.start();
    }

    private void shutdown() {
        if (instance == this) instance = null;
        ParcelFileDescriptor tun = tunnel;
        tunnel = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
        }
        stopForeground(true);
        stopSelf();
        setRunning(false);
    }

    private static void setRunning(boolean value) {
        if (running == value) return;
        running = value;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : listeners) l.onStateChanged(value);
        });
    }

    private Notification buildNotification(int shown) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = NotificationChannelFactory.create(CHANNEL_ID, "进阶版广角", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            if (manager != null) manager.createNotificationChannel(channel);
            builder = NotificationBuilderFactory.create(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("进阶版广角")
                .setContentText("广角距离：" + shown)
                .setOngoing(true)
                .build();
    }
}
