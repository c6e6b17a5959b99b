/*
 * Builds the help page: a title bar with a back button, an intro card and a scrollable list of
 * help articles fetched through Api. The constructor and build both call initThemeColors, so every
 * view-building method reads colors matching the current day or night mode. build stacks the views
 * and hands the empty list container to loadHelpData, whose callbacks add one row per article
 * whose status is 1, or a single message row when the list is empty or the fetch fails. Tapping a
 * row opens the article's address in an external viewer.
 */
package page.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import page.core.Api;
import page.core.PageBase;

public class Bangzhu extends PageBase {
    /**
     * Shared Api instance; its getArticles supplies the rows for the list.
     */
    private final Api api;
    /**
     * Color fields are only assigned in initThemeColors and are read while views are built, so
     * views made earlier keep the old colors after a mode change.
     */
    private int colorBackground;
    private int colorTextPrimary;
    private int colorTextSecondary;
    private int primaryColor;
    private int colorCardBg;
    private int introCardBgColor;

    public Bangzhu(Context context) {
        super(context);
        this.api = Api.getInstance(context);
        initThemeColors();
    }

    /**
     * Gives dialogs a 16dp rounded background in the theme's card color; nothing happens if the
     * dialog has no window yet.
     */
    @Override
    public void setDialogRoundedBackground(AlertDialog dialog) {
        Window w = dialog.getWindow();
        if (w != null) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(dpToPx(16));
            background.setColor(colorCardBg);
            w.setBackgroundDrawable(background);
        }
    }

    /**
     * Colors are read again here so a day/night switch since construction shows up in the newly
     * built page.
     */
    public View build(View.OnClickListener backClick) {
        // 重新应用主题色
        initThemeColors();

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(colorBackground);

        View titleBar = createTitleBar("新手帮助", backClick);
        rootLayout.addView(titleBar);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(colorBackground);
        // The -1 arguments mean MATCH_PARENT, so the scroll area fills the height left below the
        // title bar.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, -1));

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is larger than the other sides so the last row does not sit against
        // the screen edge.
        contentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));
        scrollView.addView(contentLayout);

        // 添加引导卡片
        LinearLayout introCard = createIntroCard();
        contentLayout.addView(introCard);

        // 列表容器
        LinearLayout listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        contentLayout.addView(listContainer);

        // The rows are added by the Api callbacks, so the returned view may be shown before the
        // list holds any rows.
        loadHelpData(listContainer);

        return rootLayout;
    }

    /**
     * Builds a horizontal bar with a 40dp back button, a title and a 40dp empty view on the right,
     * so the title sits between equal side widths.
     */
    @Override
    public View createTitleBar(String title, View.OnClickListener backClick) {
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        int padding = dpToPx(16);
        int statusBarHeight = getStatusBarHeight();
        // The top padding adds the status bar height, so the back button and title sit below the
        // status bar rather than under it.
        titleBar.setPadding(padding, statusBarHeight + dpToPx(12), padding, dpToPx(12));
        // titleBarColor is inherited; initThemeColors sets it before any bar is built.
        titleBar.setBackgroundColor(titleBarColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);

        // 返回按钮（透明背景，仅显示返回箭头）
        FrameLayout backButton = new FrameLayout(context);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
        backButton.setLayoutParams(backParams);
        backButton.setOnClickListener(backClick);

        // 返回箭头图标
        ImageView backArrow = new ImageView(context);
        backArrow.setImageDrawable(new BackArrowDrawable(Color.WHITE));
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(dpToPx(18), dpToPx(18));
        arrowParams.gravity = Gravity.CENTER;
        backArrow.setLayoutParams(arrowParams);
        backButton.addView(backArrow);

        // 标题
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18);
        titleText.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 gives the title all the width left after the two 40dp side
        // views.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dpToPx(8);
        titleText.setLayoutParams(titleParams);

        // 右侧占位（与左侧保持对称）
        View placeholder = new View(context);
        placeholder.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));

        titleBar.addView(backButton);
        titleBar.addView(titleText);
        titleBar.addView(placeholder);
        return titleBar;
    }

    /**
     * White text is used whatever the mode, because the card takes the title bar color, which also
     * carries white text.
     */
    private LinearLayout createIntroCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(16));
        bg.setColor(introCardBgColor);
        card.setBackground(bg);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) card.getLayoutParams()).bottomMargin = dpToPx(20);

        TextView titleText = new TextView(context);
        titleText.setText("使用指南");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setPadding(0, 0, 0, dpToPx(8));
        card.addView(titleText);

        TextView descText = new TextView(context);
        descText.setText("以下为常见问题与操作说明，点击条目可查看详细内容。");
        descText.setTextColor(Color.parseColor("#E0E0E0"));
        descText.setTextSize(14);
        descText.setLineSpacing(dpToPx(2), 1.2f);
        card.addView(descText);

        return card;
    }

    /**
     * On success, only items with status 1 become rows; if every item has another status, nothing
     * is added, and the empty-message row appears only for a null or empty list.
     */
    private void loadHelpData(LinearLayout container) {
        api.getArticles(items -> {
            if (items != null && !items.isEmpty()) {
                for (Api.ArticleItem item : items) {
                    if (item.status != 1)
                        continue;
                    View articleItem = createArticleItem(item);
                    container.addView(articleItem);
                }
            } else {
                TextView emptyText = new TextView(context);
                emptyText.setText("暂无帮助内容");
                emptyText.setTextColor(colorTextSecondary);
                emptyText.setTextSize(14);
                emptyText.setGravity(Gravity.CENTER);
                emptyText.setPadding(0, dpToPx(20), 0, dpToPx(20));
                container.addView(emptyText);
            }
        }, error -> {
            // On failure the user gets both a short toast and a lasting message row in the list.
            Toast.makeText(context, "加载帮助内容失败", Toast.LENGTH_SHORT).show();
            TextView errorText = new TextView(context);
            errorText.setText("加载失败，请检查网络");
            errorText.setTextColor(colorTextSecondary);
            errorText.setTextSize(14);
            errorText.setGravity(Gravity.CENTER);
            errorText.setPadding(0, dpToPx(20), 0, dpToPx(20));
            container.addView(errorText);
        });
    }

    /**
     * Each row is a 6dp dot, then a column with the title and its shortened publish time, and the
     * whole row is clickable with a ripple.
     */
    private View createArticleItem(Api.ArticleItem item) {
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        itemLayout.setPadding(0, dpToPx(12), 0, dpToPx(12));
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setBackground(createRippleBackground());
        itemLayout.setClickable(true);
        itemLayout.setFocusable(true);

        // 左侧圆点
        View dot = new View(context);
        GradientDrawable dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(colorTextSecondary);
        int dotSize = dpToPx(6);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotParams.rightMargin = dpToPx(12);
        dot.setLayoutParams(dotParams);
        dot.setBackground(dotDrawable);
        itemLayout.addView(dot);

        // 标题和时间区域
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take the width left after the dot and its
        // 12dp margin.
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

        TextView titleText = new TextView(context);
        titleText.setText(item.title);
        titleText.setTextColor(colorTextPrimary);
        titleText.setTextSize(16);
        textLayout.addView(titleText);

        TextView timeText = new TextView(context);
        timeText.setText(formatTime(item.publishTime));
        timeText.setTextColor(colorTextSecondary);
        timeText.setTextSize(12);
        // The 0.6 alpha dims the time further on top of the secondary text color.
        timeText.setAlpha(0.6f);
        textLayout.addView(timeText);

        itemLayout.addView(textLayout);

        // 点击处理
        itemLayout.setOnClickListener(v -> {
            String targetUrl;
            // A non-empty webUrl wins; otherwise the address is built from the item's id, so an
            // item with neither still opens a page by id.
            if (item.webUrl != null && !item.webUrl.isEmpty()) {
                targetUrl = item.webUrl;
            } else {
                targetUrl = "https://help.example/article.php?id=" + item.id;
            }
            // startActivity throws when no app can handle the view intent; the catch turns that
            // into a toast instead of a crash.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, "无法打开浏览器", Toast.LENGTH_SHORT).show();
            }
        });

        return itemLayout;
    }

    /**
     * Row background: an 8dp rounded rectangle in the card color with a ripple tinted from
     * primaryColor.
     */
    private Drawable createRippleBackground() {
        GradientDrawable contentDrawable = new GradientDrawable();
        contentDrawable.setShape(GradientDrawable.RECTANGLE);
        contentDrawable.setCornerRadius(dpToPx(8));
        contentDrawable.setColor(colorCardBg);
        // A single empty state set matches every state, so one ripple color is used for pressed
        // and all other states; alpha 30 of 255 makes it about 12% opaque.
        ColorStateList rippleColor = new ColorStateList(
                new int[][] { new int[] {} },
                new int[] { Color.argb(30, Color.red(primaryColor), Color.green(primaryColor),
                        Color.blue(primaryColor)) });
        // With a null mask, the ripple is clipped to the content drawable, so it keeps the 8dp
        // rounded corners.
        return new RippleDrawable(rippleColor, null, contentDrawable);
    }

    /**
     * Shortens a timestamp in the form year-month-day hours:minutes:seconds to its date part; null
     * or empty input gives an empty string.
     */
    private String formatTime(String timeStr) {
        if (TextUtils.isEmpty(timeStr)) {
            return "";
        }
        try {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between calls.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date date = sdf.parse(timeStr);
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            return outFormat.format(date);
        } catch (Exception e) {
            // Text that does not match the input pattern is shown unchanged rather than dropped.
            return timeStr;
        }
    }

    private void initThemeColors() {
        // Masking uiMode keeps only the night bits, so other mode flags in the value do not affect
        // the check.
        int nightModeFlags = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            primaryColor = Color.parseColor("#FF3D5167"); // 深灰蓝
            colorTextPrimary = Color.WHITE;
            colorTextSecondary = Color.parseColor("#B0B0B0");
            colorBackground = Color.parseColor("#121212");
            colorCardBg = Color.parseColor("#2A2A2A");
            titleBarColor = Color.parseColor("#FF2A2A2A");
            // In both branches the intro card copies the title bar color, so the two always match.
            introCardBgColor = titleBarColor;
        } else {
            primaryColor = Color.parseColor("#FF3D5167"); // 深灰蓝
            colorTextPrimary = Color.parseColor("#1A1A1A");
            colorTextSecondary = Color.parseColor("#757575");
            colorBackground = Color.parseColor("#F5F5F5");
            colorCardBg = Color.WHITE;
            // In day mode the title bar uses primaryColor; in night mode it uses its own color,
            // and primaryColor then only tints the ripple.
            titleBarColor = primaryColor;
            introCardBgColor = titleBarColor;
        }
    }
}
