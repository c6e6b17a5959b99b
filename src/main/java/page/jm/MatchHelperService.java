/*
 * Runs a foreground service that keeps a small pill-shaped overlay near the top of the screen and
 * turns a match start time, read from a log file, into phase countdowns and timed text warnings.
 * Two loops run on the main-thread handler. A one-second tick redraws everything from matchStart,
 * and a probe hands log reading to a single background thread, then posts the result back. The
 * probe stats the log through the shizuku helper and reads and base64-decodes its tail only when
 * the size or mtime has changed. It then regex-matches the newest world-start line. A generation
 * counter lets a double-tap reset discard probe results begun before it, and static helpers store
 * the overlay's clamped position, opacity and warning switch in shared preferences.
 */
package page.jm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import page.core.Env;
import page.core.ShizukuHelper;
import page.fov.NotificationBuilderFactory;
import page.fov.NotificationChannelFactory;

public class MatchHelperService extends Service {
    /**
     * Offsets in milliseconds from matchStart. updateDisplay counts down to the first one still
     * ahead, and that index also picks the icon kt1 to kt5. Once the last offset (1_465_000, i.e.
     * 24:25) has passed, only warnings and closing countdowns are shown.
     */
    private static final long[] phaseTimes = {505_000L, 685_000L, 865_000L, 1_165_000L, 1_465_000L};
    /**
     * Each offset queues the warningMessages entry at the same index, so both arrays must keep
     * equal length and ascending order, because advanceWarnings walks them with one index. Equal
     * neighbours such as the two 1_655_000 entries are queued in the same tick.
     */
    private static final long[] warningTimes = {
            1_355_000L, 1_415_000L, 1_475_000L, 1_500_000L,
            1_535_000L, 1_595_000L, 1_655_000L, 1_655_000L,
            1_695_000L, 1_695_000L, 1_785_000L, 1_785_000L,
            1_815_000L
    };
    private static final String[] warningMessages = {
            "四圈已出现", "四圈抗毒距离447米以内", "已开始刷圈，尽快进圈", "圈外447米以内不跳秒",
            "五圈已出现", "五圈抗毒距离165米以内", "已开始刷圈，尽快进圈", "圈外165米以内不跳秒",
            "六圈已出现", "圈外33米以内不跳秒", "已开始刷圈，尽快进圈", "圈外33米以内不跳秒",
            "加油特种兵"
    };
    /**
     * closingStarts and closingEnds pair up by index into windows. For example, 1_475_000 to
     * 1_535_000 is a 60 s window during which the time left is shown.
     */
    private static final long[] closingStarts = {1_475_000L, 1_655_000L, 1_785_000L};
    private static final long[] closingEnds = {1_535_000L, 1_695_000L, 1_815_000L};
    private static final String PREFS_NAME = "match_helper_overlay";
    private static final String PREF_CIRCLE_WARNING_ENABLED = "circle_warning_enabled";
    private static final String PREF_ALPHA_PERCENT = "alpha_percent";
    private static final String PREF_TOP_OFFSET_DP = "top_offset_dp";
    private static final String PREF_X_OFFSET_DP = "x_offset_dp";
    private static final int DEFAULT_ALPHA_PERCENT = 82;
    private static final int DEFAULT_TOP_OFFSET_DP = 4;
    private static final int DEFAULT_X_OFFSET_DP = 0;

    /**
     * Views and most state are only touched on the main thread through this handler; the executor
     * runs nothing but probeLog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread plus the probing flag means at most one log read is in flight.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Phase index that last triggered a vibration; -1 lets the next phase to reach its final 10 s
     * vibrate once.
     */
    private int lastStage = -1;
    /**
     * Number of warningTimes entries already consumed since the last resetWarnings.
     */
    private int warningIndex;

    private WindowManager windowManager;
    private View overlayView;
    private WindowManager.LayoutParams overlayParams;
    /**
     * True only after addView succeeded; it guards updateViewLayout and removeView.
     */
    private boolean overlayAdded;
    private SharedPreferences prefs;
    private GradientDrawable background;

    private TextView statusText;
    private ImageView iconView;
    private boolean destroyed;

    /**
     * Set while a probe runs on the executor, so probeTask reschedules itself instead of starting
     * a second read.
     */
    private boolean probing;
    /**
     * Holds the value of Env.getLogPath, which is quoted into shell commands; a change clears the
     * cached stat and the match.
     */
    private String currentUser;
    private ShizukuHelper shizuku;

