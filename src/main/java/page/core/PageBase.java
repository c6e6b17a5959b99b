/*
 * Shared base for page classes that build UI in code from a Context. It converts dp to pixels,
 * builds a title bar and rounded controls, and shows dialogs on the main thread. Worker threads
 * report results by posting to mainHandler, which dismisses and clears progressDialog before
 * showing a result dialog. The game guard checks on a background thread and then either runs the
 * action or offers a stop dialog, whose shell command runs on a separate thread. The three color
 * fields stay 0 until something assigns them, and the builders read them at call time.
 */
package page.core;

import androidx.core.graphics.PathParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import page.fov.FovVpn;
import page.jm.Home;

/**
 * Shared UI helpers for all page classes: dp↔px conversion, dialogs,
 * file-write failure handling with repair-page jump, game-running guard,
 * and a back arrow drawn from path data.
 */
public class PageBase {

    protected final Context context;
    public final Activity activity;
    /**
     * Bound to the main looper, so every lambda posted here may touch views and dialogs even when
     * it was posted from a worker thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * These are read each time a view is built, so assign them before calling the builders;
     * otherwise the views get color 0, which is fully transparent.
     */
    protected int onPrimaryColor;
    protected int titleBarColor;
    protected int cardBgColor;

    /**
     * Owned jointly with callers: result paths dismiss it and set it to null, so a later result
     * does not try to dismiss the same dialog again.
     */
    public ProgressDialog progressDialog;

