/*
 * Shows the detail page for one market item and lets the user download its files and apply them to
 * the game directory. build lays out the views and calls loadDetailData, which fills detailItem,
 * subDir, patchFileNames and targetGameDir before renderContent shows the cover, tags and
 * rank-gated description. The bottom bar starts a download, which fetches one or more zip links
 * into a per-item folder under the app's "Market" external directory and unzips them there. The
 * expanded buttons push files from that folder's wenjian or beifen subfolder into the game
 * directory, or remove them, through ShizukuHelper. Each of these first passes access,
 * prerequisite, Shizuku and directory checks. Worker threads and the UI share downloadCancelled,
 * currentDownloadConnection, progressDialog and subDir, and the static activeDownloader lets only
 * one page instance download at a time.
 */
package page.shop;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import vip.VipAccount;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import page.core.AdaptiveSplitView;
import page.core.Api;
import page.core.CappedImageView;
import page.core.Duihuakuang;
import page.core.Env;
import page.core.Net;
import page.core.PageBase;
import page.core.ShizukuHelper;
import page.core.DownloadStopLog;
import page.jm.Home;

/**
 * Implements Api.Refreshable so refresh can re-read the membership state and redraw the page once
 * the detail data has loaded.
 */
public class ShichangDetail extends PageBase implements Api.Refreshable  {

/**
 * Shared by every instance, so a second detail page can see that another page is already
 * downloading. Each download path clears it only while it still points to its own instance.
 */
private static volatile ShichangDetail activeDownloader = null;
private int backgroundColor;
private LinearLayout bottomBar;
private LinearLayout contentLayout;
private CappedImageView coverImage;
/**
 * Set by the download methods before the response is read, so the cancel button or abortIfPageDead
 * on another thread can disconnect it and make a blocked read fail.
 */
private HttpURLConnection currentDownloadConnection;
/**
 * Written by the UI thread (cancel button) and by abortIfPageDead, and read by the download loops
 * on worker threads. It is volatile so those loops see the change on their next check.
 */
volatile boolean downloadCancelled = false;
private MaterialButton downloadBtn;
private File downloadDir;
/**
 * True from the start of a download until its worker thread finishes. startDownload refuses a
 * second download while it is set.
 */
private volatile boolean downloading = false;
private LinearLayout expandButtonContainer;
private LinearLayout loadingLayout;
private TextView descView;
/**
 * Working copy that the page edits. The constructor fills it from the list entry, and
 * loadDetailData overwrites it with the server detail.
 */
private Api.FunctionItem detailItem;
private int outlineColor;
private LinearLayout tagsContainer;
private MaterialButton teachBtn;
private int textSecondaryColor;
private int textPrimaryColor;
private TextView titleView;
private int selectedTabBgColor;
private MaterialButton useBtn;
private boolean isLoggedIn = false;
private boolean isVipValid = false;
private boolean isExpanded = false;
/**
 * Per-item folder under downloadDir, named by the token when Api.isSafeFileName accepts it and by
 * the numeric id otherwise. Its wenjian and beifen subfolders are the sources for the enable and
 * restore operations.
 */
private File subDir;
/**
 * Names of the files that are pushed to or removed from targetGameDir. They come from the item's
 * fileNames().
 */
private List<String> patchFileNames = new ArrayList<>();
/**
 * Directory in the game tree that files are pushed to. It stays empty until applyTargetGameDir
 * runs.
 */
private String targetGameDir = "";
private final VipAccount kamiApi;
/**
 * Set only after a successful detail load. refresh uses it to skip re-rendering when there is
 * nothing but list data.
 */
private boolean dataLoaded = false;
private LoadingRingView loadingRing;
private final Api api;
private ShizukuHelper shizukuHelper;

private final Api.FunctionItem listItem;

/**
 * Copies only the fields the list entry carries. The download links and the tutorial fields are
 * left unset here and are filled only by loadDetailData.
 */
public ShichangDetail(Activity activity, Api.FunctionItem item) {
	super(activity);
	this.api = Api.getInstance(activity);
	this.kamiApi = VipAccount.getInstance(activity);
	this.shizukuHelper = ShizukuHelper.getInstance(activity);
	this.listItem = item;
	initThemeColors();
	initDirectories();
	checkVipStatus();

	detailItem = new Api.FunctionItem();
	detailItem.id = item.id;
	detailItem.token = item.token;
	detailItem.title = item.title;
	detailItem.description = item.description;
	detailItem.tags = item.tags;
	detailItem.categoryName = item.categoryName;
	detailItem.accessType = item.accessType;
	detailItem.status = item.status;
	detailItem.coverImage = item.coverImage;
	detailItem.fileName = item.fileName;
	detailItem.targetDir = item.targetDir;
	// Taken from the list item so the file list is ready before the detail request returns.
	// loadDetailData recomputes it from the loaded data.
	patchFileNames = item.fileNames();
}

/** 页面销毁/离开后：置取消标志并断开正在进行的网络，阻止后台线程继续碰 UI */
final void abortIfPageDead() {
	if (!uiAlive()) {
		downloadCancelled = true;
		HttpURLConnection c = currentDownloadConnection;
		if (c != null) { try { c.disconnect(); } catch (Exception ignored) {} }
	}
}

/**
 * Maps the access type to a numeric rank that is compared with the user's rank: "normal" and "vip"
 * both give 1, "super" gives 2 and "supreme" gives 3. Null or any other string gives 0, which
 * checkVipAccess treats as needing no membership.
 */
private int accessRankOf(String accessType) {
	if (accessType == null) return 0;
	if ("normal".equals(accessType) || "vip".equals(accessType)) return 1;
	if ("super".equals(accessType)) {
		return 2;
	} else if ("supreme".equals(accessType)) {
		return 3;
	}
	return 0;
}

/**
 * Resolves the item's targetDir against the user root. If the result is empty or lies outside
 * Env.gameBase, it uses Env.paks instead, so targetGameDir always ends up under the game base. It
 * runs on the worker thread in checkGameDirectoriesAsync and again after each load or refresh.
 */
private void applyTargetGameDir() {
	String built = Api.resolveTargetDir(detailItem.targetDir, getGameBasePath());
	// 不在游戏根目录下时回退到 paks 目录
	if (TextUtils.isEmpty(built) || !built.startsWith(Env.gameBase(activity))) {
		built = Env.paks(activity);
	}
	this.targetGameDir = built;
}

/**
 * Sets the cancel flag and drops the live connection. It then deletes every leftover
 * "shichang_temp_*.zip" in downloadDir, including files from earlier runs, and closes the progress
 * dialog. downloadFromShareUrl calls it first and clears the flag again only afterwards.
 */
private void cancelCurrentDownload() {
	downloadCancelled = true;
	if (currentDownloadConnection != null) {
		try { currentDownloadConnection.disconnect(); } catch (Exception ignored) {}
		currentDownloadConnection = null;
	}
	File[] zips = downloadDir.listFiles((d, n) -> n.startsWith("shichang_temp_") && n.endsWith(".zip"));
	if (zips != null) for (File z : zips) z.delete();
	if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
}

/**
 * Resolves the target directory and queries its state on a background thread, because dirState
 * goes through ShizukuHelper. It reports the result on the main thread. The callback runs only
 * when the directory path is non-empty and the state is neither 0 nor 3. Any other state value
 * counts as usable.
 */
private void checkGameDirectoriesAsync(Runnable callback) {
	new Thread(() -> {
		applyTargetGameDir();
		String gameDir = targetGameDir;
		// dirState：0 表示目录不存在，3 表示没有写入权限
		int state = TextUtils.isEmpty(gameDir) ? 0
				: shizukuHelper.dirState(gameDir);
		mainHandler.post(() -> {
			if (TextUtils.isEmpty(gameDir)) {
				showRoundedDialog("提示", "请刷新后重试", "确定", null, null, null);
				return;
			}
			if (state == 0) {
				showFileOpFailure(true, "目标目录不存在，请先进行资源修复");
				return;
			}
			if (state == 3) {
				showFileOpFailure(true, "目录没有写入权限，请先进行资源修复");
				return;
			}
			if (callback != null) callback.run();
		});
	}, "game-dir-check").start();
}
/**
 * Both checks show the same refresh hint. An empty file list or an empty target directory means
 * the item data is not ready for a file operation.
 */
private boolean checkPrerequisites() {
	if (patchFileNames.isEmpty()) {
		showRoundedDialog("提示", "请刷新后重试", "确定", null, null, null);
		return false;
	}
	if (TextUtils.isEmpty(targetGameDir)) {
		showRoundedDialog("提示", "请刷新后重试", "确定", null, null, null);
		return false;
	}
	return true;
}
/**
 * Passes navigateToSetting as the action ShizukuHelper can offer when the service or its
 * permission is missing. The result is false whenever the caller must stop.
 */
private boolean checkShizukuAndAuth() {
	return shizukuHelper.checkServiceAndAuth(activity, () -> navigateToSetting());
}
/**
 * Re-reads the login state first, so expiry changes since the last render are picked up.
 * requiredRank is set by renderContent, so before the first render it is 0 and every action
 * passes. When the rank is too low, the message depends on the cause: not logged in, expired, or
 * simply a lower rank. A user with enough rank must also pass kamiApi.isVerifiedWithin with 30 * 60 * 1000 =
 * 1,800,000 ms. If that fails, a retry dialog is shown and kamiApi.invalidateVerify is called.
 */
private boolean checkVipAccess() {
	checkVipStatus();
	if (requiredRank <= 0) return true;
	int userRank = kamiApi.getLevel();
	if (userRank < requiredRank) {
		if (!isLoggedIn) { Duihuakuang.needLogin(activity, "该功能为会员专属，请先登录卡密", () -> VipAccount.openLogin(activity)); return false; }
		if (!isVipValid) { Duihuakuang.expired(activity, () -> VipAccount.openLogin(activity)); return false; }
		showRoundedDialog("会员等级不足",
				"该功能需要：" + rankNameOf(requiredRank) + "\n您当前是：" + kamiApi.getLevelName(),
				"去升级", (d, w) -> VipAccount.openLogin(activity), "取消", null);
		return false;
	}
	if (!kamiApi.isVerifiedWithin(30 * 60 * 1000L)) { showVerifyRetryDialog(); kamiApi.invalidateVerify(); return false; }
	return true;
}
/**
 * Treats the value from kamiApi.getExpireTime as an expiry in Unix seconds. Zero or a negative value means it
 * never expires. The current time is divided by 1000 before comparing. For example, with expire =
 * 1000 and now = 999,500 ms, 999 < 1000, so the membership counts as valid.
 */
private void checkVipStatus() {
	isLoggedIn = kamiApi.isLoggedIn();
	if (!isLoggedIn) { isVipValid = false; return; }
	long expire = kamiApi.getExpireTime();
	isVipValid = (expire <= 0 || System.currentTimeMillis() / 1000 < expire);
}
/**
 * Puts the failure text on the clipboard. If the clipboard service throws, it tells the user to
 * copy the text by long-pressing instead.
 */
private void copyDownloadError(String text) {
	try {
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("下载失败原因", text));
		Toast.makeText(activity, "已复制失败原因", Toast.LENGTH_SHORT).show();
	} catch (Exception e) {
		Toast.makeText(activity, "复制失败，请长按选择复制", Toast.LENGTH_SHORT).show();
	}
}
/**
 * Builds a bottom-bar button. The icon is looked up by drawable name, and a name that does not
 * resolve (id 0) leaves the button without an icon. The icon is tinted white with SRC_IN so it
 * matches the white text.
 */
