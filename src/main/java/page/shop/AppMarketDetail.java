/*
 * Builds and drives a detail page for one market app item: a header with logo, tags, version and
 * package, an optional preview gallery, an intro text and a bottom install button. When the item
 * has a preview folder, a background thread scans it, and the result fills the gallery and may
 * supply a download URL and size. Until that scan returns, a loading overlay hides the content.
 * The button label depends on whether the package is installed and whether its version matches. A
 * click must first pass a VIP access check, then opens the app, starts a download, or waits for
 * the scan to resolve a URL. The constructor must set the theme colours before createView builds
 * any view.
 */
package page.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import vip.VipAccount;

import java.util.List;

import page.core.Api;
import page.core.Duihuakuang;
import page.core.Net;
import page.core.PageBase;
import page.ui.Gengxin;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * createView builds the views. Until it runs, the view fields stay null and several methods return
 * early. refresh re-reads the VIP state, retries an unresolved scan and relabels the button.
 */
public class AppMarketDetail extends PageBase implements Api.Refreshable {
    /**
     * Never null: the constructor puts an empty Api.AppItem in place of a null argument, so later
     * field reads on item do not throw.
     */
    public final Api.AppItem item;
    public final VipAccount account;

    public TextView versionView;
    public TextView packageView;

    public Button installButton;

    /**
     * loggedIn and vipActive are snapshots of the account that only refreshVipState writes;
     * checkAccess refreshes them before it reads them.
     */
    public boolean loggedIn = false;
    public boolean vipActive = false;

    public int accentColor;
    public int backgroundColor;

    public int dividerColor;

    public int textColor;

    public int subTextColor;

    /**
     * Ranges 0 to 3 from accessLevel and is set in createView. Before createView runs it stays 0,
     * so checkAccess lets any call through.
     */
    public int requiredLevel = 0;

    /**
     * Stays empty until applyContent runs; onInstallClick prefers it over item.downloadUrl.
     */
    public String resolvedUrl = "";

    /**
     * Set when the user taps install before any URL is known; the scan callback clears it and
     * starts the download if a URL was resolved.
     */
    public boolean pendingInstall = false;

    public ScrollView contentScroll;
    public LinearLayout contentLayout;

    public LinearLayout loadingLayout;

    public AppMarket.LoadingRingView loadingRing;

    /**
     * Allows one folder scan at a time. It is set on the calling thread and cleared on the UI
     * thread when the scan ends, whether it succeeds or fails.
     */
    public boolean loadingPreview = false;

    public AppMarketDetail(Activity activity, Api.AppItem item) {
        super(activity);
        this.item = item != null ? item : new Api.AppItem();
        this.account = VipAccount.getInstance(activity);

        // Runs before any builder, because every view reads the colour fields it fills.
        applyTheme();
        refreshVipState();
    }

    /**
     * Fills the inherited titleBarColor and cardBgColor along with this page's colours. It must run
     * before any view is built, because every builder reads these fields.
     */
    private void applyTheme() {
        // Masks uiMode to the night bits, so only an explicit night setting selects the dark
        // palette.
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (dark) {
            titleBarColor = Color.parseColor("#FF2A2A2A");
            accentColor = Color.parseColor("#4A6A8A");
            backgroundColor = Color.parseColor("#121212");
            cardBgColor = Color.parseColor("#2A2A2A");
            dividerColor = Color.parseColor("#555555");
            textColor = Color.WHITE;
            subTextColor = Color.parseColor("#B0B0B0");
        } else {
            titleBarColor = Color.parseColor("#FF3D5167");
            accentColor = Color.parseColor("#FF3D5167");
            backgroundColor = Color.parseColor("#FAF9FF");
            cardBgColor = Color.parseColor("#FFFFFF");
            dividerColor = Color.parseColor("#E0E0E0");
            textColor = Color.parseColor("#1A1A1A");
            subTextColor = Color.parseColor("#757575");
        }
    }

    public View createView(View.OnClickListener backClick) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.setBackgroundColor(backgroundColor);