    /**
     * Bumped by resetMatch; a probe compares it with the value captured when it started to decide
     * whether its result still applies.
     */
    private volatile int generation;

    /**
     * Wall-clock time at which activeWarning gives way to the next queued one; Long.MAX_VALUE
     * keeps it up indefinitely.
     */
    private long nextWarningTime;
    private CircleWarning activeWarning;
    private final ArrayDeque<CircleWarning> pendingWarnings = new ArrayDeque<>();

    private int iconRes;
    /**
     * Time and raw screen position of the previous ACTION_UP, used for double-tap detection.
     */
    private long lastTapTime;
    private float lastTouchX;
    private float lastTouchY;


    /**
     * Log start times earlier than this are ignored. It is set in onCreate and on each reset, and
     * is volatile because the probe thread reads it.
     */
    private volatile long sessionStart;
    /**
     * Epoch milliseconds of the detected match start, 0 while none is known; it is read and
     * written from both threads.
     */
    private volatile long matchStart;
    /**
     * Text produced by the probe; updateDisplay only shows it when it reports a connection,
     * permission or read failure.
     */
    private volatile String statusMessage = "正在连接 Shizuku...";

    /**
     * Static so isRunning can answer without a service instance; set in onCreate and cleared in
     * onDestroy.
     */
    private static volatile boolean running;

    // 上次读取时日志的大小和修改时间
    private long lastLogSize = -1L;
    /**
     * -1 in either field forces the next probe to read the log content, because a real stat result
     * never equals it.
     */
    private long lastLogMtime = -1L;

    public static boolean isRunning() {
        return running;
    }

    public static boolean isCircleWarningEnabled(Context context) {
        // Defaults to enabled when the key was never written.
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(PREF_CIRCLE_WARNING_ENABLED, true);
    }