private MaterialButton createBottomButton(String text, int bgColor, String iconName) {
	MaterialButton btn = new MaterialButton(activity);
	btn.setText(text); btn.setTextSize(13); btn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
	btn.setTextColor(Color.WHITE); btn.setCornerRadius(dpToPx(8)); btn.setElevation(dpToPx(2));
	btn.setBackgroundTintList(ColorStateList.valueOf(bgColor));
	btn.setIconTint(ColorStateList.valueOf(Color.WHITE));
	int iconResId = getDrawableResId(iconName);
	if (iconResId != 0) {
		Drawable icon = activity.getDrawable(iconResId);
		if (icon != null) {
			icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			btn.setIcon(icon); btn.setIconGravity(MaterialButton.ICON_GRAVITY_START);
			btn.setIconSize(dpToPx(18)); btn.setIconPadding(0);
		}
	}
	int p = dpToPx(12); btn.setPadding(p, 0, p, 0);
	return btn;
}
/**
 * Puts the cover in the left pane of an AdaptiveSplitView, configured with a 600dp minimum split
 * width and a 0.42 left fraction, and puts title, tags and description in the right column. The
 * cover keeps its aspect ratio, is capped at 0.75 of the height with a 160dp floor, and shows a
 * grey background until the image arrives.
 */
private void createContentViews(LinearLayout parent) {
	coverImage = new CappedImageView(activity);
	LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(-1, -2);
	coverParams.setMargins(0, 0, 0, dpToPx(16));
	coverImage.setLayoutParams(coverParams); coverImage.setAdjustViewBounds(true);
	coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER); coverImage.setMinimumHeight(dpToPx(160));
	coverImage.setMaxHeightFraction(0.75f); coverImage.setMaxHeightFloor(dpToPx(160));
	coverImage.setBackgroundColor(Color.parseColor("#DDDDDD"));
	AdaptiveSplitView split = new AdaptiveSplitView(activity);
	split.setSplitMinWidth(dpToPx(600)); split.setLeftFraction(0.42f); split.setGap(dpToPx(16));
	split.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
	LinearLayout rightCol = new LinearLayout(activity); rightCol.setOrientation(LinearLayout.VERTICAL);
	rightCol.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
	split.addView(coverImage); split.addView(rightCol); parent.addView(split);
	titleView = new TextView(activity); titleView.setTextSize(22); titleView.setTextColor(textPrimaryColor);
	titleView.setTypeface(Typeface.DEFAULT_BOLD); rightCol.addView(titleView);
	tagsContainer = new LinearLayout(activity); tagsContainer.setOrientation(LinearLayout.HORIZONTAL);
	tagsContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
	tagsContainer.setPadding(0, dpToPx(4), 0, dpToPx(12)); rightCol.addView(tagsContainer);
	descView = new TextView(activity); descView.setTextSize(16); descView.setTextColor(textPrimaryColor);
	descView.setPadding(0, 0, 0, dpToPx(16)); rightCol.addView(descView);
}
/**
 * Full-screen message shown instead of the page when the download directory is unavailable.
 */
private View createErrorView(String message) {
	LinearLayout layout = new LinearLayout(activity);
	layout.setOrientation(LinearLayout.VERTICAL);
	layout.setGravity(Gravity.CENTER);
	layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
	layout.setBackgroundColor(backgroundColor);
	TextView tv = new TextView(activity);
	tv.setText(message);
	tv.setTextColor(textPrimaryColor);
	tv.setTextSize(16);
	tv.setGravity(Gravity.CENTER);
	layout.addView(tv);
	return layout;
}
/**
 * Uses the on-primary text colour only when the background is the accent colour, which is the
 * category tag. Tags on the outline background get the secondary text colour.
 */
private TextView createTagView(String text, int bgColor) {
	TextView v = new TextView(activity);
	v.setText(text); v.setTextSize(12);
	v.setTextColor(bgColor == selectedTabBgColor ? onPrimaryColor : textSecondaryColor);
	v.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
	GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.RECTANGLE);
	bg.setCornerRadius(dpToPx(12)); bg.setColor(bgColor); v.setBackground(bg);
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
	lp.setMargins(0, 0, dpToPx(6), dpToPx(4)); v.setLayoutParams(lp);
	return v;
}
/**
 * Downloads several links one after another on a single worker thread. Each link goes to its own
 * temp zip, which is unzipped into subDir. A failure is counted and the worker moves on to the
 * next link. Only the last failure's text is kept for the summary. For example, with 3 links and 2
 * successes the summary reads "成功 2 个，失败 1 个" plus the last reason. If the user cancels, the
 * dialog closes with no summary. Unlike the single-link path, this path does not sweep old temp
 * files first.
 */
