/*
 * Builds two full-screen overlay pages in code, a maintenance notice and a forced-update prompt,
 * and lays them over an activity's content view. Each show method stacks a top bar, a weighted
 * scroll area and a two-button bottom bar, colored by helpers that all branch on isDark. It then
 * hands the root to attachPage, which saves the current status-bar color and system UI flags in
 * the view's tag before making the status bar transparent. dismissPage removes the returned view
 * and writes those saved values back, so callers must keep the returned view and pass it to
 * dismissPage. Any http(s) URL in body text becomes a tappable span through setLinkable.
 */
package page.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import page.jm.Home;

/**
 * 全屏单页提示管理器。
 *
 * <p>提供两个静态入口：</p>
 * <ul>
 *   <li>{@link #showMaintenancePage(Activity, String, String, String)} —— 系统维护中页面，
 *       顶栏 + 居中提示文字（链接自动识别）+ 进度圈 + 底部双按钮（退出应用 + 联系客服）。</li>
 *   <li>{@link #showForceUpdatePage(Activity, String, String, String)} —— 软件更新页面，
 *       底部双按钮（退出应用 + 立即更新），更新按钮交给 {@link Home#openUpdateWithLatestLink(String)}
 *       或 {@link Gengxin#startDownload} 处理。</li>
 * </ul>
 *
 * <p>两个页面都通过 {@link #attachPage(Activity, View)} 添加至
 * 内容根（{@code android.R.id.content}），配合 {@link #dismissPage(Activity, View)} 移除。</p>
 *
 * <p>所有颜色 helper 共用 {@link #isDark(Context)} 主题判定。</p>
 */
public class Quanpingye {

    /** 联系客服跳转的浏览器页面地址。 */
    private static final String CUSTOMER_SERVICE_URL = "https://support.example/index.php/archives/7.html";

    /**
     * Every member is static, and the private constructor stops instances from being created.
     */
    private Quanpingye() {
    }

