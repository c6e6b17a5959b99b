package page.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import vip.VipAccount;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import page.core.Api;
import page.core.Duihuakuang;
import page.core.Env;
import page.core.GVASParser;
import page.core.PageBase;
import page.core.ShizukuHelper;
import page.fov.FovVpn;
import page.jm.Home;

public class Pbgj extends PageBase implements Api.Refreshable {

    private static final String FEATURE_KEY = "pbgj";

    private final Api        api;
    private final VipAccount kamiApi;
    private final ShizukuHelper  shizukuHelper;

    // ===== UI 组件 =====
    private LinearLayout mainContentLayout;
    private LinearLayout basicTab, proTab;
    private LinearLayout controlsContainer;

    // ===== 基础版组件 =====
    private SeekBar tpSeekBar;
    private TextView tpValueText;
    private TextView tpStatusText;

    // ===== 进阶版组件 =====
    private Switch     wideSwitch;
    private TextView   wideStateText;
    private boolean    switchUpdating = false;
    private FovVpn.StateListener vpnStateListener;

    // ===== 登录与授权状态 =====
    private Api.FeatureItem currentFeature;
    private boolean isLoggedIn    = false;
    private boolean isVipValid    = false;

    // ===== 路径 =====
    private String targetDir;
    private String activeSavFile;
    private String cachedSavFile;

    // 读取失败的具体原因（供提示文案展示，后台线程写、UI 线程读）
    private volatile String readErr = "";

    // ===== 配置 =====
    private static final int    TP_MIN      = 80;
    private static final int    TP_MAX      = 90;
    private String patchFileName = "";
    private List<String> patchFileNames = new java.util.ArrayList<>();

    // ===== 选中状态 =====
    private volatile int selectedTpValue = TP_MIN;

    private boolean featureLoadFailed = false;

    // ===== 主题颜色 =====
    private int backgroundColor;
    private int textPrimaryColor;
    private int textSecondaryColor;
    private int teachColor;
    private int outlineColor;
    private int selectedTabBgColor;
    private int unselectedTabBgColor;
    private int closeColor;

    public Pbgj(Activity activity) {
        super(activity);
        this.api          = Api.getInstance(activity);
        this.kamiApi      = VipAccount.getInstance(activity);
        this.shizukuHelper = ShizukuHelper.getInstance(activity);
        initThemeColors();
        initPaths();
    }

    // ==================== 初始化 ====================

    private void initThemeColors() {
        int nightModeFlags = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        if (isDarkMode) {
            titleBarColor       = Color.parseColor("#FF2A2A2A");
            selectedTabBgColor  = Color.parseColor("#4A6A8A");
            onPrimaryColor      = Color.WHITE;
            backgroundColor     = Color.parseColor("#121212");
            cardBgColor         = Color.parseColor("#2A2A2A");
            textPrimaryColor    = Color.WHITE;
            textSecondaryColor  = Color.parseColor("#B0B0B0");
            outlineColor        = Color.parseColor("#B0B0B0");
            unselectedTabBgColor= Color.parseColor("#3A3A3A");
            closeColor          = Color.parseColor("#EF5350");
            teachColor          = Color.parseColor("#42A5F5");
        } else {
            titleBarColor       = Color.parseColor("#FF3D5167");
            selectedTabBgColor  = Color.parseColor("#FF3D5167");
            onPrimaryColor      = Color.WHITE;
            backgroundColor     = Color.parseColor("#FAF9FF");
            cardBgColor         = Color.parseColor("#FFFFFF");
            textPrimaryColor    = Color.parseColor("#1A1A1A");
            textSecondaryColor  = Color.parseColor("#757575");
            outlineColor        = Color.parseColor("#E0E0E0");
            unselectedTabBgColor= Color.parseColor("#FFFFFF");
            closeColor          = Color.parseColor("#F44336");
            teachColor          = Color.parseColor("#2196F3");
        }
    }

    private void initPaths() {
        activeSavFile = getSaveGamesPath() + "Active.sav";
        cachedSavFile = getSaveGamesPath() + "Cached.sav";
        targetDir     = resolveFeatureTargetDir();
    }

    /**
     * 优先使用后台下发的目标目录（须位于游戏目录之下），拿不到才用 paks 目录兜底。
     */
    private String resolveFeatureTargetDir() {
        if (currentFeature != null) {
            String resolved = Api.resolveTargetDir(currentFeature.targetDir, Env.userRoot(activity));
            if (!TextUtils.isEmpty(resolved) && resolved.startsWith(Env.gameBase(activity))) {
                return resolved;
            }
        }
        return getPaksPath();
    }

    // ==================== 构建 UI ====================

    public View build(View.OnClickListener backListener) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(backgroundColor);

        root.addView(createTitleBar("平板设备广角", backListener));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(backgroundColor);