private void downloadAllLinks(List<String> links) {
	downloadCancelled = false; downloading = true; activeDownloader = this;
	int total = links.size(); final int[] successCount = {0};
	final String[] lastFailDetail = {""};
	progressDialog = new ProgressDialog(activity);
	TextView dialogTitle = new TextView(activity); dialogTitle.setText("下载资源");
	dialogTitle.setTextColor(selectedTabBgColor); dialogTitle.setTextSize(20);
	dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
	dialogTitle.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));
	progressDialog.setCustomTitle(dialogTitle);
	progressDialog.setMessage("正在下载第1个文件...");
	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	progressDialog.setMax(100); progressDialog.setProgress(0); progressDialog.setCancelable(false);
	progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, w) -> {
		downloadCancelled = true;
		if (currentDownloadConnection != null) currentDownloadConnection.disconnect();
		if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
	});
	progressDialog.show();
	setDialogRoundedBackground(progressDialog);
	ProgressBar pb = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
	if (pb != null) {
		pb.setProgressTintList(ColorStateList.valueOf(selectedTabBgColor));
		pb.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0E0E0")));
	}
	TextView cancelBtn = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	if (cancelBtn != null) cancelBtn.setTextColor(textSecondaryColor);
	new Thread(() -> {
		for (int i = 0; i < total; i++) {
			// Checked before each link, so cancelling or leaving the page stops the loop between
			// files as well as inside one.
			abortIfPageDead();
			if (downloadCancelled) break;
			final int index = i + 1;
			String url = links.get(i);
			uiPost(() -> {
				progressDialog.setProgress(0);
				progressDialog.setMessage("正在下载第" + index + "个文件...");
			});
			// The index and the current time in the name keep each temp file distinct. The
			// "shichang_temp_" prefix is the pattern cancelCurrentDownload sweeps.
			File tempZip = new File(downloadDir, "shichang_temp_" + index + "_" + System.currentTimeMillis() + ".zip");
			if (tempZip.exists()) tempZip.delete();
			try {
				downloadSingleZip(url, tempZip.getAbsolutePath(), (downloaded, fileTotal) -> {
					if (fileTotal > 0) {
						// Per-file percentage. downloaded is a long, so multiplying by 100 cannot
						// overflow for large files. For example, 524,288 of 2,097,152 bytes gives
						// 25. An unknown length (fileTotal ≤ 0) leaves the bar where it is.
						final int percent = (int) (downloaded * 100 / fileTotal);
						uiPost(() -> { if (progressDialog != null && !downloadCancelled) progressDialog.setProgress(percent); });
					}
				});
				uiPost(() -> { if (progressDialog != null && !downloadCancelled) progressDialog.setMessage("第" + index + "个文件下载完成，正在解压..."); });
				// Created lazily in case the detail load did not set it. All links unzip into the
				// same folder, so later archives overwrite earlier entries with the same name.
				if (subDir == null) {
					boolean safeToken = Api.isSafeFileName(detailItem.token);
					String folderName = safeToken ? detailItem.token : String.valueOf(detailItem.id);
					subDir = new File(downloadDir, folderName); subDir.mkdirs();
				}
				// unzipToDirectory wraps any failure in a RuntimeException, which the catch below
				// records. In that case the temp zip is not deleted here and stays until the next
				// prefix sweep.
				unzipToDirectory(tempZip, subDir);
				tempZip.delete(); successCount[0]++;
			} catch (Exception e) {
				lastFailDetail[0] = downloadError(e);
			}
		}
		// Cleared on the worker thread before the summary is posted, so a new download can start
		// as soon as the loop ends.
		downloading = false; if (activeDownloader == this) activeDownloader = null;
		uiPost(() -> {
			if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
			if (downloadCancelled) return;
			if (successCount[0] == total) {
				showRoundedDialog("下载成功", "所有文件已下载并解压完成", "确定", null, null, null);
			} else {
				String result = "成功 " + successCount[0] + " 个，失败 " + (total - successCount[0]) + " 个";
				if (!lastFailDetail[0].isEmpty()) result += "\n失败原因：" + lastFailDetail[0];
				showRoundedDialog("下载结果", result, "确定", null, null, null);
			}
		});
	}).start();
}
/**
 * Plain GET download. The connection is published before getResponseCode so a cancel from another
 * thread can break the wait. The timeouts are 15 s to connect and 120 s between reads. Any status
 * other than 200 throws. getContentLength returns -1 when the length is unknown, which suppresses
 * progress callbacks. If the download is cancelled, the partial file is deleted and an
 * InterruptedException is thrown. finally clears the shared field only if no newer connection has
 * replaced it.
 */
private void downloadDirectZip(String url, String savePath, Net.DownloadProgressListener listener) throws Exception {
	if (downloadCancelled) throw new InterruptedException("下载已取消");
	URL u = new URL(url);
	HttpURLConnection conn = (HttpURLConnection) u.openConnection();
	currentDownloadConnection = conn;
	conn.setRequestMethod("GET");
	conn.setConnectTimeout(15000);
	conn.setReadTimeout(120000);
	conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
	int code = conn.getResponseCode();
	if (downloadCancelled) { conn.disconnect(); throw new InterruptedException("取消"); }
	if (code != 200) { conn.disconnect(); if (currentDownloadConnection == conn) currentDownloadConnection = null; throw new Exception("HTTP " + code + " (直链下载失败)"); }
	int fileLength = conn.getContentLength();
	try (InputStream is = new BufferedInputStream(conn.getInputStream());
		 FileOutputStream fos = new FileOutputStream(savePath)) {
		byte[] buf = new byte[8192]; long total = 0; int bytesRead;
		// The cancel flag is tested before every read, so a cancel stops the loop within one 8 KB
		// buffer even when the server is still sending.
		while (!downloadCancelled && (bytesRead = is.read(buf)) != -1) {
			abortIfPageDead();
			fos.write(buf, 0, bytesRead); total += bytesRead;
			if (listener != null && fileLength > 0) listener.onProgress(total, fileLength);
		}
		if (downloadCancelled) { new File(savePath).delete(); throw new InterruptedException("取消"); }
	} finally {
		conn.disconnect(); if (currentDownloadConnection == conn) currentDownloadConnection = null;
	}
}
/**
 * 生成下载失败的提示文案。只保留异常类型与异常消息，
 * 去掉 URL 与本地路径；只取第一行，过长则截断。
 */
private static String downloadError(Throwable e) {
	if (e == null) return "未知错误";
	String cls = e.getClass().getSimpleName();
	String msg = e.getMessage();
	if (msg == null) msg = "";
	msg = msg.trim();
	// 去掉 URL 与常见本地路径
	msg = msg.replaceAll("https?://[^\\s]+", "…")
			 .replaceAll("/(storage|data|sdcard|mnt|system)/[^\\s:]*", "…");
	int nl = msg.indexOf('\n');
	if (nl >= 0) msg = msg.substring(0, nl).trim();
	if (msg.length() > 160) msg = msg.substring(0, 160);
	// When nothing is left after trimming and stripping, only the simple class name is shown, for
	// example "SocketTimeoutException".
	if (msg.isEmpty()) return cls;
	// 消息中未含类名且类名不是泛化的 Exception 时，加上类名前缀
	if (!msg.contains(cls) && !"Exception".equals(cls) && !"RuntimeException".equals(cls)) {
		return cls + "：" + msg;
	}
	return msg;
}
/**
 * Downloads a share link through the share host's anonymous-session flow. It creates an EC key
 * pair and its JWK, takes a cookie from the home page, and posts a signed proof to obtain an
 * access_token. It then sets the download cookie and finally GETs the file with an "Authorization:
 * DPoP …" header and a fresh proof for that exact URL. If no access token or no file token is
 * obtained, it calls DownloadStopLog.note and throws with the same reason, so the caller unzips nothing.
 */
