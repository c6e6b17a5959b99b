/*
 * Gates entry to the app in three stages that run in order on the main thread. onCreate first
 * compares the package's first signing certificate with an embedded MD5 fingerprint and Base64
 * copy. On a mismatch it shows a warning screen, opens a browser page and kills the process.
 * Otherwise a stored preference flag picks between a consent card, whose agree button saves the
 * flag, and a splash screen built in code. The splash screen starts a background preload, waits,
 * shrinks a white panel toward the bottom while sliding the content down, then launches AiActivity
 * with a "preloaded" extra and finishes. Back presses are swallowed on these screens.
 */
package talmeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds every screen in code with no XML layout. Each screen replaces the previous one through
 * setContentView, so the views stored in fields belong to whichever screen was built last.
 */
public class qdym extends AppCompatActivity {
    /**
     * Main-thread handler created only in startAnimations. It schedules the scale animation after
     * 1.5 s and the jump 1 s after that. It stays null on the warning and consent screens, which
     * is why jumpToHomePage and onDestroy check it.
     */
    private Handler handler;
    /**
     * Set true on the UI thread after the preload thread finishes, or set directly from the
     * preload thread if that thread throws. jumpToHomePage reads it once to fill the "preloaded"
     * extra.
     */
    private boolean isHomePagePreloaded = false;
    /**
     * Created in onCreate only after the signature check passes. Its queue is cleared in
     * jumpToHomePage and onDestroy.
     */
    private Handler preloadHandler;
    /**
     * Stays null when the signature check fails, because onCreate returns before assigning it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Both are set only by showPermissionDialog. updateAgreeButtonStyle and the checkbox helpers
     * dereference them, so those helpers must run after that method has built the views.
     */
    private Button agreeButton;
    private CheckBox checkBox;

    // 主要布局
    private FrameLayout mainLayout;
    /**
     * Full-screen white layer stacked above backgroundImage. It hides the image until
     * startScaleAnimation shrinks the layer toward the bottom edge, which reveals the image above
     * it.
     */
    private View whiteBackground;
    /**
     * Centered block holding the icon and text. Its measured height drives both the panel size and
     * the slide distance in startScaleAnimation.
     */
    private LinearLayout contentLayout;
    private ImageView appIcon;
    private ImageView backgroundImage;

    /**
     * Private preferences file and the boolean key that records consent. A missing key reads as
     * false, so a first launch shows the consent card.
     */
    private static final String PREF_NAME = "app_prefs";
    private static final String KEY_AGREED = "user_agreed";

    // 正确的签名
    private static final String CORRECT_SIGNATURE_BASE64 = "MIIDkjCCAnqgAwIBAgIEP5+hRjANBgkqhkiG9w0BAQsFADCBiTELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeWuieW+veecgTESMBAGA1UEBwwJ6Zic6Ziz5biCMRUwEwYDVQQKDAzkvIHkuJrmnLrmnoQxKjAoBgNVBAsMIeWkquWSjOWOv+a3seaLk+enkeaKgOaciemZkOWFrOWPuDEPMA0GA1UEAwwG5LqO5p2wMCAXDTI1MDcwNDAwNTg0MloYDzIwNTAwNjI4MDA1ODQyWjCBiTELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeWuieW+veecgTESMBAGA1UEBwwJ6Zic6Ziz5biCMRUwEwYDVQQKDAzkvIHkuJrmnLrmnoQxKjAoBgNVBAsMIeWkquWSjOWOv+a3seaLk+enkeaKgOaciemZkOWFrOWPuDEPMA0GA1UEAwwG5LqO5p2wMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArOt3LhEhotwZm47JT9tDG13XBdIaz9+xj8hfyjj96stMR33PED0FI9YOKC4gA6wxxxyhgkpkiDwk0VJjxkM97SpnEogGH1/TJ6VKcWmJUGQ7bpuuWlbyqOpJ6pdnHPL4Z5By3PzWf+Lmphnybx3oMD9MuNHfNujuku5BvlXX8+uyeoBJ4wm04pi8lR8m5NXT5EMcLkKSMKXx++eOIBDwBiVWgM4PtysPNtA4P6c5Qn+dlzIZWSQQPNZ2GOK2kX3ZnDg4MfRJb2rT/Zcmkc16yGXtoJDi1Xkfpv9qeGomWDFI8jVmiYiy94BAdAV0vOIaTLR6ipvrBKtixdtXWH9yRwIDAQABMA0GCSqGSIb3DQEBCwUAA4IBAQB2eBtRcied19FCZQjilBv087l2RxowXuBUKobwmJL7QgNnE02/6MBEEnaczAVWTsfbwlDg7RmQYir/zo4z/AXHAi7tgMccd2Kn6eATSxXqKZR3X/Z7+4FhnPof5NE67VBF4FH0rNiiYAS20Jplk90FvEliq8bb0feFPXPAYF6IBEwRN4lUuz0JpykEED/7II21wIHeE7zTIZcwByqilqpzFZHwPPX7+kmZkAafrqUzdi/ZDgt1clQSfcS2t2m14L6RFtf+cuhiZ6uYt5xO6uyT3w/n4Bw929IYSmRCI3zITuc+/BpC/JbC9fyi5s9a2+jCnRWbCjbaa0Nmvaj+uJE0";
    /**
     * Colon-separated hex fingerprint. checkAppSignature strips the colons and compares the result
     * case-insensitively with the uppercase hex built by getSignatureMD5.
     */
    private static final String CORRECT_SIGNATURE_MD5 = "85:46:BD:C5:12:87:91:DB:A6:FC:E9:6F:40:DA:64:53";