        mainContentLayout = new LinearLayout(activity);
        mainContentLayout.setOrientation(LinearLayout.VERTICAL);
        mainContentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));

        createGameSettingsCard(mainContentLayout);

        scrollView.addView(mainContentLayout);
        root.addView(scrollView);
        refresh();
        root.setTag(this);

        return root;
    }

    public void onResume() { refresh(); }

    @Override
    public void refresh() {
        updateWideState(FovVpn.isRunning());
        checkLoginStatus();
        initPaths();
        featureLoadFailed = false;
        api.getFeature(FEATURE_KEY, feat -> {
            currentFeature = feat;
            if (feat != null) {
                patchFileNames = feat.fileNames();
                patchFileName = feat.primaryFileName();
                targetDir = resolveFeatureTargetDir();
            }
        }, err -> {
            featureLoadFailed = true;
            currentFeature = null;
        });
    }

    private void checkLoginStatus() {
        isLoggedIn = kamiApi.isLoggedIn();
        if (isLoggedIn) {
            long expire = kamiApi.getExpireTime();
            isVipValid = (expire <= 0 || System.currentTimeMillis() / 1000 < expire);
        } else {
            isVipValid = false;
        }
    }

    // ==================== 版本选项卡 ====================

    private View createGameSettingsCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dpToPx(8), 0, dpToPx(16));
        card.setLayoutParams(cardParams);
        card.setBackgroundColor(cardBgColor);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(12)));

        TextView titleText = new TextView(activity);
        titleText.setText("版本选择");
        titleText.setTextSize(18);
        titleText.setTextColor(textPrimaryColor);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        card.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(0, dpToPx(8), 0, dpToPx(12));

        basicTab = createVersionTab("基础版", true, 0);
        proTab   = createVersionTab("进阶版", false, 1);

        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, dpToPx(36), 1f);
        tabParams.setMargins(0, 0, dpToPx(4), 0);
        basicTab.setLayoutParams(tabParams);
        proTab.setLayoutParams(tabParams);

        tabs.addView(basicTab);
        tabs.addView(proTab);
        card.addView(tabs);

        controlsContainer = new LinearLayout(activity);
        controlsContainer.setOrientation(LinearLayout.VERTICAL);
        controlsContainer.setPadding(0, dpToPx(12), 0, 0);

        showBasicControls();
        card.addView(controlsContainer);
        parent.addView(card);
        return card;
    }

    private LinearLayout createVersionTab(String text, boolean isSelected, int versionIndex) {
        LinearLayout tab = new LinearLayout(activity);
        tab.setGravity(android.view.Gravity.CENTER);
        tab.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(14);
        tv.setAllCaps(false);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        if (isSelected) {
            tab.setBackground(createRoundRectDrawable(selectedTabBgColor, dpToPx(8)));
            tv.setTextColor(onPrimaryColor);
        } else {
            GradientDrawable gd = createRoundRectDrawable(unselectedTabBgColor, dpToPx(8));
            gd.setStroke(dpToPx(1), outlineColor);
            tab.setBackground(gd);
            tv.setTextColor(textPrimaryColor);
        }
        tab.addView(tv);
        tab.setOnClickListener(v -> selectVersion(versionIndex));
        return tab;
    }

    private void selectVersion(int index) {
        if (index > 0 && !checkBeforeAction()) return;
        updateTabSelection(index);
        if (index == 0) showBasicControls();
        else showProControls();
    }

    private void updateTabSelection(int selectedIndex) {
        LinearLayout[] tabs = {basicTab, proTab};
        for (int i = 0; i < tabs.length; i++) {
            boolean isSelected = (i == selectedIndex);
            int bgColor = isSelected ? selectedTabBgColor : unselectedTabBgColor;
            GradientDrawable gd = createRoundRectDrawable(bgColor, dpToPx(8));
            if (!isSelected) gd.setStroke(dpToPx(1), outlineColor);
            tabs[i].setBackground(gd);
            ((TextView) tabs[i].getChildAt(0)).setTextColor(isSelected ? onPrimaryColor : textPrimaryColor);
        }
    }

    // ==================== 基础版控件 ====================

    private void showBasicControls() {
        controlsContainer.removeAllViews();

        TextView title = new TextView(activity);
        title.setText("第三人称视野调节 (" + TP_MIN + "~" + TP_MAX + ")");
        title.setTextSize(15);
        title.setTextColor(textPrimaryColor);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        controlsContainer.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout valueRow = new LinearLayout(activity);
        valueRow.setOrientation(LinearLayout.HORIZONTAL);
        valueRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        valueRow.setPadding(0, dpToPx(4), 0, 0);

        TextView label = new TextView(activity);
        label.setText("当前值：");
        label.setTextSize(14);
        label.setTextColor(textSecondaryColor);
        tpValueText = new TextView(activity);
        tpValueText.setText(String.valueOf(selectedTpValue));
        tpValueText.setTextSize(16);
        tpValueText.setTextColor(selectedTabBgColor);
        tpValueText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        valueRow.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        valueRow.addView(tpValueText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        controlsContainer.addView(valueRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tpSeekBar = new SeekBar(activity);
        tpSeekBar.setMax(TP_MAX - TP_MIN);
        tpSeekBar.setProgress(selectedTpValue - TP_MIN);
        tpSeekBar.setProgressTintList(ColorStateList.valueOf(selectedTabBgColor));
        tpSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(outlineColor));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(selectedTabBgColor);
        thumb.setStroke(dpToPx(2), Color.WHITE);
        thumb.setSize(dpToPx(18), dpToPx(18));
        tpSeekBar.setThumb(thumb);

        tpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selectedTpValue = TP_MIN + progress;
                if (tpValueText != null) tpValueText.setText(String.valueOf(selectedTpValue));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekParams.setMargins(0, dpToPx(2), 0, 0);
        controlsContainer.addView(tpSeekBar, seekParams);

        tpStatusText = new TextView(activity);
        tpStatusText.setText("读取中...");
        tpStatusText.setTextSize(12);
        tpStatusText.setTextColor(textSecondaryColor);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.setMargins(0, dpToPx(2), 0, dpToPx(6));
        tpStatusText.setLayoutParams(statusParams);
        controlsContainer.addView(tpStatusText);

        LinearLayout btnLayout = new LinearLayout(activity);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(android.view.Gravity.CENTER);
        btnLayout.setPadding(0, dpToPx(8), 0, 0);

        View openBtn = createControlButton("开启", selectedTabBgColor);
        View closeBtn = createControlButton("关闭", closeColor);
        View teachBtn = createControlButton("教学", teachColor);

        openBtn.setOnClickListener(v -> {
           runIfGameNotRunning(() -> {
                if (!checkShizukuAndAuth()) return;
                checkGameDirectoriesAsync(true, () -> executeBasicOpen(), null);
            });
        });

        closeBtn.setOnClickListener(v -> {
            runIfGameNotRunning(() -> {
                if (!checkShizukuAndAuth()) return;
                checkGameDirectoriesAsync(true, () -> executeBasicClose(), null);
            });
        });

        teachBtn.setOnClickListener(v -> openUrl("https://guide.example/index.php/archives/35.html"));

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, dpToPx(40), 1f);
        btnParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        openBtn.setLayoutParams(btnParams);
        closeBtn.setLayoutParams(btnParams);
        teachBtn.setLayoutParams(btnParams);

        btnLayout.addView(openBtn);
        btnLayout.addView(closeBtn);
        btnLayout.addView(teachBtn);
        controlsContainer.addView(btnLayout);

        refreshBasicTpValue();
    }

    // ==================== 基础版逻辑 ====================

    private void refreshBasicTpValue() {
        initPaths();
        if (!shizukuHelper.isServiceRunning()
                || !shizukuHelper.isPermissionGranted()) {
            if (tpStatusText != null) tpStatusText.setText("请先授权Shizuku");
            return;
        }
        new Thread(() -> {
            try {
                byte[] saveData = readSavBytes(activeSavFile);
                if (saveData == null) {
                    mainHandler.post(() -> { if (tpStatusText != null) tpStatusText.setText("请先进入游戏大厅后重试"); });
                    return;
                }

                GVASParser.ParseResult result = new GVASParser().parse(saveData);
                GVASParser.PropertyDebugInfo tpInfo = null;
                if (result != null && result.debugInfos != null) {
                    for (GVASParser.PropertyDebugInfo info : result.debugInfos) {
                        if ("TpViewValue".equals(info.name) && "IntProperty".equals(info.type)) {
                            tpInfo = info;
                            break;
                        }
                    }
                }

                if (tpInfo == null) {
                    mainHandler.post(() -> {
                        selectedTpValue = TP_MIN;
                        if (tpSeekBar != null) tpSeekBar.setProgress(0);
                        if (tpValueText != null) tpValueText.setText(String.valueOf(TP_MIN));
                        if (tpStatusText != null) tpStatusText.setText("已读取当前游戏视野");
                    });
                    return;
                }

                String displayValue = tpInfo.parsedValue;
                int tpValue = 0;
                try {
                    String numberPart = displayValue.trim();
                    tpValue = Integer.parseInt(numberPart);
                } catch (Exception e) {
                    mainHandler.post(() -> { if (tpStatusText != null) tpStatusText.setText("读取失败，请重试"); });
                    return;
                }

                // 使用 final 变量解决 lambda 编译报错
                final int finalTpValue = tpValue;
                mainHandler.post(() -> {
                    int actualTp = Math.max(TP_MIN, Math.min(TP_MAX, finalTpValue));
                    selectedTpValue = actualTp;
                    if (tpSeekBar != null) tpSeekBar.setProgress(actualTp - TP_MIN);
                    if (tpValueText != null) tpValueText.setText(String.valueOf(actualTp));
                    if (tpStatusText != null) tpStatusText.setText("已读取当前游戏视野");
                });

            } catch (Exception e) {
                mainHandler.post(() -> { if (tpStatusText != null) tpStatusText.setText("读取失败，请重试"); });
            }
        }).start();
    }

    private void executeBasicOpen() {
        showProgressDialog("开启视野调节", "正在开启，请稍候...");

        new Thread(() -> {
            try {
                String shellTest = executeShell("echo 'test'");
                if (shellTest.contains("SHIZUKU_SERVICE_NOT_RUNNING")) {
                    updateProgress("Shizuku服务异常", false);
                    return;
                }
                if (shellTest.contains("SHIZUKU_PERMISSION_NOT_GRANTED")) {
                    updateProgress("Shizuku服务异常", false);
                    return;
                }

                readErr = "";
                byte[] activeData = readSavBytes(activeSavFile);
                if (activeData == null) {
                    dismissProgress();
                    // Active.sav 不存在才走修复引导，否则提示读取失败原因
                    boolean activeExists = shizukuHelper.fileExists(activeSavFile);
                    if (!activeExists) {
                        ShizukuHelper.repairSavIfEmpty(activity, activeSavFile);
                    }
                    else updateProgress("读取存档失败\n" + readErr, false);
                    return;
                }
                if (activeData.length == 0) {
                    dismissProgress();
                    ShizukuHelper.repairSavIfEmpty(activity, activeSavFile);
                    return;
                }

                GVASParser parser = new GVASParser();
                GVASParser.ParseResult result = parser.parse(activeData);
                GVASParser.PropertyDebugInfo tpInfo = null;
                if (result != null && result.debugInfos != null) {
                    for (GVASParser.PropertyDebugInfo info : result.debugInfos) {
                        if ("TpViewValue".equals(info.name) && "IntProperty".equals(info.type)) {
                            tpInfo = info;
                            break;
                        }
                    }
                }

                int tpValue = Math.max(TP_MIN, Math.min(TP_MAX, selectedTpValue));
                byte[] modifiedData;

                if (tpInfo != null) {
                    if (!modifyIntValue(activeData, tpInfo, tpValue)) {
                        dismissProgress();
                        activity.runOnUiThread(() -> Toast.makeText(activity, "应用失败：游戏数据异常，请重试。", Toast.LENGTH_LONG).show());
                        return;
                    }
                    modifiedData = activeData;
                } else {
                    // 存档里没有该字段：按所选视野值插入
                    modifiedData = insertMissingIntValue(activeData, "TpViewValue", tpValue);
                    if (modifiedData == null) {
                        dismissProgress();
                        activity.runOnUiThread(() -> Toast.makeText(activity, "应用失败：游戏数据异常，请重试。\n（若多次失败请联系客服）", Toast.LENGTH_LONG).show());
                        return;
                    }
                }

                updateProgress("正在应用所选视野值 " + tpValue + " ...", 45);
                ShizukuHelper.PushResult alloc = writeFileWithShizuku(modifiedData, activeSavFile);
                if (!alloc.ok()) {
                    String detail = (alloc.detail != null && !alloc.detail.isEmpty()) ? ("\n" + alloc.detail) : "";
                    updateProgress("写入存档失败\n" + ShizukuHelper.failureMessage(alloc) + detail + "\n错误码 " + alloc.state, false);
                    return;
                }

                updateProgress("正在完成最后设置...", 80);

                int cachedRm = shizukuHelper.removeGamePath(cachedSavFile, true);
                if (cachedRm != 1 && cachedRm != 0) {
                    updateProgress("清理 Cached.sav 失败\n错误码 " + cachedRm, false);
                    return;
                }
                String mkdirCached = executeShell("mkdir -p \"" + cachedSavFile + "\" 2>&1; echo __MK__$?");
                if (mkdirCached == null || !mkdirCached.contains("__MK__0")) {
                    updateProgress("创建 Cached.sav 失败\n" + (mkdirCached == null ? "无输出" : mkdirCached.trim()), false);
                    return;
                }

                Thread.sleep(300);

                // 成功判定：Cached.sav 是目录，且 Active.sav 存在
                String cachedCheck = executeShell("test -d \"" + cachedSavFile + "\" && echo DIR_OK");
                boolean cachedAfter = cachedCheck != null && cachedCheck.contains("DIR_OK");
                String activeCheck = executeShell("test -f \"" + activeSavFile + "\" && echo SAV_OK");
                boolean activeExists = activeCheck != null && activeCheck.contains("SAV_OK");

                if (!cachedAfter || !activeExists) {
                    dismissProgress();
                    activity.runOnUiThread(() -> Toast.makeText(activity, "开启完成，但设置验证未通过，请重新开启。\n（若多次失败请联系客服）", Toast.LENGTH_LONG).show());
                    return;
                }

                updateProgress("开启成功：\n\n已应用视野值 " + tpValue + "。\n\n启动游戏即可生效，可进入对局确认效果。", true);

            } catch (Exception e) {
                updateProgress("操作失败\n" + e.getClass().getSimpleName() + (e.getMessage() != null && !e.getMessage().isEmpty() ? "：\n" + e.getMessage() : ""), false);
            }
        }).start();
    }

    private void executeBasicClose() {
        showProgressDialog("关闭视野调节", "正在关闭，请稍候...");

        new Thread(() -> {
            try {
                String cachedCheck = executeShell("test -e \"" + cachedSavFile + "\" && echo EXISTS");
                boolean cachedExists = (cachedCheck != null && cachedCheck.contains("EXISTS"));
                String activeCheck = executeShell("test -e \"" + activeSavFile + "\" && echo EXISTS");
                boolean activeExists = (activeCheck != null && activeCheck.contains("EXISTS"));

                if (!cachedExists && !activeExists) {
                    mainHandler.post(() -> {
                        if (progressDialog != null) progressDialog.dismiss();
                        showRoundedDialog("提示", "当前已是关闭状态，无需重复关闭。", "确定", null, null, null);
                    });
                    return;
                }

                java.util.List<String> closeTargets = new java.util.ArrayList<>();
                closeTargets.add("Active.sav");
                ShizukuHelper.RemoveResult closeRes = shizukuHelper.removeGameFiles(getSaveGamesPath(), closeTargets);
                int cachedRemove = shizukuHelper.removeGamePath(cachedSavFile, true);

                int closeFail = closeRes.fail;
                if (closeFail < 0 && cachedRemove != 1 && cachedRemove != 0) closeFail = cachedRemove;

                if (closeFail >= 0) {
                    updateProgress("关闭未完成，请重试。\n错误码 " + closeFail, false);
                    return;
                }

                Thread.sleep(300);

                boolean stillExists = shizukuHelper.fileExists(activeSavFile)
                        || shizukuHelper.fileExists(cachedSavFile);

                if (stillExists) {
                    updateProgress("关闭未完成，请重试。\n（若多次失败请联系客服）", false);
                } else {
                    updateProgress(
                            "已关闭：设置已清除，游戏将恢复默认。\n\n" +
                                    "下次启动游戏时自动生效。",
                            true
                    );
                }

            } catch (Exception e) {
                updateProgress("操作失败，请重试", false);
            }
        }).start();
    }

    // ==================== 广角版控件 ====================

    private void showProControls() {
        controlsContainer.removeAllViews();
        addWideSwitch(controlsContainer);
        addWideDistance(controlsContainer);
    }

    private void addWideSwitch(LinearLayout parent) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(0, dpToPx(4), 0, dpToPx(4));

        LinearLayout labelLayout = new LinearLayout(activity);
        labelLayout.setOrientation(LinearLayout.VERTICAL);
        labelLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(activity);
        title.setText("进阶版广角");
        title.setTextSize(16);
        title.setTextColor(textPrimaryColor);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        labelLayout.addView(title);

        wideStateText = new TextView(activity);
        wideStateText.setTextSize(12);
        wideStateText.setTextColor(textSecondaryColor);
        wideStateText.setPadding(0, dpToPx(2), 0, 0);
        labelLayout.addView(wideStateText);

        wideSwitch = new Switch(activity);
        int[][] states = {{android.R.attr.state_checked}, {-android.R.attr.state_checked}};

        wideSwitch.setThumbTintList(new ColorStateList(states, new int[]{selectedTabBgColor, selectedTabBgColor}));
        wideSwitch.setTrackTintList(new ColorStateList(states, new int[]{selectedTabBgColor, outlineColor}));

        switchUpdating = true;
        wideSwitch.setChecked(FovVpn.isRunning());
        switchUpdating = false;

        wideSwitch.setOnCheckedChangeListener((btn, checked) -> {
            if (switchUpdating) return;
            if (checked) {
                onWideSwitchOn();
            } else {
                onWideSwitchOff();
            }
        });

        row.addView(labelLayout);
        row.addView(wideSwitch);
        parent.addView(row);

        updateWideState(FovVpn.isRunning());

        if (vpnStateListener == null) {
            vpnStateListener = running -> updateWideState(running);
            FovVpn.addStateListener(vpnStateListener);
        }
    }

    private void onWideSwitchOn() {
        updateWideState(false);
        setWideSwitchEnabled(false);
        if (!checkBeforeAction()) { endWideOperation(false); return; }
        if (!checkShizukuAndAuth()) { endWideOperation(false); return; }
        if (!FovVpn.hasVpnPermission(activity)) {
            setWideSwitchEnabled(true);
            Duihuakuang.needVpnPermission(activity,
                    () -> navigateToSetting());
            return;
        }
        if (!hasNotificationPermission()) {
            setWideSwitchEnabled(true);
            Duihuakuang.needNotificationPermission(activity,
                    () -> navigateToSetting());
            return;
        }
        runIfGameNotRunning(() ->
                        checkGameDirectoriesAsync(false, this::showWarningDialog, () -> endWideOperation(false)),
                () -> {
                    showGameRunningDialog();
                    setWideSwitchEnabled(true);
                });
    }

    private void endWideOperation(boolean vpnRunning) {
        wideOperationStarted = false;
        updateWideState(vpnRunning);
        setWideSwitchEnabled(true);
    }

    private void setWideSwitchEnabled(boolean enabled) {
        mainHandler.post(() -> {
            if (wideSwitch != null) wideSwitch.setEnabled(enabled);
        });
    }

    private void onWideSwitchOff() {
        setWideSwitchEnabled(false);
        updateWideState(true);

        showProgressDialog("关闭进阶版广角", "正在停止 VPN...");
        FovVpn.stop(activity);

        mainHandler.postDelayed(() -> {
            boolean running = FovVpn.isRunning();
            updateProgress(running ? "关闭失败，请重试" : "进阶版广角已关闭", !running);
            endWideOperation(running);
        }, 800);
    }

    private void addWideDistance(LinearLayout parent) {
        final SharedPreferences sp = activity.getSharedPreferences("fov_wide", Context.MODE_PRIVATE);
        int stored = sp.getInt("dist", 300);
        if (stored < 250) stored = 250;
        if (stored > 400) stored = 400;
        final int storedInitial = stored;
        int initial = storedInitial - 170;

        TextView label = new TextView(activity);
        label.setText("广角距离 (80~230)");
        label.setTextSize(15);
        label.setTextColor(textPrimaryColor);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        parent.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout valueRow = new LinearLayout(activity);
        valueRow.setOrientation(LinearLayout.HORIZONTAL);
        valueRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        valueRow.setPadding(0, dpToPx(4), 0, 0);

        TextView valLabel = new TextView(activity);
        valLabel.setText("当前值：");
        valLabel.setTextSize(14);
        valLabel.setTextColor(textSecondaryColor);

        final TextView valText = new TextView(activity);
        valText.setText(String.valueOf(initial));
        valText.setTextSize(16);
        valText.setTextColor(selectedTabBgColor);
        valText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        valueRow.addView(valLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        valueRow.addView(valText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(valueRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(150);
        seekBar.setProgress(storedInitial - 250);
        seekBar.setProgressTintList(ColorStateList.valueOf(selectedTabBgColor));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(outlineColor));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(selectedTabBgColor);
        thumb.setStroke(dpToPx(2), Color.WHITE);
        thumb.setSize(dpToPx(18), dpToPx(18));
        seekBar.setThumb(thumb);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                valText.setText(String.valueOf(p + 80));
                sp.edit().putInt("dist", p + 250).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        parent.addView(seekBar);
    }

    private void updateWideState(boolean running) {
        mainHandler.post(() -> {
            if (wideSwitch != null) {
                switchUpdating = true;
                wideSwitch.setChecked(running);
                switchUpdating = false;
                if (wideStateText != null)
                    wideStateText.setText(running ? "已开启" : "已关闭");
            }
        });
    }

    private boolean checkBeforeAction() {
        checkLoginStatus();
        if (!isLoggedIn || !isVipValid) {
            Duihuakuang.needLogin(activity, this::openKamiPage);
            return false;
        }
        if (kamiApi.getLevel() < 2) {
            showRoundedDialog("会员等级不足",
                    "进阶版广角需要：超级VIP或至尊VIP\n" +
                            "您当前是：" + kamiApi.getLevelName(),
                    "去升级",
                    (d, w) -> openKamiPage(),
                    "取消",
                    null);
            return false;
        }
        if (currentFeature == null) {
            if (featureLoadFailed) {
                showRoundedDialog("提示", "功能状态加载失败，请检查网络后重试",
                        "重试", (d, w) -> refresh(), "取消", null);
            } else {
                refresh();
                showRoundedDialog("提示", "正在获取功能状态，请稍后重试", "确定", null, null, null);
            }
            return false;
        }
        if (currentFeature.enabled != 1) {
            showRoundedDialog("提示",
                    "进阶版广角已移到功能市场，请前往功能市场开启。",
                    "去功能市场",
                    (d, w) -> openMarket(),
                    "取消",
                    null);
            return false;
        }
        return true;
    }

    // ==================== 权限检查 ====================

    // 打开设置页，供各弹窗的"去设置"动作使用
    private void navigateToSetting() {
        Home.openSettings(activity);
    }

    private boolean checkShizukuAndAuth() {
        return shizukuHelper.checkServiceAndAuth(activity, () -> navigateToSetting());
    }

    // 目录状态：0=不存在，3=无权限
    private void checkGameDirectoriesAsync(boolean checkSaves, Runnable onSuccess, Runnable onFail) {
        new Thread(() -> {
            initPaths();
            String gameBase = getGameBasePath();
            int dirState = shizukuHelper.dirState(gameBase);
            String check = checkSaves ? getSaveGamesPath() : targetDir;
            int checkState = shizukuHelper.dirState(check);
            mainHandler.post(() -> {
                if (dirState == 0) {
                    Duihuakuang.gameNotInstalled(activity);
                    if (onFail != null) onFail.run();
                } else if (dirState == 3) {
                    if (checkSaves) Duihuakuang.dirDenied(activity);
                    else showFileOpFailure(true, "目录没有写入权限，请先进行资源修复");
                    if (onFail != null) onFail.run();
                } else if (checkState == 0) {
                    if (checkSaves) Duihuakuang.dirMissing(activity);
                    else showFileOpFailure(true, "目标目录不存在，请先进行资源修复");
                    if (onFail != null) onFail.run();
                } else if (checkState == 3) {
                    if (checkSaves) Duihuakuang.dirDenied(activity);
                    else showFileOpFailure(true, "目录没有写入权限，请先进行资源修复");
                    if (onFail != null) onFail.run();
                } else {
                    if (onSuccess != null) onSuccess.run();
                }
            });
        }, "game-dir-check").start();
    }

    /** 游戏运行中时提示先关闭游戏。 */
    private void showGameRunningDialog() {
        showStopGameDialog(shizukuHelper);
    }

    // ==================== 对话框 ====================

    private void showWarningDialog() {
        // 自绘标题
        TextView customTitle = new TextView(activity);
        customTitle.setText("温馨提示");
        customTitle.setTextColor(selectedTabBgColor);
        customTitle.setTextSize(20);
        customTitle.setTypeface(Typeface.DEFAULT_BOLD);
        customTitle.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(customTitle)
                .setMessage("进阶版广角开启前请确认已完全退出游戏。\n\n开启时会删除后台配置的目标文件，游戏会重新走更新/修复流程。\n\n请仔细阅读并确认是否继续操作")
                .setNegativeButton("无法接受", (d, w) -> endWideOperation(false))
                .setNeutralButton("查看教学", (d, w) -> openUrl("https://guide.example/index.php/archives/33.html"))
                .setPositiveButton("我已同意", null)
                .create();

        setDialogRoundedBackground(dialog);
        dialog.show();

        final Button btnConfirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnConfirm.setEnabled(false);
        String baseText = "我已同意";
        btnConfirm.setText(baseText + "(3)");

        // 倒计时 3 秒后才允许确认
        final int[] countdown = {3};
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing()) return;
                if (btnConfirm == null) return;
                countdown[0]--;
                if (countdown[0] > 0) {
                    btnConfirm.setText(baseText + "(" + countdown[0] + ")");
                    mainHandler.postDelayed(this, 1000);
                } else {
                    btnConfirm.setText(baseText);
                    btnConfirm.setEnabled(true);
                    btnConfirm.setOnClickListener(v -> {
                        wideOperationStarted = true;
                        executeWideOpen();
                        dialog.dismiss();
                    });
                }
            }
        };
        mainHandler.postDelayed(tick, 1000);

        dialog.setOnDismissListener(d -> {
            mainHandler.removeCallbacks(tick);
            if (!wideOperationStarted) endWideOperation(FovVpn.isRunning());
        });

        setDialogButtonColors(dialog, selectedTabBgColor, textSecondaryColor, selectedTabBgColor);
        TextView msgView = dialog.findViewById(android.R.id.message);
        if (msgView != null) msgView.setTextColor(textPrimaryColor);
    }

    final void executeWideOpen() {
        if (currentFeature == null) {
            showRoundedDialog("提示", "后台配置未加载，请稍后重试", "确定", null, null, null);
            return;
        }
        wideOperationStarted = true;
        showProgressDialog("开启进阶版广角", "正在检查 Shizuku...");

        new Thread(() -> {
            try {
                String shellTest = executeShell("echo test");
                if (shellTest.startsWith("SHIZUKU_")) {
                    failWide("Shizuku 未授权");
                    return;
                }

                initPaths();
                String targetDirPath = targetDir;
                if (TextUtils.isEmpty(targetDirPath)) targetDirPath = getPaksPath();

                java.util.List<String> targets = getPatchFileNames();
                if (targets.isEmpty()) {
                    failWide("后台未配置目标文件");
                    return;
                }

                updateProgress("正在删除目标文件...", 30);
                // 写入探测：1=可写，0=不存在，3=无权限
                int dirState = shizukuHelper.probeWrite(targetDirPath);
                if (dirState != 1) {
                    String dirErr;
                    if (dirState == 0) dirErr = "目标目录不存在";
                    else if (dirState == 3) dirErr = "目录没有写入权限";
                    else dirErr = "目录无法写入";
                    showFileOpFailure(true, dirErr);
                    endWideOperation(false);
                    return;
                }
                ShizukuHelper.RemoveResult rr = shizukuHelper.removeGameFiles(targetDirPath, targets);
                int rmFail = rr.fail;
                if (rmFail >= 0) {
                    showFileOpFailure(rmFail == 2 || rmFail == 3, ShizukuHelper.removeMessage(rmFail));
                    endWideOperation(false);
                    return;
                }

                updateProgress("正在启动 VPN...", 70);
                mainHandler.post(() -> {
                    updateProgress("正在等待 VPN 连接...", 80);
                    // 最多等待 6 秒的 VPN 连接结果
                    FovVpn.startAndWait(activity, 6000L, ok -> {
                        if (ok) {
                            updateProgress("进阶版广角已成功开启！请启动游戏", true);
                            endWideOperation(true);
                        } else {
                            failWide("VPN 启动失败，请检查设置后重试");
                        }
                    });
                });

            } catch (Exception e) {
                failWide("操作失败，请重试");
            }
        }).start();
    }

    private void failWide(String msg) {
        updateProgress(msg, false);
        endWideOperation(false);
    }

    // 是否已开始广角开启流程：警告弹窗关闭时据此决定是否复位开关状态
    boolean wideOperationStarted = false;

    private void openKamiPage() {
        if (activity instanceof Home) {
            ((Home) activity).navigateToFeature("卡密登录");
        } else {
            Intent intent = new Intent(activity, Home.class);
            intent.putExtra("pending_view", "卡密登录");
            activity.startActivity(intent);
        }
    }

    private void openMarket() {
        if (activity instanceof Home) {
            ((Home) activity).navigateToFeature("功能市场");
        } else {
            Intent intent = new Intent(activity, Home.class);
            intent.putExtra("pending_view", "功能市场");
            activity.startActivity(intent);
        }
    }

    private void openUrl(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ==================== 工具方法 ====================

    private String executeShell(String command) { return shizukuHelper.executeShell(command); }

    // 读取目标文件原始字节。null=未读到（不存在或读取失败）；length==0=文件存在但内容为空。
    private byte[] readSavBytes(String filePath) {
        String fileCheck = executeShell("test -f \"" + filePath + "\" && echo FILE_OK");
        boolean fileOk = (fileCheck != null && fileCheck.contains("FILE_OK"));
        if (!fileOk) { readErr = "文件不存在或不可读：" + (fileCheck != null ? fileCheck.trim() : "无输出"); return null; }
        String base64Data = executeShell("cat \"" + filePath + "\" | base64 2>/dev/null");
        if (base64Data == null || base64Data.startsWith("SHIZUKU_") || base64Data.contains("No such file")) {
            readErr = "读取命令失败：" + (base64Data != null ? base64Data.trim() : "无输出");
            return null;
        }
        try {
            byte[] decoded = Base64.decode(base64Data.trim(), Base64.DEFAULT);
            if (decoded.length == 0) readErr = "读到的内容为空：" + head(base64Data);
            return decoded;
        } catch (Exception e) {
            // 输出无法按 Base64 解码，视为非存档数据
            readErr = "内容不是存档数据：" + head(base64Data);
            return null;
        }
    }

    private static String head(String s) {
        if (s == null) s = "";
        s = s.trim();
        return s.length() > 60 ? s.substring(0, 60) + "…" : s;
    }

    private void dismissProgress() {
        mainHandler.post(() -> {
            if (progressDialog != null) progressDialog.dismiss();
        });
    }

    private String getGameBasePath() { return Env.gameBase(activity); }

    private String getPaksPath() { return Env.paks(activity); }

    private List<String> getPatchFileNames() {
        List<String> names = patchFileNames;
        if (names == null || names.isEmpty()) {
            names = new java.util.ArrayList<>();
            if (!TextUtils.isEmpty(patchFileName)) names.add(patchFileName);
        }
        return names;
    }

    private String getSaveGamesPath() { return Env.saveGames(activity); }

    /**
     * 存档里缺少该整数属性时，构造一个 IntProperty 块，插到最后一个 "None\0" 名字串（含长度前缀）之前。
     * 找不到锚点返回 null。
     */
    private byte[] insertMissingIntValue(byte[] data, String propertyName, int value) {
        try {
            byte[] nameBytes = (propertyName + "\0").getBytes(StandardCharsets.US_ASCII);
            byte[] typeBytes = "IntProperty\0".getBytes(StandardCharsets.US_ASCII);
            // NameLen(4)+name + TypeLen(4)+type + size(4) + 5 个 0 字节 + value(4)
            ByteBuffer bb = ByteBuffer.allocate(4 + nameBytes.length + 4 + typeBytes.length + 4 + 5 + 4)
                    .order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(nameBytes.length);
            bb.put(nameBytes);
            bb.putInt(typeBytes.length);
            bb.put(typeBytes);
            bb.putInt(4);
            bb.put(new byte[]{0, 0, 0, 0, 0});
            bb.putInt(value);
            byte[] block = bb.array();

            // 锚点：长度 5 + "None\0"
            byte[] anchor = {5, 0, 0, 0, 78, 111, 110, 101, 0};
            int k = -1;
            for (int j = data.length - anchor.length; j >= 0; j--) {
                boolean m = true;
                for (int i = 0; i < anchor.length; i++) if (data[j + i] != anchor[i]) { m = false; break; }
                if (m) { k = j; break; }
            }
            if (k <= 0) return null;

            byte[] out = new byte[data.length + block.length];
            System.arraycopy(data, 0, out, 0, k);
            System.arraycopy(block, 0, out, k, block.length);
            System.arraycopy(data, k, out, k + block.length, data.length - k);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean modifyIntValue(byte[] data, GVASParser.PropertyDebugInfo propInfo, int newValue) {
        if (propInfo == null) return false;
        int dataPos = propInfo.dataPos;
        if (dataPos + 4 > data.length) return false;
        ByteBuffer buffer = ByteBuffer.wrap(data, dataPos, 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(newValue);
        return true;
    }

    // 通过 Shizuku 原子写入文件，返回写入结果
    private ShizukuHelper.PushResult writeFileWithShizuku(byte[] data, String filePath) {
        return shizukuHelper.writeFileAtomic(data, filePath);
    }

    private void showProgressDialog(String title, String message) {
        mainHandler.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

            progressDialog = new ProgressDialog(activity);

            // 自定义标题
            TextView customTitle = new TextView(activity);
            customTitle.setText(title);
            customTitle.setTextColor(selectedTabBgColor);
            customTitle.setTextSize(20);
            customTitle.setTypeface(Typeface.DEFAULT_BOLD);
            customTitle.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));
            progressDialog.setCustomTitle(customTitle);

            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                    (DialogInterface.OnClickListener) (d, w) -> {
                        progressDialog.dismiss();
                    });
            progressDialog.show();

            setDialogRoundedBackground(progressDialog);

            TextView msgView = progressDialog.findViewById(android.R.id.message);
            if (msgView != null) msgView.setTextColor(textPrimaryColor);
            ProgressBar progressBar = progressDialog.findViewById(android.R.id.progress);
            if (progressBar != null) {
                progressBar.setProgressTintList(ColorStateList.valueOf(selectedTabBgColor));
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0E0E0")));
            }
            Button cancelBtn = progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancelBtn != null) cancelBtn.setTextColor(textSecondaryColor);
        });
    }
}