        View header = createTitleBar("应用详情", backClick);
        root.addView(header);

        FrameLayout bodyArea = new FrameLayout(activity);
        // A height of 0 with weight 1 makes the body fill the space between the title bar and the
        // bottom bar.
        bodyArea.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        ScrollView scroll = new ScrollView(activity);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        scroll.setBackgroundColor(backgroundColor);
        // Kept so setLoading can hide the scroll content while the overlay is shown.
        contentScroll = scroll;

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));

        // Computed before the header is built and before any click can reach checkAccess.
        requiredLevel = accessLevel(item.accessType);

        addHeader(body);
        addPreview(body);
        addIntro(body, "应用简介", item.intro);

        scroll.addView(body);
        bodyArea.addView(scroll);

        // The loading overlay is stacked over the scroll view in the same FrameLayout; setLoading
        // switches which of the two is visible.
        loadingLayout = new LinearLayout(activity);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setBackgroundColor(backgroundColor);

        loadingRing = new AppMarket.LoadingRingView(activity, accentColor, dpToPx(3));
        loadingLayout.addView(loadingRing, new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52)));

        TextView loadingText = new TextView(activity);
        loadingText.setText("加载中...");
        loadingText.setTextColor(subTextColor);
        loadingText.setTextSize(15);
        LinearLayout.LayoutParams loadingTextLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        loadingTextLp.topMargin = dpToPx(14);
        loadingText.setLayoutParams(loadingTextLp);
        loadingLayout.addView(loadingText);

        bodyArea.addView(loadingLayout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(bodyArea);

        // The bottom bar is stored as contentLayout, so setLoading also hides the install button
        // while a scan is running.
        LinearLayout botton = new LinearLayout(activity);
        botton.setOrientation(LinearLayout.VERTICAL);
        contentLayout = botton;
        View divider = new View(activity);
        divider.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(1)));
        divider.setBackgroundColor(dividerColor);
        botton.addView(divider);

        LinearLayout buttonArea = new LinearLayout(activity);
        buttonArea.setOrientation(LinearLayout.HORIZONTAL);
        buttonArea.setGravity(Gravity.CENTER_VERTICAL);
        buttonArea.setPadding(dpToPx(16), dpToPx(9), dpToPx(16), dpToPx(9));
        buttonArea.setBackgroundColor(backgroundColor);

        installButton = new Button(activity);
        installButton.setText("立即下载");
        installButton.setTextSize(15);
        installButton.setTextColor(Color.WHITE);
        installButton.setAllCaps(false);
        installButton.setBackground(createRoundRectDrawable(accentColor, dpToPx(9)));
        installButton.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(48)));
        installButton.setOnClickListener(v -> onInstallClick());
        buttonArea.addView(installButton);

        botton.addView(buttonArea);

        root.addView(botton);

        // Runs only after installButton exists, because updateButtonText returns early while the
        // button is null.
        updateButtonText();

        // The overlay is shown only when there is a folder to scan; otherwise the content appears
        // at once.
        if (!TextUtils.isEmpty(item.previewFolder)) {
            setLoading(true);
            loadPreviewImages();
        } else {
            setLoading(false);
        }
        root.setTag(this);
        return root;
    }

    public final void addHeader(LinearLayout parent) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.TOP);
        header.setPadding(0, dpToPx(4), 0, dpToPx(6));

        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The divider colour works as a placeholder background. setClipToOutline clips the loaded
        // image to the rounded shape.
        logo.setBackground(createRoundRectDrawable(dividerColor, dpToPx(16)));
        logo.setClipToOutline(true);
        logo.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(86), dpToPx(86)));
        if (!TextUtils.isEmpty(item.logo)) {
            Net.getInstance(activity).loadImage(Api.resolveUrl(item.logo), logo);
        }
        header.addView(logo);

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        infoLp.leftMargin = dpToPx(14);
        info.setLayoutParams(infoLp);

        TextView name = new TextView(activity);
        name.setText(item.name);
        name.setTextSize(22);
        name.setTextColor(textColor);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);

        LinearLayout tagRow = new LinearLayout(activity);
        tagRow.setOrientation(LinearLayout.HORIZONTAL);
        tagRow.setGravity(Gravity.CENTER_VERTICAL);
        tagRow.setPadding(0, dpToPx(7), 0, 0);

        if (!TextUtils.isEmpty(item.categoryName)) {
            addTag(tagRow, item.categoryName, Color.parseColor("#6C7A89"));
        }
        // The access tag is always added: a null or unknown access type gets the green free label.
        addTag(tagRow, accessLabel(item.accessType), accessColor(item.accessType));
        info.addView(tagRow);

        // An empty versionName produces an empty string, which hides the view; applyContent later
        // rebuilds the same text with the size added.
        String version = !TextUtils.isEmpty(item.versionName) ? "版本 " + item.versionName : "";
        versionView = new TextView(activity);
        versionView.setText(version);
        versionView.setTextSize(12);
        versionView.setTextColor(subTextColor);
        versionView.setPadding(0, dpToPx(7), 0, 0);
        versionView.setVisibility(TextUtils.isEmpty(version) ? View.GONE : View.VISIBLE);
        info.addView(versionView);

        packageView = new TextView(activity);
        packageView.setText(item.packageName);
        packageView.setTextSize(11);
        packageView.setTextColor(subTextColor);
        packageView.setSingleLine(true);
        packageView.setEllipsize(TextUtils.TruncateAt.END);
        packageView.setPadding(0, dpToPx(4), 0, 0);
        packageView.setVisibility(TextUtils.isEmpty(item.packageName) ? View.GONE : View.VISIBLE);
        info.addView(packageView);

        header.addView(info);
        parent.addView(header);

        View divider = new View(activity);
        divider.setBackgroundColor(dividerColor);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(1));
        dividerLp.topMargin = dpToPx(16);
        dividerLp.bottomMargin = dpToPx(4);
        divider.setLayoutParams(dividerLp);
        parent.addView(divider);
    }

    public final void addPreview(LinearLayout parent) {
        // Without a folder no gallery is built and screenshotLayout stays null, so
        // showPreviewImages and showPreviewError do nothing.
        if (TextUtils.isEmpty(item.previewFolder)) return;

        TextView previewTitle = new TextView(activity);
        previewTitle.setText("应用预览");
        previewTitle.setTextSize(16);
        previewTitle.setTextColor(textColor);
        previewTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        previewTitle.setPadding(0, dpToPx(18), 0, dpToPx(8));
        parent.addView(previewTitle);

        HorizontalScrollView gallery = new HorizontalScrollView(activity);
        gallery.setHorizontalScrollBarEnabled(false);
        screenshotLayout = new LinearLayout(activity);
        screenshotLayout.setOrientation(LinearLayout.HORIZONTAL);
        gallery.addView(screenshotLayout);
        parent.addView(gallery);
    }

    public final void addIntro(LinearLayout parent, String title, String content) {
        TextView introTitle = new TextView(activity);
        introTitle.setText(title);
        introTitle.setTextSize(16);
        introTitle.setTextColor(textColor);
        introTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        introTitle.setPadding(0, dpToPx(20), 0, dpToPx(8));
        parent.addView(introTitle);

        TextView intro = new TextView(activity);
        // Carriage returns are removed so CRLF text keeps only its line feeds; null or empty
        // content shows a placeholder text.
        intro.setText(TextUtils.isEmpty(content) ? "暂无介绍" : content.replace("\r", ""));
        intro.setTextSize(14);
        intro.setTextColor(subTextColor);
        intro.setLineSpacing(dpToPx(4), 1f);
        parent.addView(intro);
    }

    public LinearLayout screenshotLayout;

    /**
     * Does nothing before createView. Otherwise it shows either the overlay with a spinning ring
     * or the content and bottom bar, and starts or stops the ring to match.
     */
    public final void setLoading(boolean loading) {
        if (loadingLayout == null) return;
        if (loading) {
            loadingLayout.setVisibility(View.VISIBLE);
            if (contentScroll != null) contentScroll.setVisibility(View.GONE);
            if (contentLayout != null) contentLayout.setVisibility(View.GONE);
            if (loadingRing != null) loadingRing.startSpin();
        } else {
            loadingLayout.setVisibility(View.GONE);
            if (loadingRing != null) loadingRing.stopSpin();
            if (contentScroll != null) contentScroll.setVisibility(View.VISIBLE);
            if (contentLayout != null) contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Order matters: access is checked first, then the open label, then the choice of URL. For
     * example, with resolvedUrl and item.downloadUrl both empty and a folder set, the tap is
     * deferred and a scan starts. If a scan is already running, loadPreviewImages returns at once,
     * and that running scan consumes pendingInstall.
     */
    public final void onInstallClick() {
        if (!checkAccess()) return;
        String buttonText = installButton == null ? "" : installButton.getText().toString();
        // Relies on the label that updateButtonText last set to tell whether the package is
        // installed with a matching version.
        if ("立即打开".equals(buttonText)) {
            launchApp();
            return;
        }
        // A URL resolved from the folder scan takes precedence over the item's configured URL.
        String downloadUrl = !TextUtils.isEmpty(resolvedUrl) ? resolvedUrl : item.downloadUrl;
        if (TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(item.previewFolder)) {
            pendingInstall = true;
            Toast.makeText(activity, "正在解析云盘资源，请稍候", Toast.LENGTH_SHORT).show();
            loadPreviewImages();
            return;
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            Toast.makeText(activity, "下载链接暂未配置", Toast.LENGTH_SHORT).show();
            return;
        }
        Gengxin.startDownload(activity, downloadUrl);
    }

    /**
     * Returns true for free items, or when the account level meets requiredLevel and was verified
     * in the last 30 minutes. Otherwise it shows a dialog and returns false. For example, with
     * requiredLevel 2 and a logged-in, active level-1 account, the upgrade dialog names
     * levelName(2) and the current level.
     */
    public final boolean checkAccess() {
        if (requiredLevel <= 0) return true;
        refreshVipState();
        if (account.getLevel() >= requiredLevel) {
            // 30 * 60 * 1000 = 1,800,000 ms. A stale verification opens the retry dialog, and
            // invalidateVerify then marks the verification invalid.
            if (!account.isVerifiedWithin(30 * 60 * 1000L)) {
                showRevalidateDialog();
                account.invalidateVerify();
                return false;
            }
            return true;
        }
        // Only reached when the level is too low. The user sees the login prompt first, then the
        // expiry prompt, and the upgrade prompt only if both pass.
        if (!loggedIn) {
            Duihuakuang.needLogin(activity, "该应用为会员专属，请先登录卡密", () -> VipAccount.openLogin(activity));
            return false;
        }
        if (!vipActive) {
            Duihuakuang.expired(activity, () -> VipAccount.openLogin(activity));
            return false;
        }
        Duihuakuang.show(
                activity,
                "会员等级不足",
                "该应用需要：" + levelName(requiredLevel) + "\n您当前是：" + account.getLevelName(),
                "去升级",
                (dialog, which) -> VipAccount.openLogin(activity),
                "取消",
                null
        );
        return false;
    }

    public final void refreshVipState() {
        loggedIn = account.isLoggedIn();
        if (loggedIn) {
            long expiresAt = account.getExpireTime();
            // The expiry time is compared in seconds, so the millisecond clock is divided by 1000.
            // A value of 0 or less counts as never expiring.
            vipActive = expiresAt <= 0 || System.currentTimeMillis() / 1000L < expiresAt;
        } else {
            vipActive = false;
        }
    }

    @Override
    public void refresh() {
        refreshVipState();
        if (!TextUtils.isEmpty(item.previewFolder) && TextUtils.isEmpty(resolvedUrl) && !loadingPreview) {
            loadPreviewImages();
        }
        updateButtonText();
    }

    public final void loadPreviewImages() {
        // A second call while a scan is running returns at once without a new thread.
        if (loadingPreview) return;
        loadingPreview = true;
        // The link is copied to a local before the thread starts, so the worker does not read the
        // item field.
        String folderLink = item.previewFolder;
        new Thread(() -> {
            try {
                FeishuFolder.Content content = FeishuFolder.scanFolderLink(folderLink, 3);
                // All view and field updates are posted to the UI thread, because the scan runs on
                // the worker.
                activity.runOnUiThread(() -> {
                    loadingPreview = false;
                    showPreviewImages(content.images);
                    // applyContent runs before the pending check below, because that check reads
                    // the resolvedUrl it sets.
                    applyContent(content);
                    setLoading(false);
                    if (pendingInstall) {
                        pendingInstall = false;
                        if (!TextUtils.isEmpty(resolvedUrl)) {
                            Gengxin.startDownload(activity, resolvedUrl);
                        } else {
                            Toast.makeText(activity, "没有在文件夹中找到安装包", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Throwable t) {
                activity.runOnUiThread(() -> {
                    loadingPreview = false;
                    pendingInstall = false;
                    setLoading(false);
                    showPreviewError("预览图加载失败，请检查云盘文件夹");
                });
            }
        }, "app-folder-content").start();
    }

    /**
     * resolvedUrl falls back to item.downloadUrl when the scan found no package. The size is
     * appended to the version text with a dot separator. For example, versionName 1.2 with size
     * 15MB gives the version label, then 1.2, the separator and 15MB. With no versionName, only
     * the size is shown.
     */
    public final void applyContent(FeishuFolder.Content content) {
        if (content == null) return;
        resolvedUrl = !TextUtils.isEmpty(content.downloadUrl) ? content.downloadUrl : item.downloadUrl;
        updateButtonText();

        String versionText = !TextUtils.isEmpty(item.versionName) ? "版本 " + item.versionName : "";
        if (!TextUtils.isEmpty(content.size)) {
            versionText = versionText
                    + (versionText.isEmpty() ? "" : "  ·  ")
                    + content.size;
        }
        if (versionView != null) {
            versionView.setText(versionText);
            versionView.setVisibility(TextUtils.isEmpty(versionText) ? View.GONE : View.VISIBLE);
        }
        if (packageView != null) {
            packageView.setText(item.packageName);
            packageView.setVisibility(TextUtils.isEmpty(item.packageName) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets one of three labels. The download label is used when the package name is blank or
     * getPackageInfo fails, and that failure is swallowed. The upgrade label is used when a server
     * version is set and differs from the installed one after trimming, for example installed 1.0
     * and server 1.1. The open label is used otherwise, including when no server version is given.
     */
    public final void updateButtonText() {
        if (installButton == null) return;
        String packageName = item.packageName == null ? "" : item.packageName.trim();
        String serverVersion = item.versionName;
        PackageInfo info = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                info = activity.getPackageManager().getPackageInfo(packageName, 0);
            } catch (Throwable ignored) {
            }
        }
        if (info == null) {
            installButton.setText("立即下载");
            return;
        }
        if (!TextUtils.isEmpty(serverVersion)
                && !serverVersion.trim().equals(info.versionName == null ? "" : info.versionName.trim())) {
            installButton.setText("应用升级");
            return;
        }
        installButton.setText("立即打开");
    }

    /**
     * Does nothing for a blank package name. A package with no launcher entry gets a toast instead
     * of an activity. FLAG_ACTIVITY_NEW_TASK is added before starting the launch intent.
     */
    public final void launchApp() {
        String packageName = item.packageName == null ? "" : item.packageName.trim();
        if (TextUtils.isEmpty(packageName)) return;
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Toast.makeText(activity, "无法打开应用", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * retryVerify is passed as the dialog's retry callback.
     */
    private void showRevalidateDialog() {
        Duihuakuang.verifyFailed(activity, this::retryVerify);
    }

    /**
     * Each callback returns if the activity is gone or finishing. On success only the VIP state is
     * refreshed, so the user has to tap install again. A null or empty error message gets a
     * generic network hint.
     */
    private void retryVerify() {
        Toast.makeText(activity, "正在重新验证，请稍候", Toast.LENGTH_SHORT).show();
        account.reverify(
                () -> {
                    if (activity == null || activity.isFinishing()) return;
                    refreshVipState();
                    Toast.makeText(activity, "验证成功，请继续操作", Toast.LENGTH_SHORT).show();
                },
                error -> {
                    if (activity == null || activity.isFinishing()) return;
                    String msg = error != null && !error.isEmpty()
                            ? "验证失败：" + error
                            : "验证失败，请检查网络后重试";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Does nothing before the gallery exists or after the activity finishes. It clears earlier
     * content first, so a repeated scan does not duplicate images. Each bitmap becomes a fixed 168
     * by 260 dp card, and a null or empty list shows a message instead.
     */
    public final void showPreviewImages(List<Bitmap> images) {
        if (activity == null || activity.isFinishing() || screenshotLayout == null) return;
        screenshotLayout.removeAllViews();
        if (images == null || images.isEmpty()) {
            showPreviewError("云盘文件夹中暂无图片");
            return;
        }
        for (Bitmap bitmap : images) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(bitmap);
            image.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(10)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(168), dpToPx(260));
            lp.rightMargin = dpToPx(10);
            image.setLayoutParams(lp);
            screenshotLayout.addView(image);
        }
    }

    /**
     * Replaces everything in the gallery with a single text line.
     */
    public final void showPreviewError(String text) {
        if (screenshotLayout == null) return;
        screenshotLayout.removeAllViews();
        TextView error = new TextView(activity);
        error.setText(text);
        error.setTextSize(13);
        error.setTextColor(subTextColor);
        error.setPadding(0, dpToPx(12), 0, dpToPx(12));
        screenshotLayout.addView(error);
    }

    /**
     * normal and vip map to the same label; null or any other value falls through to the free
     * label.
     */
    public final String accessLabel(String accessType) {
        if ("supreme".equals(accessType)) return "至尊VIP";
        if ("super".equals(accessType)) return "超级VIP";
        if ("normal".equals(accessType) || "vip".equals(accessType)) return "普通VIP";
        return "限时免费";
    }

    /**
     * Uses the same mapping as accessLabel, with null or unknown types falling to green.
     */
    public final int accessColor(String accessType) {
        if ("supreme".equals(accessType)) return Color.parseColor("#E53935");
        if ("super".equals(accessType)) return Color.parseColor("#8E24AA");
        if ("normal".equals(accessType) || "vip".equals(accessType)) return Color.parseColor("#FF9800");
        return Color.parseColor("#12A150");
    }

    /**
     * Maps normal or vip to 1, super to 2 and supreme to 3; null or unknown types give 0, which
     * checkAccess treats as free.
     */
    public final int accessLevel(String accessType) {
        if (accessType == null) return 0;
        if ("normal".equals(accessType) || "vip".equals(accessType)) return 1;
        if ("super".equals(accessType)) return 2;
        if ("supreme".equals(accessType)) return 3;
        return 0;
    }

    /**
     * The label names the minimum that satisfies the level, so level 2 names both higher tiers and
     * any level of 3 or more gives the top tier.
     */
    public final String levelName(int level) {
        if (level >= 3) return "至尊VIP";
        if (level == 2) return "超级VIP或至尊VIP";
        if (level == 1) return "普通VIP";
        return "免费";
    }

    /**
     * Adds a white-text pill with 6 dp corners and a right margin, so consecutive tags in the row
     * are spaced apart.
     */
    public final void addTag(LinearLayout parent, String text, int color) {
        TextView tag = new TextView(activity);
        tag.setText(text);
        tag.setTextSize(10);
        tag.setTextColor(Color.WHITE);
        tag.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(6));
        tag.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = dpToPx(6);
        tag.setLayoutParams(lp);
        parent.addView(tag);
    }
}