private void downloadFeishuZip(String shareUrl, String savePath, Net.DownloadProgressListener listener) throws Exception {
	if (downloadCancelled) throw new InterruptedException("下载已取消");

	KeyPair keyPair = Net.generateEcKeyPair();
	ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
	ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
	String jwk = Net.buildJwk(publicKey);

	String homeResp = Net.httpGet("https://feishu.doubao.com/", null, null, null);
	// Net.httpGet's result is split into at most three parts, and the second part is read as a
	// Set-Cookie style line. Given a second part "ttwid=abc; path=/", the cookie kept is
	// "ttwid=abc".
	String[] homeLines = homeResp.split("\n", 3);
	String ttwid = "";
	if (homeLines.length >= 2 && homeLines[1].startsWith("ttwid=")) {
		ttwid = homeLines[1].split(";")[0];
	}

	String uridMeta = "https://feishu.doubao.com/passport/anonymity_user/biz_auth/?passport_jssdk_version=4.1.5-beta.0&passport_jssdk_type=normal&is_from_ttaccountsdk=1&aid=YOUR_AID&language=zh&account_app_language=zh-CN&ts=1&multi_login=1&account_sdk_source=web";
	String authProof = Net.createBizAuthProof(uridMeta, privateKey, jwk);
	String bizAuthUrl = "https://feishu.doubao.com/passport/anonymity_user/biz_auth/?passport_jssdk_version=4.1.5-beta.0&passport_jssdk_type=normal&is_from_ttaccountsdk=1&aid=YOUR_AID&language=zh&account_app_language=zh-CN&ts=1&multi_login=1&account_sdk_source=web";
	String formData = "client_id=YOUR_CLIENT_ID&client_type=Lark&scope=internal&d_pop=" + URLEncoder.encode(authProof, "UTF-8");
	String authResp = Net.httpPostForm(bizAuthUrl, formData, ttwid, authProof, null);
	String[] authLines = authResp.split("\n", 3);
	// The body is taken only when the response splits into three parts. Otherwise it stays empty,
	// which makes the token empty and ends the method.
	String authBody = (authLines.length >= 3) ? authLines[authLines.length - 1] : "";
	String accessToken = Net.extractJsonString(authBody, "access_token");
	if (accessToken.isEmpty()) { DownloadStopLog.note("获取 access_token 失败"); throw new Exception("获取 access_token 失败"); }

	String customizeUrl = "https://feishu.doubao.com/space/api/box/stream/download/customize_cookie/set/?domain=doubao.com&access_token_name=LARK_SUITE_ACCESS_TOKEN&authorization=DPoP%20" + URLEncoder.encode(accessToken, "UTF-8") + "&dpop=" + URLEncoder.encode(Net.createGetProof("https://feishu.doubao.com/space/api/box/stream/download/customize_cookie/set/", privateKey, jwk), "UTF-8");
	Net.httpGet(customizeUrl, ttwid, "DPoP " + accessToken, null);

	// The last path segment of the share URL is the file token. A path ending in "/file/ABC123"
	// gives "ABC123".
	String fileToken = Uri.parse(shareUrl).getLastPathSegment();
	if (fileToken == null || fileToken.isEmpty()) { DownloadStopLog.note("无法解析分享链接 token"); throw new Exception("无法解析分享链接 token"); }

	String apiUrl = "https://my.feishu.cn/space/api/box/stream/download/all/" + fileToken + "?mount_point=explorer";
	String dpopProof = Net.createGetProof(apiUrl, privateKey, jwk);
	URL u = new URL(apiUrl);
	HttpURLConnection conn = (HttpURLConnection) u.openConnection();
	currentDownloadConnection = conn;
	conn.setRequestMethod("GET");
	conn.setConnectTimeout(15000);
	conn.setReadTimeout(120000);
	conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
	conn.setRequestProperty("Accept", "*/*");
	conn.setRequestProperty("Authorization", "DPoP " + accessToken);
	conn.setRequestProperty("DPoP", dpopProof);
	if (!ttwid.isEmpty()) conn.setRequestProperty("Cookie", ttwid);

	int code = conn.getResponseCode();
	if (downloadCancelled) { conn.disconnect(); throw new InterruptedException("取消"); }
	// For a non-200 status, the error body is read with its lines joined without separators and
	// attached to the exception. downloadError later strips URLs and cuts the text to 160
	// characters.
	if (code != 200) {
		String errorBody = "";
		InputStream errorStream = conn.getErrorStream();
		if (errorStream != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) sb.append(line);
			reader.close();
			errorBody = sb.toString();
		}
		conn.disconnect(); if (currentDownloadConnection == conn) currentDownloadConnection = null;
		throw new Exception("HTTP " + code + " " + errorBody);
	}

	int fileLength = conn.getContentLength();
	try (InputStream is = new BufferedInputStream(conn.getInputStream());
		 FileOutputStream fos = new FileOutputStream(savePath)) {
		byte[] buf = new byte[8192]; long total = 0; int n;
		while (!downloadCancelled && (n = is.read(buf)) != -1) {
			abortIfPageDead();
			fos.write(buf, 0, n); total += n;
			if (listener != null && fileLength > 0) listener.onProgress(total, fileLength);
		}
	} catch (Exception e) {
		new File(savePath).delete(); throw e;
	} finally {
		conn.disconnect(); if (currentDownloadConnection == conn) currentDownloadConnection = null;
	}
	// The cancel check comes after the stream is closed, so the partial file can be deleted. The
	// thrown InterruptedException tells the caller not to unzip.
	if (downloadCancelled) { new File(savePath).delete(); throw new InterruptedException("取消"); }
}
/**
 * Single-link download with the same progress dialog as downloadAllLinks. It unzips into subDir
 * and reports success, or shows a retryable error dialog. The cancel flag is cleared only after
 * cancelCurrentDownload, which sets it, so the new worker does not abort at once. finally releases
 * the downloading flag and activeDownloader on every exit path.
 */
private void downloadFromShareUrl(String shareUrl) {
	cancelCurrentDownload();
	downloading = true; activeDownloader = this;
	File downloadFile = new File(downloadDir, "shichang_" + System.currentTimeMillis() + ".zip");
	if (downloadFile.exists()) downloadFile.delete(); downloadCancelled = false;
	progressDialog = new ProgressDialog(activity);
	TextView dialogTitle = new TextView(activity); dialogTitle.setText("下载资源");
	dialogTitle.setTextColor(selectedTabBgColor); dialogTitle.setTextSize(20);
	dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
	dialogTitle.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));
	progressDialog.setCustomTitle(dialogTitle);
	progressDialog.setMessage("正在连接云盘...");
	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	progressDialog.setMax(100); progressDialog.setProgress(0); progressDialog.setCancelable(false);
	progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, w) -> {
		downloadCancelled = true;
		if (currentDownloadConnection != null) currentDownloadConnection.disconnect();
		if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
	});
	progressDialog.show();
	setDialogRoundedBackground(progressDialog);
	ProgressBar pb = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
	if (pb != null) {
		pb.setProgressTintList(ColorStateList.valueOf(selectedTabBgColor));
		pb.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0E0E0")));
	}
	TextView cancelBtn = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	if (cancelBtn != null) cancelBtn.setTextColor(textSecondaryColor);
	new Thread(() -> {
		try {
			if (downloadCancelled) return;
			downloadSingleZip(shareUrl, downloadFile.getAbsolutePath(), (downloaded, total) -> {
				if (total > 0) { final int p = (int) (downloaded * 100 / total); uiPost(() -> { if (progressDialog != null) progressDialog.setProgress(p); }); }
			});
			// Covers a cancel that arrives after downloadSingleZip returned normally. The partial
			// or complete file is removed and nothing is unzipped.
			if (downloadCancelled) { downloadFile.delete(); return; }
			uiPost(() -> { if (progressDialog != null) progressDialog.setMessage("下载完成，正在解压..."); });
			if (subDir == null) {
				boolean safeToken = Api.isSafeFileName(detailItem.token);
				String folderName = safeToken ? detailItem.token : String.valueOf(detailItem.id);
				subDir = new File(downloadDir, folderName); subDir.mkdirs();
			}
			unzipToDirectory(downloadFile, subDir); downloadFile.delete();
			uiPost(() -> {
				if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
				showRoundedDialog("下载成功", "文件已成功下载并解压", "确定", null, null, null);
			});
		} catch (Exception e) {
			downloadFile.delete();
			// After a cancel, the disconnect surfaces as an exception. Checking the flag keeps the
			// user from seeing an error for a download they stopped.
			if (!downloadCancelled) showUpdateErrorDialog("下载失败：" + downloadError(e), true);
		}
		finally { downloading = false; if (activeDownloader == this) activeDownloader = null; }
	}).start();
}
/**
 * Chooses the download flow by substring. Any URL containing "feishu" or "doubao" takes the
 * share-host flow, and everything else is fetched directly.
 */
private void downloadSingleZip(String shareUrl, String savePath, Net.DownloadProgressListener listener) throws Exception {
	if (downloadCancelled) throw new InterruptedException("下载已取消");
	if (shareUrl.contains("feishu") || shareUrl.contains("doubao")) {
		downloadFeishuZip(shareUrl, savePath, listener);
	} else {
		downloadDirectZip(shareUrl, savePath, listener);
	}
}
/**
 * Runs the command through ShizukuHelper and returns its output unchanged. The callers compare
 * that output with exact strings.
 */
private String executeShell(String command) {
	return shizukuHelper.executeShell(command);
}
/**
 * Needs subDir to be set. The trailing slash lets callers append a file name directly.
 */
