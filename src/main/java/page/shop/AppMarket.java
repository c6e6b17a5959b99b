/*
 * Builds an app-market page: a title bar above a vertical scroll area holding a horizontal strip
 * of category chips and a paged list of app cards. createView builds the views and then calls
 * refresh, which fetches the categories and the first page of apps through Api; each reply is
 * rendered into categoryBar and listLayout. The fields selectedCategory, pageNumber, hasMore,
 * loading and requestId hold the shared paging state that chip taps, the "load more" row and
 * refresh all reset or advance. LoadingRingView is a self-drawn spinner shown in place of the list
 * while a first page loads.
 */
package page.shop;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import page.core.Api;
import page.core.Net;
import page.core.PageBase;
import page.jm.Home;

public class AppMarket extends PageBase implements Api.Refreshable {
    /**
     * Shared Api instance for this activity; every category and app fetch goes through it.
     */
    public final Api api;

    public LinearLayout contentLayout;
    public LinearLayout categoryBar;
    public LinearLayout listLayout;
    public LinearLayout loadingLayout;
    public LoadingRingView loadingRing;
    /**
     * Rebuilt on each category reply, with a synthetic entry of id 0 always at index 0.
     */
    public final List<Api.AppCategory> categories = new ArrayList<>();
    /**
     * Every card in listLayout is rebuilt from this list, so it must hold all pages loaded so far
     * for the current category.
     */
    public final List<Api.AppItem> apps = new ArrayList<>();

    /**
     * Id of the highlighted category; 0 matches the synthetic "all" entry, so that chip starts
     * selected.
     */
    public int selectedCategory = 0;
    /**
     * One-based number of the next page to request; it only advances after a full page arrives.
     */
    public int pageNumber = 1;
    /**
     * True while a fetch is pending; loadApps uses it to drop extra next-page calls.
     */
    public boolean loading = false;
    /**
     * False once a page comes back short; it hides the "load more" row.
     */
    public boolean hasMore = true;
    /**
     * Incremented for each request; callbacks compare their captured value with it to discard
     * stale replies.
     */
    private int requestId = 0;

    // 主题颜色
    public int backgroundColor;
    public int primaryTextColor;
    public int secondaryTextColor;
    public int accentColor;
    public int borderColor;

    /**
     * applyTheme runs here, before createView, because the views read the color fields only when
     * they are built.
     */
    public AppMarket(Activity activity) {
        super(activity);
        api = Api.getInstance(activity);
        applyTheme();
    }

    /**
     * Picks a dark or light palette from the night bits of the current uiMode. titleBarColor,
     * onPrimaryColor and cardBgColor are not declared here, so they are inherited fields. Views
     * built later copy these values, so a theme change does not recolor views that already exist.
     */
    private void applyTheme() {
        boolean isDarkMode = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        if (isDarkMode) {
            titleBarColor = Color.parseColor("#FF2A2A2A");
            accentColor = Color.parseColor("#4A6A8A");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#121212");
            cardBgColor = Color.parseColor("#2A2A2A");
            primaryTextColor = Color.WHITE;
            secondaryTextColor = Color.parseColor("#B0B0B0");
            borderColor = Color.parseColor("#555555");
        } else {
            titleBarColor = Color.parseColor("#FF3D5167");
            accentColor = Color.parseColor("#FF3D5167");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#FAF9FF");
            cardBgColor = Color.parseColor("#FFFFFF");
            primaryTextColor = Color.parseColor("#1A1A1A");
            secondaryTextColor = Color.parseColor("#757575");
            borderColor = Color.parseColor("#E0E0E0");
        }
    }

    /**
     * Builds the whole page and starts the first load. The caller gets the root view; onBack goes
     * to the title bar.
     */
    public View createView(View.OnClickListener onBack) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        layout.setBackgroundColor(backgroundColor);

        layout.addView(createTitleBar("应用市场", onBack));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        scrollView.setBackgroundColor(backgroundColor);