    public static void setCircleWarningEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_CIRCLE_WARNING_ENABLED, enabled)
                .apply();
    }

    public static int getAlphaPercent(Context context) {
        // Returns the stored value unclamped; getOverlayBackgroundColor clamps it again before
        // use.
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getInt(PREF_ALPHA_PERCENT, DEFAULT_ALPHA_PERCENT);
    }

    public static void setAlphaPercent(Context context, int percent) {
        // Clamps to 40..100, so a request of 120 is stored as 100 and 10 as 40.
        percent = Math.max(40, Math.min(100, percent));
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putInt(PREF_ALPHA_PERCENT, percent)
                .apply();
    }

    public static int getTopOffsetDp(Context context) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getInt(PREF_TOP_OFFSET_DP, DEFAULT_TOP_OFFSET_DP);
    }

    public static void setTopOffsetDp(Context context, int dp) {
        // Clamps to 0..200 dp below the status bar.
        dp = Math.max(0, Math.min(200, dp));
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putInt(PREF_TOP_OFFSET_DP, dp)
                .apply();
    }

    public static int getXOffsetDp(Context context) {
        // Clamps on read as well as on write, so any stored value ends up within -100..100.
        return Math.max(-100, Math.min(100,
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt(PREF_X_OFFSET_DP, DEFAULT_X_OFFSET_DP)));
    }

    public static void setXOffsetDp(Context context, int dp) {
        dp = Math.max(-100, Math.min(100, dp));
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_X_OFFSET_DP, dp).apply();
    }

    /**
     * 偏好设置变化后应用新的背景颜色与悬浮窗位置
     */
    private void applyPreferences() {
        if (background != null) {
            background.setColor(getOverlayBackgroundColor());
        }
        // Repositions only when x or y actually changed, so unrelated keys such as alpha or the
        // warning switch cause no relayout. The y formula must match the one in addOverlay.
        if (overlayAdded && windowManager != null && overlayView != null && overlayParams != null) {
            int newX = dpToPx(getXOffsetDp(this));
            int newY = getStatusBarHeight() + dpToPx(getTopOffsetDp(this));
            if (overlayParams.x != newX || overlayParams.y != newY) {
                overlayParams.x = newX;
                overlayParams.y = newY;
                // updateViewLayout can throw if the view is no longer attached; the new
                // coordinates stay in overlayParams anyway.
                try {
                    windowManager.updateViewLayout(overlayView, overlayParams);
                } catch (Exception ignored) {
                }
            }
        }
        // Redraws so that turning warnings off or on takes effect before the next tick.
        if (statusText != null) {
            updateDisplay();
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly. Posting moves
     * the work onto the main thread where views live.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            (sp, key) -> handler.post(this::applyPreferences);

    public static void startOverlay(Context context) {
        Intent intent = new Intent(context, MatchHelperService.class);
        // From Android O onward a service started this way must call startForeground soon after,
        // which onCreate does before anything can stop it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopOverlay(Context context) {
        Intent intent = new Intent(context, MatchHelperService.class);
        context.stopService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Only world-start lines logged at or after this moment can become the match start.
        sessionStart = System.currentTimeMillis();
        currentUser = Env.getLogPath(this);
        shizuku = ShizukuHelper.getInstance(this);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        createNotificationChannel();
        // startForeground comes before the permission check so the foreground promise is kept even
        // when the service stops itself right after.
        startForeground(28929, buildNotification());
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "缺少悬浮窗权限", Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }
        addOverlay();
        // Both loops start at once; each reposts itself until destroyed is set.
        handler.post(tickTask);
        handler.post(probeTask);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start requests only redraw. START_NOT_STICKY means the system does not recreate
        // the service after killing it.
        if (overlayView != null) {
            updateDisplay();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Set first so any runnable or probe callback already queued returns without touching
        // views.
        destroyed = true;
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        // Drops the pending tick, probe and preference posts in one call.
        handler.removeCallbacksAndMessages(null);
        // Interrupts a running probe. If its result is still posted afterwards, the callback sees
        // destroyed and returns.
        executor.shutdownNow();
        if (overlayAdded && overlayView != null && windowManager != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception ignored) {
            }
        }
        overlayAdded = false;
        overlayView = null;
        stopForeground(true);
        super.onDestroy();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Low importance and a null sound keep the persistent notification quiet and badge-free.
        NotificationChannel channel = NotificationChannelFactory.create("match_helper", "云帆对局助手", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag on PendingIntent; FLAG_IMMUTABLE
        // satisfies it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationBuilderFactory.create(this, "match_helper")
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("云帆对局助手")
                .setContentText("持续为你保驾护航～")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void addOverlay() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager == null) {
            Toast.makeText(this, "无法创建悬浮窗", Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }
        overlayView = createOverlayView();
        // TYPE_APPLICATION_OVERLAY is required from Android O; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath while the overlay still
        // receives touches. WRAP_CONTENT sizes the window to the pill.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With CENTER_HORIZONTAL, x shifts from the centre. Adding the status bar height to y
        // makes a 0 dp offset sit just below the status bar.
        overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        overlayParams.x = dpToPx(getXOffsetDp(this));
        overlayParams.y = getStatusBarHeight() + dpToPx(getTopOffsetDp(this));
        try {
            windowManager.addView(overlayView, overlayParams);
            overlayAdded = true;
        } catch (Exception e) {
            // overlayAdded stays false here, so later layout updates and removal are skipped.
            Toast.makeText(this, "悬浮窗添加失败，请检查权限", Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    private View createOverlayView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8));
        root.setElevation(dpToPx(8));

        background = new GradientDrawable();
        background.setColor(getOverlayBackgroundColor());
        // A radius larger than half the view height gives fully rounded ends.
        background.setCornerRadius(dpToPx(100));
        background.setStroke(dpToPx(1), 0x22FFFFFF);
        root.setBackground(background);

        iconView = new ImageView(this);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18));
        iconParams.rightMargin = dpToPx(8);
        root.addView(iconView, iconParams);
        updateIcon(-1);

        statusText = createLabel("等待对局...", 13, 0xFFFFFFFF, true);
        statusText.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        // The label does not take clicks, so every touch reaches the root's listener.
        statusText.setClickable(false);
        root.setClickable(true);
        root.addView(statusText);

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN is what lets the view receive the later
                // ACTION_UP; only UP events are evaluated.
                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                long now = SystemClock.uptimeMillis();
                float x = event.getRawX();
                float y = event.getRawY();
                // A second UP within 350 ms and within 24 dp on each axis counts as a double tap.
                // For example, UPs at 1000 ms and 1300 ms that are 10 px apart trigger a reset.
                boolean isDoubleTap = now - lastTapTime <= 350L
                        && Math.abs(x - lastTouchX) < dpToPx(24)
                        && Math.abs(y - lastTouchY) < dpToPx(24);
                if (isDoubleTap) {
                    // Zeroing the time stops a third quick tap from pairing with the second as
                    // another double tap.
                    lastTapTime = 0L;
                    resetMatch();
                } else {
                    lastTapTime = now;
                    lastTouchX = x;
                    lastTouchY = y;
                }
                return true;
            }
        });
        return root;
    }

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            updateDisplay();
            handler.postDelayed(this, 1000L);
        }
    };

    private final Runnable probeTask = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            if (probing) {
                handler.postDelayed(this, 2000L);
                return;
            }
            probing = true;
            // Captured on the main thread before the work is handed off, so the comparison
            // afterwards detects a reset made in between.
            final int genAtStart = generation;
            executor.execute(() -> {
                ProbeResult result;
                try {
                    result = probeLog();
                } catch (Exception e) {
                    // Any exception becomes a failure message, so the loop still posts back and
                    // reschedules.
                    result = new ProbeResult("日志读取失败", 0L, false);
                }
                final ProbeResult probeResult = result;
                handler.post(() -> {
                    // Cleared before the destroyed check so the flag never stays stuck.
                    probing = false;
                    if (destroyed) return;

                    if (genAtStart != generation) {
                        // 用户触发了重置，本轮数据可能基于旧状态，直接丢弃
                        // 并清空定位缓存，下一轮重新全量扫描
                        lastLogSize = -1L;
                        lastLogMtime = -1L;
                    } else {
                        applyProbeResult(probeResult);
                    }
                    // The next probe is scheduled only after this one finishes, so probes never
                    // overlap. The interval is 5 s once a start is known and 2 s while waiting.
                    handler.postDelayed(this, matchStart > 0L ? 5000L : 2000L);
                });
            });
        }
    };

    /**
     * A null message keeps the previous status. A freshly found start replaces matchStart and
     * restarts vibration tracking and the warning queue from the first entry.
     */
    private void applyProbeResult(ProbeResult result) {
        if (result.message != null) {
            statusMessage = result.message;
        }
        if (result.updated && result.timestamp > 0L) {
            matchStart = result.timestamp;
            lastStage = -1;
            resetWarnings();
        }
        updateDisplay();
    }

    /**
     * Runs on the executor thread. It returns a status message, a timestamp, or both, and sets
     * updated only when a start newer than matchStart was found.
     */
    private ProbeResult probeLog() {
        String targetUser = Env.getLogPath(this);
        boolean userChanged = !targetUser.equals(currentUser);
        // A different log path discards the cached stat and the known match, so the new file is
        // read in full.
        if (userChanged) {
            currentUser = targetUser;
            lastLogSize = -1L;
            lastLogMtime = -1L;
            matchStart = 0L;
            statusMessage = "已切换用户，等待海岛开局";
        }

        // The helper's connection and permission are checked again on every probe, so the status
        // recovers once they become available.
        if (shizuku == null || !shizuku.isServiceRunning()) {
            return new ProbeResult("Shizuku 未连接", 0L, false);
        }
        if (!shizuku.isPermissionGranted()) {
            return new ProbeResult("Shizuku 未授权", 0L, false);
        }

        // 路径放在单引号内，其中的单引号需转义
        String quotedPath = currentUser.replace("'", "'\\''");

        // 先用 stat 探测日志文件大小和 mtime
        String statCommand = "L='" + quotedPath + "';"
                + " if [ -f \"$L\" ]; then stat -c '%s|%Y' \"$L\"; else echo __NO_LOG__; fi";
        // Expected output is size and mtime separated by '|', e.g. "4096|1500"; the marker text
        // means the file is absent.
        String statOut = shizuku.executeShell(statCommand);

        if (statOut == null || statOut.contains("__NO_LOG__")) {
            return new ProbeResult("等待 PUBG 日志", 0L, false);
        }

        long currentSize = -1L;
        long currentMtime = -1L;
        // The first line that splits at a '|' and parses as two longs wins; other lines, such as
        // shell noise, are skipped.
        for (String line : statOut.split("\\n")) {
            line = line.trim();
            int sep = line.indexOf('|');
            if (sep > 0) {
                try {
                    currentSize = Long.parseLong(line.substring(0, sep));
                    currentMtime = Long.parseLong(line.substring(sep + 1));
                    break;
                } catch (Exception ignored) {
                }
            }
        }

        // Still -1 means no line parsed, which is treated the same as a missing log.
        if (currentSize < 0) {
            return new ProbeResult("等待 PUBG 日志", 0L, false);
        }

        // 日志未变化 → 只推进 UI 显示，不读取日志内容
        if (currentSize == lastLogSize && currentMtime == lastLogMtime) {
            // Returning the known start with updated false keeps the countdown running without
            // resetting warnings; a null message keeps the current status.
            return matchStart > 0L
                    ? new ProbeResult(null, matchStart, false)
                    : new ProbeResult("等待海岛开局", 0L, false);
        }

        // 日志已更新：已锁定对局开始时间时读取 32K 尾部，否则读取 64K
        int readSize = matchStart > 0L ? 32768 : 65536;
        // tail -c takes the last readSize bytes, and piping them through base64 carries binary
        // content intact through the text-only shell result.
        String command = "L='" + quotedPath + "'; tail -c " + readSize + " \"$L\" | base64";
        String output = shizuku.executeShell(command);

        // Output that is very short, starts with the helper's own prefix, or contains common shell
        // error text is treated as a read failure.
        if (output == null || output.length() < 40
                || output.startsWith("SHIZUKU_")
                || output.contains("No such file")
                || output.contains("Permission denied")
                || output.contains("not found")) {
            return new ProbeResult("日志读取失败", 0L, false);
        }

        // Removes the line breaks base64 wraps its output with, and any other stray characters,
        // before decoding.
        output = output.replaceAll("[^A-Za-z0-9+/=]", "");
        byte[] data;
        try {
            data = Base64.decode(output, Base64.DEFAULT);
        } catch (Exception e) {
            return new ProbeResult("日志读取失败", 0L, false);
        }

        // Passing matchStart as the floor means only a strictly newer start counts, so the same
        // line is not picked up twice.
        long found = parseLogTimestamp(data, sessionStart, matchStart);
        // The cache is updated only after a successful decode, so failed reads are retried in full
        // on the next probe.
        lastLogSize = currentSize;
        lastLogMtime = currentMtime;
        if (found > 0L) {
            return new ProbeResult(null, found, true);
        }
        return new ProbeResult("等待海岛开局", 0L, false);
    }

    /**
     * 日志内容可能经过 XOR 0x73 处理：原文不含关键词时先按 XOR 解码再匹配。
     * 返回不早于 sessionStart 且晚于 currentMax 的最新开局时间，找不到则返回 0。
     */
    private long parseLogTimestamp(byte[] data, long sessionStart, long currentMax) {
        if (data == null || data.length == 0) return 0L;
        String text = new String(data, StandardCharsets.UTF_8);
        // 如果解码后找不到关键行，尝试 XOR 0x73 解码
        if (!text.contains("Bringing World")) {
            // Each byte is XORed with 0x73. The result replaces the plain text even if it does not
            // match either, in which case no timestamp is found.
            byte[] xored = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                xored[i] = (byte) (data[i] ^ 0x73);
            }
            String xoredText = new String(xored, StandardCharsets.UTF_8);
            text = xoredText;
        }
        // Non-lenient parsing rejects impossible fields such as month 13, and the log time is read
        // in the device's local zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss", Locale.US);
        formatter.setLenient(false);
        formatter.setTimeZone(TimeZone.getDefault());
        long newest = currentMax; // 必须大于当前最大值
        Matcher matcher = logTimePattern.matcher(text);
        // For example, with currentMax 0 and two matches both after sessionStart, the later one is
        // returned. If currentMax already equals that later time, the result is 0.
        while (matcher.find()) {
            try {
                Date parsed = formatter.parse(matcher.group(1));
                if (parsed == null) continue;
                long timestamp = parsed.getTime();
                // 必须是悬浮窗启动（或重置）后的时间
                if (timestamp < sessionStart) continue;
                // 取最新时间
                if (timestamp > newest) {
                    newest = timestamp;
                }
            } catch (Exception ignored) {
            }
        }
        return newest > currentMax ? newest : 0L;
    }

    // 匹配 Baltic_Main 地图开始游戏的日志行，并提取同行的时间戳
    private static final Pattern logTimePattern = Pattern.compile(
            "Bringing World\\s+/Game/Maps/PUBG_Baltic/Baltic_Main\\.Baltic_Main\\s+up for play[^\\r\\n]*?\\bat\\s+(\\d{4}\\.\\d{2}\\.\\d{2}-\\d{2}\\.\\d{2}\\.\\d{2})");

    private void updateDisplay() {
        if (statusText == null) return;
        // With no match known, the warning state is cleared on every tick. Only status texts
        // containing the not-connected, unauthorised or failure wording are shown; anything else
        // becomes the generic waiting text.
        if (matchStart <= 0L) {
            resetWarnings();
            setOverlayVisible(true);
            String msg = statusMessage;
            // && binds tighter than ||, so this reads as null, or none of the three phrases
            // present.
            if (msg == null || !msg.contains("未连接") && !msg.contains("未授权") && !msg.contains("失败")) {
                msg = "等待对局...";
            }
            statusText.setText(msg);
            statusText.setTextColor(0xffffffff);
            updateIcon(-1);
            return;
        }

        long now = System.currentTimeMillis();
        // Clamped at 0 so a start time slightly ahead of the device clock does not give negative
        // elapsed time.
        long elapsed = Math.max(0L, now - matchStart);
        advanceWarnings(elapsed);
        int phase = -1;
        long remaining = 0L;
        // For example, at 600 s elapsed the 505 s mark has passed and 685 s is 85 s away, so the
        // phase is 1, the icon is kt2 and the text is 01:25.
        for (int i = 0; i < phaseTimes.length; i++) {
            long countdown = matchStart + phaseTimes[i] - now;
            if (countdown > 0L) {
                phase = i;
                remaining = countdown;
                break;
            }
        }

        // After the last phase the label is cleared, so a warning or a closing countdown fills it,
        // and the overlay may end up hidden.
        if (phase < 0) {
            statusText.setText("");
            updateIcon(-1);
            updateWarningText(now, true);
            showNextCircleCountdown(now);
            return;
        }

        // Vibrates once per phase, on the first tick inside that phase's final 10 s.
        boolean urgent = remaining <= 10_000L;
        if (urgent && lastStage != phase) {
            lastStage = phase;
            vibrate();
        }
        setOverlayVisible(true);
        statusText.setText(formatCountdown(remaining));
        statusText.setTextColor(urgent ? 0xFFFF5252 : 0xFFFFB74D);
        updateIcon(phase);
        // While a warning is active it overwrites the countdown text and colour for that tick.
        updateWarningText(now, false);
    }

    /**
     * Consumes every threshold already passed, so after a pause several warnings can be queued at
     * once. The index also advances while warnings are disabled, so turning them back on does not
     * replay old ones.
     */
    private void advanceWarnings(long elapsed) {
        boolean enabled = isCircleWarningEnabled(this);
        while (warningIndex < warningTimes.length && elapsed >= warningTimes[warningIndex]) {
            if (enabled) {
                long time = warningTimes[warningIndex];
                // An entry is final when it is the last one or the next time differs. For example,
                // index 6 at 1_655_000 is followed by index 7 at the same time, so only index 7 is
                // final.
                boolean last = warningIndex == warningTimes.length - 1
                        || warningTimes[warningIndex + 1] != time;
                pendingWarnings.add(new CircleWarning(warningMessages[warningIndex], last));
            }
            warningIndex++;
        }
        if (!enabled) {
            pendingWarnings.clear();
            activeWarning = null;
            nextWarningTime = 0L;
        }
    }

    /**
     * Each queued warning is shown for 4 s before the next one is taken. After the phases end, a
     * final warning stays on screen until another warning is queued.
     */
    private void updateWarningText(long now, boolean matchFinished) {
        if (!isCircleWarningEnabled(this)) {
            if (matchFinished) {
                setOverlayVisible(false);
            }
            return;
        }

        if (activeWarning == null) {
            activeWarning = pendingWarnings.poll();
            nextWarningTime = computeWarningExpiry(activeWarning, matchFinished, now);
        } else if (matchFinished && activeWarning.isFinal) {
            if (!pendingWarnings.isEmpty()) {
                activeWarning = pendingWarnings.poll();
                nextWarningTime = computeWarningExpiry(activeWarning, true, now);
            }
        } else if (now >= nextWarningTime) {
            activeWarning = pendingWarnings.poll();
            nextWarningTime = computeWarningExpiry(activeWarning, matchFinished, now);
        }

        if (activeWarning != null) {
            setOverlayVisible(true);
            statusText.setText(activeWarning.label);
            statusText.setTextColor(0xFFFFB74D);
            updateIcon(-1);
            return;
        }

        // After the phases, if there is nothing to show the overlay is hidden, though
        // showNextCircleCountdown may show it again in the same tick.
        if (matchFinished) {
            setOverlayVisible(false);
        }
    }

    /**
     * Returns now plus 4 s, Long.MAX_VALUE for a final warning once the phases are over, or 0 when
     * there is no warning.
     */
    private long computeWarningExpiry(CircleWarning warning, boolean matchFinished, long now) {
        if (warning == null) return 0L;
        if (matchFinished && warning.isFinal) {
            return Long.MAX_VALUE;
        }
        return now + 4_000L;
    }

    /**
     * For example, 1_500_000 ms elapsed lies in the first window, leaving 35 s, so "刷圈 00:35" is
     * appended below any warning text.
     */
    private void showNextCircleCountdown(long now) {
        if (!isCircleWarningEnabled(this)) return;

        long elapsed = Math.max(0L, now - matchStart);
        for (int i = 0; i < closingStarts.length; i++) {
            if (elapsed >= closingStarts[i] && elapsed < closingEnds[i]) {
                long remaining = closingEnds[i] - elapsed;
                String base = statusText.getText().toString();
                String extra = "刷圈 " + formatCountdown(remaining);
                statusText.setText(base.isEmpty() ? extra : base + "\n" + extra);
                statusText.setTextColor(0xFFFFB74D);
                setOverlayVisible(true);
                return;
            }
        }
    }

    private void resetWarnings() {
        warningIndex = 0;
        pendingWarnings.clear();
        activeWarning = null;
        nextWarningTime = 0L;
    }

    /**
     * Bumping generation invalidates a probe already in flight. Moving sessionStart to now makes
     * older start lines in the log ignored, and clearing the cache forces a full reread.
     */
    private void resetMatch() {
        generation++;
        sessionStart = System.currentTimeMillis();
        matchStart = 0L;
        lastStage = -1;
        lastLogSize = -1L;
        lastLogMtime = -1L;
        statusMessage = "等待对局...";
        resetWarnings();
        updateDisplay();
    }

    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // The waveform has no delay, then 120 ms on, 120 ms off, 120 ms on; -1 means it does
            // not repeat.
            long[] pattern = {0, 120, 120, 120};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {
        }
    }

    private void setOverlayVisible(boolean visible) {
        if (overlayView == null) return;
        overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up drawable kt1 to kt5 for a phase, or kt otherwise. A missing resource (0) keeps the
     * current image, and iconRes skips re-setting the same one.
     */
    private void updateIcon(int phase) {
        if (iconView == null) return;
        String name = phase >= 0 && phase < phaseTimes.length ? "kt" + (phase + 1) : "kt";
        int res = getResources().getIdentifier(name, "drawable", getPackageName());
        if (res != 0 && res != iconRes) {
            iconRes = res;
            iconView.setImageResource(res);
        }
    }

    private String formatCountdown(long millis) {
        // Truncates to whole seconds, e.g. 85_999 ms becomes "01:25"; negative input shows
        // "00:00".
        long total = Math.max(0L, millis / 1000L);
        long minutes = total / 60L;
        long seconds = total % 60L;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Falls back to 24 dp when the platform dimension cannot be found.
     */
    private int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return getResources().getDimensionPixelSize(id);
        }
        return dpToPx(24);
    }

    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private int getOverlayBackgroundColor() {
        // For example, 82 percent gives 82*255/100 = 209 (0xD1), so the colour is 0xD1111111.
        int alphaPercent = Math.max(40, Math.min(100, getAlphaPercent(this)));
        int alpha = alphaPercent * 255 / 100;
        return alpha << 24 | 0x111111;
    }

    private TextView createLabel(String text, float sp, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    /**
     * isFinal marks the last warning of a group that shares one time; after the phases end, a
     * final warning stays on screen.
     */
    private static class CircleWarning {
        final String label;
        final boolean isFinal;

        CircleWarning(String label, boolean isFinal) {
            this.label = label;
            this.isFinal = isFinal;
        }
    }

    /**
     * A null message means keep the current status text. updated is true only for a newly found
     * start, which alone resets the warnings.
     */
    private static class ProbeResult {
        final String message;
        final long timestamp;
        final boolean updated;

        ProbeResult(String message, long timestamp, boolean updated) {
            this.message = message;
            this.timestamp = timestamp;
            this.updated = updated;
        }
    }
}