    /**
     * Starts this activity with an explicit intent that carries no extras, so the normal
     * signature, consent and splash sequence runs.
     */
    public static void iAppJump(Context context) {
        context.startActivity(new Intent(context, qdym.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 第一步：检测应用签名 - 如果不通过直接显示错误提示
        if (!checkAppSignature()) {
            // A failed check builds the warning screen and returns at once. On this path
            // preferences, handlers and preloading are never set up.
            showSignatureErrorDialog();
            return;
        }

        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        preloadHandler = new Handler(Looper.getMainLooper());

        // Defaults to false when the key has never been written. Only an earlier tap on the agree
        // button with the box ticked skips the consent card.
        boolean isAgreed = sharedPreferences.getBoolean(KEY_AGREED, false);

        if (isAgreed) {
            // The splash and the preload run side by side: showLoadingScreen starts the animation
            // timers while preloadHomePage works on its own thread.
            showLoadingScreen();
            preloadHomePage();
        } else {
            showPermissionDialog();
        }
    }

    /**
     * 检测应用签名并返回是否通过
     */
    private boolean checkAppSignature() {
        // Reads the package's signing certificates with GET_SIGNATURES. Any exception, including a
        // missing package, is treated as a failed check.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES
            );

            // No certificate means nothing can match, so an empty or missing array fails the
            // check.
            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return false;
            }

            // Only the first certificate is compared; any further signers are ignored.
            byte[] signatureBytes = packageInfo.signatures[0].toByteArray();

            // 1. 计算并对比MD5指纹
            String currentMD5 = getSignatureMD5(signatureBytes);
            // Removing the colons turns the stored fingerprint into the same 32 hex digits that
            // getSignatureMD5 produces, and equalsIgnoreCase absorbs any difference in letter
            // case.
            String correctMD5Clean = CORRECT_SIGNATURE_MD5.replace(":", "");
            boolean md5Match = currentMD5.equalsIgnoreCase(correctMD5Clean);

            // 2. 计算并对比Base64签名
            String currentBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
            // NO_WRAP keeps the encoding on a single line, so it can be compared with the stored
            // single-line string using plain equals.
            boolean base64Match = currentBase64.equals(CORRECT_SIGNATURE_BASE64);

            // 任一匹配即通过
            boolean strongMatch = md5Match || base64Match;

            // Either comparison on its own is enough to pass.
            return strongMatch;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 计算签名的MD5指纹
     */
    private String getSignatureMD5(byte[] signatureBytes) {
        try {
            // Hashes the full certificate bytes and renders each digest byte as two uppercase hex
            // digits, so 0x05 becomes "05" and 0xBD becomes "BD". MD5's 16 bytes therefore give 32
            // characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(signatureBytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns an empty string instead of throwing when MD5 is unavailable, which leaves
            // the outcome to the Base64 comparison.
            return "";
        }
    }

    /**
     * 显示签名错误对话框 - 纯代码实现
     */
    private void showSignatureErrorDialog() {
        // 创建全屏黑色背景
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // An opaque black root fills the window, so nothing of the app shows behind the warning.
        rootLayout.setBackgroundColor(Color.BLACK);

        // 创建对话框容器
        LinearLayout dialogContainer = new LinearLayout(this);
        // Fixed 300 dp card, centered in the root by the gravity below.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                dipToPx(300),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.gravity = Gravity.CENTER;
        dialogContainer.setLayoutParams(containerParams);
        dialogContainer.setOrientation(LinearLayout.VERTICAL);
        dialogContainer.setPadding(dipToPx(20), dipToPx(20), dipToPx(20), dipToPx(20));

        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setColor(Color.WHITE);
        containerBg.setCornerRadius(dipToPx(12));
        dialogContainer.setBackground(containerBg);

        // 警告图标
        ImageView iconView = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dipToPx(60),
                dipToPx(60)
        );
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.setMargins(0, 0, 0, dipToPx(16));
        iconView.setLayoutParams(iconParams);
        // Uses the platform alert icon, tinted red by the color filter.
        iconView.setImageResource(android.R.drawable.ic_dialog_alert);
        iconView.setColorFilter(Color.RED);

        // 标题
        TextView titleView = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, 0, 0, dipToPx(10));
        titleView.setLayoutParams(titleParams);
        titleView.setText("当前应用可能是盗版！");
        titleView.setTextSize(18);
        titleView.setTextColor(Color.RED);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);

        // 消息
        TextView messageView = new TextView(this);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.setMargins(0, 0, 0, dipToPx(20));
        messageView.setLayoutParams(messageParams);
        messageView.setText("当前应用版本异常，可能是非官方版本。\n\n请从官方渠道下载正版应用！");
        messageView.setTextSize(14);
        messageView.setTextColor(Color.BLACK);
        messageView.setLineSpacing(dipToPx(2), 1);
        messageView.setGravity(Gravity.CENTER);

        dialogContainer.addView(iconView);
        dialogContainer.addView(titleView);
        dialogContainer.addView(messageView);
        rootLayout.addView(dialogContainer);
        // Shows the warning screen. The window is then marked FLAG_NOT_FOCUSABLE, so it stops
        // taking key input.
        setContentView(rootLayout);

        // 禁用系统按键
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );

        // 延迟启动浏览器
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Two seconds after the warning appears, an ACTION_VIEW intent hands the parsed
                // URI to whatever app handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://download.example"));
                startActivity(intent);

                // 延迟结束应用
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Three seconds after the browser intent, the activity finishes and its
                        // own process is killed, about five seconds after the warning first
                        // showed.
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 3000);
            }
        }, 2000);
    }

    /**
     * 禁用返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 禁用返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key here skips the default back handling on the consent and
            // splash screens.
            return true; // 消费事件，不传递给系统
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the preload on a new thread so the main thread stays free for the splash animation. The
     * image requests and AiActivity.preloadHomeData are called in that order, then an 800 ms sleep
     * passes before the flag is set.
     */
    private void preloadHomePage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    preloadNetworkImages();
                    preloadHomeData();

                    Thread.sleep(800);

                    // Posting back to the UI thread puts the flag write on the same thread that
                    // later reads it in jumpToHomePage.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isHomePagePreloaded = true;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // The flag is set on failure too, so a preload that throws is reported the
                    // same way as one that finished.
                    isHomePagePreloaded = true;
                }
            }
        }).start();
    }

    private void preloadHomeData() {
        AiActivity.preloadHomeData(this);
    }

    private void preloadNetworkImages() {
        try {
            // downloadOnly with submit asks Glide to fetch each file into its cache and returns a
            // future that is never awaited, so this method returns without waiting for the
            // downloads. The same addresses are used later by showLoadingScreen and, as a
            // fallback, by setAppIcon.
            Glide.with(this)
                    .downloadOnly()
                    .load("https://images.example/qd.png")
                    .submit();

            Glide.with(this)
                    .downloadOnly()
                    .load("https://images.example/rec/3.png")
                    .submit();

        } catch (Exception e) {
            // 忽略
        }
    }

    /**
     * Builds the consent card: a title, intro text, a scrolling list of numbered permission notes,
     * a custom checkbox row and two buttons. All of it sits in a centered white card over a
     * translucent backdrop. The agree button starts disabled and is enabled only while the box is
     * ticked.
     */
    private void showPermissionDialog() {
        // 创建根布局
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // An alpha of 0xCC is 204 of 255, about 80 percent opaque black.
        rootLayout.setBackgroundColor(0xCC000000);

        // 创建全屏容器用于居中
        FrameLayout centerContainer = new FrameLayout(this);
        centerContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 主容器
        LinearLayout container = new LinearLayout(this);
        // The width comes from getCardWidth, so the card scales with the screen but stops at a dp
        // cap.
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                getCardWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dipToPx(16), dipToPx(16), dipToPx(16), dipToPx(16));

        // 设置容器背景
        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setColor(Color.WHITE);
        containerBg.setCornerRadius(dipToPx(12));
        container.setBackground(containerBg);

        // 标题
        TextView titleView = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, 0, 0, dipToPx(12));
        titleView.setLayoutParams(titleParams);
        titleView.setText("星河权限使用说明");
        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.START);

        // 描述
        TextView descView = new TextView(this);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, 0, 0, dipToPx(12));
        descView.setLayoutParams(descParams);
        descView.setText("欢迎您使用星河，使用之前，请您仔细阅读以下权限说明，为提供完整服务，我们需要向您获取以下权限：");
        descView.setTextSize(13);
        descView.setTextColor(0xFF666666);
        descView.setLineSpacing(dipToPx(2), 1);

        // 创建ScrollView
        ScrollView scrollView = new ScrollView(this);
        // Zero height with weight 1 lets LinearLayout assign this view its height in the weight
        // pass, keeping the checkbox row and the buttons below it inside the card while the list
        // scrolls.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        scrollParams.setMargins(0, 0, 0, dipToPx(12));
        scrollView.setLayoutParams(scrollParams);
        scrollView.setVerticalScrollBarEnabled(true);

        // 滚动内容容器
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // 权限列表
        LinearLayout permissionsLayout = new LinearLayout(this);
        LinearLayout.LayoutParams permissionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        permissionsParams.setMargins(0, 0, 0, dipToPx(12));
        permissionsLayout.setLayoutParams(permissionsParams);
        permissionsLayout.setOrientation(LinearLayout.VERTICAL);

        String[] descriptions = {
                "读取/写入手机存储权限用于修改游戏的配置文件。",
                "读取已安装应用列表用于修改完成后快速启动游戏，用于识别shizuku是否已安装。",
                "读取系统识别码用于软件判断设备的激活状态，用于第三方SDK及盟统计服务。"
        };

        // Builds one row per description, numbered from 1 with i + 1, so the three strings get the
        // labels 1, 2 and 3.
        for (int i = 0; i < descriptions.length; i++) {
            // 创建权限项容器
            LinearLayout itemLayout = new LinearLayout(this);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            itemParams.setMargins(0, 0, 0, dipToPx(8));
            itemLayout.setLayoutParams(itemParams);
            itemLayout.setPadding(0, dipToPx(4), 0, dipToPx(4));

            // 数字标签
            TextView numberView = new TextView(this);
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(
                    dipToPx(20),
                    dipToPx(20)
            );
            numberParams.setMargins(0, dipToPx(2), dipToPx(8), 0);
            numberView.setLayoutParams(numberParams);
            numberView.setText(String.valueOf(i + 1));
            numberView.setTextSize(10);
            numberView.setTextColor(0xFF4CAF50);
            numberView.setGravity(Gravity.CENTER);

            // An alpha of 0x20 gives a faint green fill under a solid 1 dp green outline, drawn as
            // a circle inside the 20 dp square.
            GradientDrawable numberBg = new GradientDrawable();
            numberBg.setShape(GradientDrawable.OVAL);
            numberBg.setColor(0x204CAF50);
            numberBg.setStroke(dipToPx(1), 0xFF4CAF50);
            numberView.setBackground(numberBg);

            // 权限描述
            TextView descriptionView = new TextView(this);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Zero width with weight 1 gives the description the row's remaining width after the
            // 20 dp label and its 8 dp margin, so long text wraps.
            descriptionParams.weight = 1;
            descriptionView.setLayoutParams(descriptionParams);
            descriptionView.setText(descriptions[i]);
            descriptionView.setTextSize(12);
            descriptionView.setTextColor(0xFF666666);
            descriptionView.setLineSpacing(dipToPx(1), 1);

            itemLayout.addView(numberView);
            itemLayout.addView(descriptionView);
            permissionsLayout.addView(itemLayout);
        }

        // 添加说明文本
        TextView settingsTipView = new TextView(this);
        LinearLayout.LayoutParams settingsTipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        settingsTipParams.setMargins(0, 0, 0, dipToPx(12));
        settingsTipView.setLayoutParams(settingsTipParams);
        settingsTipView.setText("以上权限您可随时在系统设置中开启或关闭，但关闭部分权限可能导致软件无法正常提供所有服务。");
        settingsTipView.setTextSize(11);
        settingsTipView.setTextColor(0xFF999999);
        settingsTipView.setLineSpacing(dipToPx(1), 1);

        scrollContent.addView(permissionsLayout);
        scrollContent.addView(settingsTipView);
        scrollView.addView(scrollContent);

        // 协议同意区域
        LinearLayout agreementLayout = new LinearLayout(this);
        agreementLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams agreementParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        agreementParams.setMargins(0, 0, 0, dipToPx(16));
        agreementLayout.setLayoutParams(agreementParams);
        agreementLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Kept in a field so the listeners and the reminder can reach it. updateCheckBoxAppearance
        // removes its standard drawable and replaces it with a drawn square.
        checkBox = new CheckBox(this);
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
                dipToPx(20),
                dipToPx(20)
        );
        checkBoxParams.setMargins(0, 0, dipToPx(8), 0);
        checkBox.setLayoutParams(checkBoxParams);
        updateCheckBoxAppearance(checkBox, false);

        LinearLayout agreementTextLayout = new LinearLayout(this);
        agreementTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams agreementTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        agreementTextLayout.setLayoutParams(agreementTextParams);

        TextView part1 = new TextView(this);
        LinearLayout.LayoutParams part1Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        part1.setLayoutParams(part1Params);
        part1.setText("已阅读并同意");
        part1.setTextSize(12);
        part1.setTextColor(0xFF666666);

        TextView part2 = new TextView(this);
        LinearLayout.LayoutParams part2Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        part2.setLayoutParams(part2Params);
        part2.setText("《用户协议》");
        part2.setTextSize(12);
        part2.setTextColor(0xFF4CAF50);

        TextView part4 = new TextView(this);
        LinearLayout.LayoutParams part4Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        part4.setLayoutParams(part4Params);
        part4.setText("与");
        part4.setTextSize(12);
        part4.setTextColor(0xFF666666);

        TextView part5 = new TextView(this);
        LinearLayout.LayoutParams part5Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        part5.setLayoutParams(part5Params);
        part5.setText("《隐私政策》");
        part5.setTextSize(12);
        part5.setTextColor(0xFF4CAF50);

        // The two agreement links have their own click listeners. Taps on them are consumed and
        // only show a toast, without toggling the box.
        part2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(qdym.this, "打开用户协议", Toast.LENGTH_SHORT).show();
            }
        });

        part5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(qdym.this, "打开隐私政策", Toast.LENGTH_SHORT).show();
            }
        });

        agreementTextLayout.addView(part1);
        agreementTextLayout.addView(part2);
        agreementTextLayout.addView(part4);
        agreementTextLayout.addView(part5);

        // Taps on the rest of the text row toggle the box. setChecked then fires the change
        // listener below, which restyles both the box and the agree button.
        agreementTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        agreementLayout.addView(checkBox);
        agreementLayout.addView(agreementTextLayout);

        // 按钮区域
        LinearLayout buttonContainer = new LinearLayout(this);
        LinearLayout.LayoutParams buttonContainerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonContainer.setLayoutParams(buttonContainerParams);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

        // 退出按钮
        Button exitButton = new Button(this);
        LinearLayout.LayoutParams exitButtonParams = new LinearLayout.LayoutParams(
                0,
                dipToPx(42)
        );
        exitButtonParams.weight = 1;
        exitButtonParams.setMargins(0, 0, dipToPx(8), 0);
        exitButton.setLayoutParams(exitButtonParams);
        exitButton.setText("不同意，退出使用");
        exitButton.setTextSize(12);
        exitButton.setTextColor(0xFF4CAF50);

        GradientDrawable exitButtonBg = new GradientDrawable();
        exitButtonBg.setColor(Color.WHITE);
        exitButtonBg.setCornerRadius(dipToPx(6));
        exitButtonBg.setStroke(dipToPx(1), 0xFF4CAF50);
        exitButton.setBackground(exitButtonBg);

        // 同意按钮
        agreeButton = new Button(this);
        LinearLayout.LayoutParams agreeButtonParams = new LinearLayout.LayoutParams(
                0,
                dipToPx(42)
        );
        agreeButtonParams.weight = 1;
        agreeButton.setLayoutParams(agreeButtonParams);
        agreeButton.setText("同意，开始使用");
        agreeButton.setTextSize(12);
        agreeButton.setTextColor(Color.WHITE);

        GradientDrawable agreeButtonBg = new GradientDrawable();
        agreeButtonBg.setColor(0xFF4CAF50);
        agreeButtonBg.setCornerRadius(dipToPx(6));
        agreeButton.setBackground(agreeButtonBg);
        // Immediately replaces the background set just above with the grey disabled style and
        // disables the button, so the card opens with agreement not yet possible.
        updateAgreeButtonStyle(false);

        buttonContainer.addView(exitButton);
        buttonContainer.addView(agreeButton);

        // 添加到主容器
        container.addView(titleView);
        container.addView(descView);
        container.addView(scrollView);
        container.addView(agreementLayout);
        container.addView(buttonContainer);

        centerContainer.addView(container);
        rootLayout.addView(centerContainer);
        setContentView(rootLayout);

        // 按钮点击事件
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to the launcher and finishes without saving anything, so the next
                // launch shows this card again.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored only when the box is ticked. apply writes in the background,
                // and the splash and preload start right away without waiting for the write.
                if (checkBox.isChecked()) {
                    sharedPreferences.edit().putBoolean(KEY_AGREED, true).apply();

                    showLoadingScreen();
                    preloadHomePage();
                } else {
                    showAgreementReminder();
                }
            }
        });

        // Keeps the button state and the box's look in step with every change, whether it comes
        // from a tap on the box or on the text row.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAgreeButtonStyle(isChecked);
                updateCheckBoxAppearance(checkBox, isChecked);
            }
        });

        // 添加进入动画
        container.setAlpha(0f);
        // The card starts transparent at 90 percent size and animates to full opacity and full
        // size over 300 ms.
        container.setScaleX(0.9f);
        container.setScaleY(0.9f);
        container.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(300)
                .start();
    }

    /**
     * Uses 70 percent of the width in landscape, capped at 500 dp, and otherwise 85 percent,
     * capped at 350 dp. At density 3, a 1080 px wide portrait screen gives 918 px, below the 1050
     * px cap. A 2400 by 1080 landscape screen gives min(1680, 1500) = 1500 px.
     */
    private int getCardWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // A screen whose width equals its height counts as portrait.
        boolean isLandscape = screenWidth > screenHeight;

        if (isLandscape) {
            return Math.min((int)(screenWidth * 0.7), dipToPx(500));
        } else {
            return Math.min((int)(screenWidth * 0.85), dipToPx(350));
        }
    }

    /**
     * Builds a fresh background on each call. Enabled means solid green at full alpha. Disabled
     * means grey at 60 percent alpha with clicks turned off.
     */
    private void updateAgreeButtonStyle(boolean enabled) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dipToPx(6));

        if (enabled) {
            background.setColor(0xFF4CAF50);
            agreeButton.setAlpha(1.0f);
            agreeButton.setEnabled(true);
        } else {
            background.setColor(0xFFCCCCCC);
            agreeButton.setAlpha(0.6f);
            agreeButton.setEnabled(false);
        }

        agreeButton.setBackground(background);
        agreeButton.setTextColor(Color.WHITE);
    }

    private void showAgreementReminder() {
        // Shakes the checkbox 5 px to either side; these values are raw pixels, not dp. A repeat
        // count of 3 with REVERSE gives four 50 ms passes, about 200 ms in all.
        TranslateAnimation shake = new TranslateAnimation(-5, 5, 0, 0);
        shake.setDuration(50);
        shake.setInterpolator(new DecelerateInterpolator());
        shake.setRepeatCount(3);
        shake.setRepeatMode(Animation.REVERSE);

        checkBox.startAnimation(shake);

        // A red outline replaces the box's normal background until the delayed reset.
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setCornerRadius(dipToPx(2));
        border.setColor(Color.TRANSPARENT);
        border.setStroke(dipToPx(1), 0xFFFF0000);

        checkBox.setBackground(border);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 2 s the box is restyled from its current checked state, so a tick made
                // during the wait is kept.
                updateCheckBoxAppearance(checkBox, checkBox.isChecked());
            }
        }, 2000);
    }

    /**
     * Clearing the button drawable hides the platform check graphic, so only this background
     * shows. Checked draws a filled green square with a white tick glyph; unchecked draws an empty
     * square with a green outline.
     */
    private void updateCheckBoxAppearance(CheckBox checkBox, boolean checked) {
        checkBox.setButtonDrawable(null);

        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setCornerRadius(dipToPx(2));

        if (checked) {
            border.setColor(0xFF4CAF50);
            border.setStroke(dipToPx(1), 0xFF4CAF50);

            checkBox.setText("✓");
            checkBox.setTextColor(Color.WHITE);
            checkBox.setTextSize(10);
            checkBox.setGravity(Gravity.CENTER);
        } else {
            border.setColor(Color.TRANSPARENT);
            border.setStroke(dipToPx(1), 0xFF4CAF50);

            checkBox.setText("");
        }

        checkBox.setBackground(border);
    }

    /**
     * Stacks three layers in one FrameLayout: the remote image at the back, a full-screen white
     * view over it, and the centered icon and text on top. The order matters because FrameLayout
     * draws later children above earlier ones.
     */
    private void showLoadingScreen() {
        mainLayout = new FrameLayout(this);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        backgroundImage = new ImageView(this);
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        backgroundImage.setLayoutParams(bgParams);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        try {
            Glide.with(this)
                    .load("https://images.example/qd.png")
                    .into(backgroundImage);
        } catch (Exception e) {
            // The green fill is used only if starting the Glide request throws.
            backgroundImage.setBackgroundColor(0xFF4CAF50);
        }

        whiteBackground = new View(this);
        FrameLayout.LayoutParams whiteParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        whiteBackground.setLayoutParams(whiteParams);
        whiteBackground.setBackgroundColor(Color.WHITE);

        contentLayout = new LinearLayout(this);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);

        appIcon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dipToPx(100),
                dipToPx(100)
        );
        iconParams.setMargins(0, 0, 0, dipToPx(20));
        appIcon.setLayoutParams(iconParams);
        appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // appIcon must already be assigned here, because setAppIcon writes into it.
        setAppIcon();

        TextView versionText = new TextView(this);
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        versionParams.setMargins(0, 0, 0, dipToPx(5));
        versionText.setLayoutParams(versionParams);
        versionText.setTextSize(18);
        versionText.setTextColor(Color.BLACK);
        versionText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        versionText.setShadowLayer(1, 0, 0, 0x30000000);
        // Shows the app label and version name. For example, a label "App" with version 1.2.0
        // gives "App (1.2.0版本)".
        versionText.setText(getAppName() + " (" + getVersionName() + "版本)");

        TextView platformText = new TextView(this);
        LinearLayout.LayoutParams platformParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        platformText.setLayoutParams(platformParams);
        platformText.setTextSize(12);
        platformText.setTextColor(0xFF999999);
        platformText.setText("抖音星河 | 官方账号");

        contentLayout.addView(appIcon);
        contentLayout.addView(versionText);
        contentLayout.addView(platformText);

        mainLayout.addView(backgroundImage);
        mainLayout.addView(whiteBackground);
        mainLayout.addView(contentLayout);

        setContentView(mainLayout);

        // Posting through the view's queue defers the timers until the new layout is attached, so
        // the 1.5 s wait in startAnimations starts with the splash on screen.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                startAnimations();
            }
        });
    }

    private String getAppName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A labelRes of 0 means the label is not a resource. getString then throws, and the
            // catch returns the fallback name.
            return getString(packageInfo.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return "星河";
        }
    }

    private String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A null versionName is returned unchanged and would print as "null" in the splash
            // text.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0.0";
        }
    }

    private void setAppIcon() {
        try {
            Drawable appIconDrawable = getAppIcon();
            // The remote image is used only when getAppIcon returned null, which happens when its
            // package lookup failed.
            if (appIconDrawable != null) {
                appIcon.setImageDrawable(appIconDrawable);
            } else {
                try {
                    Glide.with(this)
                            .load("https://images.example/rec/3.png")
                            .into(appIcon);
                } catch (Exception e) {
                    // A transparent background leaves the icon slot empty but keeps its 100 dp
                    // size in the layout.
                    appIcon.setBackgroundColor(0x00000000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            appIcon.setBackgroundColor(0x00000000);
        }
    }

    private Drawable getAppIcon() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            return packageInfo.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void startAnimations() {
        // Created here, after the splash is shown. startScaleAnimation's end listener reuses it
        // for the jump delay.
        handler = new Handler(Looper.getMainLooper());

        // Shows the static splash for 1.5 s before the panel animation starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScaleAnimation();
            }
        }, 1500);
    }

    private void startScaleAnimation() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;

        // The height is valid only after layout; the post and the delay before this call give
        // contentLayout time to be measured.
        int contentHeight = contentLayout.getHeight();
        int bottomPadding = dipToPx(80);
        // The target panel height is content plus 80 dp, capped at a third of the screen, then
        // floored at content plus 40 dp, so the floor wins when the two conflict. Example at
        // density 3 with a 2400 px screen and 450 px of content: 450 + 240 = 690, under the 800 px
        // cap and above the 570 px floor, so 690 px is kept.
        int targetWhiteHeight = contentHeight + bottomPadding;

        int maxWhiteHeight = screenHeight / 3;
        if (targetWhiteHeight > maxWhiteHeight) {
            targetWhiteHeight = maxWhiteHeight;
        }

        if (targetWhiteHeight < contentHeight + dipToPx(40)) {
            targetWhiteHeight = contentHeight + dipToPx(40);
        }

        // Top edge of the panel once it has shrunk; in the example, 2400 - 690 = 1710.
        int whiteTop = screenHeight - targetWhiteHeight;

        GradientDrawable whiteBg = new GradientDrawable();
        whiteBg.setColor(Color.WHITE);
        // Rounds only the top-left and top-right corners by 30 dp. The bottom corners stay square
        // against the screen edge.
        whiteBg.setCornerRadii(new float[]{
                dipToPx(30), dipToPx(30),
                dipToPx(30), dipToPx(30),
                0, 0, 0, 0
        });
        whiteBackground.setBackground(whiteBg);

        // Keeps X at full size and scales Y from 1 to targetWhiteHeight / screenHeight around a
        // pivot at the view's bottom, so the panel shrinks down toward the bottom edge. In the
        // example, 690 / 2400 gives 0.2875.
        ScaleAnimation whiteScaleAnimation = new ScaleAnimation(
                1.0f, 1.0f,
                1.0f, (float)targetWhiteHeight / screenHeight,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f
        );
        whiteScaleAnimation.setDuration(500);
        // FillAfter keeps the shrunken look after the animation ends, because a view animation
        // does not change the view's real bounds.
        whiteScaleAnimation.setFillAfter(true);
        whiteScaleAnimation.setInterpolator(new DecelerateInterpolator());

        // 内容当前（居中时）的顶部位置
        int originalTop = screenHeight / 2 - contentHeight / 2;
        // 内容在白色区域内居中时的顶部位置
        int centeredTop = (targetWhiteHeight - contentHeight) / 2 + whiteTop;

        // The content goes to its centered spot inside the panel unless that spot is above the
        // panel top. In the example, originalTop = 1200 - 225 = 975 and centeredTop = 120 + 1710 =
        // 1830, so adjustedTop = 1830.
        int adjustedTop = whiteTop;
        if (centeredTop >= adjustedTop) {
            adjustedTop = centeredTop;
        }

        // Two guards pull the content back inside the screen. Overflowing the bottom moves it to
        // 10 dp above the edge, and ending within 10 dp of the bottom moves it to 20 dp above. In
        // the example, 1830 + 450 = 2280 stays clear of both limits.
        if (adjustedTop + contentHeight > screenHeight) {
            adjustedTop = screenHeight - contentHeight - dipToPx(10);
        }

        if (adjustedTop + contentHeight > screenHeight - dipToPx(10)) {
            adjustedTop = screenHeight - contentHeight - dipToPx(20);
        }

        // Shift measured from the centered start; in the example, 1830 - 975 = 855 px down.
        int finalTranslateY = adjustedTop - originalTop;

        TranslateAnimation contentTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, finalTranslateY
        );
        contentTranslateAnimation.setDuration(500);
        contentTranslateAnimation.setFillAfter(true);
        contentTranslateAnimation.setInterpolator(new DecelerateInterpolator());

        // Both animations start together with the same 500 ms duration and interpolator, so the
        // panel and the content move in step.
        whiteBackground.startAnimation(whiteScaleAnimation);
        contentLayout.startAnimation(contentTranslateAnimation);

        whiteScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // One second after the panel finishes shrinking, the splash hands off to the home
                // activity. With the earlier 1.5 s wait, that is about 3 s after the splash
                // appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jumpToHomePage();
                    }
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Empty override, so a back event that reaches this method does nothing.
     */
    @Override
    public void onBackPressed() {
        // 禁用返回键
    }

    private void jumpToHomePage() {
        // Clearing both handlers first drops any timer still queued, so no delayed work runs after
        // the activity finishes.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (preloadHandler != null) {
            preloadHandler.removeCallbacksAndMessages(null);
        }

        Intent intent = new Intent(this, AiActivity.class);

        // The extra copies isHomePagePreloaded at this moment; if the preload thread is still
        // running, the extra is false.
        if (isHomePagePreloaded) {
            intent.putExtra("preloaded", true);
        } else {
            intent.putExtra("preloaded", false);
        }

        startActivity(intent);
        finish();

        // Called right after startActivity and finish, so the fade replaces the default window
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, 20 dp gives
     * 55.5, which becomes 55.
     */
    private int dipToPx(float dip) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    @Override
    protected void onDestroy() {
        // Drops queued handler work so no delayed scale or jump runs against a destroyed activity.
        // The null checks cover the warning path, where neither handler is created.
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (preloadHandler != null) {
            preloadHandler.removeCallbacksAndMessages(null);
        }
    }
}
