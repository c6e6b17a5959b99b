/*
 * Runs the launch screen in three stages. onCreate first compares this package's signing
 * certificate with two stored constants. On a mismatch it shows a blocking card, fires a browser
 * intent after 2 s and kills the process 3 s later. Otherwise a stored consent flag decides
 * between the agreement screen and the splash; the agree button stores the flag and starts the
 * splash. The splash starts a cache preload, collapses a white panel at 1.5 s and forces
 * navigation at 5 s. The preload callback, ScaleAnimationListener (through the shared preloaded
 * and waitingJump fields) and the timeout all call goHome, whose jumped flag lets only the first
 * one navigate.
 */
package page.jm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import page.core.Api;
import page.core.Env;
import page.core.Net;

public class Start extends AppCompatActivity {

    /**
     * Delay in ms from the start of the splash until the white panel collapse begins.
     */
    private static final long ANIM_DELAY = 1500;
    /**
     * Upper bound on splash time: goHome is posted at this delay whatever the preload state, so
     * navigation still happens if preload never reports back.
     */
    private static final long MAX_DURATION = 5000;
    /**
     * Main-looper handler shared with ScaleAnimationListener. goHome and onDestroy remove every
     * pending callback on it, which cancels the animation start, the timeout and the delayed jump
     * together.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private ImageView backgroundImage;
    private View whiteBackground;
    private LinearLayout contentLayout;
    /**
     * Set once by goHome. It blocks a second navigation and makes startScaleAnimation return early
     * after the jump.
     */
    private boolean jumped = false;
    /**
     * Set by the preload callback and read by ScaleAnimationListener to decide whether to navigate
     * immediately.
     */
    boolean preloaded = false;
    /**
     * Set by ScaleAnimationListener when the animation ends before preload; the preload callback
     * then calls goHome itself.
     */
    boolean waitingJump = false;

    // 签名校验常量
    private static final String CORRECT_SIGNATURE_MD5 = "85:46:BD:C5:12:87:91:DB:A6:FC:E9:6F:40:DA:64:53";
    /**
     * Compared in full against the Base64 (NO_WRAP) encoding of the first signing certificate. A
     * match on either this or the MD5 constant passes the check.
     */
    private static final String CORRECT_SIGNATURE_BASE64 = "MIIDkjCCAnqgAwIBAgIEP5+hRjANBgkqhkiG9w0BAQsFADCBiTELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeWuieW+veecgTESMBAGA1UEBwwJ6Zic6Ziz5biCMRUwEwYDVQQKDAzkvIHkuJrmnLrmnoQxKjAoBgNVBAsMIeWkquWSjOWOv+a3seaLk+enkeaKgOaciemZkOWFrOWPuDEPMA0GA1UEAwwG5LqO5p2wMCAXDTI1MDcwNDAwNTg0MloYDzIwNTAwNjI4MDA1ODQyWjCBiTELMAkGA1UEBhMCQ04xEjAQBgNVBAgMCeWuieW+veecgTESMBAGA1UEBwwJ6Zic6Ziz5biCMRUwEwYDVQQKDAzkvIHkuJrmnLrmnoQxKjAoBgNVBAsMIeWkquWSjOWOv+a3seaLk+enkeaKgOaciemZkOWFrOWPuDEPMA0GA1UEAwwG5LqO5p2wMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArOt3LhEhotwZm47JT9tDG13XBdIaz9+xj8hfyjj96stMR33PED0FI9YOKC4gA6wxxxyhgkpkiDwk0VJjxkM97SpnEogGH1/TJ6VKcWmJUGQ7bpuuWlbyqOpJ6pdnHPL4Z5By3PzWf+Lmphnybx3oMD9MuNHfNujuku5BvlXX8+uyeoBJ4wm04pi8lR8m5NXT5EMcLkKSMKXx++eOIBDwBiVWgM4PtysPNtA4P6c5Qn+dlzIZWSQQPNZ2GOK2kX3ZnDg4MfRJb2rT/Zcmkc16yGXtoJDi1Xkfpv9qeGomWDFI8jVmiYiy94BAdAV0vOIaTLR6ipvrBKtixdtXWH9yRwIDAQABMA0GCSqGSIb3DQEBCwUAA4IBAQB2eBtRcied19FCZQjilBv087l2RxowXuBUKobwmJL7QgNnE02/6MBEEnaczAVWTsfbwlDg7RmQYir/zo4z/AXHAi7tgMccd2Kn6eATSxXqKZR3X/Z7+4FhnPof5NE67VBF4FH0rNiiYAS20Jplk90FvEliq8bb0feFPXPAYF6IBEwRN4lUuz0JpykEED/7II21wIHeE7zTIZcwByqilqpzFZHwPPX7+kmZkAafrqUzdi/ZDgt1clQSfcS2t2m14L6RFtf+cuhiZ6uYt5xO6uyT3w/n4Bw929IYSmRCI3zITuc+/BpC/JbC9fyi5s9a2+jCnRWbCjbaa0Nmvaj+uJE0";

