/*
 * Runs one screen that gets and tracks Shizuku permission for the app, building its whole layout
 * in code and keeping an in-memory flag in step with a SharedPreferences copy under "AuthPrefs".
 * Status checks run on the main-thread handler after onCreate and on every onResume. Each check
 * pings the Shizuku binder, calls checkSelfPermission, saves the result and repaints the auth
 * card, and the binder received and dead callbacks trigger the same refresh or a reset. Tapping
 * the auth button arms a 15-second timeout, then either accepts an existing grant or calls
 * Shizuku.requestPermission; the answer comes back through the result listener, which cancels the
 * timeout. Two static helpers let other code read the state: checkAuthStatus trusts a grant saved
 * in the last five minutes and otherwise re-checks live, while getAuthType always re-checks a
 * stored "shizuku" type.
 */
package talmeto;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rikka.shizuku.Shizuku;

/**
 * Activity that registers three Shizuku listeners in onCreate and removes the same three in
 * onDestroy. Toasts and showSimpleMessage dialogs go through mainHandler, so they need onCreate to
 * have created it.
 */
public class Shouquan extends AppCompatActivity {

    /**
     * Handler on the main looper, created in onCreate. The status checks, toasts, simple dialogs
     * and timeout are all posted through it, so a call made before onCreate creates it would fail.
     */
    private Handler mainHandler;
    /**
     * Timeout task from startAuthWithTimeout. It is non-null only between arming and
     * cancelAuthTimeout, which removes it from the handler and sets this back to null.
     */
    private Runnable authTimeoutRunnable;
    /**
     * statusText, authButton and buttonText are assigned in createAuthCard. They stay null if that
     * method throws before reaching them, which is why updateAuthUI checks them before use.
     */
    private TextView statusText;
    private LinearLayout authButton;
    private TextView buttonText;
    
    // 黑白灰配色
    private final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");   // 纯白
    /**
     * Card fill for both cards, passed to createRoundRectDrawable with a 12dp radius.
     */
    private final int COLOR_CARD_BG = Color.parseColor("#EEEEEE");      // 浅灰Widget
    private final int COLOR_TEXT_PRIMARY = Color.parseColor("#000000"); // 纯黑文字
    private final int COLOR_TEXT_SECONDARY = Color.parseColor("#666666"); // 深灰次要文字
    /**
     * Primary colour used for the auth button fill, the return button, the help button labels and
     * the positive buttons of dialogs.
     */
    private final int COLOR_PRIMARY = Color.parseColor("#6750A4");      // 主色调
    private final int COLOR_ON_PRIMARY = Color.parseColor("#FFFFFF");   // 主色调上的文字
    private final int COLOR_OUTLINE = Color.parseColor("#79747E");      // 描边线
    /**
     * Green marks the authorized state in updateAuthUI. Orange marks the service being down or
     * disconnected, and red marks a status check that threw.
     */
    private final int COLOR_SUCCESS = Color.parseColor("#4CAF50");      // 成功状态绿色
    private final int COLOR_WARNING = Color.parseColor("#FF9800");      // 警告状态橙色
    private final int COLOR_ERROR = Color.parseColor("#F44336");        // 错误状态红色
    private final int COLOR_INFO = Color.parseColor("#2196F3");         // 信息状态蓝色

    /**
     * Passed to Shizuku.requestPermission and compared in the result listener. Answers with any
     * other code are ignored there, but the timeout is still cancelled first.
     */
    private static final int REQUEST_CODE_SHIZUKU_PERMISSION = 100;
    /**
     * Package name used both to test whether the Shizuku app is installed and to get its launch
     * intent.
     */
    private static final String SHIZUKU_PACKAGE = "moe.shizuku.privileged.api";
    /**
     * Page opened by the help card's download button and by the download action of the not-running
     * dialog.
     */
    private static final String SHIZUKU_DOWNLOAD_URL = "https://help.example/index.php/archives/15.html";
    /**
     * Page opened by the tutorial button and by the "查看帮助" action of the denial, timeout and error
     * dialogs.
     */
    private static final String SHIZUKU_GUIDE_URL = "https://help.example/index.php/archives/15.html";
    /**
     * Milliseconds the timeout waits for an answer to the request: 15000 ms is 15 seconds.
     */
    private static final int AUTH_TIMEOUT_MS = 15000;
    