    /**
     * 将全屏页添加到 Activity 的内容根部，并设置沉浸式状态栏效果。
     *
     * <p>沉浸式效果：</p>
     * <ul>
     *   <li>把旧的状态栏颜色与 {@code systemUiVisibility} 打包存入 page 的 tag 字段，
     *       供后续 {@link #dismissPage(Activity, View)} 复原用。</li>
     *   <li>在 {@link Window} 层设置 {@code FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS} 与
     *       {@code setStatusBarColor(Color.TRANSPARENT)}，让页面内容铺到状态栏下面。</li>
     *   <li>systemUiVisibility 在现有 flags 基础上叠加 {@code LAYOUT_FULLSCREEN}
     *       (0x400) + {@code LAYOUT_STABLE} (0x100)，且去掉 {@code LIGHT_STATUS_BAR}
     *       (0x2000)，使状态栏图标为亮色（白）。</li>
     * </ul>
     *
     * <p>FrameLayout 中后添加的子视图在上方，所以后添加的 page 会盖在旧的 page 之上；
     * dismissPage 移除指定 view 后下方页会显露。</p>
     */
    private static void attachPage(Activity activity, View page) {
        // Any exception silently skips the remaining steps. The page may then never be added, yet
        // the show method still returns it to the caller.
        try {
            Window window = activity.getWindow();

            // 1) 算出新 systemUiVisibility：保留旧 flags，强制加 LAYOUT_FULLSCREEN + LAYOUT_STABLE，
            //    去掉 LIGHT_STATUS_BAR：让状态栏图标是亮色（白）
            int savedFlags = window.getDecorView().getSystemUiVisibility();
            int savedStatusColor = window.getStatusBarColor();
            // This int[] of {statusColor, flags} is the only record dismissPage restores from. It
            // replaces any tag the page already had, so callers must not set their own tag on the
            // returned view. A second overlay saves the first overlay's window state, so the
            // original state comes back only when pages are dismissed newest first.
            page.setTag(new int[]{savedStatusColor, savedFlags});
            int newFlags = savedFlags
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // Clearing LIGHT_STATUS_BAR makes the status icons light, so they stay readable on the
            // dark top bar that LAYOUT_FULLSCREEN now places under the status bar.
            newFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

            // 2) Window 层：由窗口绘制系统栏背景，状态栏背景透明
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 状态栏背景透明，让 page 内容（根 LinearLayout 的 pageBg + topBar 深色）直接填充它
            window.setStatusBarColor(Color.TRANSPARENT);

            // 3) 应用 systemUiVisibility
            window.getDecorView().setSystemUiVisibility(newFlags);

            // 4) 把 page 加进 Activity 的 content
            FrameLayout decor = activity.findViewById(android.R.id.content);
            // If the content root is not found, the window changes above stay applied even though
            // no page is added.
            if (decor != null) {
                // Being added last, the page draws above the existing children of the content root
                // and is hit-tested before them.
                decor.addView(page, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception ignored) {
            // 静默
        }
    }

    /**
     * 底部操作栏（vbar）背景色。浅色 = 白，深色 = 深灰。
     */
    private static int bottomBarColor(Context context) {
        return isDark(context) ? 0xFF1E1E1E /* deep grey */ : 0xFFFFFFFF /* white */;
    }

    /**
     * 顶栏背景色：浅色 = 深靛蓝 {@code #3D5167}，深色 = {@code #2A2A2A}。
     */
    private static int brandColor(Context context) {
        return Color.parseColor(isDark(context) ? "#2A2A2A" : "#3D5167");
    }

    /**
     * 内容区域的正文文字色（changelog）。深色 = 浅灰，浅色 = 深灰。
     */
    private static int contentBodyColor(Context context) {
        return isDark(context) ? 0xFFB0B0B0 /* light grey */ : 0xFF555555 /* body dark grey */;
    }

    /**
     * 内容区域强调色（版本号 / 维护提示）。深色 = 白，浅色 = 近黑。
     */
    private static int contentTitleColor(Context context) {
        return isDark(context) ? 0xFFFFFFFF /* white */ : 0xFF222222 /* title near black */;
    }

    /**
     * 实心按钮背景：固定品牌色 + 白色水波纹。
     */
    private static Drawable createFilledButtonBg(Context context) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // On the 46dp-tall buttons, a 24dp radius is more than half the height, so the ends are
        // fully rounded.
        bg.setCornerRadius(dp(context, 24));
        bg.setColor(0xFF3D5167); // fixed brand color, independent of dark mode
        // With a null mask, the ripple is clipped to the composite of its child layer, which here
        // is the rounded rectangle.
        return new RippleDrawable(
                ColorStateList.valueOf(0x40FFFFFF), // white ripple
                bg, null);
    }

    /**
     * 「退出应用」浅色按钮：浅色底 + 底部 1dp 半透明阴影线。
     */
    private static Drawable createLightButtonBg(Context context) {
        // Shadow layer
        GradientDrawable shadowDr = new GradientDrawable();
        shadowDr.setShape(GradientDrawable.RECTANGLE);
        shadowDr.setCornerRadius(dp(context, 24));
        shadowDr.setColor(0x1A000000);

        // Fill layer
        GradientDrawable fillDr = new GradientDrawable();
        fillDr.setShape(GradientDrawable.RECTANGLE);
        fillDr.setCornerRadius(dp(context, 24));
        fillDr.setColor(0xFFF3F4F9);

        LayerDrawable layers = new LayerDrawable(new Drawable[]{shadowDr, fillDr});
        // Example at density 3: dp(1) is 3, so the fill stops 3px above the bottom and the shadow
        // shows only in that strip. The shadow's own top inset keeps it from peeking above the
        // fill.
        layers.setLayerInset(0, 0, dp(context, 1), 0, 0);   // shadow starts 1dp below top
        layers.setLayerInset(1, 0, 0, 0, dp(context, 1));   // fill ends 1dp above bottom → bottom edge shows shadow

        return new RippleDrawable(
                ColorStateList.valueOf(0x40000000), // dark ripple for light surface
                layers, null);
    }

    /**
     * 将全屏页从其父布局移除。
     *
     * <p>沉浸式效果复原：从 tag 里取出 {@code attachPage} 阶段保存的状态栏颜色与
     * systemUiVisibility 旧值，原样写回。</p>
     */
    public static void dismissPage(Activity activity, View page) {
        // A null page is ignored, and the window state is not touched.
        if (page == null) {
            return;
        }
        try {
            // Removal runs in its own try, so a failure here still lets the status-bar restore
            // below run.
            ViewGroup parent = (ViewGroup) page.getParent();
            if (parent != null) {
                parent.removeView(page);
            }
        } catch (Exception ignored) {
            // 静默
        }
        // With a null activity the view is still removed, but the window keeps the transparent
        // status bar and the overlay flags.
        if (activity != null) {
            try {
                Object tag = page.getTag();
                // Only the int[] written by attachPage triggers a restore. A page whose attach
                // failed before setTag restores nothing. saved[0] is the status color and saved[1]
                // the visibility flags.
                if (tag instanceof int[]) {
                    int[] saved = (int[]) tag;
                    Window window = activity.getWindow();
                    // 复原状态栏背景色 + systemUiVisibility
                    window.setStatusBarColor(saved[0]);
                    window.getDecorView().setSystemUiVisibility(saved[1]);
                }
            } catch (Exception ignored) {
                // 静默
            }
        }
    }

    private static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates rather than rounds. At density 2.75, dp(24) gives 66 and dp(1) gives
        // 2, not 3.
        return (int) (value * density);
    }

