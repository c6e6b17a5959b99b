/*
 * Builds and shows themed AlertDialogs, and every public method that opens a dialog ends in
 * showInternal. That method checks that the context can host a window and turns http(s) links in
 * the message into clickable spans through parseLinks. It then adds up to three buttons and, once
 * the dialog is shown, recolors the title, message and buttons for light or dark mode. loadFailed
 * and verifyFailed share static dedupe state, a weak reference to the last dialog plus shown and
 * dismissed timestamps, so one of them never stacks on top of the other or repeats rapidly.
 */
package page.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duihuakuang {
	
	// 主题色；暗色模式下主色加亮为 #4A6A8A 以保证可读性
	public static final String COLOR_PRIMARY      = "#FF3D5167";
	public static final String COLOR_PRIMARY_DARK = "#4A6A8A";
	
	// 验证类弹窗的去重状态（loadFailed / verifyFailed 共用）
	private static WeakReference<AlertDialog> verifyDialogRef;
	/**
	 * Elapsed-realtime millis of the last attempt to show a verify dialog; it is set before
	 * showInternal runs, so it moves even when no dialog appears.
	 */
	private static long verifyDialogShownAt;
	/**
	 * Written by the dialog's dismiss listener; a value below verifyDialogShownAt means the last
	 * attempt has no recorded dismissal yet.
	 */
	private static long verifyDialogDismissedAt;
	
	// ==================== 上下文检查 ====================
	
	private static boolean canShow(Context context) {
		if (context == null) return false;
		if (context instanceof Activity) {
			Activity act = (Activity) context;
			return !act.isFinishing() && !act.isDestroyed();
		}
		return true;
	}
	
	// ==================== 颜色 / 样式 ====================
	
	public static boolean isDark(Context ctx) {
		// Compares only the night bits of uiMode, so the answer follows the context's current
		// configuration.
		return (ctx.getResources().getConfiguration().uiMode
			& Configuration.UI_MODE_NIGHT_MASK)
			== Configuration.UI_MODE_NIGHT_YES;
	}
	/**
	 * Each color getter re-evaluates isDark on every call, so nothing is cached across a day/night
	 * switch.
	 */
	public static int primaryColor(Context ctx)   { return Color.parseColor(isDark(ctx) ? COLOR_PRIMARY_DARK : COLOR_PRIMARY); }
	public static int textPrimaryColor(Context ctx)   { return Color.parseColor(isDark(ctx) ? "#FFFFFF" : "#1A1A1A"); }
	public static int textSecondaryColor(Context ctx) { return Color.parseColor(isDark(ctx) ? "#B0B0B0" : "#757575"); }
	public static int cardBgColor(Context ctx)        { return Color.parseColor(isDark(ctx) ? "#2A2A2A" : "#FFFFFF"); }
	/**
	 * Scales by display density and truncates toward zero; e.g. 16 dp at density 2.75 gives 44 px.
	 */
	private static int dp(Context ctx, int dp) { return (int) (dp * ctx.getResources().getDisplayMetrics().density); }
	
	// ==================== 核心弹窗 ====================
	
	/**
	 * @param title            标题（null 或空则不显示）
	 * @param message          内容，自动检测 URL 并可点击跳转
	 * @param positiveText     正按钮文本（null 则不显示）
	 * @param positiveListener 正按钮回调
	 * @param negativeText     负按钮文本（null 则不显示）
	 * @param negativeListener 负按钮回调
	 * @param cancelable       是否可点外部 / 返回键关闭
	 */
	public static void show(Context context,
	                        String title,
	                        String message,
	                        String positiveText,
	                        DialogInterface.OnClickListener positiveListener,
	                        String negativeText,
	                        DialogInterface.OnClickListener negativeListener,
	                        boolean cancelable) {
		// The neutral button is left out, and the returned dialog is dropped, so callers of show
		// get no handle to dismiss it.
		showInternal(context, title, message, positiveText, positiveListener,
			null, null, negativeText, negativeListener, cancelable);
	}
	
	/** 重载：默认可取消 */
	public static void show(Context context, String title, String message,
	                        String positiveText, DialogInterface.OnClickListener positiveListener,
	                        String negativeText, DialogInterface.OnClickListener negativeListener) {
		show(context, title, message, positiveText, positiveListener,
			negativeText, negativeListener, true);
	}
	
	/** AlertDialog 对话框，支持中间按钮 */
	private static AlertDialog showInternal(Context context,
	                                        String title,
	                                        String message,
	                                        String positiveText,
	                                        DialogInterface.OnClickListener positiveListener,
	                                        String neutralText,
	                                        DialogInterface.OnClickListener neutralListener,
	                                        String negativeText,
	                                        DialogInterface.OnClickListener negativeListener,
	                                        boolean cancelable) {
		// Returns null without building anything; loadFailed and verifyFailed use this null to
		// skip storing a reference and dismiss listener.
		if (!canShow(context)) return null;
		
		// 获取主题色，用于自定义标题
		final int primaryColor = primaryColor(context);
		final int bgColor = cardBgColor(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// 自定义标题 - 使用主题色 + 粗体
		if (title != null && !title.isEmpty()) {
			// A custom view replaces the default title so it can take the primary color and bold
			// text; a null or empty title sets no title area at all.
			TextView tv = new TextView(context);
			tv.setText(title);
			tv.setTextColor(primaryColor);
			tv.setTextSize(20);
			tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
			tv.setPadding(dp(context, 24), dp(context, 20), dp(context, 24), dp(context, 10));
			builder.setCustomTitle(tv);
		}
		
		// 消息与链接
		SpannableStringBuilder msgBuilder = parseLinks(context, message);
		// parseLinks never returns null, so a null or empty message still sets an empty message
		// text.
		builder.setMessage(msgBuilder);
		
		// 三个按钮（支持中间按钮）
		if (positiveText != null)
			builder.setPositiveButton(positiveText, positiveListener);
		// Each button is added only when its text is non-null; a null listener with non-null text
		// still gives a button that simply closes the dialog.
		if (neutralText != null)
			builder.setNeutralButton(neutralText, neutralListener);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, negativeListener);
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		
		// 圆角背景 + 卡片色适配暗色
		Window window = dialog.getWindow();
		// The theme background is swapped for a rounded rectangle in the card color; with no
		// window the theme background stays.
		if (window != null) {
			GradientDrawable bg = new GradientDrawable();
			bg.setShape(GradientDrawable.RECTANGLE);
			bg.setCornerRadius(dp(context, 16));
			bg.setColor(bgColor);
			window.setBackgroundDrawable(bg);
		}
		
		// The message and button lookups below come after show(), because the dialog's content
		// views, including the buttons, are set up when it is shown.
		dialog.show();
		
		// 主题色衔接
		TextView msgView = dialog.findViewById(android.R.id.message);
		if (msgView != null) {
			// Link handling is switched on only when parseLinks added at least one ClickableSpan;
			// without LinkMovementMethod the spans would not react to taps.
			msgView.setTextColor(textPrimaryColor(context));
			// 如果有可点击链接，启用 LinkMovementMethod
			if (msgBuilder != null && msgBuilder.getSpans(0, msgBuilder.length(), android.text.style.ClickableSpan.class).length > 0) {
				msgView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
				msgView.setLinkTextColor(primaryColor);
			}
		}
		
		// 按钮颜色：正按钮用主题色，中间按钮与取消用次要色
		android.widget.Button posBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		android.widget.Button neuBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		android.widget.Button negBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// getButton returns null for a button that was never configured, so each recolor is
		// guarded.
		if (posBtn != null) posBtn.setTextColor(primaryColor);
		if (neuBtn != null) neuBtn.setTextColor(textSecondaryColor(context));
		if (negBtn != null) negBtn.setTextColor(textSecondaryColor(context));
		// Returned so the verify helpers can keep a reference and attach a dismiss listener.
		return dialog;
	}
	
	/**
	 * 三按钮弹窗
	 * @param neutralText 中间按钮文本（null 则不显示）
	 * @param neutralListener 中间按钮回调
	 */
	public static void showWithNeutral(Context context,
	                                   String title,
	                                   String message,
	                                   String positiveText,
	                                   DialogInterface.OnClickListener positiveListener,
	                                   String neutralText,
	                                   DialogInterface.OnClickListener neutralListener,
	                                   String negativeText,
	                                   DialogInterface.OnClickListener negativeListener) {
		showInternal(context, title, message, positiveText, positiveListener,
			neutralText, neutralListener, negativeText, negativeListener, true);
	}
	
	/** 将文本中的 URL 转为可点击 Span */
	private static SpannableStringBuilder parseLinks(Context context, String message) {
		// A null or empty message yields an empty builder rather than null.
		if (TextUtils.isEmpty(message)) return new SpannableStringBuilder("");
		SpannableStringBuilder ssb = new SpannableStringBuilder(message);
		try {
			String regex = "(https?://[^\\s]+)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(message);
			
			// 收集所有 URL 位置
			java.util.List<int[]> matches = new java.util.ArrayList<>();
			// find resumes after the previous match's end, so the collected ranges never overlap.
			while (m.find()) {
				matches.add(new int[]{m.start(), m.end()});
			}
			
			// 从后往前设置 Span，避免位置偏移
			for (int i = matches.size() - 1; i >= 0; i--) {
				int[] range = matches.get(i);
				final String url = message.substring(range[0], range[1]);
				// Each span captures its own URL substring and the context; a tap opens exactly
				// that text through ACTION_VIEW.
				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// NEW_TASK lets startActivity work when the context is not an
							// Activity; any failure, such as no app able to open the link, is
							// swallowed and the tap does nothing.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} catch (Exception ignored) {}
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						// The color is recomputed on each draw, so links follow the current light
						// or dark setting.
						ds.setColor(primaryColor(context));
						ds.setUnderlineText(true);
					}
				}, range[0], range[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ssb;
		} catch (Exception ignored) {
			// Any failure while building spans falls back to the plain message with no links.
			return new SpannableStringBuilder(message);
		}
	}
	
	// ==================== 快捷弹窗 ====================
	
	/** 未登录 → 跳转登录 */
	public static void needLogin(Context context, String accountText, final Runnable onGoLogin) {
		// Only the positive button runs the callback; cancel, back key and outside touch just
		// close the dialog.
		show(context, "提示",
			accountText,
			"去登录",
			(d, w) -> {
				if (onGoLogin != null) onGoLogin.run();
			},
			"取消", null);
	}
	
	/** 默认文案 */
	public static void needLogin(Context context, final Runnable onGoLogin) {
		needLogin(context, "请先登录卡密", onGoLogin);
	}
	
	public static void dirMissing(Context context) {
		// Information-only dialog with a single confirm button and no listener, cancelable by
		// default.
		show(context, "目录不存在",
			"游戏目录缺失。\n\n请先启动游戏一次以生成必要目录，或检查游戏安装是否完整。",
			"确定", null, null, null);
	}
	
	public static void dirDenied(Context context) {
		show(context, "无法访问目录",
			"系统拒绝了文件访问。\n\n请检查文件权限后重试；若仍失败，请完全退出游戏再试。",
			"确定", null, null, null);
	}
	
	public static void gameNotInstalled(Context context) {
		final String msg = "当前用户目录下未检测到游戏。\n\n"
			+ "请确保：\n"
			+ "1. 该用户已安装游戏\n"
			+ "2. 多用户设置正确\n"
			+ "3. 或切换回主用户(0)";
		show(context, "游戏未安装", msg, "确定", null, null, null);
	}
	
	/** Shizuku 服务未运行 → 引导去设置 */
	public static void needShizukuService(Context context, final Runnable onGoSoftSettings) {
		// The permission prompts below share this shape: a go-to-settings button that runs the
		// Runnable when it is non-null, and a cancel button without a listener.
		show(context, "Shizuku服务未运行",
			"请先启动Shizuku服务并授权",
			"去设置",
			(d, w) -> {
				if (onGoSoftSettings != null) onGoSoftSettings.run();
			},
			"取消", null);
	}
	
	/** Shizuku 未授权 → 引导去设置 */
	public static void needShizukuAuth(Context context, final Runnable onGoShizukuAuth) {
		show(context, "需要Shizuku授权",
			"请先在「软件设置」中完成 Shizuku 授权，再回来操作。",
			"去设置",
			(d, w) -> {
				if (onGoShizukuAuth != null) onGoShizukuAuth.run();
			},
			"取消", null);
	}
	
	/** VPN 权限未授权 → 引导开启 */
	public static void needVpnPermission(Context context, final Runnable onGoVpnSettings) {
		show(context, "需要VPN权限",
			"请先在「软件设置」中开启 VPN 权限，再回来开启广角。",
			"去设置",
			(d, w) -> {
				if (onGoVpnSettings != null) onGoVpnSettings.run();
			},
			"取消", null);
	}
	
	/** 通知权限未开启 → 引导去设置 */
	public static void needNotificationPermission(Context context, final Runnable onGoSoftSettings) {
		show(context, "需要通知权限",
			"请先在「软件设置」中允许通知，否则后台运行时无法显示常驻通知。",
			"去设置",
			(d, w) -> {
				if (onGoSoftSettings != null) onGoSoftSettings.run();
			},
			"取消", null);
	}

	// ==================== 联网验证弹窗（静默单例） ====================

	private static final long MIN_DISMISS_GAP = 800; // 基础防抖（毫秒）

	/**
	 * 功能状态加载失败
	 * 静默单例：去重 → 显示"加载失败 + 重试/取消"。
	 */
	public static void loadFailed(Context context, final Runnable onRetry) {
		// 已有弹窗在显示则不重复弹出；短时间内重复触发且上次弹窗未关闭时也跳过
		AlertDialog alive = (verifyDialogRef != null) ? verifyDialogRef.get() : null;
		// A still-showing dialog from this method or verifyFailed blocks a new one; if the weak
		// reference was cleared, get() returns null and this check passes.
		if (alive != null && alive.isShowing()) return;
		long now = SystemClock.elapsedRealtime();
		// Second guard: within 800 ms of the last attempt, skip unless that dialog has already
		// been dismissed. E.g. shown at 1000 and dismissed at 1200, a call at 1300 proceeds
		// because 1200 > 1000; with no dismissal recorded, calls are dropped until 1800.
		if (now - verifyDialogShownAt < MIN_DISMISS_GAP
				&& verifyDialogDismissedAt < verifyDialogShownAt) return;

		// Stamping before the show means that even an attempt where showInternal returns null
		// starts the 800 ms window.
		verifyDialogShownAt = now;
		AlertDialog dialog = showInternal(context,
			"加载失败",
			"功能状态加载失败，请检查网络后重试",
			"重试",
			(d, w) -> { if (onRetry != null) onRetry.run(); },
			null, null,
			"取消", null,
			true);
		if (dialog != null) {
			// The weak reference keeps the static field from holding the dialog and its context
			// alive; the dismiss listener records the time the second guard compares against.
			verifyDialogRef = new WeakReference<>(dialog);
			dialog.setOnDismissListener(d -> verifyDialogDismissedAt = SystemClock.elapsedRealtime());
		}
	}

	/**
	 * 卡密状态验证失败（网络异常）
	 * 与 loadFailed 共用去重状态。
	 */
	public static void verifyFailed(Context context, final Runnable onRetry) {
		// Same two guards on the same static state as loadFailed, so a pending dialog from either
		// method suppresses the other.
		AlertDialog alive = (verifyDialogRef != null) ? verifyDialogRef.get() : null;
		if (alive != null && alive.isShowing()) return;
		long now = SystemClock.elapsedRealtime();
		if (now - verifyDialogShownAt < MIN_DISMISS_GAP
				&& verifyDialogDismissedAt < verifyDialogShownAt) return;

		verifyDialogShownAt = now;
		AlertDialog dialog = showInternal(context,
			"无法验证卡密状态",
			"网络异常，无法验证卡密状态，请检查网络后重试",
			"重试",
			(d, w) -> { if (onRetry != null) onRetry.run(); },
			null, null,
			"取消", null,
			true);
		if (dialog != null) {
			verifyDialogRef = new WeakReference<>(dialog);
			dialog.setOnDismissListener(d -> verifyDialogDismissedAt = SystemClock.elapsedRealtime());
		}
	}

	/** 卡密已失效 */
	public static void expired(Context context, final Runnable onKamiDeleted) {
		// The callback runs only from the positive button; closing by back key or outside touch
		// skips it.
		show(context,
			"提示",
			"您的卡密已失效，请重新登录",
			"确定",
			(d, w) -> { if (onKamiDeleted != null) onKamiDeleted.run(); },
			null, null,
			true);
	}
}