    /**
     * In-memory auth flag, read by startAuth, updateAuthUI and the timeout task. Each write holds
     * authLock.
     */
    private boolean isAuthorized = false;
    /**
     * Either "shizuku" when permission is held or "" otherwise. It is stored under the key
     * authType.
     */
    private String currentAuthType = "";
    /**
     * Held for every write of isAuthorized and currentAuthType, together with the saveAuthStatus
     * or clearAuthStatus call that copies them to preferences.
     */
    private final Object authLock = new Object();
    /**
     * Outcome text of the latest checkAndUpdateAuthStatus, shown in the debug dialog. It is "无"
     * after a check that found a grant.
     */
    private String lastCheckError = "无";
    /**
     * One shared instance, so that removeCallbacks in onResume can match and drop a check that is
     * still queued.
     */
    private final Runnable statusCheckRunnable = this::checkAndUpdateAuthStatus;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window resizes when the keyboard opens, and the keyboard stays hidden when the
        // screen starts.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
        
        // Transparent bars plus FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS let the white content show
        // through behind the status and navigation bars.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        int systemUiVisibility;
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 and switches the status icons to dark
        // so they show on the white background. Older versions get only the layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        
        // From API 28, content may also extend into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        
        // All setup runs in one try block. If any step throws, the later steps, such as listener
        // registration and the first check, are skipped and only a toast is shown.
        try {
            FrameLayout rootLayout = new FrameLayout(this);
            rootLayout.setBackgroundColor(COLOR_BACKGROUND);
            setContentView(rootLayout);
            
            // Created before the listeners are registered, because every listener callback posts
            // work to it.
            mainHandler = new Handler(Looper.getMainLooper());
            
            createMainContent(rootLayout);
            
            // Registered after the views exist, because the callbacks write to statusText.
            Shizuku.addRequestPermissionResultListener(mShizukuPermissionResultListener);
            Shizuku.addBinderReceivedListener(mBinderReceivedListener);
            Shizuku.addBinderDeadListener(mBinderDeadListener);
            
            // First status check after 300 ms. onResume normally drops it and posts its own.
            mainHandler.postDelayed(statusCheckRunnable, 300);
            
        } catch (Exception e) {
            showToast("初始化失败，请重试");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mainHandler != null) {
            // This drops only pending status checks. That includes onCreate's 300 ms check, which
            // this 200 ms check replaces. Queued toasts and dialogs are kept.
            mainHandler.removeCallbacks(statusCheckRunnable);
        }
        // This check also refreshes the state when the user comes back from the Shizuku app or its
        // grant dialog.
        mainHandler.postDelayed(statusCheckRunnable, 200);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The pending timeout is dropped while the screen is hidden. A permission request already
        // sent stays open, and its answer still reaches the listener while it is registered.
        cancelAuthTimeout();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The removed references are the same objects that were added, because the fields are
            // initialised once per instance.
            Shizuku.removeRequestPermissionResultListener(mShizukuPermissionResultListener);
            Shizuku.removeBinderReceivedListener(mBinderReceivedListener);
            Shizuku.removeBinderDeadListener(mBinderDeadListener);
            if (mainHandler != null) {
                // A null token clears every pending runnable and message on this handler,
                // including queued toasts, dialogs and status checks.
                mainHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ignored) {}
    }

    // Shizuku Binder 状态变化监听
    private final Shizuku.OnBinderReceivedListener mBinderReceivedListener = 
        this::onShizukuBinderReceived;

    /**
     * Stored in a field, like the received listener, so the same reference is added in onCreate
     * and removed in onDestroy.
     */
    private final Shizuku.OnBinderDeadListener mBinderDeadListener = 
        this::onShizukuBinderDead;

    /**
     * Re-runs the full binder-and-permission check on the main thread once a binder becomes
     * available.
     */
    private void onShizukuBinderReceived() {
        mainHandler.post(() -> {
            checkAndUpdateAuthStatus();
        });
    }

    /**
     * The flag is reset and the stored keys are removed under the lock. On the main thread,
     * updateAuthUI runs at once because runOnUiThread does not defer there, so the disconnect text
     * written after it replaces that method's "未授权".
     */
    private void onShizukuBinderDead() {
        synchronized (authLock) {
            isAuthorized = false;
            clearAuthStatus();
        }
        mainHandler.post(() -> {
            updateAuthUI();
            statusText.setText("Shizuku服务已断开");
            statusText.setTextColor(COLOR_WARNING);
            showToast("Shizuku服务已断开");
        });
    }

    // 检查Shizuku服务是否运行
    private boolean isShizukuServiceRunning() {
        // pingBinder is false when no live binder is held. Any exception it throws is treated as
        // the service not running.
        try {
            return Shizuku.pingBinder();
        } catch (Exception e) {
            return false;
        }
    }

    private final Shizuku.OnRequestPermissionResultListener mShizukuPermissionResultListener = 
        (requestCode, grantResult) -> {
        // The timeout is cancelled for every answer, before the request code is checked.
        cancelAuthTimeout();
        
        if (requestCode == REQUEST_CODE_SHIZUKU_PERMISSION) {
            // On a grant, the flag, the type and the saved copy are set under the lock.
            // updateAuthUI then shows the green, disabled button.
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                synchronized (authLock) {
                    isAuthorized = true;
                    currentAuthType = "shizuku";
                    saveAuthStatus();
                }
                updateAuthUI();
                showToast("授权成功");
            } else {
                // On a denial the flag is left unchanged; startAuth only sends a request while it
                // is false. The UI is reset to "开始授权" before the help dialog is posted.
                updateAuthUI();
                
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    showSimpleMessage(
                        "Shizuku授权被拒绝\n\n请在Shizuku应用中授权本应用",
                        "查看帮助",
                        v -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(SHIZUKU_GUIDE_URL));
                            startActivity(intent);
                        }
                    );
                }
            }
        }
    };

    /**
     * Calling this with nothing pending does nothing. When a task exists, mainHandler exists too,
     * because only startAuthWithTimeout creates the task and it posts through that handler.
     */
    private void cancelAuthTimeout() {
        if (authTimeoutRunnable != null) {
            mainHandler.removeCallbacks(authTimeoutRunnable);
            authTimeoutRunnable = null;
        }
    }

    /**
     * Rounds dp times the density to the nearest pixel. For example, at density 2.75, 16dp gives
     * 44 px, and 22dp gives 60.5, which rounds to 61 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The radius is in pixels, so callers pass dpToPx values. If building the drawable throws, a
     * plain GradientDrawable with no colour is returned instead.
     */
    private GradientDrawable createRoundRectDrawable(int color, int radius) {
        try {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(radius);
            drawable.setColor(color);
            return drawable;
        } catch (Exception e) {
            return new GradientDrawable();
        }
    }
    
    /**
     * Looks up the platform dimen status_bar_height and returns 0 when it is not found. It is used
     * as top padding because the layout is drawn fullscreen behind the transparent status bar.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    /**
     * Builds a ScrollView holding a vertical column. The order of the three create calls below is
     * the on-screen order: auth card, help card, return button.
     */
    private void createMainContent(FrameLayout rootLayout) {
        try {
            ScrollView scrollView = new ScrollView(this);
            FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );
            scrollView.setLayoutParams(scrollParams);
            scrollView.setBackgroundColor(COLOR_BACKGROUND);
            
            LinearLayout contentLayout = new LinearLayout(this);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            contentLayout.setLayoutParams(contentParams);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            // The top padding clears the status bar. For example, with a 48 px bar at density 2,
            // the padding is 48 + 48 = 96 px.
            contentLayout.setPadding(
                dpToPx(16),
                getStatusBarHeight() + dpToPx(24),
                dpToPx(16),
                dpToPx(24)
            );
            
            createAuthCard(contentLayout);
            createHelpCard(contentLayout);
            createReturnButton(contentLayout);
            
            scrollView.addView(contentLayout);
            rootLayout.addView(scrollView);
        } catch (Exception e) {
            showToast("UI创建失败");
        }
    }
    
    /**
     * Builds a card with a title, a description, the status line and the auth button, and stores
     * the last two in fields for later updates. The catch is empty, so a failure leaves the card
     * out and may leave those fields null.
     */
    private void createAuthCard(LinearLayout parent) {
        try {
            LinearLayout cardLayout = new LinearLayout(this);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, dpToPx(16));
            cardLayout.setLayoutParams(cardParams);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setBackgroundColor(COLOR_CARD_BG);
            cardLayout.setPadding(
                dpToPx(16),
                dpToPx(20),
                dpToPx(16),
                dpToPx(20)
            );
            // The rounded drawable replaces the flat colour set above as the card's background.
            cardLayout.setBackground(createRoundRectDrawable(COLOR_CARD_BG, dpToPx(12)));
            
            TextView title = new TextView(this);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            titleParams.setMargins(0, 0, 0, dpToPx(8));
            title.setLayoutParams(titleParams);
            title.setText("Shizuku 授权");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(COLOR_TEXT_PRIMARY);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            
            TextView description = new TextView(this);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            descParams.setMargins(0, 0, 0, dpToPx(16));
            description.setLayoutParams(descParams);
            description.setText("使用 Shizuku 获取系统级权限");
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            description.setTextColor(COLOR_TEXT_SECONDARY);
            
            statusText = new TextView(this);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            statusParams.setMargins(0, 0, 0, dpToPx(12));
            statusParams.gravity = Gravity.CENTER_HORIZONTAL;
            statusText.setLayoutParams(statusParams);
            // Placeholder text that stays until the first status check repaints it.
            statusText.setText("当前状态: 检查中...");
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            statusText.setTextColor(COLOR_TEXT_SECONDARY);
            
            LinearLayout buttonContainer = new LinearLayout(this);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            containerParams.setMargins(0, 0, 0, 0);
            buttonContainer.setLayoutParams(containerParams);
            buttonContainer.setGravity(Gravity.CENTER);
            
            // 授权按钮
            authButton = new LinearLayout(this);
            // The button is 44dp tall and its corner radius below is 22dp, half the height, which
            // gives fully rounded ends.
            LinearLayout.LayoutParams authParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(44)
            );
            authParams.setMargins(dpToPx(32), 0, dpToPx(32), 0);
            authButton.setLayoutParams(authParams);
            authButton.setGravity(Gravity.CENTER);
            authButton.setBackgroundColor(COLOR_PRIMARY);
            authButton.setBackground(createRoundRectDrawable(COLOR_PRIMARY, dpToPx(22)));
            // The first binding starts the request. checkAndUpdateAuthStatus may rebind it to
            // openShizukuApp, and updateAuthUI binds it back to startAuth when the user is not
            // authorized.
            authButton.setOnClickListener(v -> startAuth());
            
            buttonText = new TextView(this);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            buttonText.setLayoutParams(textParams);
            buttonText.setText("开始授权");
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            buttonText.setTextColor(COLOR_ON_PRIMARY);
            buttonText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            authButton.addView(buttonText);
            
            buttonContainer.addView(authButton);
            
            cardLayout.addView(title);
            cardLayout.addView(description);
            cardLayout.addView(statusText);
            cardLayout.addView(buttonContainer);
            parent.addView(cardLayout);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Builds a card with a title, a row holding the tutorial and download buttons, and a second
     * row holding the debug button. Like the auth card, it is left out if anything throws.
     */
    private void createHelpCard(LinearLayout parent) {
        try {
            LinearLayout cardLayout = new LinearLayout(this);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, dpToPx(16));
            cardLayout.setLayoutParams(cardParams);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            cardLayout.setBackgroundColor(COLOR_CARD_BG);
            cardLayout.setPadding(
                dpToPx(16),
                dpToPx(20),
                dpToPx(16),
                dpToPx(20)
            );
            cardLayout.setBackground(createRoundRectDrawable(COLOR_CARD_BG, dpToPx(12)));
            
            TextView title = new TextView(this);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            titleParams.setMargins(0, 0, 0, dpToPx(16));
            title.setLayoutParams(titleParams);
            title.setText("Shizuku 帮助");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(COLOR_TEXT_PRIMARY);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            
            // 按钮容器 - 两个按钮横向排列
            LinearLayout rowLayout = new LinearLayout(this);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowLayout.setLayoutParams(rowParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);
            
            // 教程按钮
            LinearLayout tutorialButton = createHelpButton("Shizuku教程");
            
            // 下载按钮
            LinearLayout downloadButton = createHelpButton("下载安装包");
            
            // Width 0 with weight 1 splits the row evenly between the two buttons. The same params
            // object is given to both buttons, so a later change to it would affect both.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(40),
                1.0f
            );
            buttonParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            
            tutorialButton.setLayoutParams(buttonParams);
            downloadButton.setLayoutParams(buttonParams);
            
            tutorialButton.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(SHIZUKU_GUIDE_URL));
                startActivity(intent);
            });
            
            downloadButton.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(SHIZUKU_DOWNLOAD_URL));
                startActivity(intent);
            });
            
            rowLayout.addView(tutorialButton);
            rowLayout.addView(downloadButton);
            
            LinearLayout debugRow = new LinearLayout(this);
            LinearLayout.LayoutParams debugContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            debugContainerParams.setMargins(0, dpToPx(12), 0, 0);
            debugRow.setLayoutParams(debugContainerParams);
            debugRow.setGravity(Gravity.CENTER);
            
            LinearLayout debugButton = createHelpButton("调试信息");
            // A single weighted child, with no margins, fills the whole width of its row.
            LinearLayout.LayoutParams debugParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(40),
                1.0f
            );
            debugButton.setLayoutParams(debugParams);
            debugButton.setOnClickListener(v -> showDebugDialog());
            
            debugRow.addView(debugButton);
            
            cardLayout.addView(title);
            cardLayout.addView(rowLayout);
            cardLayout.addView(debugRow);
            parent.addView(cardLayout);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns an outlined button: a white fill, a 6dp radius, a 1dp outline and a centred label.
     * Zero elevation and a null state animator keep it flat with no press lift.
     */
    private LinearLayout createHelpButton(String text) {
        LinearLayout button = new LinearLayout(this);
        button.setGravity(Gravity.CENTER);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setElevation(0);
        button.setStateListAnimator(null);
        
        TextView label = new TextView(this);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        label.setLayoutParams(labelParams);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setAllCaps(false);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(COLOR_PRIMARY);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        
        GradientDrawable drawable = createRoundRectDrawable(Color.WHITE, dpToPx(6));
        drawable.setStroke(dpToPx(1), COLOR_OUTLINE);
        
        button.setBackground(drawable);
        button.addView(label);
        
        return button;
    }

    /**
     * Builds a multi-line report. Each Shizuku probe sits in its own try block, so a probe that
     * throws records its message and the later lines are still added.
     */
    private String collectDebugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("===== Shizuku 调试信息 =====\n\n");

        // 1. Shizuku 应用是否安装
        boolean shizukuInstalled = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that is
            // the only case counted as not installed.
            getPackageManager().getPackageInfo(SHIZUKU_PACKAGE, 0);
            shizukuInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            shizukuInstalled = false;
        }
        sb.append("Shizuku 应用: ").append(shizukuInstalled ? "已安装" : "未安装").append("\n");

        // 2. Shizuku API 版本
        try {
            int version = Shizuku.getVersion();
            sb.append("Shizuku API 版本: ").append(version).append("\n");
        } catch (Exception e) {
            sb.append("Shizuku API 版本: 获取失败 (").append(e.getMessage()).append(")\n");
        }

        // 3. Binder 状态
        try {
            boolean binderAlive = Shizuku.pingBinder();
            sb.append("Binder 状态: ").append(binderAlive ? "运行中" : "未连接").append("\n");
        } catch (Exception e) {
            sb.append("Binder 状态: 检测异常 (").append(e.getMessage()).append(")\n");
        }

        // 4. 权限检查
        try {
            int permission = Shizuku.checkSelfPermission();
            sb.append("自身权限: ").append(permission == PackageManager.PERMISSION_GRANTED ? "已授予" : "未授予").append("\n");
        } catch (Exception e) {
            sb.append("自身权限: 检查异常 (").append(e.getMessage()).append(")\n");
        }

        // 5. 本地缓存信息
        SharedPreferences prefs = getSharedPreferences("AuthPrefs", MODE_PRIVATE);
        // Reads the stored copy directly, so it can differ from the in-memory flag. For example,
        // after a check that threw, the flag is false but the preferences keep their previous
        // value.
        boolean cachedAuth = prefs.getBoolean("isAuthorized", false);
        String cachedType = prefs.getString("authType", "");
        long lastAuthTime = prefs.getLong("lastAuthTime", 0);
        sb.append("本地缓存: 已授权=").append(cachedAuth)
          .append(", 类型=").append(cachedType).append("\n");
        // A value of 0 means the key is missing, either cleared or never written. saveAuthStatus
        // stamps every save, including unauthorized ones, so this is the time of the last save.
        sb.append("上次授权时间: ").append(lastAuthTime == 0 ? "无" : formatTime(lastAuthTime)).append("\n");

        // 6. 最近一次 checkAndUpdateAuthStatus 的错误
        sb.append("最近检查错误: ").append(lastCheckError).append("\n");

        // 7. 当前内存状态
        sb.append("UI 授权标志: ").append(isAuthorized).append("\n");
        sb.append("UI 授权类型: ").append(currentAuthType).append("\n");

        // 8. 系统信息
        sb.append("\n设备: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        sb.append("Android 版本: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");

        return sb.toString();
    }

    /**
     * Formats as year-month-day with 24-hour time to the second, in the default time zone.
     */
    private String formatTime(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(millis));
    }

    /**
     * The first collectDebugInfo result is discarded. The report that is shown comes after the
     * check below.
     */
    private void showDebugDialog() {
        collectDebugInfo();
        
        // 先刷新一次数据，使其尽可能准确
        try {
            // The check sets the flags and lastCheckError synchronously and posts its UI changes,
            // so the report collected next sees the fresh values. Any exception is ignored.
            checkAndUpdateAuthStatus();
        } catch (Exception ignored) {}
        
        // 重新收集最新信息
        String info = collectDebugInfo();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Shizuku 调试信息");
        builder.setMessage(info);
        // Copies exactly the text shown in the dialog, under the clip label "debug".
        builder.setPositiveButton("复制到剪贴板", (dialog, which) -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("debug", info);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("关闭", null);
        builder.show();
    }

    /**
     * Builds a full-width, 48dp primary-coloured bar. Tapping it finishes this activity.
     */
    private void createReturnButton(LinearLayout parent) {
        LinearLayout returnLayout = new LinearLayout(this);
        LinearLayout.LayoutParams returnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(48)
        );
        returnParams.setMargins(0, dpToPx(8), 0, 0);
        returnLayout.setLayoutParams(returnParams);
        returnLayout.setGravity(Gravity.CENTER);
        returnLayout.setOrientation(LinearLayout.HORIZONTAL);
        returnLayout.setBackground(createRoundRectDrawable(COLOR_PRIMARY, dpToPx(8)));
        returnLayout.setOnClickListener(v -> finish());
        returnLayout.setElevation(0);
        returnLayout.setStateListAnimator(null);
        
        TextView returnText = new TextView(this);
        LinearLayout.LayoutParams returnTextParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        returnText.setLayoutParams(returnTextParams);
        returnText.setText("返回主页面");
        returnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        returnText.setAllCaps(false);
        returnText.setGravity(Gravity.CENTER);
        returnText.setTextColor(COLOR_ON_PRIMARY);
        returnText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        returnLayout.addView(returnText);
        
        parent.addView(returnLayout);
    }
    
    /**
     * 开始授权 - Shizuku
     */
    private void startAuth() {
        // Reads the in-memory flag from the last check or grant. If it is already set, the user
        // only gets a message and no request is made.
        if (isAuthorized) {
            showSimpleMessage("已授权");
            return;
        }
        
        // 检查Shizuku服务是否运行
        if (!isShizukuServiceRunning()) {
            showShizukuNotInstalledDialog();
            return;
        }
        
        startAuthWithTimeout();
    }
    
    /**
     * 带超时的授权
     */
    private void startAuthWithTimeout() {
        // Runs on the main handler after AUTH_TIMEOUT_MS and shows the timeout dialog only if the
        // flag is still false. It is cancelled by the result listener, the existing-grant path,
        // the exception path and onPause.
        authTimeoutRunnable = () -> {
            if (!isAuthorized) {
                mainHandler.post(() -> {
                    showSimpleMessage(
                        "授权超时，请重试\n\n" +
                        "可能的原因：\n" +
                        "1. Shizuku授权弹窗未显示\n" +
                        "2. 网络问题\n" +
                        "3. 系统响应缓慢",
                        "查看帮助",
                        v -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(SHIZUKU_GUIDE_URL));
                            startActivity(intent);
                        }
                    );
                });
            }
        };
        
        // The timeout is armed before the request is made, so a request that never gets an answer
        // still ends in a dialog.
        mainHandler.postDelayed(authTimeoutRunnable, AUTH_TIMEOUT_MS);
        startShizukuAuth();
    }
    
    /**
     * 开始Shizuku授权（内部方法）
     */
    private void startShizukuAuth() {
        // If permission is already held, no Shizuku dialog appears: the state is saved and the
        // timeout is cancelled at once. Otherwise requestPermission is called, and its answer
        // arrives in mShizukuPermissionResultListener.
        try {
            // 检查Shizuku服务是否运行
            if (!isShizukuServiceRunning()) {
                showShizukuNotInstalledDialog();
                return;
            }
            
            // 检查权限状态
            int permissionStatus = Shizuku.checkSelfPermission();
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                // 已拥有权限
                synchronized (authLock) {
                    isAuthorized = true;
                    currentAuthType = "shizuku";
                    saveAuthStatus();
                }
                cancelAuthTimeout();
                updateAuthUI();
                showToast("已获得Shizuku授权");
            } else {
                // 请求权限
                Shizuku.requestPermission(REQUEST_CODE_SHIZUKU_PERMISSION);
            }
        } catch (Exception e) {
            // On an exception, the error dialog is posted and the timeout is cancelled, so a
            // timeout dialog does not follow it.
            handleShizukuException(e);
            cancelAuthTimeout();
        }
    }
    
    /**
     * 处理Shizuku异常
     */
    private void handleShizukuException(Exception e) {
        String errorMessage;
        // SecurityException and IllegalStateException are subclasses of RuntimeException, so they
        // must be tested before the RuntimeException branch or they would fall into it.
        if (e instanceof SecurityException) {
            errorMessage = "权限异常，请检查Shizuku设置";
        } else if (e instanceof IllegalStateException) {
            errorMessage = "Shizuku服务状态异常";
        } else if (e instanceof RuntimeException) {
            // The match is case-sensitive. For example, a RuntimeException with the message
            // "Binder died" gives "Shizuku服务连接失败", while "binder died" gives "Shizuku运行时异常".
            // Checked exceptions fall through to "未知错误".
            if (e.getMessage() != null && e.getMessage().contains("Binder")) {
                errorMessage = "Shizuku服务连接失败";
            } else {
                errorMessage = "Shizuku运行时异常";
            }
        } else {
            errorMessage = "未知错误";
        }
        
        // Posted so the dialog is built on the main thread whatever thread the exception came
        // from.
        mainHandler.post(() -> {
            showSimpleMessage(
                errorMessage + "\n\n" +
                "建议：\n" +
                "1. 重启Shizuku应用\n" +
                "2. 重新配对Shizuku\n" +
                "3. 查看帮助文档",
                "查看帮助",
                v -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SHIZUKU_GUIDE_URL));
                    startActivity(intent);
                }
            );
        });
    }
    
    private void openShizukuApp() {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity. Both that case and any exception fall back to the not-running
            // dialog.
            Intent intent = getPackageManager().getLaunchIntentForPackage(SHIZUKU_PACKAGE);
            if (intent != null) {
                // NEW_TASK together with CLEAR_TOP brings the Shizuku app up in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                showShizukuNotInstalledDialog();
            }
        } catch (Exception e) {
            showShizukuNotInstalledDialog();
        }
    }
    
    /**
     * Shown directly rather than posted, so it must be called on the main thread. Its three
     * actions open the Shizuku app, the guide page or the download page.
     */
    private void showShizukuNotInstalledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Shizuku 未启动");
        builder.setMessage("检测到Shizuku服务未运行\n\n请确认：\n" +
            "1. 已安装 Shizuku 应用\n" +
            "2. Shizuku 服务已启动\n" +
            "3. Shizuku已经配对启动成功");
        builder.setPositiveButton("打开Shizuku", (dialog, which) -> {
            openShizukuApp();
        });
        builder.setNeutralButton("查看教学", (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(SHIZUKU_GUIDE_URL));
            startActivity(intent);
        });
        builder.setNegativeButton("下载", (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(SHIZUKU_DOWNLOAD_URL));
            startActivity(intent);
        });
        
        // getButton returns the buttons only after show(), so the colours are applied after the
        // dialog is shown.
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOR_PRIMARY);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(COLOR_TEXT_SECONDARY);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(COLOR_PRIMARY);
    }
    
    /**
     * 检查并更新授权状态：先检查Binder状态再检查权限
     */
    private void checkAndUpdateAuthStatus() {
        // Sets the flag, the type, the saved copy, lastCheckError and the card from two probes:
        // the binder ping first, then the permission check. Any exception is caught in the catch
        // block below.
        try {
            // 第一步：检查Binder状态（服务是否在线）
            if (!isShizukuServiceRunning()) {
                // This path resets the flags and the saved prefs. It
                // rebinds the button to open the Shizuku app instead of starting the request.
                synchronized (authLock) {
                    isAuthorized = false;
                    currentAuthType = "";
                    saveAuthStatus();
                }
                // Posted, so the text and the button binding change after the current message
                // finishes, while the flags and lastCheckError are already updated. updateAuthUI
                // keeps this text afterwards.
                mainHandler.post(() -> {
                    statusText.setText("Shizuku服务未运行");
                    statusText.setTextColor(COLOR_WARNING);
                    if (authButton != null && buttonText != null) {
                        authButton.setBackground(createRoundRectDrawable(COLOR_PRIMARY, dpToPx(22)));
                        buttonText.setText("启动Shizuku");
                        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        authButton.setClickable(true);
                        authButton.setEnabled(true);
                        authButton.setOnClickListener(v -> openShizukuApp());
                    }
                });
                lastCheckError = "无 (Binder 未运行)";
                return;
            }

            // 第二步：Binder在线，检查权限
            int permissionStatus = Shizuku.checkSelfPermission();
            // Both branches save under the lock, so the stored copy matches the flag after every
            // check that reaches this point.
            synchronized (authLock) {
                if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                    isAuthorized = true;
                    currentAuthType = "shizuku";
                    saveAuthStatus();
                    lastCheckError = "无";
                } else {
                    isAuthorized = false;
                    currentAuthType = "";
                    saveAuthStatus();
                    lastCheckError = "权限未授予 (checkSelfPermission=" + permissionStatus + ")";
                    // Replaces an earlier "Shizuku服务未运行", so updateAuthUI shows the unauthorized state.
                    runOnUiThread(() -> {
                        if (statusText != null) statusText.setText("当前状态: 未授权");
                    });
                }
            }
            // Repaints the card from the flag just set. It is not reached on the service-down
            // path, where the posted block alone sets the button.
            updateAuthUI();
        } catch (Exception e) {
            // Records the exception class and its message, for example "IllegalStateException: "
            // followed by the message. The flags are reset here but not saved, so the stored copy
            // keeps its last value.
            lastCheckError = e.getClass().getSimpleName() + ": " + e.getMessage();
            synchronized (authLock) {
                isAuthorized = false;
                currentAuthType = "";
            }
            mainHandler.post(() -> {
                statusText.setText("检查服务状态失败");
                statusText.setTextColor(COLOR_ERROR);
                if (authButton != null && buttonText != null) {
                    authButton.setBackground(createRoundRectDrawable(COLOR_PRIMARY, dpToPx(22)));
                    buttonText.setText("启动Shizuku");
                    buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    authButton.setClickable(true);
                    authButton.setEnabled(true);
                    authButton.setOnClickListener(v -> openShizukuApp());
                }
            });
        }
    }
    
    /**
     * isAuthorized is read when the runnable runs, not at call time. When authorized, the button
     * turns green and stops taking clicks.
     */
    private void updateAuthUI() {
        runOnUiThread(() -> {
            if (isAuthorized) {
                if (authButton != null && buttonText != null) {
                    authButton.setBackground(createRoundRectDrawable(COLOR_SUCCESS, dpToPx(22)));
                    buttonText.setText("已授权");
                    buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    authButton.setClickable(false);
                    authButton.setEnabled(false);
                }
                if (statusText != null) {
                    statusText.setText("当前状态: 已授权 (Shizuku)");
                    statusText.setTextColor(COLOR_SUCCESS);
                }
            } else {
                if (authButton != null && buttonText != null) {
                    authButton.setBackground(createRoundRectDrawable(COLOR_PRIMARY, dpToPx(22)));
                    buttonText.setText("开始授权");
                    buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    authButton.setClickable(true);
                    authButton.setEnabled(true);
                    // Rebinding here undoes an openShizukuApp binding left by a check that found
                    // the service down or threw.
                    authButton.setOnClickListener(v -> startAuth());
                }
                // Only these two texts are kept. Any other text, including "Shizuku服务已断开", is
                // replaced by "当前状态: 未授权".
                if (statusText != null && 
                    !statusText.getText().toString().contains("Shizuku服务未运行") && 
                    !statusText.getText().toString().contains("检查服务状态失败")) {
                    statusText.setText("当前状态: 未授权");
                    statusText.setTextColor(COLOR_TEXT_SECONDARY);
                }
            }
        });
    }
    
    /**
     * Callers hold authLock. Every call stamps lastAuthTime with the current time, whatever the
     * flag is, and apply() writes to disk asynchronously.
     */
    private void saveAuthStatus() {
        SharedPreferences prefs = getSharedPreferences("AuthPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAuthorized", isAuthorized);
        editor.putString("authType", currentAuthType);
        editor.putLong("lastAuthTime", System.currentTimeMillis());
        editor.apply();
    }
    
    /**
     * Removes all three keys, so readers see the defaults: false, "" and 0.
     */
    private void clearAuthStatus() {
        SharedPreferences prefs = getSharedPreferences("AuthPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("isAuthorized");
        editor.remove("authType");
        editor.remove("lastAuthTime");
        editor.apply();
    }
    
    /**
     * Takes any Context, so it can be called without this activity. Only a stored true with type
     * "shizuku" can return true; every other stored state returns false.
     */
    public static boolean checkAuthStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AuthPrefs", MODE_PRIVATE);
        boolean isAuthorized = prefs.getBoolean("isAuthorized", false);
        String authType = prefs.getString("authType", "");
        
        if (isAuthorized && "shizuku".equals(authType)) {
            long lastAuthTime = prefs.getLong("lastAuthTime", 0);
            // A 300000 ms, or five-minute, window after the last save. For example, a save 120000
            // ms ago returns true without contacting Shizuku, while one 400000 ms ago needs a live
            // ping and a permission grant.
            long cacheTime = 300000;
            
            if (System.currentTimeMillis() - lastAuthTime < cacheTime) {
                return isAuthorized;
            }
            
            try {
                // Both the live ping and the permission must succeed. Any exception counts as not
                // authorized and falls through to return false.
                if (Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        
        return false;
    }
    
    /**
     * A stored "shizuku" is returned only while the binder answers and permission is held,
     * otherwise "". Any other stored value is returned unchanged, including "" when the key is
     * missing.
     */
    public static String getAuthType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AuthPrefs", MODE_PRIVATE);
        String authType = prefs.getString("authType", "");
        
        if ("shizuku".equals(authType)) {
            try {
                if (!Shizuku.pingBinder()) return "";
                if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) {
                    return authType;
                }
            } catch (Exception ignored) {}
            return "";
        }
        
        return authType;
    }
    
    /**
     * A plain notice with a single "确定" button.
     */
    private void showSimpleMessage(String message) {
        showSimpleMessage(message, null, null);
    }
    
    /**
     * Posted to mainHandler, so it can be called from any thread once onCreate has run. The custom
     * action and a "取消" button appear only when both buttonText and listener are non-null.
     */
    private void showSimpleMessage(String message, String buttonText, View.OnClickListener listener) {
        mainHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage(message);
            if (buttonText != null && listener != null) {
                // The listener receives null as its view, so listeners passed in must not use that
                // argument.
                builder.setPositiveButton(buttonText, (dialog, which) -> listener.onClick(null));
                builder.setNegativeButton("取消", null);
            } else {
                builder.setPositiveButton("确定", null);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
            if (buttonText != null && listener != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOR_PRIMARY);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(COLOR_TEXT_SECONDARY);
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOR_PRIMARY);
            }
        });
    }

    /**
     * Posted to mainHandler, so it can be called from any thread once onCreate has created the
     * handler.
     */
    private void showToast(String message) {
        mainHandler.post(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