private String getBeifenDir() { return subDir.getAbsolutePath() + "/beifen/"; }
private int getDrawableResId(String name) {
	return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
}
private String getGameBasePath() { return Env.userRoot(activity); }
private String getWenjianDir() { return subDir.getAbsolutePath() + "/wenjian/"; }
/**
 * getExternalFilesDir can return null when shared storage is unavailable. build then shows an
 * error view instead of the page.
 */
private void initDirectories() {
	downloadDir = activity.getExternalFilesDir("Market");
	if (downloadDir != null && !downloadDir.exists()) downloadDir.mkdirs();
}
/**
 * Picks the palette from the night-mode bits of the current configuration. It runs in the
 * constructor, so colours do not follow a mode change while the page exists.
 */
private void initThemeColors() {
	int ui = activity.getResources().getConfiguration().uiMode;
	boolean dark = ((ui & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES);
	if (dark) {
		titleBarColor = Color.parseColor("#FF2A2A2A"); backgroundColor = Color.parseColor("#121212");
		cardBgColor = Color.parseColor("#2A2A2A"); textPrimaryColor = Color.WHITE;
		textSecondaryColor = Color.parseColor("#B0B0B0"); selectedTabBgColor = Color.parseColor("#4A6A8A");
		onPrimaryColor = Color.WHITE; outlineColor = Color.parseColor("#555555");
	} else {
		titleBarColor = Color.parseColor("#FF3D5167"); backgroundColor = Color.parseColor("#FAF9FF");
		cardBgColor = Color.parseColor("#FFFFFF"); textPrimaryColor = Color.parseColor("#1A1A1A");
		textSecondaryColor = Color.parseColor("#757575"); selectedTabBgColor = Color.parseColor("#FF3D5167");
		onPrimaryColor = Color.WHITE; outlineColor = Color.parseColor("#D0D0D0");
	}
}
/**
 * With no token, the callback is posted at once, the page renders from the list data only, and
 * dataLoaded stays false. On success, every field including links and tutorials is copied, then
 * subDir, the file list and the target directory are recomputed. On error, a load-failed dialog
 * offers a reload that re-renders, and the callback still runs so the loading view is replaced.
 * The callback always goes through mainHandler, so the view changes run on the main thread.
 */
private void loadDetailData(Runnable callback) {
	if (TextUtils.isEmpty(detailItem.token)) {
		mainHandler.post(callback);
		return;
	}
	api.getFunctionDetail(detailItem.token,
		item -> {
			if (item != null) {
				detailItem.id = item.id;
				detailItem.token = item.token;
				detailItem.title = item.title;
				detailItem.description = item.description;
				detailItem.link1 = item.link1;
				detailItem.link2 = item.link2;
				detailItem.link3 = item.link3;
				detailItem.tags = item.tags;
				detailItem.categoryName = item.categoryName;
				detailItem.accessType = item.accessType;
				detailItem.status = item.status;
				detailItem.coverImage = item.coverImage;
				detailItem.textTutorial = item.textTutorial;
				detailItem.videoTutorial = item.videoTutorial;
				detailItem.fileName = item.fileName;
				detailItem.targetDir = item.targetDir;
				dataLoaded = true;
				
				if (downloadDir != null) {
					boolean isTokenSafe = Api.isSafeFileName(detailItem.token);
					String safeFolderName = isTokenSafe ? detailItem.token : String.valueOf(detailItem.id);
					subDir = new File(downloadDir, safeFolderName);
					if (!subDir.exists()) subDir.mkdirs();
				}
				patchFileNames = detailItem.fileNames();
				applyTargetGameDir();
			}
			mainHandler.post(callback);
		},
		error -> {
			Duihuakuang.loadFailed(activity, () -> loadDetailData(() -> renderContent()));
			mainHandler.post(callback);
		}
	);
}
private void navigateToSetting() {
	Home.openSettings(activity);
}
/**
 * Hands the URL to whatever app handles ACTION_VIEW. If starting the activity throws, for example
 * because no app can open the link, a toast is shown instead.
 */
private void openVideoTutorial() {
	String videoUrl = detailItem.videoTutorial;
	if (TextUtils.isEmpty(videoUrl) || "".equalsIgnoreCase(videoUrl)) { Toast.makeText(activity, "暂无视频教学", Toast.LENGTH_SHORT).show(); return; }
	try { Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); activity.startActivity(intent); }
	catch (Exception e) { Toast.makeText(activity, "无法打开视频链接", Toast.LENGTH_SHORT).show(); }
}
/**
 * Removes the patch files from the game directory. The checks run in order: access, data ready,
 * Shizuku, then the directory check on a background thread, and the removal itself runs on its own
 * thread. Unlike performEnable, there is no game-running check. r.fail values of 0 or more are
 * failure codes, and codes 2 and 3 mark the failure as needing resource repair. No failure with
 * removedAny false means the files were already gone.
 */
private void performDisable() {
	if (!checkVipAccess()) return;
	if (!checkPrerequisites()) return;
	if (!checkShizukuAndAuth()) return;
	checkGameDirectoriesAsync(() -> {
		showProgressDialog("正在关闭", "正在删除文件...");
		new Thread(() -> {
			try {
				ShizukuHelper.RemoveResult r = shizukuHelper.removeGameFiles(targetGameDir, patchFileNames);
				if (r.fail >= 0) {
					boolean notFound = (r.fail == 2) || (r.fail == 3);
					showFileOpFailure(notFound, ShizukuHelper.removeMessage(r.fail));
				} else if (!r.removedAny) {
					updateProgress("当前已是关闭状态", true);
				} else {
					updateProgress("关闭成功", true);
				}
			} catch (Throwable t) {
				updateProgress("操作失败，请重试", false);
			}
		}).start();
	});
}
/**
 * Copies the downloaded files from wenjian into the game directory. The game must not be running,
 * and the Shizuku check runs inside that guard. Every listed file must exist in wenjian. The user
 * must then confirm the countdown warning before the copy starts on a worker thread. mkdir -p
 * creates the target directory first, so a missing leaf folder does not fail the push.
 */
private void performEnable() {
	if (!checkVipAccess()) return;
	if (!checkPrerequisites()) return;
	runIfGameNotRunning(() -> {
		if (!checkShizukuAndAuth()) return;
		checkGameDirectoriesAsync(() -> new Thread(() -> {
			for (String fn : patchFileNames) {
				// Each name is shell-quoted before the test. Any output other than exactly
				// "exists", including a failed shell call, counts as missing and stops the whole
				// operation.
				if (!"exists".equals(executeShell("test -f " + ShizukuHelper.shellQuote(getWenjianDir() + fn) + " && echo 'exists' || echo 'not_exists'"))) {
					uiPost(() -> showRoundedDialog("提示", "请先点击「下载」获取文件", "确定", null, null, null));
					return;
				}
			}
			uiPost(() -> showWarningDialog(() -> {
				showProgressDialog("正在开启", "正在复制...");
				new Thread(() -> {
					try {
						executeShell("mkdir -p " + ShizukuHelper.shellQuote(targetGameDir));
						ShizukuHelper.PushResult pr = shizukuHelper.pushGameFiles(getWenjianDir(), targetGameDir, patchFileNames);
						if (pr.ok()) {
							updateProgress("开启成功", true);
						} else {
							boolean repair = ShizukuHelper.needsResourceRepair(pr.state);
							showFileOpFailure(repair, ShizukuHelper.failureMessage(pr));
						}
					} catch (Throwable t) {
						updateProgress("操作失败，请重试", false);
					}
				}).start();
			}));
		}).start());
	});
}
/**
 * Copies the backup files from beifen over the game files. It needs the same checks as enabling
 * except the game-running check and the warning dialog, and it requires every listed file to exist
 * in beifen.
 */