    /**
     * 底部 / 次要辅助文字色。
     */
    private static int hintColor(Context context) {
        return isDark(context) ? 0xFF888888 /* muted grey */ : 0xFF999999 /* hint grey */;
    }

    /**
     * 通过 {@link Configuration} 读出当前是否处于暗黑模式。
     */
    private static boolean isDark(Context context) {
        // Masking keeps only the night bits. NIGHT_NO and NIGHT_UNDEFINED both count as light.
        // Colors are read once while the views are built, so a later theme change does not repaint
        // an open page.
        int uiMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * 链接高亮色：深色 = 白，浅色 = 品牌深靛蓝。
     */
    private static int linkColor(Context context) {
        return isDark(context) ? 0xFFFFFFFF : 0xFF3D5167;
    }

    /**
     * 创建宽高均为 wrap_content 的 LinearLayout 参数。
     */
    private static LinearLayout.LayoutParams lpWrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 跳转到设备浏览器打开客服页面。
     */
    private static void openCustomerService(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CUSTOMER_SERVICE_URL));
            // A non-Activity context needs NEW_TASK to start an activity. The maintenance page
            // passes the button's context, which is the activity the button was built with, so no
            // flag is added there.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "无法打开客服页面", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 解析并打开下载链接。
     */
    private static void openUrl(Context context, String rawUrl) {
        // Null or empty input shows a toast. A whitespace-only string passes this check and is
        // trimmed to empty before it is parsed.
        if (TextUtils.isEmpty(rawUrl)) {
            Toast.makeText(context, "下载链接为空", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl.trim()));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "打开下载链接失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 页面背景底色：浅色 = {@code #FAF9FF}，深色 = 深灰 {@code #121212}。
     */
    private static int pageBgColor(Context context) {
        return isDark(context) ? 0xFF121212 /* grey background */ : 0xFFFAF9FF /* light background */;
    }

    /**
     * 给一个 TextView 设置带链接识别的文本。
     * <p>扫描正则 {@code https?://[^\s]+}，对每段 URL 用 {@link ClickableSpan} 包装，
     * 点击后通过 {@link #openUrl(Context, String)} 打开。解析出错时退化为普通 {@link TextView#setText(CharSequence)}。</p>
     */
    private static void setLinkable(TextView tv, Context context, String text, int color) {
        // Null or empty text clears the view, and no movement method is set.
        if (TextUtils.isEmpty(text)) {
            tv.setText("");
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        try {
            // The class [^\s]+ runs to the next whitespace, so punctuation written directly after
            // a URL without a space becomes part of the match and of the URL that is opened.
            Pattern p = Pattern.compile("(https?://[^\\s]+)");
            Matcher m = p.matcher(text);
            // All matches are collected first. Their offsets come from text, which ssb copies
            // character for character, so they index ssb directly.
            ArrayList<int[]> matches = new ArrayList<int[]>();
            while (m.find()) {
                matches.add(new int[]{m.start(), m.end()});
            }
            for (int i = matches.size() - 1; i >= 0; i--) {
                final int[] match = matches.get(i);
                // Each match gets its own span, which captures its own url string for the click
                // handler.
                final String url = text.substring(match[0], match[1]);
                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openUrl(context, url);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Replaces the paint's default link color with the caller's color and
                        // forces the underline on.
                        ds.setColor(color);
                        ds.setUnderlineText(true);
                    }
                };
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a span from joining
                // the link.
                ssb.setSpan(span, match[0], match[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(ssb);
            // A ClickableSpan gets taps only through LinkMovementMethod, so it is installed only
            // when at least one URL was found.
            if (matches.size() > 0) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                // A transparent highlight hides the colored box that would otherwise appear while
                // a link is pressed.
                tv.setHighlightColor(0x00000000);
            }
        } catch (Exception ignored) {
            // On any failure the raw text is shown without links.
            tv.setText(text);
        }
    }

    /**
     * 强制更新：在 Activity 内容层全屏展示更新提示页；用户可选择：
     * <ul>
     *   <li>立即更新 —— 当前为 {@link Home} 时调用 {@link Home#openUpdateWithLatestLink(String)}，
     *       否则调用 {@link Gengxin#startDownload}。</li>
     *   <li>退出应用 —— {@code moveTaskToBack(true)} 回到桌面。</li>
     * </ul>
     *
     * <p>整屏全高度（顶栏 + 中区滚动 + 底部双按钮），颜色随系统深色 / 浅色主题切换。</p>
     *
     * @param activity 当前 Activity
     * @param version 版本号（可为空）
     * @param content 更新日志（可为空）
     * @param link    下载链接
     * @return 新建的更新提示页 view；activity 为空或正在结束时返回 null。
     * 调用方应保存并在恰当时机调用 {@link #dismissPage(Activity, View)}
     */
    public static View showForceUpdatePage(final Activity activity, String version, String content, String link) {
        // When the activity is null or finishing, nothing is built and the window is left
        // unchanged.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // === 根布局：整屏全高度容器 ===
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pageBgColor(activity));
        // A clickable root consumes touches, so views beneath it in the content root cannot be
        // tapped through the overlay.
        root.setClickable(true);

        // === Top bar：主色 + 状态栏高度占位 ===
        FrameLayout topBar = new FrameLayout(activity);
        topBar.setBackgroundColor(brandColor(activity));
        // Example: at density 3 with a 72px status bar, topH is 168 + 72 = 240px. The top padding
        // of 72px leaves 168px in which the title is centered below the status icons.
        int topH = dp(activity, 56) + statusBarHeightPx(activity);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, topH));
        topBar.setPadding(0, statusBarHeightPx(activity), 0, 0);
        TextView topTitle = new TextView(activity);
        topTitle.setText("软件更新");
        topTitle.setTextColor(0xFFFFFFFF);
        topTitle.setTextSize(17f);
        topTitle.setTypeface(Typeface.DEFAULT_BOLD);
        topTitle.setGravity(Gravity.CENTER);
        topBar.addView(topTitle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(topBar);

        // === 中央滚动内容区：版本号 + changelog ===
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // A height of 0 with weight 1 gives the scroll view whatever space the top bar and bottom
        // bar leave. The buttons stay pinned to the bottom, and a long changelog scrolls instead.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        scroll.setLayoutParams(scrollLp);

        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(activity, 22), dp(activity, 26), dp(activity, 22), dp(activity, 26));
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 版本号（仅当版本号非空时显示）
        if (!TextUtils.isEmpty(version)) {
            TextView verTv = new TextView(activity);
            verTv.setText("最新版本 " + version);
            verTv.setTextSize(18f);
            verTv.setTextColor(contentTitleColor(activity));
            verTv.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams verLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            verLp.bottomMargin = dp(activity, 12);
            verTv.setLayoutParams(verLp);
            contentLayout.addView(verTv);
        }