    public PageBase(Context context) {
        this.context = context;
        // Null for a non-Activity context. openRepairPage then does nothing, and the game guard
        // skips its finishing or destroyed check.
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Final-result variant for any thread. It closes a pending progress dialog, ignoring errors
     * from a window that is already gone, and then shows a success or failure dialog with the
     * message.
     */
    public void updateProgress(final String message, final boolean ok) {
        mainHandler.post(() -> {
            if (progressDialog != null) {
                try { progressDialog.dismiss(); } catch (Throwable ignored) {}
                progressDialog = null;
            }
            showRoundedDialog(ok ? "操作成功" : "操作失败", message, "确定", null, null, null);
        });
    }

    /**
     * Progress variant that only updates a dialog already showing. It never creates one, so calls
     * made before progressDialog is assigned are silently dropped.
     */
    public void updateProgress(final String message, final int progress) {
        mainHandler.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setProgress(progress);
                progressDialog.setMessage(message);
            }
        });
    }

    /**
     * Thresholds are binary: 1023 gives "1023B", 1536 gives "1.5KB" and 3145728 gives "3.0MB".
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        else if (bytes < 1024 * 1024) return String.format("%.1fKB", bytes / 1024.0);
        else return String.format("%.1fMB", bytes / (1024.0 * 1024));
    }

    // ===================== 资源修复跳转（补丁/修复页） =====================
    private void openRepairPage() {
        if (activity == null) return;
        // When Home is already current, it navigates in place instead of stacking a new Home.
        // Otherwise the target name travels in the "pending_view" extra.
        if (activity instanceof Home) {
            ((Home) activity).navigateToFeature("资源修复");
            return;
        }
        Intent intent = new Intent(activity, Home.class);
        intent.putExtra("pending_view", "资源修复");
        activity.startActivity(intent);
    }

    /**
     * 写入失败/步骤失败处理。
     * 需要资源修复（修复/补丁）：明确提示并带"去资源修复"按钮；否则仅显示失败原因。
     * 内部释放 ProgressDialog。允许后台线程调用。
     */
    public void showFileOpFailure(final boolean resPatchRelated, final String message) {
        mainHandler.post(() -> {
            if (progressDialog != null) {
                // Dismisses only a showing dialog, but clears the reference either way.
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Throwable ignored) {}
                progressDialog = null;
            }
            Log.w("PageBase", "showFileOpFailure needRepair=" + resPatchRelated + " message=" + message);
            String msg = message == null ? "" : message.trim();
            // An empty message, or one that only says the work completed, gives no reason for the
            // failure, so a generic retry message replaces it.
            if (msg.isEmpty() || "已完成".equals(msg) || "操作已完成".equals(msg)) {
                msg = "写入失败，请重试";
            }
            if (resPatchRelated) {
                // The repair hint is appended only when the text does not already mention resource
                // repair, so it never appears twice.
                String full = msg.contains("资源修复") ? msg : msg + "\n\n请先完成资源修复，再重试。";
                showRoundedDialog("需要资源修复", full, "去资源修复", (d, w) -> openRepairPage(), null, null);
            } else {
                showRoundedDialog("操作失败", msg, "确定", null, null, null);
            }
        });
    }

    public View createTitleBar(String title, View.OnClickListener backListener) {
        return createTitleBar(title, backListener, null);
    }

    public View createTitleBar(String title, View.OnClickListener backListener, View rightBtnsContainer) {
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int statusBarHeight = getStatusBarHeight();
        // The top padding adds the system status bar height to 12dp. At density 2 with a 48px
        // status bar, the top padding is 48 + 24 = 72px.
        titleBar.setPadding(dpToPx(16), statusBarHeight + dpToPx(12), dpToPx(16), dpToPx(12));
        titleBar.setBackgroundColor(titleBarColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout backButton = new FrameLayout(context);
        int btnSize = dpToPx(40);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(btnSize, btnSize));
        backButton.setOnClickListener(backListener);

        ImageView backIcon = new ImageView(context);
        backIcon.setImageDrawable(new BackArrowDrawable(Color.WHITE));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dpToPx(18), dpToPx(18));
        iconParams.gravity = Gravity.CENTER;
        backIcon.setLayoutParams(iconParams);
        backButton.addView(backIcon);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title fill all space left between the two side views.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        titleParams.leftMargin = dpToPx(8);
        titleView.setLayoutParams(titleParams);

        View placeholder = new View(context);
        placeholder.setLayoutParams(new LinearLayout.LayoutParams(btnSize, btnSize));

        titleBar.addView(backButton);
        titleBar.addView(titleView);
        // Without right buttons, a blank 40dp view mirrors the back button so both sides stay the
        // same width.
        if (rightBtnsContainer == null) {
            titleBar.addView(placeholder);
        } else {
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rightParams.leftMargin = dpToPx(8);
            // This replaces any layout params the caller set on the container.
            rightBtnsContainer.setLayoutParams(rightParams);
            titleBar.addView(rightBtnsContainer);
        }
        return titleBar;
    }

    public int getStatusBarHeight() {
        // Looks up the system dimension by name at run time. A missing resource gives id 0, and
        // the height is then 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public int dpToPx(int dp) {
        // The cast truncates: 16dp at density 2.75 gives 44px, and 18dp at density 1.5 gives 27px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public void showRoundedDialog(final String title, final String message,
                                   final String posText, final DialogInterface.OnClickListener posListener,
                                   final String negText, final DialogInterface.OnClickListener negListener) {
        // Off the main thread it re-posts itself and returns at once, so the dialog appears later.
        // Callers on any thread may use it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showRoundedDialog(title, message, posText, posListener, negText, negListener));
            return;
        }
        Duihuakuang.show(context, title, message, posText, posListener, negText, negListener);
    }

    public boolean hasNotificationPermission() {
        return FovVpn.notificationsAvailable(context);
    }

    /**
     * The container has no click listener, so callers attach their own. Text uses onPrimaryColor
     * and the corners have an 8dp radius.
     */
    public LinearLayout createControlButton(String text, int bgColor) {
        LinearLayout btnContainer = new LinearLayout(context);
        btnContainer.setGravity(Gravity.CENTER);
        btnContainer.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setAllCaps(false);
        tv.setTextColor(onPrimaryColor);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        btnContainer.setBackground(createRoundRectDrawable(bgColor, dpToPx(8)));
        btnContainer.addView(tv);
        return btnContainer;
    }

    public GradientDrawable createRoundRectDrawable(int color, int radiusPx) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radiusPx);
        shape.setColor(color);
        return shape;
    }

    public void setDialogButtonColors(AlertDialog dialog, int positive, int negative, int neutral) {
        // getButton can return null before the dialog is shown or for a button never set, so call
        // this after show(); null buttons are skipped.
        Button posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button neuBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (posBtn != null) posBtn.setTextColor(positive);
        if (negBtn != null) negBtn.setTextColor(negative);
        if (neuBtn != null) neuBtn.setTextColor(neutral);
    }

    public void setDialogRoundedBackground(AlertDialog dialog) {
        // The window may be null, and then the default background stays.
        android.view.Window win = dialog.getWindow();
        if (win != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dpToPx(16));
            bg.setColor(cardBgColor);
            win.setBackgroundDrawable(bg);
        }
    }

    /**
     * Shizuku: ask the user to close the game, then offer to stop it via shell.
     */
    public void showStopGameDialog(final ShizukuHelper helper) {
        showRoundedDialog("提示", "检测到游戏正在运行，请先关闭游戏后再进行操作。",
                "停止游戏", (d, w) -> new Thread(() -> {
                    // This runs on its own thread because executeShell is called synchronously.
                    // The echo adds a marker followed by force-stop's exit status, so "__STOP__0"
                    // means it exited 0. Null output, or any other status, shows the failure
                    // toast.
                    String uid = Api.getInstance(context).getCurrentUserId();
                    String pkg = "com.tencent.tmgp.pubgmhd";
                    String command = "am force-stop --user " + uid + " " + pkg + " 2>&1; echo __STOP__$?";
                    String out = helper.executeShell(command);
                    final boolean ok = out != null && out.contains("__STOP__0");
                    mainHandler.post(() -> Toast.makeText(context,
                            ok ? "游戏已停止，请重新操作" : "停止游戏失败，请手动关闭游戏",
                            Toast.LENGTH_SHORT).show());
                }, "stop-game").start(),
                "取消", null);
    }

    /**
     * Run {@code onRun} only when the game is not running. Silently proceeds
     * if Shizuku is unavailable (cannot detect).
     */
    public void runIfGameNotRunning(final Runnable onRun) {
        runIfGameNotRunning(onRun, null);
    }

    public void runIfGameNotRunning(final Runnable onRun, final Runnable onGameRunning) {
        // The check runs off the main thread. Any throwable leaves running false, so onRun still
        // runs when detection fails.
        new Thread(() -> {
            boolean running = false;
            try {
                ShizukuHelper helper = ShizukuHelper.getInstance(context);
                running = helper.isGameRunning("com.tencent.tmgp.pubgmhd");
            } catch (Throwable ignored) { }
            final boolean run = running;
            mainHandler.post(() -> {
                // Drops the result if the activity has closed meanwhile, so no dialog or callback
                // touches a dead screen.
                if (activity != null && (activity.isFinishing() || activity.isDestroyed())) return;
                if (run) {
                    // A caller-supplied handler replaces the default stop dialog. With neither
                    // onRun nor a running game, nothing happens.
                    if (onGameRunning != null) onGameRunning.run();
                    else showStopGameDialog(ShizukuHelper.getInstance(context));
                } else if (onRun != null) {
                    onRun.run();
                }
            });
        }, "game-running-check").start();
    }

    public static class BackArrowDrawable extends Drawable {
        /**
         * Coordinates lie in a 1024 by 1024 box that draw() scales down to the bounds.
         */
        private final String pathData = "M339.147444 146.918004 L18.764291 467.303417 C-6.259285 492.326993 -6.259285 532.89819 18.764291 557.921766 L339.147444 878.304918 C364.17102 903.323973 404.742217 903.323973 429.765793 878.304918 C454.791629 853.281342 454.791629 812.707885 429.765793 787.686569 L218.765281 576.688317 L961.147197 576.688317 C996.53736 576.688317 1025.225184 548.000494 1025.225184 512.61033 C1025.225184 477.220167 996.53736 448.532344 961.147197 448.532344 L218.765281 448.532344 L429.765793 237.534092 C442.277581 225.022304 448.534605 208.622481 448.534605 192.227167 C448.534605 175.829593 442.279841 159.42977 429.768053 146.918004 C404.739956 121.894428 364.17328 121.894428 339.147444 146.918004 Z";
        private final Paint paint;

        public BackArrowDrawable(int color) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            int width = getBounds().width();
            int height = getBounds().height();
            // Empty bounds would give a zero or negative scale, so nothing is drawn.
            if (width <= 0 || height <= 0) return;
            float viewBox = 1024f;
            // Fits the square box into the smaller side and centers it. For bounds of 40 by 36,
            // the scale is 36/1024, about 0.035, offsetX is (40 - 36)/2 = 2 and offsetY is 0.
            float scale = Math.min(width, height) / viewBox;
            float offsetX = (width - viewBox * scale) / 2f;
            float offsetY = (height - viewBox * scale) / 2f;
            // save and restore keep the translate and scale from leaking into later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(scale, scale);
            // PathParser.createPathFromPathData is called with pathData on every draw, and its
            // result is drawn in box coordinates.
            canvas.drawPath(PathParser.createPathFromPathData(pathData), paint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

        /**
         * Only the arrow pixels are painted and the rest of the bounds stay see-through, so the
         * drawable reports itself as translucent.
         */
        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