private void performOriginal() {
	if (!checkVipAccess()) return;
	if (!checkPrerequisites()) return;
	if (!checkShizukuAndAuth()) return;
	checkGameDirectoriesAsync(() -> new Thread(() -> {
		for (String fn : patchFileNames) {
			if (!"exists".equals(executeShell("test -f " + ShizukuHelper.shellQuote(getBeifenDir() + fn) + " && echo 'exists' || echo 'not_exists'"))) {
				uiPost(() -> showRoundedDialog("提示", "请先点击「下载」获取文件", "确定", null, null, null));
				return;
			}
		}
		showProgressDialog("正在恢复原版", "正在恢复原版...");
		new Thread(() -> {
			try {
				ShizukuHelper.PushResult pr = shizukuHelper.pushGameFiles(getBeifenDir(), targetGameDir, patchFileNames);
				if (pr.ok()) {
					updateProgress("恢复原版成功", true);
				} else {
					boolean repair = ShizukuHelper.needsResourceRepair(pr.state);
					showFileOpFailure(repair, ShizukuHelper.failureMessage(pr));
				}
			} catch (Throwable t) {
				updateProgress("操作失败，请重试", false);
			}
		}).start();
	}).start());
}
/**
 * Rank 2 accepts either super or supreme members, because the check is userRank >= requiredRank,
 * so its label names both.
 */
private String rankNameOf(int rank) {
	if (rank >= 3) return "至尊VIP";
	if (rank == 2) return "超级VIP或至尊VIP";
	if (rank == 1) return "普通VIP";
	return "免费";
}
/**
 * Fills the views from detailItem and sets requiredRank. A cover path without a scheme is joined
 * to Api.imgBase with exactly one slash, so "img/a.png" and "/img/a.png" both become base +
 * "/img/a.png". Tags are split on commas, trimmed, and empty ones are dropped, so " a, ,b" gives a
 * and b. The description is shown only when the user's rank meets the item's rank.
 */
private void renderContent() {
	String cover = detailItem.coverImage;
	if (!TextUtils.isEmpty(cover) && !"".equalsIgnoreCase(cover)) {
		if (!cover.startsWith("http://") && !cover.startsWith("https://")) {
			String base = Api.imgBase();
			if (cover.startsWith("/")) cover = base + cover; else cover = base + "/" + cover;
		}
		Net.getInstance(activity).loadImage(cover, coverImage);
		coverImage.setVisibility(View.VISIBLE);
	} else {
		coverImage.setVisibility(View.GONE);
	}
	titleView.setText(detailItem.title);
	tagsContainer.removeAllViews();
	if (!TextUtils.isEmpty(detailItem.categoryName)) tagsContainer.addView(createTagView(detailItem.categoryName, selectedTabBgColor));
	if (!TextUtils.isEmpty(detailItem.tags)) {
		String[] tags = detailItem.tags.split(",");
		for (String tag : tags) { String t = tag.trim(); if (!TextUtils.isEmpty(t)) tagsContainer.addView(createTagView(t, outlineColor)); }
	}
	requiredRank = accessRankOf(detailItem.accessType);
	int userRank = kamiApi.getLevel();
	if (userRank >= requiredRank && !TextUtils.isEmpty(detailItem.description)) {
		descView.setText(detailItem.description); descView.setTextColor(textSecondaryColor);
		descView.setVisibility(View.VISIBLE);
	} else {
		descView.setVisibility(View.GONE);
	}
	updateBottomButtons(); updateExpandButtons();
}
/**
 * Stays 0 until renderContent runs, and checkVipAccess treats 0 as no restriction.
 */
private int requiredRank = 0;
/**
 * Starts a new verification through kamiApi.reverify. On success it refreshes the page. On failure it
 * shows the returned message, or a network hint when the message is empty. Both callbacks do
 * nothing once the activity is finishing.
 */
private void retryVerify() {
	Toast.makeText(activity, "正在重新验证，请稍候", Toast.LENGTH_SHORT).show();
	kamiApi.reverify(
		() -> { if (activity != null && !activity.isFinishing()) { Toast.makeText(activity, "验证成功，请继续操作", Toast.LENGTH_SHORT).show(); refresh(); } },
		(Consumer<String>) msg -> { if (activity != null && !activity.isFinishing()) Toast.makeText(activity, (msg == null || msg.isEmpty()) ? "验证失败，请检查网络后重试" : ("验证失败：" + msg), Toast.LENGTH_SHORT).show(); }
	);
}
/**
 * Always posted to the main thread, so worker threads may call it. It replaces any dialog already
 * showing, uses a spinner, and cannot be cancelled by the user. updateProgress is what closes it.
 */
private void showProgressDialog(String title, String message) {
	mainHandler.post(() -> {
		if (!uiAlive()) return;
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		progressDialog = new ProgressDialog(activity);
		TextView dialogTitle = new TextView(activity); dialogTitle.setText(title);
		dialogTitle.setTextColor(selectedTabBgColor); dialogTitle.setTextSize(20);
		dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
		dialogTitle.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));
		progressDialog.setCustomTitle(dialogTitle); progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); progressDialog.setCancelable(false);
		progressDialog.show();
		setDialogRoundedBackground(progressDialog);
		TextView msgView = (TextView) progressDialog.findViewById(android.R.id.message);
		if (msgView != null) msgView.setTextColor(textPrimaryColor);
		TextView cancelBtn = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (cancelBtn != null) cancelBtn.setTextColor(textSecondaryColor);
	});
}
/**
 * items and itemTypes are parallel arrays, so the tapped index w picks the matching action even
 * when only one kind of tutorial exists.
 */
private void showTeachDialog() {
	boolean hasText = !TextUtils.isEmpty(detailItem.textTutorial) && !"".equalsIgnoreCase(detailItem.textTutorial);
	boolean hasVideo = !TextUtils.isEmpty(detailItem.videoTutorial) && !"".equalsIgnoreCase(detailItem.videoTutorial);
	if (!hasText && !hasVideo) { Toast.makeText(activity, "暂无教学内容", Toast.LENGTH_SHORT).show(); return; }
	final String[] items; final String[] itemTypes;
	if (hasText && hasVideo) {
		items = new String[]{"文字教学", "视频教学"}; itemTypes = new String[]{"text", "video"};
	} else if (hasText) {
		items = new String[]{"文字教学"}; itemTypes = new String[]{"text"};
	} else {
		items = new String[]{"视频教学"}; itemTypes = new String[]{"video"};
	}
	AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle("选择教学方式")
		.setItems(items, (d, w) -> {
			String type = itemTypes[w];
			if ("text".equals(type)) showTextTutorialDialog();
			else if ("video".equals(type)) openVideoTutorial();
		})
		.setNegativeButton("取消", null)
		.create();
	setDialogRoundedBackground(dialog); dialog.show();
}
/**
 * The text sits in a ScrollView fixed at 300dp high, so long tutorials scroll. The dialog cannot
 * be cancelled from outside, so only the close button dismisses it.
 */
private void showTextTutorialDialog() {
	String text = detailItem.textTutorial;
	if (TextUtils.isEmpty(text) || "".equalsIgnoreCase(text)) { Toast.makeText(activity, "暂无文字教学", Toast.LENGTH_SHORT).show(); return; }
	LinearLayout layout = new LinearLayout(activity);
	layout.setOrientation(LinearLayout.VERTICAL);
	layout.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(16));
	TextView title = new TextView(activity); title.setText("文字教学");
	title.setTextColor(textPrimaryColor); title.setTextSize(18);
	title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(0, 0, 0, dpToPx(12));
	layout.addView(title);
	ScrollView sv = new ScrollView(activity);
	sv.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(300)));
	TextView content = new TextView(activity); content.setText(text);
	content.setTextColor(textSecondaryColor); content.setTextSize(15);
	content.setLineSpacing(dpToPx(4), 1.2f); sv.addView(content); layout.addView(sv);
	LinearLayout btnRow = new LinearLayout(activity);
	btnRow.setOrientation(LinearLayout.HORIZONTAL); btnRow.setGravity(Gravity.END);
	btnRow.setPadding(0, dpToPx(16), 0, 0);
	Button btn = new Button(activity); btn.setText("关闭"); btn.setTextColor(selectedTabBgColor);
	btn.setBackgroundColor(Color.TRANSPARENT); btnRow.addView(btn); layout.addView(btnRow);
	AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
	setDialogRoundedBackground(dialog); btn.setOnClickListener(v -> dialog.dismiss()); dialog.show();
}
/**
 * Posted to the UI thread because the download worker calls it. It closes the progress dialog
 * first. With retryable set, the retry button calls startDownload again, so all of its guards run
 * again.
 */
