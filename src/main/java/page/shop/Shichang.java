/*
 * Builds the function-market page: a row of category chips above a paged list of function cards,
 * each card opening a detail page from its button. build() creates the view tree and then calls
 * refresh(), which loads the categories and the first page of functions through Api. Results are
 * drawn into containers made by createCategorySection and createFunctionList, so those must exist
 * first. Category and function results are kept in static caches, shared by every instance, for
 * five minutes. isLoading and loadGeneration together keep one list request in flight and discard
 * responses for a category that is no longer selected.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import page.core.Api;
import page.core.PageBase;
import page.jm.Home;

public class Shichang extends PageBase implements Api.Refreshable {
    private static final int PAGE_SIZE = 20;
    /**
     * Cache lifetime in milliseconds: 5 * 60 * 1000 = 300000, five minutes.
     */
    private static final long FM_TTL = 5 * 60 * 1000;

    /**
     * Static, so the cached categories outlive this page and are reused by the next instance; it
     * holds only the server's categories, without the id 0 entry that loadCategories adds.
     */
    private static final List<Api.CategoryItem> sCatCache = new ArrayList<>();
    private static long sCatTime = 0;
    /**
     * Snapshot of the accumulated list for category sFnCategoryId, including every page loaded so
     * far; sFnPage and sFnHasMore are the paging state to resume from, and sFnTime is when it was
     * saved.
     */
    private static final List<Api.FunctionItem> sFnCache = new ArrayList<>();
    private static int sFnCategoryId;
    private static int sFnPage = 1;
    private static boolean sFnHasMore = true;
    private static long sFnTime = 0;

    private final Api api;

    private List<Api.CategoryItem> categories = new ArrayList<>();
    /**
     * Accumulated items of every loaded page for the current category, after removed features are
     * filtered out.
     */
    private List<Api.FunctionItem> functions = new ArrayList<>();

    /**
     * 0 selects the entry that loadCategories puts at the head of the chip row, which is also the
     * default.
     */
    private int currentCategoryId = 0;
    /**
     * Next page to request, starting at 1; it advances only after a successful page that signalled
     * more data, so after the last page it stays on that page.
     */
    private int currentPage = 1;
    /**
     * Blocks overlapping requests. While it is set, both "load more" clicks and category switches
     * skip loading; a switch is loaded when the running request returns.
     */
    private boolean isLoading = false;
    /**
     * Bumped on every category switch, so a response for an earlier category can be told apart.
     */
    private int loadGeneration = 0;
    /**
     * Whether the last response was a full page; decides if a load-more entry is shown.
     */
    private boolean hasMore = true;
    private int selectedTabBgColor;
    private int backgroundColor;
    private int textPrimaryColor;
    private int textSecondaryColor;
    private int outlineColor;

    private LinearLayout mainContentLayout;
    private LinearLayout categoryContainer;
    private LinearLayout functionListContainer;
    /**
     * Trailing load-more entry currently in functionListContainer, or null when none is shown;
     * renderFunctions removes it before appending new cards.
     */
    private TextView loadMoreView = null;
    private LinearLayout loadingLayout;
    private LoadingRingView loadingRing;

    public Shichang(Activity activity) {
        super(activity);
        this.api = Api.getInstance(activity);
        initThemeColors();
    }

    /**
     * Spinner drawn as a faint full ring with a 270-degree opaque arc whose start angle is driven
     * by a ValueAnimator; setListLoading starts and stops it together with the loading block.
     */
    public static class LoadingRingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int ringColor;
        private final int strokeWidth;
        private int angle = 0;
        private ValueAnimator animator;

        public LoadingRingView(Context ctx, int color, int strokeWidth) {
            super(ctx);
            ringColor = color;
            this.strokeWidth = strokeWidth;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Insets the ring by half the stroke plus 2 px so the stroke is not clipped at the
            // view edges; with a 3 px stroke the pad is 3.5 px on each side.
            float pad = strokeWidth / 2f + 2;
            float l = pad, t = pad, r = w - pad, b = h - pad;
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(ringColor);
            // First a faint track (alpha 30 of 255) around the whole circle, then the opaque arc
            // on top; alpha is set back to 255 before the second draw because the same Paint is
            // reused.
            paint.setAlpha(30);
            canvas.drawArc(l, t, r, b, 0, 360, false, paint);
            paint.setAlpha(255);
            canvas.drawArc(l, t, r, b, angle, 270, false, paint);
        }

        public void startAnim() {
            // Returns early when already running, so repeated calls don't stack animators.
            if (animator != null) return;
            animator = ValueAnimator.ofInt(0, 360);
            animator.setDuration(900);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // Each frame stores the current 0–360 value as the arc's start angle and redraws; one
            // full turn takes 900 ms at constant speed.
            animator.addUpdateListener(a -> { angle = (int) a.getAnimatedValue(); invalidate(); });
            animator.start();
        }

        public void stopAnim() {
            // Clearing the field lets a later startAnim create a fresh animator.
            if (animator != null) { animator.cancel(); animator = null; }
        }
    }

    /**
     * Picks the dark or light palette from the night-mode bits of the current configuration; it
     * runs once, in the constructor, and also sets titleBarColor, onPrimaryColor and cardBgColor,
     * which this class inherits.
     */
    private void initThemeColors() {
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            titleBarColor = Color.parseColor("#FF2A2A2A");
            selectedTabBgColor = Color.parseColor("#4A6A8A");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#121212");
            cardBgColor = Color.parseColor("#2A2A2A");
            textPrimaryColor = Color.WHITE;
            textSecondaryColor = Color.parseColor("#B0B0B0");
            outlineColor = Color.parseColor("#B0B0B0");
        } else {
            titleBarColor = Color.parseColor("#FF3D5167");
            selectedTabBgColor = Color.parseColor("#FF3D5167");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#FAF9FF");
            cardBgColor = Color.parseColor("#FFFFFF");
            textPrimaryColor = Color.parseColor("#1A1A1A");
            textSecondaryColor = Color.parseColor("#757575");
            outlineColor = Color.parseColor("#E0E0E0");
        }
    }

    /**
     * Creates the title bar and scrolling content, then triggers the first load; the listener l is
     * handed to the title bar. Returns the root view tagged with this page object.
     */
    public View build(View.OnClickListener l) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        root.setBackgroundColor(backgroundColor);

        root.addView(createTitleBar("功能市场", l));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        scrollView.setBackgroundColor(backgroundColor);

        mainContentLayout = new LinearLayout(activity);
        mainContentLayout.setOrientation(LinearLayout.VERTICAL);
        mainContentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));

        // Both sections must be built before refresh(), because rendering writes into
        // categoryContainer, functionListContainer and loadingLayout, which these calls create.
        createCategorySection();
        createFunctionList();

        scrollView.addView(mainContentLayout);
        root.addView(scrollView);

        refresh();

        // Lets code that holds only the root view reach this page object.
        root.setTag(this);
        return root;
    }

    @Override
    public void refresh() {
        loadCategories();
        loadFunctions();
    }

    private boolean catCacheHit() {
        // A hit needs a non-empty cache younger than five minutes, so an empty server result is
        // never treated as cached.
        return !sCatCache.isEmpty() && System.currentTimeMillis() - sCatTime < FM_TTL;
    }

    private void loadCategories() {
        // Both paths rebuild the list as the id 0 entry followed by the server categories, then
        // redraw the chips.
        if (catCacheHit()) {
            categories.clear();
            Api.CategoryItem allCategory = new Api.CategoryItem();
            allCategory.id = 0;
            allCategory.name = "全部";
            categories.add(allCategory);
            categories.addAll(sCatCache);
            renderCategories();
            return;
        }
        api.getFunctionCategories(cats -> {
            categories.clear();
            Api.CategoryItem allCategory = new Api.CategoryItem();
            allCategory.id = 0;
            allCategory.name = "全部";
            categories.add(allCategory);
            categories.addAll(cats);
            renderCategories();
            // The cache is updated only on success; on failure a toast is shown and the previous
            // chips stay as they were.
            sCatCache.clear();
            sCatCache.addAll(cats);
            sCatTime = System.currentTimeMillis();
        }, error -> Toast.makeText(activity, "加载分类失败", Toast.LENGTH_SHORT).show());
    }

    private boolean fnCacheHit() {
        // Valid only for the category it was saved under, and only when non-empty and younger than
        // FM_TTL.
        return sFnCategoryId == currentCategoryId && !sFnCache.isEmpty()
               && System.currentTimeMillis() - sFnTime < FM_TTL;
    }

    /**
     * Loads currentPage for currentCategoryId, or restores page-1 state from the cache. Page 1
     * replaces the list and shows the spinner; later pages append cards under the existing ones.
     */
    private void loadFunctions() {
        if (isLoading) return;
        // The cache is consulted only for a fresh list; restoring also restores currentPage and
        // hasMore, so the next load-more request continues where the cached list ended.
        if (currentPage == 1 && fnCacheHit()) {
            functions.clear();
            functions.addAll(sFnCache);
            hasMore = sFnHasMore;
            currentPage = sFnPage;
            renderFunctions(false, null);
            return;
        }
        isLoading = true;
        boolean append = currentPage > 1;
        // Captured so the callbacks can tell whether a category switch happened after this request
        // was sent.
        final int gen = loadGeneration;
        if (!append) setListLoading(true);
        api.getFunctionList(currentCategoryId, null, null, currentPage, PAGE_SIZE,
                result -> {
                    if (gen != loadGeneration) {
                        // The category changed while this request was running; load the current one.
                        isLoading = false;
                        if (!append) setListLoading(false);
                        loadFunctions();
                        return;
                    }
                    // Reached only in the current generation, so currentPage still equals the page
                    // that was requested.
                    if (currentPage == 1) {
                        functions.clear();
                    }
                    // 前端兜底过滤：剔除已移除的功能
                    List<Api.FunctionItem> filtered = new ArrayList<>();
                    // Items whose title Home.isRemovedFeature accepts are dropped from what is
                    // stored and shown.
                    for (Api.FunctionItem f : result) {
                        if (!Home.isRemovedFeature(f.title)) {
                            filtered.add(f);
                        }
                    }
                    functions.addAll(filtered);
                    // Uses the unfiltered count: a full page of 20 with 3 removed still shows 17
                    // cards and advances currentPage, while 12 results set hasMore false and leave
                    // currentPage unchanged.
                    hasMore = result.size() >= PAGE_SIZE;
                    if (hasMore) currentPage++;
                    renderFunctions(append, filtered);
                    // The flag is cleared only after rendering; the static cache then stores the
                    // whole accumulated list together with the next page number.
                    isLoading = false;
                    if (!append) setListLoading(false);
                    sFnCategoryId = currentCategoryId;
                    sFnCache.clear();
                    sFnCache.addAll(functions);
                    sFnPage = currentPage;
                    sFnHasMore = hasMore;
                    sFnTime = System.currentTimeMillis();
                },
                error -> {
                    Toast.makeText(activity, "加载功能列表失败", Toast.LENGTH_SHORT).show();
                    isLoading = false;
                    if (!append) setListLoading(false);
                    // On failure the same page stays current, so a later load-more click retries
                    // it; if the category changed meanwhile, the current category is loaded at
                    // once.
                    if (gen != loadGeneration) loadFunctions();
                });
    }

    /**
     * Builds the titled, horizontally scrolling chip row and keeps its inner container for
     * renderCategories.
     */
    private void createCategorySection() {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) section.getLayoutParams()).setMargins(0, 0, 0, dpToPx(12));

        TextView sectionTitle = new TextView(activity);
        sectionTitle.setText("分类");
        sectionTitle.setTextSize(16);
        sectionTitle.setTextColor(textPrimaryColor);
        sectionTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        sectionTitle.setPadding(0, 0, 0, dpToPx(8));
        section.addView(sectionTitle);

        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        scrollView.setHorizontalScrollBarEnabled(false);

        categoryContainer = new LinearLayout(activity);
        categoryContainer.setOrientation(LinearLayout.HORIZONTAL);
        categoryContainer.setPadding(0, dpToPx(4), 0, dpToPx(4));

        scrollView.addView(categoryContainer);
        section.addView(scrollView);

        mainContentLayout.addView(section);
    }

    /**
     * Recreates every chip from categories; the chip whose id equals currentCategoryId gets the
     * filled style, all others the outlined one.
     */
    private void renderCategories() {
        categoryContainer.removeAllViews();

        for (Api.CategoryItem category : categories) {
            TextView chip = new TextView(activity);
            chip.setText(category.name);
            chip.setTextSize(14);
            chip.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            chip.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dpToPx(20));

            if (currentCategoryId == category.id) {
                bg.setColor(selectedTabBgColor);
                chip.setTextColor(Color.WHITE);
            } else {
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(dpToPx(1), outlineColor);
                chip.setTextColor(textSecondaryColor);
            }

            chip.setBackground(bg);

            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(0, 0, dpToPx(8), 0);
            chip.setLayoutParams(params);

            // Bumps loadGeneration before loading, so an in-flight response for the old category
            // is discarded and reissued; if a request is running, loadFunctions returns at once
            // and that response triggers the reload. Tapping the selected chip again also restarts
            // from page 1 or the cache.
            chip.setOnClickListener(v -> {
                currentCategoryId = category.id;
                loadGeneration++;
                currentPage = 1;
                hasMore = true;
                functions.clear();
                renderCategories();
                loadFunctions();
            });

            categoryContainer.addView(chip);
        }
    }

    /**
     * Builds the list section: a title, the card container, and a hidden loading block with ring
     * and text that setListLoading swaps in for the container.
     */
    private void createFunctionList() {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        TextView functionTitle = new TextView(activity);
        functionTitle.setText("功能列表");
        functionTitle.setTextSize(16);
        functionTitle.setTextColor(textPrimaryColor);
        functionTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        functionTitle.setPadding(0, 0, 0, dpToPx(8));
        container.addView(functionTitle);

        functionListContainer = new LinearLayout(activity);
        functionListContainer.setOrientation(LinearLayout.VERTICAL);
        functionListContainer.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        container.addView(functionListContainer);

        loadingLayout = new LinearLayout(activity);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        loadingLayout.setBackgroundColor(backgroundColor);
        loadingLayout.setPadding(0, dpToPx(40), 0, dpToPx(40));
        // The ring uses the selected-tab colour and a 3 dp stroke inside a 52 dp square.
        loadingRing = new LoadingRingView(activity, selectedTabBgColor, dpToPx(3));
        LinearLayout.LayoutParams ringLp = new LinearLayout.LayoutParams(dpToPx(52), dpToPx(52));
        loadingLayout.addView(loadingRing, ringLp);
        TextView ltv = new TextView(activity);
        ltv.setText("加载中...");
        ltv.setTextColor(textSecondaryColor);
        ltv.setTextSize(15);
        LinearLayout.LayoutParams ltlp = new LinearLayout.LayoutParams(-2, -2);
        ltlp.topMargin = dpToPx(16);
        loadingLayout.addView(ltv, ltlp);
        loadingLayout.setVisibility(View.GONE);
        container.addView(loadingLayout);

        mainContentLayout.addView(container);
    }

    /**
     * Without append, rebuilds every card from functions and shows a placeholder when the list is
     * empty; with append, adds cards only for newItems. In both cases a load-more entry is placed
     * last when hasMore is true.
     */
    private void renderFunctions(boolean append, List<Api.FunctionItem> newItems) {
        if (!append) {
            functionListContainer.removeAllViews();
            loadMoreView = null;

            // The placeholder path returns early, so no load-more entry is added even when hasMore
            // is true.
            if (functions.isEmpty()) {
                TextView emptyView = new TextView(activity);
                emptyView.setText("暂无功能");
                emptyView.setTextColor(textSecondaryColor);
                emptyView.setTextSize(14);
                emptyView.setGravity(Gravity.CENTER);
                emptyView.setPadding(0, dpToPx(40), 0, dpToPx(40));
                functionListContainer.addView(emptyView);
                return;
            }

            for (Api.FunctionItem function : functions) {
                LinearLayout functionCard = createFunctionCard(function);
                functionListContainer.addView(functionCard);
            }
        } else {
            // The old load-more entry is removed first, so the new cards land above the one
            // re-added below.
            if (loadMoreView != null) {
                functionListContainer.removeView(loadMoreView);
                loadMoreView = null;
            }
            if (newItems != null) {
                for (Api.FunctionItem function : newItems) {
                    LinearLayout functionCard = createFunctionCard(function);
                    functionListContainer.addView(functionCard);
                }
            }
        }

        if (hasMore) {
            loadMoreView = new TextView(activity);
            loadMoreView.setText("加载更多...");
            loadMoreView.setTextColor(selectedTabBgColor);
            loadMoreView.setTextSize(14);
            loadMoreView.setGravity(Gravity.CENTER);
            loadMoreView.setPadding(0, dpToPx(16), 0, dpToPx(16));
            // Clicking calls loadFunctions with the already advanced currentPage; clicks while a
            // request is running are ignored by the isLoading check.
            loadMoreView.setOnClickListener(v -> loadFunctions());
            functionListContainer.addView(loadMoreView);
        }
    }

    /**
     * Builds one card: title with an access badge, optional tag chips, an optional two-line
     * description, and a detail button aligned to the right.
     */
    private LinearLayout createFunctionCard(Api.FunctionItem function) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) card.getLayoutParams()).setMargins(0, 0, 0, dpToPx(12));
        card.setBackgroundColor(cardBgColor);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(12)));

        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

        TextView titleView = new TextView(activity);
        titleView.setText(function.title);
        titleView.setTextSize(16);
        titleView.setTextColor(textPrimaryColor);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

        headerLayout.addView(titleView);

        // A null accessType is shown as the free badge; an empty string shows no badge; any value
        // other than supreme, super or free falls to the default badge.
        String level = function.accessType == null ? "free" : function.accessType;
        if (!level.isEmpty()) {
            String levelText;
            String levelColor;

            switch (level) {
                case "supreme":
                    levelText = "至尊VIP";
                    levelColor = "#E53935";
                    break;
                case "super":
                    levelText = "超级VIP";
                    levelColor = "#8E24AA";
                    break;
                case "free":
                    levelText = "限时免费";
                    levelColor = "#12A150";
                    break;
                default:
                    levelText = "普通VIP";
                    levelColor = "#FF9800";
                    break;
            }

            TextView levelBadge = new TextView(activity);
            levelBadge.setText(levelText);
            levelBadge.setTextSize(10);
            levelBadge.setTextColor(Color.WHITE);
            levelBadge.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));

            GradientDrawable levelBg = new GradientDrawable();
            levelBg.setShape(GradientDrawable.RECTANGLE);
            levelBg.setCornerRadius(dpToPx(4));
            levelBg.setColor(Color.parseColor(levelColor));
            levelBadge.setBackground(levelBg);

            headerLayout.addView(levelBadge);
        }

        card.addView(headerLayout);

        if (!TextUtils.isEmpty(function.tags)) {
            LinearLayout tagsLayout = new LinearLayout(activity);
            tagsLayout.setOrientation(LinearLayout.HORIZONTAL);
            tagsLayout.setPadding(0, dpToPx(6), 0, 0);

            // Tags are comma-separated and trimmed; empty pieces still make chips, so "a,,b"
            // yields three with an empty middle one.
            String[] tagArray = function.tags.split(",");
            for (String tag : tagArray) {
                TextView tagView = new TextView(activity);
                tagView.setText(tag.trim());
                tagView.setTextSize(11);
                tagView.setTextColor(textSecondaryColor);
                tagView.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));

                GradientDrawable tagBg = new GradientDrawable();
                tagBg.setShape(GradientDrawable.RECTANGLE);
                tagBg.setCornerRadius(dpToPx(4));
                tagBg.setColor(outlineColor);
                // Alpha 50 of 255 turns the outline colour into a faint tag background.
                tagBg.setAlpha(50);
                tagView.setBackground(tagBg);

                LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(-2, -2);
                tagParams.setMargins(0, 0, dpToPx(6), 0);
                tagView.setLayoutParams(tagParams);

                tagsLayout.addView(tagView);
            }

            card.addView(tagsLayout);
        }

        if (!TextUtils.isEmpty(function.description)) {
            TextView descView = new TextView(activity);
            descView.setText(function.description);
            descView.setTextSize(14);
            descView.setTextColor(textSecondaryColor);
            descView.setPadding(0, dpToPx(8), 0, 0);
            descView.setMaxLines(2);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(descView);
        }

        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setPadding(0, dpToPx(10), 0, 0);

        View spaceView = new View(activity);
        // Zero-width view with weight 1 takes the free space and pushes the button to the right
        // end.
        spaceView.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        buttonLayout.addView(spaceView);

        TextView detailButton = new TextView(activity);
        detailButton.setText("查看详情");
        detailButton.setTextSize(12);
        detailButton.setTextColor(selectedTabBgColor);
        detailButton.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));

        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setShape(GradientDrawable.RECTANGLE);
        buttonBg.setCornerRadius(dpToPx(4));
        buttonBg.setColor(Color.TRANSPARENT);
        buttonBg.setStroke(dpToPx(1), selectedTabBgColor);
        detailButton.setBackground(buttonBg);

        buttonLayout.addView(detailButton);

        card.addView(buttonLayout);

        detailButton.setOnClickListener(v -> {
            // Navigation needs the Home activity's showView; from any other activity only a toast
            // is shown. The detail page's back action calls home.onBackPressed.
            if (activity instanceof Home) {
                Home home = (Home) activity;
                Api.FunctionItem fn = function;
                View detailPage = new ShichangDetail(activity, fn).build(b -> home.onBackPressed());
                home.showView(detailPage, fn);
            } else {
                Toast.makeText(activity, "无法跳转详情", Toast.LENGTH_SHORT).show();
            }
        });

        return card;
    }

    /**
     * While page 1 loads, hides the card container and shows the spinning ring in its place; false
     * reverses this. Does nothing before build has created the loading block.
     */
    private void setListLoading(boolean loading) {
        if (loadingLayout == null) return;
        if (loading) {
            loadingLayout.setVisibility(View.VISIBLE);
            if (loadingRing != null) loadingRing.startAnim();
            functionListContainer.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            if (loadingRing != null) loadingRing.stopAnim();
            functionListContainer.setVisibility(View.VISIBLE);
        }
    }

}
