/*
 * Builds the settings page in code and keeps its switches in step with the Shizuku, VPN and
 * notification permissions. build creates a title bar and four card sections from row helpers, all
 * colored from fields that initThemeColors fills for the current night mode. The Shizuku flow goes
 * through startAuth, a 15 s AuthTimeoutTask and a ShizukuAuthCallback; these share isAuthorized,
 * isDestroyed and shizukuSwitch and call back into updateSwitchState or checkAndUpdateAuthStatus.
 * Status checks, timeouts and background results are posted on the inherited mainHandler, and the
 * user-folder scan runs shell commands through ShizukuHelper on worker threads.
 */
package page.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import page.core.Api;
import page.core.Duihuakuang;
import page.core.Env;
import page.core.PageBase;
import page.core.ShizukuHelper;
import page.fov.FovVpn;
import page.jm.Home;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Uses activity, mainHandler, dpToPx, getStatusBarHeight, cardBgColor and titleBarColor from
 * PageBase. Posted work is removed only when onDestroy is called, and the auth timeout only when
 * onPause or onDestroy is called.
 */
public class Shezhi extends PageBase {

    /**
     * Request code that startAuth hands to ShizukuHelper.requestPermission.
     */
    private static final int REQUEST_CODE_SHIZUKU = 100;

    /**
     * Request code for the system VPN consent screen; its result comes back to the activity under
     * this code.
     */
    public static final int REQ_VPN_PERMISSION = 23073;

    /**
     * Request code for the runtime POST_NOTIFICATIONS request on API 33 and later; the answer
     * reaches the activity under this code.
     */
    public static final int REQ_NOTIFICATION_PERMISSION = 23074;

    /**
     * Besides the title bar, the light color is reused by initThemeColors as the light primary,
     * icon, positive-button and switch color.
     */
    private static final int TITLE_BAR_COLOR_LIGHT = Color.parseColor("#FF3D5167");
    private static final int TITLE_BAR_COLOR_DARK = Color.parseColor("#FF2A2A2A");

    Switch shizukuSwitch;
    private Switch vpnSwitch;
    private Switch notificationSwitch;
    /**
     * True only while updatePermissionSwitches writes the VPN and notification switches. During
     * that time their listeners return early instead of requesting the permission again.
     */
    private boolean updatingPermissionSwitches = false;
    /**
     * Cached Shizuku state, meaning the service is running and permission is granted.
     * updateSwitchState, checkAndUpdateAuthStatus and ShizukuAuthCallback write it; startAuth, the
     * multi-user row and AuthTimeoutTask read it.
     */
    boolean isAuthorized = false;
    /**
     * The pending 15 s timeout from startAuthWithTimeout, or null after cancelAuthTimeout has
     * removed it.
     */
    private Runnable authTimeoutRunnable;
    /**
     * This view and the two update-row views are null until build creates their rows.
     * updateMultiUserDisplay and updateUpdateItemUi check for null first.
     */
    private TextView multiUserStatusText;
    private TextView updateItemSubtitle;
    private View updateItemBadge;
    /**
     * Set by onDestroy. Callbacks, posted checks and the dialog helpers test it and stop, so
     * nothing touches a finished page.
     */
    boolean isDestroyed = false;

    /**
     * Package whose launcher intent openShizukuApp starts.
     */
    private static final String SHIZUKU_PACKAGE = "moe.shizuku.privileged.api";

    /**
     * Page opened from the not-running dialog; the download button opens the next constant.
     */
    private static final String SHIZUKU_GUIDE_URL = "https://help.example/index.php/archives/15.html";
    private static final String SHIZUKU_DOWNLOAD_URL = "https://help.example/index.php/archives/15.html";

    /**
     * This and the other theme color fields are filled by initThemeColors, once on construction
     * and again at the start of each build.
     */
    private int primaryColor;
    private int subTextColor;
    private int backgroundColor;

    private int switchTrackOffColor;
    private int dialogBgColor;
    private int textColor;
    private int iconColor;

    private int dialogPositiveButtonColor;
    private int selectedBgColor;
    private int shizukuThumbColor;

    private int shizukuTrackOnColor;

    public Shezhi(Activity activity) {
        super(activity);
        initThemeColors();
    }

    /**
     * Picks every color from the night bit of the current configuration. It also writes the
     * inherited cardBgColor and titleBarColor, which createCardContainer, createTitleBar and
     * createRippleBackground read.
     */
    private void initThemeColors() {
        Configuration config = activity.getResources().getConfiguration();
        // The mask keeps only the night field of uiMode, so the type bits do not affect the
        // comparison. Both NIGHT_NO and NIGHT_UNDEFINED fall to the light palette.
        int mode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = (mode == Configuration.UI_MODE_NIGHT_YES);

        if (isDark) {

            primaryColor = Color.WHITE;
            subTextColor = Color.parseColor("#B0B0B0");
            cardBgColor = Color.parseColor("#2A2A2A");
            backgroundColor = Color.parseColor("#121212");
            switchTrackOffColor = Color.parseColor("#888888");
            dialogBgColor = Color.parseColor("#2A2A2A");
            textColor = Color.WHITE;
            iconColor = Color.WHITE;

            titleBarColor = TITLE_BAR_COLOR_DARK;

            dialogPositiveButtonColor = Color.WHITE;

            // An alpha of 0x33 is 51 of 255, so the selected dialog row gets about 20 percent
            // white behind it.
            selectedBgColor = 0x33FFFFFF;

            shizukuThumbColor = Color.parseColor("#4CAF50");
            shizukuTrackOnColor = Color.parseColor("#4CAF50");
        } else {

            primaryColor = TITLE_BAR_COLOR_LIGHT;
            subTextColor = Color.parseColor("#757575");
            cardBgColor = Color.parseColor("#F2F3F8"); 
            backgroundColor = Color.parseColor("#FAF9FF");
            switchTrackOffColor = Color.parseColor("#BDBDBD");
            dialogBgColor = Color.WHITE;
            textColor = Color.BLACK;
            iconColor = TITLE_BAR_COLOR_LIGHT;

            titleBarColor = TITLE_BAR_COLOR_LIGHT;

            dialogPositiveButtonColor = TITLE_BAR_COLOR_LIGHT;

            // Keeps the light title bar RGB and puts the same 0x33 alpha on it: 0x33000000 |
            // 0x003D5167 gives 0x333D5167, a faint tint of the title color.
            selectedBgColor = 0x33000000 | (TITLE_BAR_COLOR_LIGHT & 0x00FFFFFF);

            shizukuThumbColor = TITLE_BAR_COLOR_LIGHT;
            shizukuTrackOnColor = TITLE_BAR_COLOR_LIGHT;
        }
    }