private void showUpdateErrorDialog(String message, boolean retryable) {
	uiPost(() -> {
		if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("下载失败")
			.setMessage(message)
			.setNeutralButton("复制", (d, w) -> copyDownloadError(message));
		if (retryable) {
			builder.setPositiveButton("重试", (d, w) -> startDownload());
			builder.setNegativeButton("取消", null);
		} else {
			builder.setPositiveButton("确定", null);
		}
		AlertDialog dialog = builder.create();
		setDialogRoundedBackground(dialog); dialog.show();
		setDialogButtonColors(dialog, selectedTabBgColor, textSecondaryColor, selectedTabBgColor);
		TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
		if (messageView != null) messageView.setTextColor(textPrimaryColor);
	});
}
private void showVerifyRetryDialog() {
	Duihuakuang.verifyFailed(activity, this::retryVerify);
}
/**
 * Keeps the confirm button disabled for a 3-second countdown, shown as (3), then (2) at 1 s, (1)
 * at 2 s, and enabled at 3 s. Only then is onConfirm attached. The button's own listener replaces
 * the builder's null one. Dismissing the dialog removes the pending tick, so nothing runs after it
 * closes.
 */
private void showWarningDialog(Runnable onConfirm) {
	TextView dialogTitle = new TextView(activity); dialogTitle.setText("温馨提示");
	dialogTitle.setTextColor(selectedTabBgColor); dialogTitle.setTextSize(20);
	dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
	dialogTitle.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));
	String msg = "使用前必须先查看教学哦！\n\n使用前必须先查看教学哦!\n\n请仔细阅读并确认是否继续操作";
	AlertDialog dialog = new AlertDialog.Builder(activity)
		.setCustomTitle(dialogTitle).setMessage(msg)
		.setNegativeButton("无法接受", null).setPositiveButton("我已同意", null).create();
	setDialogRoundedBackground(dialog); dialog.show();
	Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	positiveBtn.setEnabled(false); positiveBtn.setText("我已同意(3)");
	final int[] count = {3};
	Runnable runnable = new Runnable() {
		@Override public void run() {
			// Stops the countdown if the dialog has closed before the tick fires.
			if (!dialog.isShowing() || positiveBtn == null) return;
			count[0]--;
			if (count[0] > 0) { positiveBtn.setText("我已同意(" + count[0] + ")"); mainHandler.postDelayed(this, 1000); }
			else { positiveBtn.setText("我已同意"); positiveBtn.setEnabled(true);
				positiveBtn.setOnClickListener(v -> { dialog.dismiss(); if (onConfirm != null) onConfirm.run(); }); }
		}
	};
	mainHandler.postDelayed(runnable, 1000);
	dialog.setOnDismissListener(d -> mainHandler.removeCallbacks(runnable));
	setDialogButtonColors(dialog, selectedTabBgColor, textSecondaryColor, selectedTabBgColor);
	TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
	if (messageView != null) messageView.setTextColor(textPrimaryColor);
}
/**
 * Guards in order: this page already downloading, another page downloading, and no usable download
 * directory. An empty link list gives a non-retryable error. One link goes through
 * downloadFromShareUrl and several through downloadAllLinks.
 */
private void startDownload() {
	if (downloading) { Toast.makeText(activity, "正在下载中，请稍候", Toast.LENGTH_SHORT).show(); return; }
	if (activeDownloader != null && activeDownloader != this) { Toast.makeText(activity, "已有一项下载正在进行，请稍候完成后再试", Toast.LENGTH_SHORT).show(); return; }
	if (subDir == null) {
		if (downloadDir == null) { Toast.makeText(activity, "无法创建目录", Toast.LENGTH_SHORT).show(); return; }
		boolean isTokenSafe = Api.isSafeFileName(detailItem.token);
		String safeFolderName = isTokenSafe ? detailItem.token : String.valueOf(detailItem.id);
		subDir = new File(downloadDir, safeFolderName);
		if (!subDir.exists()) subDir.mkdirs();
	}
	List<String> links = detailItem.downloadLinks();
	if (links.isEmpty()) { showUpdateErrorDialog("暂无可用下载资源", false); return; }
	if (links.size() == 1) downloadFromShareUrl(links.get(0));
	else downloadAllLinks(links);
}
/**
 * Collapsing needs no checks. Expanding needs access and a local wenjian folder inside subDir.
 * This is checked with File, not through the shell, and the buttons are rebuilt first so they
 * match the folders on disk.
 */
private void toggleExpand() {
	if (isExpanded) {
		useBtn.setText("操作"); useBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
		expandButtonContainer.setVisibility(View.GONE); isExpanded = false;
	} else {
		if (!checkVipAccess()) return;
		if (subDir != null && subDir.exists()) {
			File wenjianDir = new File(subDir, "wenjian");
			if (wenjianDir.exists() && wenjianDir.isDirectory()) {
				useBtn.setText("收起"); useBtn.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#9E9E9E")));
				updateExpandButtons(); expandButtonContainer.setVisibility(View.VISIBLE); isExpanded = true;
			} else { showRoundedDialog("提示", "请先点击「下载」获取文件", "确定", null, null, null); }
		} else { showRoundedDialog("提示", "请先点击「下载」获取文件", "确定", null, null, null); }
	}
}
/**
 * False once the activity is finishing or destroyed. Every posted UI update checks it so that
 * nothing touches a dead window.
 */
private boolean uiAlive() {
	return activity != null && !activity.isFinishing() && !activity.isDestroyed();
}
/**
 * Checks the activity both before posting and when the runnable runs, because the page can die in
 * between. Exceptions from r are swallowed, so a dismissed dialog cannot crash the worker's
 * callback.
 */
final void uiPost(Runnable r) {
	if (r == null || !uiAlive()) return;
	activity.runOnUiThread(() -> {
		if (!uiAlive()) return;
		try { r.run(); } catch (Exception ignored) {}
	});
}
/**
 * Extracts every entry under targetDir, overwriting existing files. Entries whose canonical path
 * does not start with the target path plus a separator are skipped, so "../x" is dropped, and so
 * is an entry that resolves to targetDir itself. Any I/O error is rethrown as a RuntimeException.
 */
private void unzipToDirectory(File zipFile, File targetDir) {
	if (!targetDir.exists()) targetDir.mkdirs();
	try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
		byte[] buffer = new byte[8192]; ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			File newFile = new File(targetDir, entry.getName());
			// 跳过会解压到目标目录之外的条目
			try {
				if (!newFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) continue;
			} catch (Exception e) { continue; }
			if (entry.isDirectory()) { newFile.mkdirs(); }
			else {
				File parent = newFile.getParentFile();
				if (parent != null && !parent.exists()) parent.mkdirs();
				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					// Reads only the current entry. ZipInputStream returns -1 at the entry's end,
					// which ends this loop.
					int len; while ((len = zis.read(buffer)) > 0) fos.write(buffer, 0, len);
				}
			}
			zis.closeEntry();
		}
	} catch (Exception e) { throw new RuntimeException(e); }
}
/**
 * Reattaches the listeners on every render. The download button checks access and shows a toast
 * for missing links before startDownload runs its own checks.
 */
private void updateBottomButtons() {
	downloadBtn.setOnClickListener(v -> {
		if (!checkVipAccess()) return;
		List<String> links = detailItem.downloadLinks();
		if (links.isEmpty()) { Toast.makeText(activity, "暂无可用下载链接", Toast.LENGTH_SHORT).show(); return; }
		startDownload();
	});
	teachBtn.setOnClickListener(v -> { if (checkVipAccess()) showTeachDialog(); });
	useBtn.setOnClickListener(v -> toggleExpand());
}
/**
 * Rebuilds the action row from the folders on disk. Nothing is shown without wenjian. Enable and
 * disable are always present when it exists, and restore is added only when a beifen folder
 * exists. Because restore is always third, btnColors and iconNames can be indexed by the same i.
 */