        // contentLayout must exist before the two create calls below, because each appends its
        // section to it: categories first, then the list container.
        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));

        createCategoryBar();
        createLoadingView();

        scrollView.addView(contentLayout);
        layout.addView(scrollView);

        // Called only after categoryBar, listLayout and loadingLayout exist, since the fetch
        // callbacks render into them.
        refresh();
        // Attaches this page object to the root view so code holding the view can get it back.
        layout.setTag(this);
        return layout;
    }

    /**
     * Adds a titled, horizontally scrolling row; categoryBar stays empty until renderCategories
     * fills it.
     */
    public final void createCategoryBar() {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        section.setPadding(0, 0, 0, dpToPx(12));

        TextView title = new TextView(activity);
        title.setText("分类");
        title.setTextSize(16);
        title.setTextColor(primaryTextColor);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(0, 0, 0, dpToPx(8));
        section.addView(title);

        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
          ));
        scrollView.setHorizontalScrollBarEnabled(false);

        categoryBar = new LinearLayout(activity);
        categoryBar.setOrientation(LinearLayout.HORIZONTAL);
        categoryBar.setPadding(0, dpToPx(4), 0, dpToPx(4));
        scrollView.addView(categoryBar);
        section.addView(scrollView);
        contentLayout.addView(section);
    }

    /**
     * Stacks listLayout above a hidden loading block in one container; showLoading swaps their
     * visibility.
     */
    public final void createLoadingView() {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        listLayout = new LinearLayout(activity);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        container.addView(listLayout);

        // Padded block that takes the list's place while a first page loads; it starts as GONE.
        loadingLayout = new LinearLayout(activity);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        loadingLayout.setBackgroundColor(backgroundColor);
        loadingLayout.setPadding(0, dpToPx(40), 0, dpToPx(40));

        loadingRing = new LoadingRingView(activity, accentColor, dpToPx(3));
        loadingLayout.addView(loadingRing, new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52)));

        TextView text = new TextView(activity);
        text.setText("加载中...");
        text.setTextColor(secondaryTextColor);
        text.setTextSize(15);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.topMargin = dpToPx(16);
        loadingLayout.addView(text, textParams);
        loadingLayout.setVisibility(View.GONE);

        container.addView(loadingLayout);
        contentLayout.addView(container);
    }

    /**
     * Replaces the category list on each success and prepends the "all" entry with id 0. On
     * failure only a toast is shown, and the chips already there remain.
     */
    public final void loadCategories() {
        api.fetchCategories(categories -> {
            this.categories.clear();
            Api.AppCategory all = new Api.AppCategory();
            all.id = 0;
            all.name = "全部";
            this.categories.add(all);
            this.categories.addAll(categories);
            renderCategories();
        }, error -> Toast.makeText(activity, "加载应用分类失败", Toast.LENGTH_SHORT).show());
    }

    /**
     * Requests page pageNumber of 20 apps for selectedCategory. A first-page call shows the
     * spinner and replaces the list; later pages are appended.
     */
    public final void loadApps() {
        // Only one request at a time. A first-page request supersedes a pending one, whose reply
        // is then ignored; other calls made while one is pending are dropped, not queued.
        if (loading && pageNumber != 1) return;
        loading = true;
        // The id is captured before the request. For example: request 3 for page 1 is pending and
        // a chip tap starts request 4; when reply 3 arrives, 3 != 4 and it returns early. loading
        // stays true until reply 4 clears it.
        final int id = ++requestId;
        // Captured at call time, because the success path changes pageNumber.
        boolean replace = pageNumber == 1;
        if (replace) showLoading(true);

        api.fetchApps(selectedCategory, null, pageNumber, 20, list -> {
            if (id != requestId) return;
            if (replace) apps.clear();
            // Randomizes order within this page only; earlier pages keep their order.
            // Collections.shuffle changes the list in place, so the callback's list must be
            // modifiable.
            Collections.shuffle(list);
            apps.addAll(list);

            // A full page means there may be more. With 20 items, pageNumber goes from 1 to 2;
            // with 7, hasMore becomes false and pageNumber stays, so no further page is offered.
            hasMore = list.size() >= 20;
            if (hasMore) pageNumber++;

            renderApps();
            loading = false;
            showLoading(false);
        }, error -> {
            if (id != requestId) return;
            Toast.makeText(activity, "加载应用列表失败", Toast.LENGTH_SHORT).show();
            loading = false;
            showLoading(false);
        });
    }

    /**
     * Rebuilds every chip from categories on each call, so the highlight follows selectedCategory
     * by id.
     */
    public final void renderCategories() {
        categoryBar.removeAllViews();
        for (Api.AppCategory category : categories) {
            TextView chip = new TextView(activity);
            chip.setText(category.name);
            chip.setTextSize(14);
            chip.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(dpToPx(20));
            if (selectedCategory == category.id) {
                drawable.setColor(accentColor);
                chip.setTextColor(Color.WHITE);
            } else {
                drawable.setColor(Color.TRANSPARENT);
                drawable.setStroke(dpToPx(1), borderColor);
                chip.setTextColor(secondaryTextColor);
            }
            chip.setBackground(drawable);

            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            chipParams.setMargins(0, 0, dpToPx(8), 0);
            chip.setLayoutParams(chipParams);

            chip.setOnClickListener(v -> {
                // Tapping the chip that is already selected does nothing, so no reload is started.
                if (selectedCategory == category.id) return;
                selectedCategory = category.id;
                // Paging is reset before loadApps; with pageNumber 1 it supersedes any pending
                // request instead of being dropped.
                pageNumber = 1;
                hasMore = true;
                apps.clear();
                // Chips are redrawn first so the highlight moves at once, before the apps arrive.
                renderCategories();
                loadApps();
            });

            categoryBar.addView(chip);
        }
    }

    /**
     * Clears and rebuilds the whole list from apps on each call, so the cost grows with the number
     * of loaded pages.
     */
    public final void renderApps() {
        listLayout.removeAllViews();
        // With no apps, only a placeholder is shown and no "load more" row, whatever hasMore
        // holds.
        if (apps.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText("暂无应用");
            empty.setTextColor(secondaryTextColor);
            empty.setTextSize(14);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dpToPx(40), 0, dpToPx(40));
            listLayout.addView(empty);
            return;
        }

        for (Api.AppItem app : apps) {
            listLayout.addView(createAppItemView(app));
        }

        if (hasMore) {
            TextView loadMore = new TextView(activity);
            loadMore.setText("加载更多...");
            loadMore.setTextColor(accentColor);
            loadMore.setTextSize(14);
            loadMore.setGravity(Gravity.CENTER);
            loadMore.setPadding(0, dpToPx(16), 0, dpToPx(16));
            // Calls loadApps for the next page; while a fetch is pending the call is dropped.
            loadMore.setOnClickListener(v -> loadApps());
            listLayout.addView(loadMore);
        }
    }

    /**
     * Builds one card: logo, then name, version and tags in a weighted middle column, then a
     * detail button. The card and the button open the same detail page.
     */
    public final LinearLayout createAppItemView(Api.AppItem app) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        item.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(12)));

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemParams.setMargins(0, 0, 0, dpToPx(12));
        item.setLayoutParams(itemParams);

        ImageView logo = new ImageView(activity);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(createRoundRectDrawable(borderColor, dpToPx(13)));
        logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(68), dpToPx(68));
        logoParams.rightMargin = dpToPx(14);
        logo.setLayoutParams(logoParams);
        String logoUrl = Api.resolveUrl(app.logo);
        // The image is fetched only when the resolved URL is non-empty; otherwise the rounded
        // border-colored background stays visible.
        if (!TextUtils.isEmpty(logoUrl)) Net.getInstance(activity).loadImage(logoUrl, logo);
        item.addView(logo);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 takes the space left between logo and button; the fixed 68dp
        // height matches the logo.
        content.setLayoutParams(new LinearLayout.LayoutParams(0, dpToPx(68), 1f));

        TextView name = new TextView(activity);
        name.setText(app.name);
        name.setTextSize(16);
        name.setTextColor(primaryTextColor);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(name);

        TextView version = new TextView(activity);
        version.setText(TextUtils.isEmpty(app.versionName) ? "版本 -" : "版本 " + app.versionName);
        version.setTextSize(11);
        version.setTextColor(secondaryTextColor);
        version.setSingleLine(true);
        version.setEllipsize(TextUtils.TruncateAt.END);
        version.setPadding(0, dpToPx(2), 0, 0);
        content.addView(version);

        LinearLayout tags = new LinearLayout(activity);
        tags.setOrientation(LinearLayout.HORIZONTAL);
        tags.setGravity(Gravity.CENTER_VERTICAL);
        tags.setPadding(0, dpToPx(4), 0, 0);

        boolean hasCategory = !TextUtils.isEmpty(app.categoryName);
        if (hasCategory) {
            tags.addView(createTagView(app.categoryName, 0xFF6C7A89, 0));
        }

        String accessType = app.accessType;
        // A null access type is treated as "free", which falls through to the last branch below.
        if (accessType == null) {
            accessType = "free";
        }
        String accessLabel;
        int accessColor;
        if ("supreme".equals(accessType)) {
            accessLabel = "至尊VIP";
            accessColor = 0xFFE53935;
        } else if ("super".equals(accessType)) {
            accessLabel = "超级VIP";
            accessColor = 0xFF8E24AA;
        } else if ("normal".equals(accessType) || "vip".equals(accessType)) {
            accessLabel = "普通VIP";
            accessColor = 0xFFFF9800;
        } else {
            accessLabel = "限时免费";
            accessColor = 0xFF12A150;
        }
        // The access tag gets a 4dp gap only when a category tag is in front of it.
        tags.addView(createTagView(accessLabel, accessColor, hasCategory ? 4 : 0));
        content.addView(tags);
        item.addView(content);

        TextView detailButton = new TextView(activity);
        detailButton.setText("查看详情");
        detailButton.setTextSize(12);
        detailButton.setTextColor(accentColor);
        detailButton.setGravity(Gravity.CENTER);
        detailButton.setSingleLine(true);
        detailButton.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        GradientDrawable detailBg = new GradientDrawable();
        detailBg.setShape(GradientDrawable.RECTANGLE);
        detailBg.setCornerRadius(dpToPx(4));
        detailBg.setColor(Color.TRANSPARENT);
        detailBg.setStroke(dpToPx(1), accentColor);
        detailButton.setBackground(detailBg);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        detailParams.leftMargin = dpToPx(10);
        detailButton.setLayoutParams(detailParams);
        item.addView(detailButton);

        View.OnClickListener detailClick = v -> {
            // Needs the activity to be Home, which shows the detail view; back on that view goes
            // to Home's back handling. Any other activity gets only a toast.
            if (activity instanceof Home) {
                Home home = (Home) activity;
                home.showView(new AppMarketDetail(activity, app).createView(vv -> home.onBackPressed()));
            } else {
                Toast.makeText(activity, "无法打开应用详情", Toast.LENGTH_SHORT).show();
            }
        };
        item.setOnClickListener(detailClick);
        detailButton.setOnClickListener(detailClick);

        return item;
    }

    /**
     * leftMarginDp is in dp and converted here. Text longer than 92dp is cut with an ellipsis.
     */
    public final TextView createTagView(String text, int color, int leftMarginDp) {
        TextView tag = new TextView(activity);
        tag.setText(text);
        tag.setTextSize(10);
        tag.setTextColor(Color.WHITE);
        tag.setSingleLine(true);
        tag.setEllipsize(TextUtils.TruncateAt.END);
        tag.setMaxWidth(dpToPx(92));
        tag.setPadding(dpToPx(7), dpToPx(2), dpToPx(7), dpToPx(2));

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(5));
        bg.setColor(color);
        tag.setBackground(bg);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = dpToPx(leftMarginDp);
        tag.setLayoutParams(params);
        return tag;
    }

    /**
     * Does nothing before createLoadingView has run. listLayout is created in the same method just
     * before loadingLayout, so it is set when loadingLayout is.
     */
    public final void showLoading(boolean show) {
        if (loadingLayout == null) return;
        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingRing != null) loadingRing.startSpin();
            listLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            if (loadingRing != null) loadingRing.stopSpin();
            listLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point for Api.Refreshable and for createView. It resets paging and reloads both
     * categories and page one. Clearing apps shows on screen only when the next reply is rendered.
     */
    @Override
    public void refresh() {
        pageNumber = 1;
        hasMore = true;
        apps.clear();
        loadCategories();
        loadApps();
    }

    /**
     * Draws a faint full ring with a 270-degree arc on top; a ValueAnimator turns the arc while
     * spinning.
     */
    public static class LoadingRingView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final int color;
        public final int strokeWidth;
        public ValueAnimator animator;
        /**
         * Start angle of the bright arc in degrees, 0 to 360, set by the animator.
         */
        public int angle = 0;

        public LoadingRingView(Context context, int color, int strokeWidth) {
            super(context);
            this.color = color;
            this.strokeWidth = strokeWidth;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Repeated calls do nothing while an animator exists. One turn takes 900 ms at constant
         * speed and repeats until stopSpin.
         */
        public void startSpin() {
            if (animator != null) return;
            animator = ValueAnimator.ofInt(0, 360);
            animator.setDuration(900);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // Each frame stores the new angle and invalidates, which triggers onDraw with it.
            animator.addUpdateListener(animation -> {
                angle = (int) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        /**
         * Cancels the animator and clears it so a later startSpin builds a new one.
         */
        public void stopSpin() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // Skips drawing before layout has given the view a size.
            if (width <= 0 || height <= 0) return;
            // Insets the arc by half the stroke plus 2px so the stroke is not clipped at the
            // edges. With a 3px stroke the inset is 3.5px.
            float padding = strokeWidth / 2f + 2f;
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            // setColor also sets the alpha from the color, so the track alpha is set after it and
            // set back to full for the moving arc.
            paint.setAlpha(30);
            canvas.drawArc(padding, padding, width - padding, height - padding, 0, 360, false, paint);
            paint.setAlpha(255);
            canvas.drawArc(padding, padding, width - padding, height - padding, angle, 270, false, paint);
        }
    }
}