    /**
     * Asks a Shizuku shell whether /storage/emulated/<userId>/Android is a directory. The shell
     * prints yes or no, and only a first line of exactly yes counts; any exception gives false.
     * For userId 10 the test runs on /storage/emulated/10/Android. The call blocks on the process,
     * which is why getAvailableUsers calls it from a worker thread.
     */
    private boolean isValidUserDirectory(String userId) {
        try {
            Process process = ShizukuHelper.newProcess(
                new String[]{"sh", "-c", "test -d /storage/emulated/" + userId + "/Android && echo yes || echo no"}, null, null);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Returns null when the shell writes nothing, which also leads to false.
            String result = reader.readLine();
            process.waitFor();
            reader.close();
            return "yes".equals(result);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public View createTitleBar(String title, View.OnClickListener backListener) {
        LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int statusBarHeight = getStatusBarHeight();
        titleBar.setPadding(dpToPx(16), statusBarHeight + dpToPx(12), dpToPx(16), dpToPx(12));
        titleBar.setBackgroundColor(titleBarColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout backBtn = new FrameLayout(activity);
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
        backBtn.setLayoutParams(backLp);
        // The 40dp frame takes the clicks, not the 18dp arrow inside it, which gives a larger
        // touch target.
        backBtn.setOnClickListener(backListener);

        ImageView backImg = new ImageView(activity);
        backImg.setImageDrawable(getBackArrowDrawable(Color.WHITE));
        FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(dpToPx(18), dpToPx(18));
        imgLp.gravity = Gravity.CENTER;
        backImg.setLayoutParams(imgLp);
        backBtn.addView(backImg);

        TextView titleText = new TextView(activity);
        titleText.setText(title);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18);
        titleText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textLp.leftMargin = dpToPx(8);
        titleText.setLayoutParams(textLp);

        // Empty placeholder on the right keeps the title centered against the back button
        View rightView = new View(activity);
        rightView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));

        titleBar.addView(backBtn);
        titleBar.addView(titleText);
        titleBar.addView(rightView);

        return titleBar;
    }