        // changelog 区（链接自动识别为可点击）
        TextView logTv = new TextView(activity);
        // Null or empty content uses the default sentence; otherwise the text is trimmed. The link
        // spans keep the link color despite setTextColor, because updateDrawState sets it per
        // span.
        String changelog = TextUtils.isEmpty(content) ? "新版本已发布，请更新后继续使用。" : content.trim();
        setLinkable(logTv, activity, changelog, linkColor(activity));
        logTv.setTextColor(contentBodyColor(activity));
        logTv.setTextSize(14f);
        logTv.setLineSpacing(dp(activity, 3), 1.0f);
        logTv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(logTv);

        scroll.addView(contentLayout);
        root.addView(scroll);

        // === Bottom bar：双按钮（w=1 平均分宽）===
        LinearLayout vbar = new LinearLayout(activity);
        vbar.setOrientation(LinearLayout.HORIZONTAL);
        vbar.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 14));
        vbar.setBackgroundColor(bottomBarColor(activity));
        // The 8dp elevation casts a shadow from the bottom bar onto the scroll area above it.
        vbar.setElevation(dp(activity, 8));
        vbar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 退出应用（左 50%）
        Button exitBtn = new Button(activity);
        // Both buttons have width 0 and weight 1, so they split the space left after padding and
        // margin. Example: a 360dp-wide bar minus 40dp of padding and the 12dp margin leaves
        // 308dp, so each button is 154dp.
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(
                0, dp(activity, 46));
        exitLp.weight = 1f;
        exitLp.setMargins(0, 0, dp(activity, 12), 0);
        exitBtn.setLayoutParams(exitLp);
        exitBtn.setText("退出应用");
        exitBtn.setTextSize(15f);
        exitBtn.setTextColor(0xFF3D5167);
        exitBtn.setBackground(createLightButtonBg(activity));
        exitBtn.setAllCaps(false);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // moveTaskToBack sends the whole task to the background without finishing it, so
                // the overlay is still there when the user returns.
                activity.moveTaskToBack(true);
            }
        });

        // 立即更新（右 50%）
        Button updBtn = new Button(activity);
        LinearLayout.LayoutParams updLp = new LinearLayout.LayoutParams(
                0, dp(activity, 46));
        updLp.weight = 1f;
        updBtn.setLayoutParams(updLp);
        updBtn.setText("立即更新");
        updBtn.setTextSize(15f);
        updBtn.setTextColor(0xFFFFFFFF);
        updBtn.setBackground(createFilledButtonBg(activity));
        updBtn.setAllCaps(false);
        updBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home 走自身的更新流程，其余 Activity 走 Gengxin
                if (activity instanceof Home) {
                    Home homeRef = (Home) activity;
                    homeRef.openUpdateWithLatestLink(link);
                    return;
                }
                Gengxin.startDownload(activity, link);
            }
        });

        vbar.addView(exitBtn);
        vbar.addView(updBtn);
        root.addView(vbar);

        // === 淡入动画：alpha 0 → 1 ===
        root.setAlpha(0f);
        attachPage(activity, root);
        root.animate().alpha(1f).setDuration(300).start();
        // The returned root is the handle the caller later passes to dismissPage.
        return root;
    }

    /**
     * 在 Activity 内容层全屏显示系统维护中页面。
     *
     * <p>整屏全高度（顶栏 + 中区 + 底部双按钮 vbar），颜色随系统深色 / 浅色主题切换，300ms 淡入动画。</p>
     * <ul>
     *   <li>顶栏标题</li>
     *   <li>维护提醒文字（其中的 http(s) 链接转换为可点击的文本，点击跳转 ACTION_VIEW）</li>
     *   <li>检测进度：ProgressBar + 提示文本</li>
     * </ul>
     *
     * <p>底部：退出按钮（左 50% weight=1）+ 联系客服按钮（右 50% weight=1，跳转 {@link #CUSTOMER_SERVICE_URL}）。
     * 退出调用 {@link Activity#moveTaskToBack(boolean)}。</p>
     *
     * @param activity 当前 Activity
     * @param title    标题（可为空，默认"系统维护中"）
     * @param message  维护提醒文字主体，可包含 http(s) URL，会自动识别为可点击链接
     * @param hint     检测进度提示文字（可为空，使用默认文案）
     * @return 新建的全屏维护页 view；activity 为空或正在结束时返回 null
     */
    public static View showMaintenancePage(final Activity activity, String title, String message, String hint) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // === 根布局：整屏全高度容器 ===
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pageBgColor(activity));
        root.setClickable(true);

        // === Top bar：主色 + 状态栏高度占位 ===
        FrameLayout topBar = new FrameLayout(activity);
        topBar.setBackgroundColor(brandColor(activity));
        int topH = dp(activity, 56) + statusBarHeightPx(activity);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, topH));
        topBar.setPadding(0, statusBarHeightPx(activity), 0, 0);
        TextView topTitle = new TextView(activity);
        topTitle.setText(TextUtils.isEmpty(title) ? "系统维护中" : title.trim());
        topTitle.setTextColor(0xFFFFFFFF);
        topTitle.setTextSize(17f);
        topTitle.setTypeface(Typeface.DEFAULT_BOLD);
        topTitle.setGravity(Gravity.CENTER);
        topBar.addView(topTitle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(topBar);

        // === 中央滚动内容区 ===
        // 内容区 bg 由根 root 的 pageBgColor 接管，这里透明
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // fillViewport stretches the content to at least the viewport height, so Gravity.CENTER
        // centers a short message vertically. A longer message scrolls instead.
        scroll.setFillViewport(true);
        // weight=1 占满中间可用空间（顶栏之下，底栏之上）
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        scroll.setLayoutParams(scrollLp);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // 居中内容 padding
        content.setPadding(dp(activity, 40), dp(activity, 40), dp(activity, 40), dp(activity, 40));
        // ScrollView is a FrameLayout, so FrameLayout params are used here. The later
        // scroll.addView(content) applies them.
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(contentLp);

        // 维护提醒文本（http(s) URL 转换为可点击 span）
        TextView msg = new TextView(activity);
        String msgText = TextUtils.isEmpty(message) ? "当前应用正在维护，请稍后再试。" : message.trim();
        setLinkable(msg, activity, msgText, linkColor(activity));
        msg.setTextColor(contentTitleColor(activity));
        msg.setTextSize(15f);
        msg.setGravity(Gravity.CENTER);
        msg.setLineSpacing(dp(activity, 4), 1.0f);
        // The text view wraps its width, and the parent's center gravity places it in the middle
        // horizontally.
        content.addView(msg, lpWrap());

        // 检测进度区：ProgressBar + 提示文本
        ProgressBar bar = new ProgressBar(activity);
        bar.setIndeterminate(true);
        try {
            // SRC_IN tints the spinner with the theme color. If tinting throws, the spinner keeps
            // its default color.
            bar.getIndeterminateDrawable().setColorFilter(
                    spinnerColor(activity), PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) {
            // 静默
        }
        LinearLayout.LayoutParams barLp =
                new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28));
        barLp.topMargin = dp(activity, 28);
        barLp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(bar, barLp);

        TextView hintTv = new TextView(activity);
        // The default hint is used only for null or empty input. The two-argument shortcut passes
        // this same text explicitly.
        String hintText = TextUtils.isEmpty(hint) ? "正在自动检测，维护完成后将自动恢复" : hint.trim();
        hintTv.setText(hintText);
        hintTv.setTextColor(hintColor(activity));
        hintTv.setTextSize(12f);
        hintTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintLp = lpWrap();
        hintLp.topMargin = dp(activity, 14);
        hintLp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(hintTv, hintLp);

        scroll.addView(content);
        root.addView(scroll);

        // === Bottom bar：双按钮（w=1 平均分宽）===
        LinearLayout vbar = new LinearLayout(activity);
        vbar.setOrientation(LinearLayout.HORIZONTAL);
        vbar.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 14));
        vbar.setBackgroundColor(bottomBarColor(activity));
        vbar.setElevation(dp(activity, 8));
        vbar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 退出应用（左 50%）
        Button exitBtn = new Button(activity);
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(
                0, dp(activity, 46));
        exitLp.weight = 1f;
        exitLp.setMargins(0, 0, dp(activity, 12), 0);
        exitBtn.setLayoutParams(exitLp);
        exitBtn.setText("退出应用");
        exitBtn.setTextSize(15f);
        exitBtn.setTextColor(0xFF3D5167);
        exitBtn.setBackground(createLightButtonBg(activity));
        exitBtn.setAllCaps(false);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.moveTaskToBack(true);
            }
        });

        // 联系客服（右 50%）
        Button serviceBtn = new Button(activity);
        LinearLayout.LayoutParams serviceLp = new LinearLayout.LayoutParams(
                0, dp(activity, 46));
        serviceLp.weight = 1f;
        serviceBtn.setLayoutParams(serviceLp);
        serviceBtn.setText("联系客服");
        serviceBtn.setTextSize(15f);
        serviceBtn.setTextColor(0xFFFFFFFF);
        serviceBtn.setBackground(createFilledButtonBg(activity));
        serviceBtn.setAllCaps(false);
        serviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v.getContext() is the activity given to the Button constructor, so
                // openCustomerService starts the browser without NEW_TASK.
                openCustomerService(v.getContext());
            }
        });

        vbar.addView(exitBtn);
        vbar.addView(serviceBtn);
        root.addView(vbar);

        // === 淡入动画：alpha 0 → 1 ===
        root.setAlpha(0f);
        attachPage(activity, root);
        root.animate().alpha(1f).setDuration(300).start();
        return root;
    }

    /**
     * ProgressBar indeterminate spinner 颜色：
     * 浅色 = #3D5167，深色 = 浅灰 #B0B0B0。
     */
    private static int spinnerColor(Context context) {
        return isDark(context) ? 0xFFB0B0B0 /* light grey */ : 0xFF3D5167 /* brand dark blue */;
    }

    /**
     * 获取系统状态栏的高度（px），用于 topBar 的 padding 占位。
     * 读 {@code status_bar_height} 资源；取不到时回退 24dp。
     */
    private static int statusBarHeightPx(Context context) {
        int h = 0;
        try {
            // Looks up the platform's status_bar_height dimension by name. An id of 0 means the
            // resource was not found.
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                h = context.getResources().getDimensionPixelSize(id);
            }
        } catch (Exception ignored) {
        }
        // Falls back to 24dp when the lookup fails or gives 0. For example, at density 2 the
        // fallback is 48px.
        return h > 0 ? h : dp(context, 24);
    }

    /**
     * 维护页快捷方法：默认标题 + 默认提示文字。
     */
    public static View showMaintenancePage(Activity activity, String message) {
        // Passes the default title and hint explicitly. A null or empty message still falls back
        // to the default maintenance text inside the full method.
        return showMaintenancePage(activity, "系统维护中", message, "正在自动检测，维护完成后将自动恢复");
    }
}