    // 是否检测到错误签名
    private boolean signatureError = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, ahead of any window or view setup.
        Env.applyTheme(this);
        super.onCreate(savedInstanceState);

        // 首先进行签名校验
        if (!checkAppSignature()) {
            // The error screen replaces everything, and returning here skips status bar setup,
            // consent and splash, so no preload or timers are started.
            showSignatureErrorDialog();
            return;
        }

        setupStatusBar();

        // Consent is stored as user_agreed in app_prefs. A missing key reads as false, so a first
        // launch shows the agreement.
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean userAgreed = prefs.getBoolean("user_agreed", false);

        if (userAgreed) {
            startSplash();
        } else {
            showAgreementDialog();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback only runs for changes the activity declares it handles; otherwise the
        // activity is recreated and onCreate styles the bars again. Orientation decides which
        // flags setupStatusBar applies.
        setupStatusBar();
    }

    /**
     * Makes the status bar transparent and lays content out behind it with dark status icons.
     * Landscape also makes the navigation bar transparent, lays out behind it, and on API 28+
     * extends into the short-edge display cutout.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            // The window only paints the bar colours set above when it draws the system bar
            // backgrounds itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // layoutInDisplayCutoutMode exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        } else {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Accepts the package if its first certificate's uppercase-hex MD5 matches the colon-separated
     * constant, or if its Base64 form matches exactly. Missing signatures or any exception count
     * as failure, which sends onCreate to the error screen.
     */
    private boolean checkAppSignature() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return false;
            }

            // Only index 0 is compared; any further certificates are ignored.
            byte[] signatureBytes = packageInfo.signatures[0].toByteArray();
            String currentSignatureMD5 = getSignatureMD5(signatureBytes);
            String currentSignatureBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);

            // The constant is stored with colons, and removing them gives the same 32-character
            // hex form that getSignatureMD5 produces; equalsIgnoreCase also tolerates case
            // differences.
            String correctMD5WithoutColon = CORRECT_SIGNATURE_MD5.replace(":", "");
            boolean md5Match = currentSignatureMD5.equalsIgnoreCase(correctMD5WithoutColon);
            boolean base64Match = currentSignatureBase64.equals(CORRECT_SIGNATURE_BASE64);

            return md5Match || base64Match;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hex-encodes the 16-byte MD5 digest as 32 uppercase characters, two per byte. %02X formats a
     * byte as its unsigned value, so 0x0A becomes "0A" and -1 becomes "FF".
     */
    private String getSignatureMD5(byte[] signatureBytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(signatureBytes);
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02X", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Builds a full-screen black layout with a centred 300 dp white card in code: red-tinted alert
     * icon, red bold title, message. There are no buttons, so the screen only ends through the
     * timed exit or Back.
     */
    private void showSignatureErrorDialog() {
        // 创建全屏容器
        FrameLayout rootLayout = new FrameLayout(this);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setBackgroundColor(Color.BLACK); // 全屏黑色背景

        // 创建居中卡片
        LinearLayout card = new LinearLayout(this);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dpToPx(300),
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.gravity = Gravity.CENTER; // 居中
        card.setLayoutParams(cardParams);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));

        // 卡片背景
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.WHITE);
        cardBg.setCornerRadius(dpToPx(12));
        card.setBackground(cardBg);

        // 添加警告图标
        ImageView iconView = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(60), dpToPx(60)
        );
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.setMargins(0, 0, 0, dpToPx(16));
        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(android.R.drawable.ic_dialog_alert);
        iconView.setColorFilter(Color.RED);

        // 标题
        TextView titleView = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, 0, 0, dpToPx(10));
        titleView.setLayoutParams(titleParams);
        titleView.setText("当前应用可能是盗版！");
        titleView.setTextSize(18);
        titleView.setTextColor(Color.RED);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);

        // 消息
        TextView messageView = new TextView(this);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.setMargins(0, 0, 0, dpToPx(20));
        messageView.setLayoutParams(messageParams);
        messageView.setText("当前应用版本异常，可能是非官方版本。\n\n请从官方渠道下载正版应用！");
        messageView.setTextSize(14);
        messageView.setTextColor(Color.BLACK);
        messageView.setLineSpacing(dpToPx(2), 1.0f);
        messageView.setGravity(Gravity.CENTER);

        card.addView(iconView);
        card.addView(titleView);
        card.addView(messageView);

        // 不添加按钮，直接2秒后跳转

        // 将卡片添加到根布局
        rootLayout.addView(card);

        // signatureError is set once this screen is showing, so onBackPressed kills the process
        // instead of doing anything else.
        setContentView(rootLayout);
        signatureError = true;

        // 2秒后跳转到网址
        new Handler().postDelayed(() -> {
            // A failure to start the VIEW intent, such as no app able to handle it, is swallowed
            // so the timed exit below still runs.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example"));
                startActivity(browserIntent);
            } catch (Exception e) {
                // 如果跳转失败，继续退出应用
            }

            // 延迟一点时间后退出应用
            new Handler().postDelayed(() -> {
                // killProcess follows finish so the whole app process ends, 3 s after the intent
                // was sent and 5 s after the screen appeared.
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }, 3000);
        }, 2000);
    }

    /**
     * Builds the consent screen in code: a title bar, a scrolling body of headings and paragraphs,
     * and a bottom row of reject and agree buttons. Colours follow the system night mode. The
     * whole layout fades in.
     */
    private void showAgreementDialog() {
        boolean isDarkMode = isNightMode();

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        rootLayout.setBackgroundColor(isDarkMode ? 0xFF121212 : 0xFFFAF9FF);

        FrameLayout titleBar = new FrameLayout(this);
        titleBar.setBackgroundColor(isDarkMode ? 0xFF2A2A2A : 0xFF3D5167);
        int statusBarHeight = getStatusBarHeight();
        // The bar height is the status bar height plus 56 dp, and the same status bar height is
        // padded on top because the window lets content draw under the transparent status bar. For
        // example, a 72 px status bar at density 3 gives 72 + 168 = 240 px, with the title centred
        // in the lower 168.
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                statusBarHeight + dpToPx(56)
        ));
        titleBar.setPadding(0, statusBarHeight, 0, 0);

        TextView titleText = new TextView(this);
        titleText.setText("用户协议");
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setTextSize(17);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleBar.addView(titleText, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        rootLayout.addView(titleBar);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 makes the scroll area take all the height left between the title
        // bar and the button row.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        LinearLayout messageContainer = new LinearLayout(this);
        messageContainer.setOrientation(LinearLayout.VERTICAL);
        messageContainer.setPadding(dpToPx(22), dpToPx(26), dpToPx(22), dpToPx(26));
        messageContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView headerText = new TextView(this);
        headerText.setText("星帆用户协议");
        headerText.setTextSize(20);
        headerText.setTextColor(isDarkMode ? 0xFFFFFFFF : 0xFF222222);
        headerText.setTypeface(Typeface.DEFAULT_BOLD);
        messageContainer.addView(headerText);

        TextView dateText = new TextView(this);
        dateText.setText("更新日期：2026年8月31日    生效日期：2026年8月31日");
        dateText.setTextSize(12);
        dateText.setTextColor(isDarkMode ? 0xFF888888 : 0xFF999999);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dateParams.topMargin = dpToPx(8);
        dateParams.bottomMargin = dpToPx(20);
        dateText.setLayoutParams(dateParams);
        messageContainer.addView(dateText);

        addSection(messageContainer, isDarkMode, "欢迎使用星帆（以下简称“本软件”）。本软件为游戏辅助工具，为用户提供游戏配置修改、工具管理等服务。在使用本软件前，请您仔细阅读并充分理解本协议全部内容，特别是免除或者限制责任的条款。您点击“同意并继续”即视为您已阅读、理解并同意本协议的全部内容。");

        // Sections are appended in reading order. Each heading adds space above itself and each
        // paragraph a bottom margin, so the spacing comes from the helpers alone.
        addSectionTitle(messageContainer, isDarkMode, "一、协议的接受与变更");
        addSection(messageContainer, isDarkMode, "1.1 您以点击“同意并继续”或其他方式确认本协议后，本协议即在您与本软件运营方之间产生法律效力。\n1.2 我们有权根据法律法规及业务需要适时修改本协议。修改后的协议将在本软件内公布，若您继续使用本软件，即视为接受修改后的协议。");

        addSectionTitle(messageContainer, isDarkMode, "二、软件的使用");
        addSection(messageContainer, isDarkMode, "2.1 您应自行配备使用本软件所需的设备与网络，并承担相关费用。\n2.2 本软件可能包含第三方提供的服务或内容，您在使用第三方服务时应遵守第三方相关规则。");

        addSectionTitle(messageContainer, isDarkMode, "三、用户行为规范");
        addSection(messageContainer, isDarkMode, "3.1 您承诺遵守国家法律法规及游戏运营方的相关规定，不得利用本软件从事任何违法、违规活动。\n3.2 因您违规使用本软件（包括但不限于用于外挂、作弊等行为）所产生的一切后果，包括但不限于账号封禁、设备受限等，由您自行承担。");

        addSectionTitle(messageContainer, isDarkMode, "四、免责声明");
        addSection(messageContainer, isDarkMode, "4.1 本软件按“现状”及“现有”基础提供，不对软件的功能性、稳定性、适用性作出任何明示或默示的保证。\n4.2 因使用本软件产生的任何直接、间接、偶然或特殊损害，本软件运营方不承担任何责任，除非法律法规另有强制性规定。");

        addSectionTitle(messageContainer, isDarkMode, "五、隐私保护");
        addSection(messageContainer, isDarkMode, "5.1 本软件重视您的隐私保护。除为提供服务所必需外，本软件不收集、存储您的个人敏感信息。\n5.2 您在本软件中的操作记录等非敏感信息，仅用于功能运行与问题排查。");

        addSectionTitle(messageContainer, isDarkMode, "六、其他");
        addSection(messageContainer, isDarkMode, "6.1 本协议的订立、执行与解释均适用中华人民共和国法律。\n6.2 如您对本协议有任何疑问或建议，可通过本软件内的联系方式与我们取得联系。\n6.3 本协议自您点击“同意并继续”之日起生效。");

        scrollView.addView(messageContainer);
        rootLayout.addView(scrollView);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(14));
        buttonLayout.setBackgroundColor(isDarkMode ? 0xFF1E1E1E : 0xFFFFFFFF);
        // Lifts the button row above the scrolling text so content passing under it stays visually
        // separated.
        buttonLayout.setElevation(dpToPx(8));
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        Button rejectButton = new Button(this);
        LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(46)
        );
        // Both buttons have width 0 and weight 1, so they split the row equally; the 12 dp right
        // margin on reject is the gap between them.
        rejectParams.weight = 1;
        rejectParams.setMargins(0, 0, dpToPx(12), 0);
        rejectButton.setLayoutParams(rejectParams);
        rejectButton.setText("拒绝");
        rejectButton.setTextSize(15);
        rejectButton.setTextColor(0xFF3D5167);
        rejectButton.setBackground(createLightButtonBackground());
        rejectButton.setAllCaps(false);

        Button agreeButton = new Button(this);
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(46)
        );
        agreeParams.weight = 1;
        agreeButton.setLayoutParams(agreeParams);
        agreeButton.setText("同意并继续");
        agreeButton.setTextSize(15);
        agreeButton.setTextColor(0xFFFFFFFF);
        agreeButton.setBackground(createFilledButtonBackground());
        agreeButton.setAllCaps(false);

        // Exits without writing the flag, so the agreement appears again on the next launch.
        rejectButton.setOnClickListener(v -> {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        agreeButton.setOnClickListener(v -> {
            SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
            // apply writes in the background. startSplash then replaces this layout with the
            // splash inside the same activity, so no new activity is started.
            prefs.edit().putBoolean("user_agreed", true).apply();
            startSplash();
        });

        buttonLayout.addView(rejectButton);
        buttonLayout.addView(agreeButton);

        rootLayout.addView(buttonLayout);

        setContentView(rootLayout);
        // The alpha is set to 0 after setContentView so the new content begins invisible and
        // reaches full opacity over 300 ms.
        rootLayout.setAlpha(0f);
        rootLayout.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Appends a bold section heading with 16 dp above and 6 dp below, white in night mode and the
     * title bar colour otherwise.
     */
    private void addSectionTitle(LinearLayout parent, boolean isDarkMode, String title) {
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextSize(15);
        titleText.setTextColor(isDarkMode ? 0xFFFFFFFF : 0xFF3D5167);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dpToPx(16);
        params.bottomMargin = dpToPx(6);
        titleText.setLayoutParams(params);
        parent.addView(titleText);
    }

    /**
     * Appends a full-width paragraph with 3 dp of extra line spacing and an 8 dp bottom margin.
     */
    private void addSection(LinearLayout parent, boolean isDarkMode, String content) {
        TextView contentText = new TextView(this);
        contentText.setText(content);
        contentText.setTextSize(14);
        contentText.setTextColor(isDarkMode ? 0xFFB0B0B0 : 0xFF555555);
        contentText.setLineSpacing(dpToPx(3), 1.0f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dpToPx(8);
        contentText.setLayoutParams(params);
        parent.addView(contentText);
    }

    /**
     * Builds a pill-shaped light fill layered over a translucent black copy. The black layer is
     * inset 1 dp at the top and the fill 1 dp at the bottom, so a 1 dp dark strip shows below the
     * fill as a shadow. It is wrapped in a ripple with a 25% black tint and no mask, so the ripple
     * stays within the layered shape.
     */
    private android.graphics.drawable.Drawable createLightButtonBackground() {
        GradientDrawable baseShape = new GradientDrawable();
        baseShape.setShape(GradientDrawable.RECTANGLE);
        baseShape.setCornerRadius(dpToPx(24));
        baseShape.setColor(android.graphics.Color.parseColor("#F3F4F9"));

        GradientDrawable shadowShape = new GradientDrawable();
        shadowShape.setShape(GradientDrawable.RECTANGLE);
        shadowShape.setCornerRadius(dpToPx(24));
        shadowShape.setColor(android.graphics.Color.parseColor("#1A000000"));

        android.graphics.drawable.LayerDrawable layerDrawable = new android.graphics.drawable.LayerDrawable(
                new android.graphics.drawable.Drawable[]{shadowShape, baseShape});
        layerDrawable.setLayerInset(0, 0, dpToPx(1), 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, 0, dpToPx(1));

        android.content.res.ColorStateList rippleColor = android.content.res.ColorStateList
                .valueOf(android.graphics.Color.parseColor("#40000000"));
        return new android.graphics.drawable.RippleDrawable(rippleColor, layerDrawable, null);
    }

    /**
     * Same 24 dp pill in the title bar colour without the shadow layer; a translucent white ripple
     * is used so it shows on the dark fill.
     */
    private android.graphics.drawable.Drawable createFilledButtonBackground() {
        GradientDrawable baseShape = new GradientDrawable();
        baseShape.setShape(GradientDrawable.RECTANGLE);
        baseShape.setCornerRadius(dpToPx(24));
        baseShape.setColor(0xFF3D5167);

        android.content.res.ColorStateList rippleColor = android.content.res.ColorStateList
                .valueOf(android.graphics.Color.parseColor("#40FFFFFF"));
        return new android.graphics.drawable.RippleDrawable(rippleColor, baseShape, null);
    }

    /**
     * Masks uiMode down to the night bits, so only an explicit night-yes counts; undefined and
     * night-no both give the light colours.
     */
    private boolean isNightMode() {
        return (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Looks up the platform status_bar_height dimension by name. It returns 0 when the identifier
     * is not found, and the title bar then gets only its 56 dp.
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
     * Builds the splash, then starts three routes to navigation: the preload callback, the
     * animation path at ANIM_DELAY and the MAX_DURATION timeout. goHome's jumped flag lets only
     * the first of them through.
     */
    private void startSplash() {
        buildUi();

        // If preload finishes before the animation listener's delayed check, it only records
        // preloaded and the listener navigates. If it finishes after, waitingJump is already set
        // and navigation happens here.
        Api.Cache.getInstance().preloadAll(this, () -> {
            preloaded = true;
            if (waitingJump) {
                goHome();
            }
        });

        handler.postDelayed(this::startScaleAnimation, ANIM_DELAY);
        handler.postDelayed(this::goHome, MAX_DURATION);
    }

    /**
     * Stacks three full-screen layers in a FrameLayout: a remotely loaded background image, a
     * white View covering it, and a centred column of icon, title and caption. The fields root,
     * whiteBackground and contentLayout are kept for startScaleAnimation.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        backgroundImage = new ImageView(this);
        backgroundImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The white layer added next covers this image completely until the collapse animation
        // shrinks it.
        Net.getInstance(this).loadImage("https://cdn.example/qd.png", backgroundImage);

        root.addView(backgroundImage);

        whiteBackground = new View(this);
        whiteBackground.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        whiteBackground.setBackgroundColor(Color.WHITE);
        root.addView(whiteBackground);

        contentLayout = new LinearLayout(this);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);

        ImageView iconImage = new ImageView(this);
        LinearLayout.MarginLayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(100), dpToPx(100));
        iconParams.setMargins(0, 0, 0, dpToPx(20));
        iconImage.setLayoutParams(iconParams);
        iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 直接使用已有的mipmap资源
        int iIconId = getResources().getIdentifier("i", "mipmap", getPackageName());
        // getIdentifier returns 0 when this package has no mipmap named i.
        if (iIconId != 0) {
            // 创建圆角图标
            android.graphics.drawable.Drawable iconDrawable = createRoundedIcon(iIconId, dpToPx(32));
            iconImage.setImageDrawable(iconDrawable);
        } else {
            // 如果mipmap资源i不存在，使用默认图标
            iconImage.setImageDrawable(createRoundedIcon(android.R.drawable.sym_def_app_icon, dpToPx(32)));
        }

        contentLayout.addView(iconImage);

        TextView titleText = new TextView(this);
        LinearLayout.MarginLayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, dpToPx(5));
        titleText.setLayoutParams(titleParams);
        titleText.setTextSize(18);
        titleText.setTextColor(Color.BLACK);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        titleText.setShadowLayer(1, 0, 0, 0x30000000);
        // The title joins the app label with the version name, for example label Tools and version
        // 2.1 give "Tools (2.1版本)".
        titleText.setText(getAppName() + " (" + getVersionName() + "版本)");
        contentLayout.addView(titleText);

        TextView descText = new TextView(this);
        descText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        descText.setTextSize(12);
        descText.setTextColor(0xFF999999);
        descText.setText("抖音星帆 | 官方账号");

        contentLayout.addView(descText);

        root.addView(contentLayout);

        setContentView(root);
    }

    /**
     * Draws the resource into a bitmap and wraps it in a RoundedBitmapDrawable with the given
     * corner radius. Any exception returns the plain, unrounded drawable for the same resource
     * instead.
     */
    private android.graphics.drawable.Drawable createRoundedIcon(int resId, int cornerRadius) {
        try {
            android.graphics.drawable.Drawable drawable = getResources().getDrawable(resId, null);
            int size = dpToPx(96);

            // 将图标转换为bitmap
            android.graphics.Bitmap bitmap;
            // A BitmapDrawable's own bitmap is reused at its native size; the 100 dp ImageView
            // scales it with FIT_CENTER.
            if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.drawable.BitmapDrawable bitmapDrawable = (android.graphics.drawable.BitmapDrawable) drawable;
                bitmap = bitmapDrawable.getBitmap();
            } else {
                // 处理自适应图标
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        drawable instanceof android.graphics.drawable.AdaptiveIconDrawable) {
                    // Adaptive icons are drawn onto a fixed 96 dp square.
                    bitmap = android.graphics.Bitmap.createBitmap(
                            size, size, android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                    drawable.setBounds(0, 0, size, size);
                    drawable.draw(canvas);
                } else {
                    int width = drawable.getIntrinsicWidth();
                    int height = drawable.getIntrinsicHeight();
                    // Drawables with no intrinsic size, which report -1, fall back to 96 dp on
                    // that side.
                    if (width <= 0) width = size;
                    if (height <= 0) height = size;
                    bitmap = android.graphics.Bitmap.createBitmap(
                            width, height, android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                }
            }

            // 创建圆角图标
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // The radius is in bitmap pixels, so the visible rounding depends on how much the view
            // scales the bitmap.
            roundedDrawable.setCornerRadius(cornerRadius);

            return roundedDrawable;

        } catch (Exception e) {
            // 如果创建圆角图标失败，返回原始图标
            return getResources().getDrawable(resId, null);
        }
    }

    /**
     * Collapses the full-screen white layer into a bottom panel and slides the content column into
     * it, both over 500 ms with deceleration. It returns early if the UI was never built or goHome
     * has already run.
     */
    private void startScaleAnimation() {
        if (whiteBackground == null || contentLayout == null || jumped) return;

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Depends on layout having run: before the first layout pass getHeight returns 0.
        int contentHeight = contentLayout.getHeight();

        // The panel is content plus 80 dp, capped at a third of the screen, then raised to at
        // least content plus 40 dp, so the lower bound wins for tall content. For example, a 2400
        // px screen at density 3 with 700 px content gives 940, capped to 800, then raised to 820.
        int whiteAreaHeight = contentHeight + dpToPx(80);
        int maxHeight = screenHeight / 3;
        if (whiteAreaHeight > maxHeight) whiteAreaHeight = maxHeight;
        int minHeight = contentHeight + dpToPx(40);
        if (whiteAreaHeight < minHeight) whiteAreaHeight = minHeight;

        // In the example, the panel top is 2400 − 820 = 1580.
        int whiteAreaTop = screenHeight - whiteAreaHeight;

        GradientDrawable whiteDrawable = new GradientDrawable();
        whiteDrawable.setColor(Color.WHITE);
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
        // corners get the 30 dp rounding.
        whiteDrawable.setCornerRadii(new float[]{
                dpToPx(30), dpToPx(30),
                dpToPx(30), dpToPx(30),
                0, 0, 0, 0
        });
        whiteBackground.setBackground(whiteDrawable);

        // Scales Y from 1 to whiteAreaHeight/screenHeight about a pivot on the view's bottom edge,
        // so the top edge moves down while the bottom stays put. In the example the final factor
        // is 820/2400, about 0.34.
        ScaleAnimation scaleAnim = new ScaleAnimation(
                1.0f, 1.0f,
                1.0f, (float) whiteAreaHeight / screenHeight,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f
        );
        scaleAnim.setDuration(500);
        // fillAfter keeps the collapsed frame drawn after the animation ends, although the view's
        // real bounds still cover the screen.
        scaleAnim.setFillAfter(true);
        scaleAnim.setInterpolator(new DecelerateInterpolator());

        // The start position assumes contentLayout sits centred on the screen height. In the
        // example it is 1200 − 350 = 850.
        int contentOriginalY = screenHeight / 2 - contentHeight / 2;
        // The content is centred inside the panel, here 1580 + (820 − 700) / 2 = 1640. A taller
        // panel shortfall would push it up, so it is clamped to never start above the panel top.
        int contentTargetY = whiteAreaTop + (whiteAreaHeight - contentHeight) / 2;
        if (contentTargetY < whiteAreaTop) contentTargetY = whiteAreaTop;
        // If the bottom edge would pass the screen, it is pulled up to leave 10 dp.
        if (contentTargetY + contentHeight > screenHeight) {
            contentTargetY = screenHeight - contentHeight - dpToPx(10);
        }
        // This catches a bottom edge that lies within the last 10 dp but not past the screen, and
        // lifts it to leave 20 dp. In the example 1640 + 700 = 2340 is below 2370, so both checks
        // leave it unchanged.
        if (contentTargetY + contentHeight > screenHeight - dpToPx(10)) {
            contentTargetY = screenHeight - contentHeight - dpToPx(20);
        }

        // Only a vertical offset in absolute pixels, here 1640 − 850 = 790. With fillAfter the
        // content stays drawn at the target.
        TranslateAnimation translateAnim = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, contentTargetY - contentOriginalY
        );
        translateAnim.setDuration(500);
        translateAnim.setFillAfter(true);
        translateAnim.setInterpolator(new DecelerateInterpolator());

        whiteBackground.startAnimation(scaleAnim);
        contentLayout.startAnimation(translateAnim);

        // Only the scale animation's end triggers the follow-up step; the translate has the same
        // 500 ms duration and no listener.
        scaleAnim.setAnimationListener(new ScaleAnimationListener(this));
    }

    /**
     * Navigates to Home a single time: jumped turns away later calls, and clearing the handler
     * drops whichever delayed route is still pending. finish removes this screen from the back
     * stack, so Back from Home does not return here.
     */
    final void goHome() {
        if (jumped) return;
        jumped = true;

        handler.removeCallbacksAndMessages(null);

        Intent intent = new Intent(this, Home.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        // Called right after startActivity and finish, so the switch uses fade transitions.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Multiplies by the display density and truncates toward zero. For example, 56 dp at density
     * 2.75 gives 154 px and 30 dp gives 82, since 82.5 is truncated.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Falls back to a fixed label if the package manager lookup throws.
     */
    private String getAppName() {
        try {
            return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        } catch (Exception e) {
            return "工具";
        }
    }

    /**
     * Any exception while reading the package info yields "1.0".
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }

    /**
     * Back kills the process while the signature error screen or the agreement is showing. Once
     * consent is stored, Back uses the default handling, which finishes the splash; onDestroy then
     * cancels its pending callbacks.
     */
    @Override
    public void onBackPressed() {
        // 如果检测到错误签名，直接退出应用
        if (signatureError) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        boolean userAgreed = prefs.getBoolean("user_agreed", false);

        if (!userAgreed) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending animation start, timeout and delayed jump so none of them runs after
        // destruction. It covers only this handler, not the separate Handler objects created in
        // showSignatureErrorDialog.
        handler.removeCallbacksAndMessages(null);
    }
}