    /**
     * Builds the whole page on each call and reassigns the switch and status-view fields to the
     * new views. Colors are read again first, so a changed night mode shows on rebuild.
     */
    public View build(View.OnClickListener backListener) {
        initThemeColors();

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(backgroundColor);

        root.addView(createTitleBar("软件设置", backListener));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));

        // Each section is a tinted icon title followed by a rounded card. The second argument is a
        // drawable resource name looked up by getTintedDrawable.
        content.addView(createSectionTitle("权限管理", "qxgl"));
        LinearLayout authCard = createCardContainer();
        authCard.addView(createShizukuSwitchItem());
        content.addView(authCard);

        content.addView(createSectionTitle("VPN与通知", "homezt"));
        LinearLayout vpnNotificationCard = createCardContainer();
        vpnNotificationCard.addView(createVpnSwitchItem());
        vpnNotificationCard.addView(createNotificationSwitchItem());
        content.addView(vpnNotificationCard);

        content.addView(createSectionTitle("自定义", "zdy"));
        LinearLayout customCard = createCardContainer();
        customCard.addView(createMultiUserItem());
        customCard.addView(createDarkModeItem());
        content.addView(customCard);

        content.addView(createSectionTitle("其他", "homesz"));
        LinearLayout otherCard = createCardContainer();
        otherCard.addView(createUpdateItem());
        // The cache row runs clearAppCache, which does its deletion on a worker thread.
        otherCard.addView(createActionItem("清理缓存", "清除应用文件与临时缓存", "homeql", v -> clearAppCache()));
        content.addView(otherCard);

        // fillViewport stretches short content to the viewport height, so the page background
        // covers the rest.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(backgroundColor);
        scrollView.addView(content);

        // Zero height with weight 1 gives the scroll view all the height left under the title bar.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // The first Shizuku check runs 300 ms later on mainHandler. onResume replaces this post and
        // onDestroy drops it. The VPN and notification switches exist by now and are synced at once.
        mainHandler.postDelayed(authStatusCheck, 300);
        updatePermissionSwitches();

        return root;
    }

    /**
     * Icon and label both use primaryColor; a missing icon becomes the gray placeholder, tinted
     * the same color.
     */
    private LinearLayout createSectionTitle(String title, String iconName) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(0, dpToPx(16), 0, dpToPx(8));

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(getTintedDrawable(iconName, primaryColor));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18));
        iconLp.rightMargin = dpToPx(6);
        icon.setLayoutParams(iconLp);
        container.addView(icon);

        TextView text = new TextView(activity);
        text.setText(title);
        text.setTextColor(primaryColor);
        text.setTextSize(15);
        text.setTypeface(null, Typeface.BOLD);
        container.addView(text);

        return container;
    }

    /**
     * A 12dp rounded card in the inherited cardBgColor; rows stack vertically inside it.
     */
    private LinearLayout createCardContainer() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(12));
        bg.setColor(cardBgColor);
        card.setBackground(bg);

        card.setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(4));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        card.setLayoutParams(cardLp);
        return card;
    }

    /**
     * Builds the Shizuku row by hand rather than through createSwitchRow, because it keeps the
     * icon's own colors via getOriginalDrawable. It also stores the switch and its listener in
     * fields that ShizukuAuthCallback reuses.
     */
    private View createShizukuSwitchItem() {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(0, dpToPx(12), 0, dpToPx(12));

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(getOriginalDrawable("shizuku"));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        iconLp.rightMargin = dpToPx(10);
        icon.setLayoutParams(iconLp);
        topRow.addView(icon);

        LinearLayout textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textContainerLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textContainer.setLayoutParams(textContainerLp);

        TextView title = new TextView(activity);
        title.setText("Shizuku权限");
        title.setTextColor(primaryColor);
        title.setTextSize(16);
        textContainer.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText("用于文件操作的必备权限");
        subtitle.setTextColor(subTextColor);
        subtitle.setTextSize(12);
        subtitle.setPadding(0, dpToPx(2), 0, 0);
        textContainer.addView(subtitle);

        topRow.addView(textContainer);

        shizukuSwitch = new Switch(activity);

        // Both thumb states share one color, so only the track shows the checked state: the on
        // color versus switchTrackOffColor.
        int[][] thumbStates = new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
        int[] thumbColors = new int[]{shizukuThumbColor, shizukuThumbColor};
        ColorStateList thumbTint = new ColorStateList(thumbStates, thumbColors);
        shizukuSwitch.setThumbTintList(thumbTint);

        int[][] trackStates = new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_checked}};
        int[] trackColors = new int[]{shizukuTrackOnColor, switchTrackOffColor};
        ColorStateList trackTint = new ColorStateList(trackStates, trackColors);
        shizukuSwitch.setTrackTintList(trackTint);

        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchLp.leftMargin = dpToPx(8);
        shizukuSwitch.setLayoutParams(switchLp);

        // Kept in a field so that code setting the switch can detach the listener and put it back.
        // A programmatic setChecked then does not start authorization or show the revoke toast.
        shizukuCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isDestroyed) return;
                if (isChecked) {
                    // Checking starts the permission request. The switch stays checked until a
                    // callback result or updateSwitchState sets it again.
                    startAuth();
                } else {
                    // Permission can only be revoked inside the Shizuku app itself
                    Toast.makeText(activity, "Shizuku 授权无法在此关闭，请前往 Shizuku 应用管理权限", Toast.LENGTH_LONG).show();
                    // Restores the switch from the helper's real state, which turns it back on
                    // while access is still granted.
                    updateSwitchState();
                }
            }
        };
        shizukuSwitch.setOnCheckedChangeListener(shizukuCheckedListener);

        // Syncs the initial checked state. This works only because shizukuSwitch is assigned
        // above, since updateSwitchState does nothing while it is null.
        updateSwitchState();

        topRow.addView(shizukuSwitch);

        item.addView(topRow);
        return item;
    }

    /**
     * Package-private so ShizukuAuthCallback can reattach it after setting the switch.
     */
    CompoundButton.OnCheckedChangeListener shizukuCheckedListener;

    /**
     * One fixed instance, so that build and onResume post the same object and removeCallbacks can
     * find that post again.
     */
    private final Runnable authStatusCheck = this::checkAndUpdateAuthStatus;

    /**
     * Assigns vpnSwitch inside the call. Checking asks for VPN consent; unchecking resets the
     * switch to the real state and opens the system VPN settings.
     */
    private View createVpnSwitchItem() {
        return createSwitchRow("VPN权限", "允许软件创建本地 VPN（进阶版广角必需）", "homezt", vpnSwitch = createSwitchView(),
                (buttonView, isChecked) -> {
                    if (updatingPermissionSwitches) return;
                    if (isChecked) {
                        requestVpnPermission();
                    } else {
                        updatePermissionSwitches();
                        openVpnSettings();
                    }
                });
    }

    /**
     * Both directions go to requestNotificationPermission, which resets the switch and then either
     * asks at runtime or opens the settings.
     */
    private View createNotificationSwitchItem() {
        return createSwitchRow("通知权限", "后台运行时显示常驻通知", "homesz", notificationSwitch = createSwitchView(),
                (buttonView, isChecked) -> {
                    if (updatingPermissionSwitches) return;
                    requestNotificationPermission(isChecked);
                });
    }

    /**
     * Uses the same tinting as the Shizuku switch, built from the current theme fields.
     */
    private Switch createSwitchView() {
        Switch sw = new Switch(activity);
        int[][] thumbStates = new int[][]{ {android.R.attr.state_checked}, {-android.R.attr.state_checked} };
        int[] thumbColors = new int[]{ shizukuThumbColor, shizukuThumbColor };
        sw.setThumbTintList(new ColorStateList(thumbStates, thumbColors));
        sw.setTrackTintList(new ColorStateList(thumbStates, new int[]{ shizukuTrackOnColor, switchTrackOffColor }));
        return sw;
    }

    /**
     * Shared row layout for the VPN and notification items: a tinted icon, a title and subtitle,
     * and the given switch on the right with the listener attached.
     */
    private LinearLayout createSwitchRow(String title, String subtitleText, String iconName, Switch sw,
                                         CompoundButton.OnCheckedChangeListener listener) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(0, dpToPx(12), 0, dpToPx(12));

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(getTintedDrawable(iconName, iconColor));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        iconLp.rightMargin = dpToPx(10);
        icon.setLayoutParams(iconLp);
        topRow.addView(icon);

        LinearLayout textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textContainerLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textContainer.setLayoutParams(textContainerLp);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(primaryColor);
        titleView.setTextSize(16);
        textContainer.addView(titleView);

        TextView subtitle = new TextView(activity);
        subtitle.setText(subtitleText);
        subtitle.setTextColor(subTextColor);
        subtitle.setTextSize(12);
        subtitle.setPadding(0, dpToPx(2), 0, 0);
        textContainer.addView(subtitle);

        topRow.addView(textContainer);

        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchLp.leftMargin = dpToPx(8);
        sw.setLayoutParams(switchLp);
        sw.setOnCheckedChangeListener(listener);
        topRow.addView(sw);

        item.addView(topRow);
        return item;
    }

    /**
     * Reads the real VPN and notification state and writes it into both switches. It runs after
     * every request and on resume, so a switch shows a permission only once the system reports it.
     */
    private void updatePermissionSwitches() {
        if (isDestroyed) return;
        // Guards the switch listeners against reacting to programmatic changes
        updatingPermissionSwitches = true;
        if (vpnSwitch != null) vpnSwitch.setChecked(FovVpn.hasVpnPermission(activity));
        if (notificationSwitch != null) notificationSwitch.setChecked(notificationsEnabled());
        updatingPermissionSwitches = false;
    }

    /**
     * Delegates to FovVpn.notificationsAvailable, the same check the switch sync uses.
     */
    private boolean notificationsEnabled() {
        return FovVpn.notificationsAvailable(activity);
    }

    /**
     * Asks for VPN consent only when FovVpn reports none; the result arrives in the activity under
     * REQ_VPN_PERMISSION.
     */
    private void requestVpnPermission() {
        if (FovVpn.hasVpnPermission(activity)) {
            updatePermissionSwitches();
            return;
        }
        try {
            // VpnService.prepare returns null when the app is already prepared, and otherwise
            // returns an Intent for the consent screen.
            Intent intent = VpnService.prepare(activity);
            if (intent == null) {
                updatePermissionSwitches();
                return;
            } else {
                activity.startActivityForResult(intent, REQ_VPN_PERMISSION);
            }
        } catch (Throwable t) {
            Toast.makeText(activity, "无法打开 VPN 授权，请到系统设置中操作", Toast.LENGTH_SHORT).show();
            openVpnSettings();
        }
        // Runs right after the consent screen is launched, so the switch still shows the ungranted
        // state until onResume syncs it.
        updatePermissionSwitches();
    }

    /**
     * Asks at runtime only when enabling, on API 33 or later, with a target of 33 or later, and
     * without POST_NOTIFICATIONS granted. Every other case, including disabling, shows a hint
     * toast and opens the notification settings.
     */
    private void requestNotificationPermission(boolean enable) {
        if (enable) {
            if (Build.VERSION.SDK_INT >= 33
                    && activity.getApplicationInfo().targetSdkVersion >= 33
                    && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Resetting first keeps the switch off while the system permission dialog is open.
                updatePermissionSwitches();
                activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQ_NOTIFICATION_PERMISSION);
                return;
            }
        }
        updatePermissionSwitches();
        Toast.makeText(activity, enable ? "请在系统设置中允许通知" : "可在系统设置中关闭通知", Toast.LENGTH_SHORT).show();
        openNotificationSettings();
    }

    private void openVpnSettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
        } catch (Throwable ignored) {
            openAppDetails();
        }
    }

    /**
     * On API 26 and later it opens the VPN channel's own page when that channel is blocked, and
     * otherwise the app's notification page. Older releases open the app details screen, and any
     * failure falls back to openAppDetails.
     */
    private void openNotificationSettings() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
                // A null NotificationManager, or a channel that has not been created yet, leads to
                // the app-level page.
                NotificationChannel channel = nm == null ? null : nm.getNotificationChannel("fov_wide_vpn");
                // A blocked VPN channel has to be re-enabled on its own settings page
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    activity.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "fov_wide_vpn"));
                    return;
                }
                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
            } else {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
            }
        } catch (Throwable ignored) {
            openAppDetails();
        }
    }

    /**
     * Last fallback for both settings helpers; if even the details screen cannot start, only a
     * toast appears.
     */
    private void openAppDetails() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable ignored) {
            Toast.makeText(activity, "无法打开系统设置", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Starts a Shizuku permission request unless access is already cached. If the service is not
     * running, it shows the help dialog and resets the switch instead.
     */
    private void startAuth() {
        if (isAuthorized) {
            Toast.makeText(activity, "已授权", Toast.LENGTH_SHORT).show();
            return;
        }

        ShizukuHelper instance = ShizukuHelper.getInstance(activity);

        if (!instance.isServiceRunning()) {
            showShizukuNotInstalledDialog();
            updateSwitchState();
            return;
        }

        // The timeout is posted before the request so that every ShizukuAuthCallback path can
        // cancel it.
        startAuthWithTimeout();

        instance.requestPermission(activity, REQUEST_CODE_SHIZUKU, new ShizukuAuthCallback(this));
    }

    /**
     * Posts an AuthTimeoutTask 15000 ms, or 15 s, ahead; unless a callback cancels it first, it
     * shows the timeout notice.
     */
    private void startAuthWithTimeout() {
        authTimeoutRunnable = new AuthTimeoutTask(this);
        mainHandler.postDelayed(authTimeoutRunnable, 15000);
    }

    /**
     * Removes the pending timeout and clears the field; a second call does nothing.
     */
    final void cancelAuthTimeout() {
        if (authTimeoutRunnable != null) {
            mainHandler.removeCallbacks(authTimeoutRunnable);
            authTimeoutRunnable = null;
        }
    }

    /**
     * Refreshes ShizukuHelper, caches running-and-granted in isAuthorized, and writes that to the
     * switch with the listener detached. It returns early when the page is destroyed or before the
     * switch exists, leaving isAuthorized unchanged.
     */
    final void updateSwitchState() {
        if (isDestroyed || shizukuSwitch == null) return;

        ShizukuHelper instance = ShizukuHelper.getInstance(activity);
        instance.checkAndUpdateStatus();

        isAuthorized = instance.isServiceRunning() && instance.isPermissionGranted();

        // Detaching stops setChecked(true) from calling startAuth and setChecked(false) from
        // showing the revoke toast.
        shizukuSwitch.setOnCheckedChangeListener(null);
        shizukuSwitch.setChecked(isAuthorized);
        shizukuSwitch.setOnCheckedChangeListener(shizukuCheckedListener);
    }

    /**
     * Runs the same query as updateSwitchState but still updates isAuthorized when the switch is
     * null. It is the body of authStatusCheck and of the delayed recheck after a grant.
     */
    final void checkAndUpdateAuthStatus() {
        if (isDestroyed) return;

        ShizukuHelper instance = ShizukuHelper.getInstance(activity);
        instance.checkAndUpdateStatus();

        boolean hasShizuku = instance.isServiceRunning() && instance.isPermissionGranted();

        if (shizukuSwitch != null) {
            shizukuSwitch.setOnCheckedChangeListener(null);
            shizukuSwitch.setChecked(hasShizuku);
            shizukuSwitch.setOnCheckedChangeListener(shizukuCheckedListener);
        }

        isAuthorized = hasShizuku;
    }

    /**
     * Tappable row showing the current user id. A tap scans the user folders only when Shizuku is
     * authorized, then routes the result through DebugUserListCallback into showDebugUsersDialog.
     */
    private View createMultiUserItem() {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(0, dpToPx(12), 0, dpToPx(12));
        item.setClickable(true);
        item.setFocusable(true);
        item.setBackground(createRippleBackground());
        item.setOnClickListener(v -> {
            // The scan needs Shizuku shell access, so the cached flag gates it.
            if (!isAuthorized) {
                Toast.makeText(activity, "请先授权 Shizuku", Toast.LENGTH_SHORT).show();
                return;
            }
            getAvailableUsers(new DebugUserListCallback(this));
        });

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);
        Drawable drawable = getTintedDrawable("dyh", iconColor);
        icon.setImageDrawable(drawable);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        iconLp.rightMargin = dpToPx(10);
        icon.setLayoutParams(iconLp);
        topRow.addView(icon);

        LinearLayout textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textContainerLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textContainer.setLayoutParams(textContainerLp);

        TextView title = new TextView(activity);
        title.setText("多用户适配");
        title.setTextColor(primaryColor);
        title.setTextSize(16);
        textContainer.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText("适配多个用户或双开应用");
        subtitle.setTextColor(subTextColor);
        subtitle.setTextSize(12);
        subtitle.setPadding(0, dpToPx(2), 0, 0);
        textContainer.addView(subtitle);

        multiUserStatusText = new TextView(activity);
        multiUserStatusText.setTextSize(14);
        multiUserStatusText.setTextColor(primaryColor);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.leftMargin = dpToPx(8);
        multiUserStatusText.setLayoutParams(statusLp);
        // Fills the status text now; onResume, refreshUi and the user dialog refresh it later.
        updateMultiUserDisplay();

        topRow.addView(textContainer);
        topRow.addView(multiUserStatusText);
        item.addView(topRow);
        return item;
    }

    /**
     * The subtitle reads the mode description when the row is built and stays fixed until the page
     * is built again.
     */
    private View createDarkModeItem() {
        return createActionItem("深色模式", "当前：" + Env.getModeDescription(activity), "ss",
            v -> showDarkModeDialog());
    }

    /**
     * Update row whose tap runs Home's manual check, so it works only when the host activity is
     * Home.
     */
    private View createUpdateItem() {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(0, dpToPx(12), 0, dpToPx(12));
        item.setOnClickListener(v -> {
            if (activity instanceof Home) {
                ((Home) activity).performManualUpdateCheck();
            } else {
                Toast.makeText(activity, "请返回首页后重试", Toast.LENGTH_SHORT).show();
            }
        });
        item.setBackground(createRippleBackground());
        item.setClickable(true);
        item.setFocusable(true);

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);
        Drawable drawable = getTintedDrawable("homegg", iconColor);
        icon.setImageDrawable(drawable);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        iconLp.rightMargin = dpToPx(10);
        icon.setLayoutParams(iconLp);
        topRow.addView(icon);

        LinearLayout textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textContainerLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textContainer.setLayoutParams(textContainerLp);

        TextView title = new TextView(activity);
        title.setText("检查更新");
        title.setTextColor(primaryColor);
        title.setTextSize(16);
        textContainer.addView(title);

        updateItemSubtitle = new TextView(activity);
        // The fixed suffix after the version name is shared with updateUpdateItemUi.
        updateItemSubtitle.setText("当前版本 " + getVersionName() + " (261002a)");
        updateItemSubtitle.setTextColor(subTextColor);
        updateItemSubtitle.setTextSize(12);
        updateItemSubtitle.setPadding(0, dpToPx(2), 0, 0);
        textContainer.addView(updateItemSubtitle);

        topRow.addView(textContainer);

        // Red dot shown when a newer version is available
        updateItemBadge = new View(activity);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.parseColor("#EF5350"));
        updateItemBadge.setBackground(dot);
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8));
        badgeLp.leftMargin = dpToPx(10);
        updateItemBadge.setLayoutParams(badgeLp);
        // Hidden until updateUpdateItemUi sees an available update.
        updateItemBadge.setVisibility(View.GONE);
        topRow.addView(updateItemBadge);

        item.addView(topRow);

        updateUpdateItemUi();
        return item;
    }

    /**
     * Switches the row between a red new-version subtitle with the dot and the plain
     * current-version text. It needs both the static flag and a non-empty version string; a set
     * flag with a null or empty version still shows the plain text.
     */
    private void updateUpdateItemUi() {
        if (updateItemSubtitle == null) return;
        if (Home.updateAvailable && Home.updateAvailableVersion != null && !Home.updateAvailableVersion.isEmpty()) {
            updateItemSubtitle.setText("发现新版本 " + Home.updateAvailableVersion + "，点击更新");
            updateItemSubtitle.setTextColor(Color.parseColor("#EF5350"));
            if (updateItemBadge != null) updateItemBadge.setVisibility(View.VISIBLE);
        } else {
            updateItemSubtitle.setText("当前版本 " + getVersionName() + " (261002a)");
            updateItemSubtitle.setTextColor(subTextColor);
            if (updateItemBadge != null) updateItemBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Generic tappable row with a tinted icon, title and subtitle, used for the dark-mode and
     * cache items.
     */
    private View createActionItem(String title, String subtitleText, String iconName, View.OnClickListener listener) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(0, dpToPx(12), 0, dpToPx(12));
        item.setOnClickListener(listener);
        item.setBackground(createRippleBackground());
        item.setClickable(true);
        item.setFocusable(true);

        LinearLayout topRow = new LinearLayout(activity);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(activity);
        Drawable drawable = getTintedDrawable(iconName, iconColor);
        icon.setImageDrawable(drawable);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        iconLp.rightMargin = dpToPx(10);
        icon.setLayoutParams(iconLp);
        topRow.addView(icon);

        LinearLayout textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textContainerLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        textContainer.setLayoutParams(textContainerLp);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(primaryColor);
        titleView.setTextSize(16);
        textContainer.addView(titleView);

        TextView subtitle = new TextView(activity);
        subtitle.setText(subtitleText);
        subtitle.setTextColor(subTextColor);
        subtitle.setTextSize(12);
        subtitle.setPadding(0, dpToPx(2), 0, 0);
        textContainer.addView(subtitle);

        topRow.addView(textContainer);
        item.addView(topRow);
        return item;
    }

    /**
     * Looks up a drawable by resource name; a name with no resource, where getIdentifier returns
     * 0, gives a gray 20dp rounded square. The drawable is mutated before tinting, so the color
     * filter does not spread to other drawables loaded from the same resource.
     */
    private Drawable getTintedDrawable(String name, int color) {
        int resId = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
        Drawable drawable;
        if (resId != 0) {
            drawable = AppCompatResources.getDrawable(activity, resId);
        } else {
            // Gray square placeholder when the icon resource is missing
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.RECTANGLE);
            placeholder.setCornerRadius(dpToPx(4));
            placeholder.setColor(Color.GRAY);
            placeholder.setSize(dpToPx(20), dpToPx(20));
            drawable = placeholder;
        }
        if (drawable != null) {
            drawable = drawable.mutate();
            // SRC_IN keeps the drawable's alpha shape and paints all of it in the given color.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * The same lookup and placeholder, but untinted, for icons that keep their own colors.
     */
    private Drawable getOriginalDrawable(String name) {
        int resId = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
        if (resId != 0) {
            return AppCompatResources.getDrawable(activity, resId);
        } else {
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.RECTANGLE);
            placeholder.setCornerRadius(dpToPx(4));
            placeholder.setColor(Color.GRAY);
            placeholder.setSize(dpToPx(20), dpToPx(20));
            return placeholder;
        }
    }

    private Drawable getBackArrowDrawable(int color) {
        return new ArrowDrawable(color);
    }

    /**
     * Falls back to 1.0.0 when the package info cannot be read.
     */
    private String getVersionName() {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "1.0.0";
        }
    }

    /**
     * Row background of dialogBgColor with 8dp corners and a ripple in the title bar color at
     * alpha 30 of 255, about 12 percent. The single empty state set applies that color in every
     * state, and the null mask bounds the ripple by the content drawable.
     */
    private Drawable createRippleBackground() {
        GradientDrawable content = new GradientDrawable();
        content.setShape(GradientDrawable.RECTANGLE);
        content.setCornerRadius(dpToPx(8));
        content.setColor(dialogBgColor);

        int[] colors = new int[]{Color.argb(30, Color.red(titleBarColor), Color.green(titleBarColor), Color.blue(titleBarColor))};
        int[][] states = new int[][]{new int[]{}};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        return new RippleDrawable(colorStateList, null, content);
    }

    /**
     * Deletes on a new thread and posts the toast back through mainHandler. It clears the external
     * files, internal files, cache and external cache folders in that order, keeping the four
     * roots. An exception stops the remaining folders, but the total from folders already finished
     * is still reported.
     */
    private void clearAppCache() {
        new Thread(() -> {
            long totalSize = 0;
            try {
                totalSize += clearFolderContents(activity.getExternalFilesDir(null), true);
                totalSize += clearFolderContents(activity.getFilesDir(), true);
                totalSize += clearFolderContents(activity.getCacheDir(), true);
                totalSize += clearFolderContents(activity.getExternalCacheDir(), true);
            } catch (Exception ignored) {
            }
            final long finalSize = totalSize;
            // Zero bytes, whether nothing was deleted or nothing was there, gives the generic
            // message instead of a size.
            mainHandler.post(() -> Toast.makeText(activity,
                    finalSize > 0 ? "已清理 " + Formatter.formatFileSize(activity, finalSize) : "缓存已清理",
                    Toast.LENGTH_SHORT).show());
        }).start();
    }

    /** Deletes the folder's contents and returns the freed bytes; the root folder itself is kept when keepRoot is set. */
    private long clearFolderContents(File folder, boolean keepRoot) {
        long totalSize = 0;
        // A null folder, such as getExternalFilesDir when external storage is unavailable, or a
        // folder that does not exist counts as 0.
        if (folder == null || !folder.exists()) return 0;
        // listFiles returns null on an I/O error; the loop is then skipped.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    totalSize += clearFolderContents(file, false);
                } else {
                    // The length is read before deleting and counted only if delete succeeds. For
                    // example, files of 100 and 50 bytes where the second cannot be deleted add
                    // 100.
                    long length = file.length();
                    if (file.delete()) totalSize += length;
                }
            }
        }
        // A subfolder is removed only once it is empty, so a folder holding an undeletable file
        // stays.
        if (!keepRoot && folder.isDirectory() && (folder.listFiles() == null || folder.listFiles().length == 0)) {
            folder.delete();
        }
        return totalSize;
    }

    /**
     * Theme picker with three rows. The saved mode picks the highlighted row, and OK maps the
     * chosen row back to a mode value.
     */
    private void showDarkModeDialog() {
        final String[] modes = {"跟随系统", "浅色模式", "深色模式"};
        int currentMode = Env.getSavedMode(activity);
        // Saved mode 1 is light, 2 is dark, anything else follows the system
        int initialIndex = 0;
        if (currentMode == 1) initialIndex = 1;
        else if (currentMode == 2) initialIndex = 2;

        LinearLayout dialogContent = new LinearLayout(activity);
        dialogContent.setOrientation(LinearLayout.VERTICAL);
        dialogContent.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(10));

        TextView titleView = new TextView(activity);
        titleView.setText("选择主题");
        titleView.setTextColor(primaryColor);
        titleView.setTextSize(18);
        titleView.setPadding(0, 0, 0, dpToPx(12));
        dialogContent.addView(titleView);

        LinearLayout listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);

        // A one-element array, so the click listeners can change the selection from inside
        // anonymous classes.
        final int[] selectedIndex = new int[]{initialIndex};

        for (int i = 0; i < modes.length; i++) {
            final int index = i;
            TextView item = new TextView(activity);
            item.setText(modes[i]);
            item.setTextColor(textColor);
            item.setTextSize(16);
            item.setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(14));

            if (i == initialIndex) {
                GradientDrawable selectedBg = new GradientDrawable();
                selectedBg.setShape(GradientDrawable.RECTANGLE);
                selectedBg.setCornerRadius(dpToPx(10));
                selectedBg.setColor(selectedBgColor);
                item.setBackground(selectedBg);
            } else {
                item.setBackgroundColor(Color.TRANSPARENT);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every row's highlight before marking the tapped one, so exactly one
                    // row is highlighted.
                    for (int j = 0; j < listContainer.getChildCount(); j++) {
                        listContainer.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                    }
                    GradientDrawable selectedBg = new GradientDrawable();
                    selectedBg.setShape(GradientDrawable.RECTANGLE);
                    selectedBg.setCornerRadius(dpToPx(10));
                    selectedBg.setColor(selectedBgColor);
                    item.setBackground(selectedBg);
                    selectedIndex[0] = index;
                }
            });

            listContainer.addView(item);
        }
        dialogContent.addView(listContainer);

        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);
        buttonLayout.setPadding(0, dpToPx(16), 0, 0);

        Button btnCancel = new Button(activity);
        btnCancel.setText("取消");
        btnCancel.setTextColor(subTextColor);
        btnCancel.setBackgroundColor(Color.TRANSPARENT);

        Button btnOk = new Button(activity);
        btnOk.setText("确定");
        btnOk.setTextColor(dialogPositiveButtonColor);
        btnOk.setBackgroundColor(Color.TRANSPARENT);

        buttonLayout.addView(btnCancel);
        buttonLayout.addView(btnOk);
        dialogContent.addView(buttonLayout);

        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setView(dialogContent)
                .setCancelable(true)
                .create();

        // Each button carries the dialog as its tag; OK dismisses through it.
        btnCancel.setTag(dialog);
        btnOk.setTag(dialog);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means follow the system
                int newMode = -1;
                // Index 0 maps to -1, index 1 to 1 and index 2 to 2, the inverse of the mapping
                // above.
                if (selectedIndex[0] == 1) newMode = 1;
                else if (selectedIndex[0] == 2) newMode = 2;

                // Only a Home host is asked to reopen this page; any other host gets just the mode
                // change.
                if (activity instanceof Home) {
                    ((Home) activity).recreateWithPendingView("软件设置");
                }
                Env.setMode(activity, newMode, null);

                if (v.getTag() instanceof android.app.AlertDialog) {
                    ((android.app.AlertDialog) v.getTag()).dismiss();
                }
            }
        });

        // The background is set before show, and the button and message colors after, once the
        // dialog's views exist. This dialog uses its own buttons, so the built-in ones are null
        // and skipped.
        setDialogRoundedBackground(dialog);
        dialog.show();
        setDialogButtonColors(dialog, dialogPositiveButtonColor, subTextColor);
        setDialogTextColors(dialog, textColor);
    }

    @Override
    public void setDialogRoundedBackground(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(dpToPx(16));
            drawable.setColor(dialogBgColor);
            window.setBackgroundDrawable(drawable);
        }
    }

    /**
     * AlertDialog creates its built-in buttons only on show(), so callers run this afterwards;
     * missing buttons are skipped.
     */
    private void setDialogButtonColors(AlertDialog dialog, int positiveColor, int defaultColor) {
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (positive != null) positive.setTextColor(positiveColor);
        if (negative != null) negative.setTextColor(defaultColor);
        if (neutral != null) neutral.setTextColor(defaultColor);
    }

    /**
     * Colors the standard message view if the dialog has one; dialogs built only from a custom
     * view have none.
     */
    private void setDialogTextColors(AlertDialog dialog, int color) {
        if (dialog.getWindow() != null) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) message.setTextColor(color);
        }
    }

    /** Lists numeric user folders under /storage/emulated via Shizuku and reports which of them are usable. */
    private void getAvailableUsers(final Shezhi.UserListCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> validUsers = new ArrayList<>();
                final List<String> allCandidates = new ArrayList<>();
                ShizukuHelper instance = ShizukuHelper.getInstance(activity);
                // Without Shizuku access, both lists are posted back empty.
                if (!instance.isServiceRunning() || !instance.isPermissionGranted()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(validUsers, allCandidates);
                        }
                    });
                    return;
                }

                try {
                    // Lists /storage/emulated through the Shizuku shell, one name per line.
                    Process process = ShizukuHelper.newProcess(
                        new String[]{"sh", "-c", "ls -1 /storage/emulated/"}, null, null);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.matches("\\d+")) {
                            allCandidates.add(line);
                        }
                    }
                    process.waitFor();
                    reader.close();

                    // Each candidate is then checked for an Android subfolder, with one shell
                    // process per candidate.
                    for (String candidate : allCandidates) {
                        if (isValidUserDirectory(candidate)) {
                            validUsers.add(candidate);
                        }
                    }
                    // User 0 is placed first when it passes the check but was not in the listing.
                    if (!validUsers.contains("0") && isValidUserDirectory("0")) {
                        validUsers.add(0, "0");
                    }
                } catch (Exception e) {
                }

                // The results are always handed back on the main thread, including partial lists
                // left by an exception.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(validUsers, allCandidates);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the user id that Api stores as current.
     */
    private void updateMultiUserDisplay() {
        if (multiUserStatusText == null) return;
        String currentId = Api.getInstance(activity).getCurrentUserId();
        multiUserStatusText.setText("用户" + currentId);
    }

    /**
     * Single-choice dialog over the valid user ids. The stored current id is preselected, or the
     * first row when it is not in the list; for example, users 0 and 10 with current 10 preselect
     * row 1.
     */
    private void showUserSelectDialog(final List<String> users) {
        final String[] userArray = users.toArray(new String[0]);
        int currentIndex = users.indexOf(Api.getInstance(activity).getCurrentUserId());
        if (currentIndex < 0) currentIndex = 0;

        LinearLayout dialogContent = new LinearLayout(activity);
        dialogContent.setOrientation(LinearLayout.VERTICAL);
        dialogContent.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(10));

        TextView titleView = new TextView(activity);
        titleView.setText("选择用户");
        titleView.setTextColor(primaryColor);
        titleView.setTextSize(18);
        titleView.setPadding(0, 0, 0, dpToPx(12));
        dialogContent.addView(titleView);

        LinearLayout listContainer = new LinearLayout(activity);
        listContainer.setOrientation(LinearLayout.VERTICAL);

        final int[] selectedIndex = new int[]{currentIndex};

        for (int i = 0; i < userArray.length; i++) {
            final int index = i;
            TextView item = new TextView(activity);
            item.setText("用户 " + userArray[i]);
            item.setTextColor(textColor);
            item.setTextSize(16);
            item.setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(14));

            if (i == currentIndex) {
                GradientDrawable selectedBg = new GradientDrawable();
                selectedBg.setShape(GradientDrawable.RECTANGLE);
                selectedBg.setCornerRadius(dpToPx(10));
                selectedBg.setColor(selectedBgColor);
                item.setBackground(selectedBg);
            } else {
                item.setBackgroundColor(Color.TRANSPARENT);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < listContainer.getChildCount(); j++) {
                        listContainer.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                    }
                    GradientDrawable selectedBg = new GradientDrawable();
                    selectedBg.setShape(GradientDrawable.RECTANGLE);
                    selectedBg.setCornerRadius(dpToPx(10));
                    selectedBg.setColor(selectedBgColor);
                    item.setBackground(selectedBg);
                    selectedIndex[0] = index;
                }
            });

            listContainer.addView(item);
        }
        dialogContent.addView(listContainer);

        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);
        buttonLayout.setPadding(0, dpToPx(16), 0, 0);

        Button btnCancel = new Button(activity);
        btnCancel.setText("取消");
        btnCancel.setTextColor(subTextColor);
        btnCancel.setBackgroundColor(Color.TRANSPARENT);

        Button btnOk = new Button(activity);
        btnOk.setText("确定");
        btnOk.setTextColor(dialogPositiveButtonColor);
        btnOk.setBackgroundColor(Color.TRANSPARENT);

        buttonLayout.addView(btnCancel);
        buttonLayout.addView(btnOk);
        dialogContent.addView(buttonLayout);

        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity)
                .setView(dialogContent)
                .setCancelable(true)
                .create();

        btnCancel.setTag(dialog);
        btnOk.setTag(dialog);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK stores the chosen id through Api, refreshes the status text and dismisses,
                // then asks a Home host to refresh its current feature.
                String selectedUser = userArray[selectedIndex[0]];
                Api.getInstance(activity).setCurrentUserId(selectedUser);
                Toast.makeText(activity, "已选择用户 " + selectedUser, Toast.LENGTH_SHORT).show();
                updateMultiUserDisplay();

                if (v.getTag() instanceof android.app.AlertDialog) {
                    ((android.app.AlertDialog) v.getTag()).dismiss();
                }

                if (activity instanceof Home) {
                    ((Home) activity).refreshCurrentFeature();
                }
            }
        });

        setDialogRoundedBackground(dialog);
        dialog.show();
        setDialogButtonColors(dialog, dialogPositiveButtonColor, subTextColor);
        setDialogTextColors(dialog, textColor);
    }

    /**
     * Shows the scan text with a button that opens the user picker; with no valid users, only a
     * toast appears.
     */
    final void showDebugUsersDialog(String msg, List<String> validUsers) {
        if (validUsers.isEmpty()) {
            Toast.makeText(activity, "未检测到有效用户目录", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        TextView titleView = new TextView(activity);
        titleView.setText(msg);
        titleView.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        titleView.setTextColor(textColor);

        builder.setTitle("用户目录扫描结果")
                .setView(titleView)
                .setPositiveButton("选择用户", (dialog, which) -> showUserSelectDialog(validUsers))
                .setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        setDialogRoundedBackground(dialog);
        dialog.show();
        setDialogTextColors(dialog, textColor);
    }

    /**
     * Offers three choices: launch the Shizuku app, or open the guide or download page through
     * ACTION_VIEW.
     */
    final void showShizukuNotInstalledDialog() {
        if (isDestroyed) return;

        Duihuakuang.showWithNeutral(activity, "Shizuku未启动",
            "检测到Shizuku服务未运行\n\n请确认：\n1. 已安装 Shizuku 应用\n2. Shizuku 服务已启动\n3. Shizuku已经配对启动成功",
            "打开Shizuku", (dialog, which) -> openShizukuApp(),
            "查看教学", (dialog, which) -> {
                Intent guideIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHIZUKU_GUIDE_URL));
                activity.startActivity(guideIntent);
            },
            "下载", (dialog, which) -> {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHIZUKU_DOWNLOAD_URL));
                activity.startActivity(downloadIntent);
            });
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * entry. NEW_TASK starts the app in its own task.
     */
    private void openShizukuApp() {
        if (isDestroyed) return;

        try {
            PackageManager pm = activity.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(SHIZUKU_PACKAGE);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
            } else {
                Toast.makeText(activity, "未找到 Shizuku 应用", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, "打开 Shizuku 失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a notice whose positive button uses linkText, or the default label when it is null.
     * That button runs linkListener with a null view, so the listener must not rely on its
     * argument.
     */
    final void showSimpleMessage(String message, String linkText, View.OnClickListener linkListener) {
        if (isDestroyed) return;

        String positiveText = linkText != null ? linkText : "确定";
        Duihuakuang.show(activity, "提示", message,
            positiveText, (dialog, which) -> {
                if (linkListener != null) linkListener.onClick(null);
            }, "取消", null);
    }

    /**
     * Sets the flag first, then drops every post on mainHandler, including the status check and
     * the timeout; cancelAuthTimeout then only clears the field.
     */
    public void onDestroy() {
        isDestroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        cancelAuthTimeout();
    }

    /**
     * Cancels only the auth timeout; a permission request already in flight can still deliver its
     * callback.
     */
    public void onPause() {
        cancelAuthTimeout();
    }

    public void onResume() {
        if (isDestroyed) return;

        // A pending status check is replaced by one 200 ms from now; other posts (toasts, the
        // recheck after a grant, user-scan results) stay queued.
        mainHandler.removeCallbacks(authStatusCheck);
        mainHandler.postDelayed(authStatusCheck, 200);
        updateMultiUserDisplay();
        // Picks up VPN or notification changes made in the system settings while the page was
        // paused.
        updatePermissionSwitches();
    }

    /**
     * Re-reads all state without rebuilding the views; the Shizuku check is skipped until build
     * has created the switch.
     */
    public void refreshUi() {
        if (shizukuSwitch != null) {
            checkAndUpdateAuthStatus();
        }
        updateMultiUserDisplay();
        updateUpdateItemUi();
        updatePermissionSwitches();
    }

    /**
     * Receives the valid user ids and every all-digit folder name from getAvailableUsers, always
     * on the main thread; either list may be empty.
     */
    public interface UserListCallback {
        void onResult(List<String> validUsers, List<String> allCandidates);
    }

    /** Back arrow drawn from a 1024x1024 vector path, scaled to fit and centered in the bounds. */
    public static class ArrowDrawable extends Drawable {

        private final Paint paint;
        /**
         * The path data uses a 1024 by 1024 coordinate space, which draw scales to the bounds.
         */
        private final String pathData = "M339.147444 146.918004 L18.764291 467.303417 C-6.259285 492.326993 -6.259285 532.89819 18.764291 557.921766 L339.147444 878.304918 C364.17102 903.323973 404.742217 903.323973 429.765793 878.304918 C454.791629 853.281342 454.791629 812.707885 429.765793 787.686569 L218.765281 576.688317 L961.147197 576.688317 C996.53736 576.688317 1025.225184 548.000494 1025.225184 512.61033 C1025.225184 477.220167 996.53736 448.532344 961.147197 448.532344 L218.765281 448.532344 L429.765793 237.534092 C442.277581 225.022304 448.534605 208.622481 448.534605 192.227167 C448.534605 175.829593 442.279841 159.42977 429.768053 146.918004 C404.739956 121.894428 364.17328 121.894428 339.147444 146.918004 Z";

        public ArrowDrawable(int color) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int w = bounds.width();
            int h = bounds.height();
            // Empty bounds draw nothing.
            if (w <= 0 || h <= 0) return;

            // A uniform scale from the shorter side keeps the arrow square. For example, bounds of
            // 60 by 40 give a scale of 40/1024, a 40 by 40 arrow, left 10 and top 0.
            float scale = Math.min(w, h) / 1024f;
            float outW = 1024f * scale;
            float outH = 1024f * scale;
            float left = (w - outW) / 2f;
            float top = (h - outH) / 2f;

            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);

            // The path string is parsed again on every draw.
            Path path = androidx.core.graphics.PathParser.createPathFromPathData(pathData);
            canvas.drawPath(path, paint);

            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reports translucent because the arrow covers only part of its bounds and has
            // antialiased edges.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