private void updateExpandButtons() {
	expandButtonContainer.removeAllViews();
	if (subDir == null || !subDir.exists()) return;

	boolean hasWenjian = false, hasBeifen = false;
	File[] subDirs = subDir.listFiles(File::isDirectory);
	if (subDirs != null) {
		for (File d : subDirs) {
			String name = d.getName();
			if ("wenjian".equals(name)) hasWenjian = true;
			if ("beifen".equals(name)) hasBeifen = true;
		}
	}
	if (!hasWenjian) return;

	List<String> btnLabels = new ArrayList<>();
	btnLabels.add("开启"); btnLabels.add("关闭");
	if (hasBeifen) btnLabels.add("原版");

	int[] btnColors = {Color.parseColor("#4CAF50"), Color.parseColor("#F44336"), Color.parseColor("#FF9800")};
	String[] iconNames = {"shickq", "shicgb", "shicyb"};

	for (int i = 0; i < btnLabels.size(); i++) {
		final String label = btnLabels.get(i);
		MaterialButton btn = new MaterialButton(activity);
		btn.setText(label); btn.setTextColor(Color.WHITE); btn.setTextSize(13);
		btn.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
		btn.setCornerRadius(dpToPx(8)); btn.setElevation(dpToPx(2));
		btn.setBackgroundTintList(ColorStateList.valueOf(btnColors[i]));
		btn.setIconTint(ColorStateList.valueOf(Color.WHITE));
		int iconResId = getDrawableResId(iconNames[i]);
		if (iconResId != 0) {
			Drawable icon = activity.getDrawable(iconResId);
			if (icon != null) {
				icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
				btn.setIcon(icon); btn.setIconGravity(MaterialButton.ICON_GRAVITY_START);
				btn.setIconSize(dpToPx(18)); btn.setIconPadding(0);
			}
		}
		int p = dpToPx(12); btn.setPadding(p, 0, p, 0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(42), 1f);
		lp.setMargins(dpToPx(4), 0, dpToPx(4), 0); btn.setLayoutParams(lp);
		// Dispatches on the label text, so the labels here must stay identical to the ones added
		// to btnLabels.
		btn.setOnClickListener(v -> {
			if ("开启".equals(label)) performEnable();
			else if ("关闭".equals(label)) performDisable();
			else if ("原版".equals(label)) performOriginal();
		});
		expandButtonContainer.addView(btn);
	}
}
/**
 * Returns the root view: title bar, loading view, scrolling content, divider, bottom bar and the
 * hidden action row. The loading view and the scroll view both use height 0 with weight 1. Only
 * one is visible at a time, so the visible one fills the space. Content and the bottom bar stay
 * hidden until loadDetailData's callback, which always runs, swaps them in and calls
 * renderContent.
 */
public View build(View.OnClickListener onClickListener) {
	if (downloadDir == null) return createErrorView("无法访问 Market 目录，请检查存储权限或重新安装应用");
	LinearLayout mainLayout = new LinearLayout(activity);
	mainLayout.setOrientation(LinearLayout.VERTICAL);
	mainLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
	mainLayout.setBackgroundColor(backgroundColor);
	mainLayout.addView(createTitleBar("功能详情", onClickListener));
	loadingLayout = new LinearLayout(activity);
	loadingLayout.setOrientation(LinearLayout.VERTICAL);
	loadingLayout.setGravity(Gravity.CENTER);
	loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
	loadingLayout.setBackgroundColor(backgroundColor);

	// 旋转扇形加载环
	loadingRing = new LoadingRingView(activity, selectedTabBgColor, dpToPx(3));
	LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52));
	loadingLayout.addView(loadingRing, ringLp);

	TextView loadingText = new TextView(activity);
	loadingText.setText("加载中...");
	loadingText.setTextColor(textSecondaryColor);
	loadingText.setTextSize(15);
	LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(-2, -2);
	textLp.topMargin = dpToPx(16);
	loadingLayout.addView(loadingText, textLp);
	loadingRing.startAnim();

	mainLayout.addView(loadingLayout);
	ScrollView scrollView = new ScrollView(activity);
	scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
	scrollView.setBackgroundColor(backgroundColor);
	scrollView.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(8));
	contentLayout = new LinearLayout(activity);
	contentLayout.setOrientation(LinearLayout.VERTICAL);
	createContentViews(contentLayout);
	scrollView.addView(contentLayout);
	mainLayout.addView(scrollView);
	View divider = new View(activity);
	divider.setLayoutParams(new LinearLayout.LayoutParams(-1, dpToPx(1)));
	divider.setBackgroundColor(outlineColor);
	mainLayout.addView(divider);
	bottomBar = new LinearLayout(activity);
	bottomBar.setOrientation(LinearLayout.HORIZONTAL);
	bottomBar.setGravity(Gravity.CENTER);
	bottomBar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
	bottomBar.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
	bottomBar.setBackgroundColor(backgroundColor);
	downloadBtn = createBottomButton("下载", Color.parseColor("#2196F3"), "xz");
	teachBtn = createBottomButton("教学", selectedTabBgColor, "jx");
	useBtn = createBottomButton("操作", Color.parseColor("#4CAF50"), "dr");
	LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, dpToPx(42), 1f);
	btnParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);
	downloadBtn.setLayoutParams(btnParams); teachBtn.setLayoutParams(btnParams); useBtn.setLayoutParams(btnParams);
	bottomBar.addView(downloadBtn); bottomBar.addView(teachBtn); bottomBar.addView(useBtn);
	mainLayout.addView(bottomBar);
	expandButtonContainer = new LinearLayout(activity);
	expandButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
	expandButtonContainer.setGravity(Gravity.CENTER);
	expandButtonContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
	expandButtonContainer.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
	expandButtonContainer.setBackgroundColor(backgroundColor);
	expandButtonContainer.setVisibility(View.GONE);
	mainLayout.addView(expandButtonContainer);
	// 默认显示加载中，数据未就绪前隐藏内容和底部栏
	scrollView.setVisibility(View.GONE);
	loadingLayout.setVisibility(View.VISIBLE);
	bottomBar.setVisibility(View.GONE);
	loadDetailData(() -> {
		loadingLayout.setVisibility(View.GONE);
		if (loadingRing != null) loadingRing.stopAnim();
		scrollView.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		renderContent();
	});
	// Tags the root view with this page instance.
	mainLayout.setTag(this);
	return mainLayout;
}
/**
 * Closes only the progress dialog. A running download keeps going, and its posted updates skip the
 * dialog because it is now null.
 */
public void onPageHidden() {
	if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
}
/**
 * Refreshes the membership state and calls kamiApi.invalidateVerify. It re-renders only after a successful
 * detail load, so an empty page is not redrawn from list data.
 */
@Override public void refresh() { checkVipStatus(); kamiApi.invalidateVerify(); if (dataLoaded) { applyTargetGameDir(); renderContent(); } }
@Override public void showRoundedDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
	if (!uiAlive()) return;
	Duihuakuang.show(activity, title, message, positiveText, positiveListener, negativeText, negativeListener);
}
/**
 * Posted to the main thread so worker threads can report results. It closes any progress dialog
 * before showing the result, and the success flag chooses the title.
 */
@Override public void updateProgress(String message, boolean success) {
	mainHandler.post(() -> {
		if (!uiAlive()) return;
		if (progressDialog != null) { try { progressDialog.dismiss(); } catch (Exception ignored) {} progressDialog = null; }
		showRoundedDialog(success ? "操作成功" : "操作失败", message, "确定", null, null, null);
	});
}

/**
 * Loading indicator that draws a faint full circle and, over it, a 270° arc whose start angle the
 * animator rotates.
 */
public static class LoadingRingView extends View {
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int ringColor;
	private final int strokeW;
	private int startAngle = 0;
	private ValueAnimator anim;

	public LoadingRingView(Context ctx, int color, int strokeWidth) {
		super(ctx);
		ringColor = color; strokeW = strokeWidth;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) return;
		// Insets the arc by half the stroke plus 2 px so the stroke is not clipped at the view's
		// edge. With a 6 px stroke, the inset is 5 px.
		float pad = strokeW / 2f + 2;
		float left = pad, top = pad, right = w - pad, bottom = h - pad;
		arcPaint.setStrokeWidth(strokeW);
		// 底圈（浅色）
		arcPaint.setColor(ringColor); arcPaint.setAlpha(30);
		canvas.drawArc(left, top, right, bottom, 0, 360, false, arcPaint);
		// 旋转扇形（深色）
		arcPaint.setAlpha(255);
		canvas.drawArc(left, top, right, bottom, startAngle, 270, false, arcPaint);
	}

	/**
	 * Does nothing if already running. One turn takes 900 ms at constant speed and repeats until
	 * stopAnim.
	 */
	public void startAnim() {
		if (anim != null) return;
		anim = ValueAnimator.ofInt(0, 360);
		anim.setDuration(900);
		anim.setRepeatCount(ValueAnimator.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		anim.addUpdateListener(a -> { startAngle = (int) a.getAnimatedValue(); invalidate(); });
		anim.start();
	}

	/**
	 * Cancels the animator and forgets it so that startAnim can create a new one later.
	 */
	public void stopAnim() {
		if (anim != null) { anim.cancel(); anim = null; }
	}
}
}
