/*
 * Displays one community category: a header with its rules text, a merged list of pinned posts,
 * and two swipeable tabs of paged posts, one sorted by last activity and one by creation time.
 * onCreate reads the category id and token, builds the whole view tree in code and starts the
 * requests. Each request runs on a plain Thread and hands its result back with runOnUiThread, so
 * the cached post lists and the views are changed on the UI thread. The ViewPager2 adapter,
 * attached in onResume, creates one ScrollView per tab and publishes the current tab's list into
 * postsContainer, which every rendering method draws into. Per-tab page, hasMore and scroll offset
 * live in parallel arrays; switchToTabData swaps them, and onPause and onDestroy save them to
 * SharedPreferences.
 */
package talmeto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a non-zero int extra category_id, or it finishes at once, and an optional category_name.
 * The header shows that extra as given; the categories API reply only supplies the description,
 * logo and post count.
 */
public class Danlei extends AppCompatActivity {

    // ==================== 常量定义 ====================
    private static final String BASE_URL = "https://forum.example";
    /**
     * All three endpoints already carry the action query parameter, so callers add further
     * parameters with & rather than ?, for example ...action=get_posts&page=2&limit=10 in
     * loadCategoryPosts.
     */
    private static final String API_GET_CATEGORIES = BASE_URL + "/api.php?action=get_categories";
    private static final String API_GET_POSTS = BASE_URL + "/api.php?action=get_posts";
    /**
     * Requested twice per load: once with top_type=2 alone and once with top_type=1 plus
     * category_id. loadTopPosts sets the order of the two.
     */
    private static final String API_GET_TOP_POSTS = BASE_URL + "/api.php?action=get_top_posts";

    // 本地图标名称
    private static final String TOP_ICON = "zhiding";
    /**
     * The icon constants are drawable resource names that loadLocalImage resolves at run time
     * through getIdentifier. A name with no matching drawable shows the platform search icon
     * instead, so a renamed resource does not fail the build.
     */
    private static final String SEARCH_ICON = "sss"; // 搜索图标
    private static final String BACK_ICON = "fh";
    private static final String LIKE_ICON = "dz1";
    private static final String COMMENT_ICON = "pl";
    private static final String ARROW_ICON = "you"; // 箭头图标
    private static final String SCROLL_TOP_ICON = "huishou"; // 回到顶部图标

    // SharedPreferences常量
    private static final String USER_PREFS = "CommunityPrefs";
    /**
     * PREFS_NAME holds the per-category, per-tab scroll offsets and page numbers. USER_PREFS holds
     * the token, which onCreate and onResume read and handleTokenExpired removes.
     */
    private static final String PREFS_NAME = "CategoryPrefs";
    /**
     * Measured in dp and converted with dpToPx at each check. On a density-3 screen the button
     * appears once the tab has scrolled past 1500 px.
     */
    private static final int SCROLL_TO_TOP_THRESHOLD = 500;

    // 颜色常量
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_POSTS_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_CARD_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    private static final int COLOR_TEXT_BLACK = Color.parseColor("#000000");

    // 设置自动加载阈值（距离底部多少dp时开始加载）
    private static final int AUTO_LOAD_THRESHOLD = 100; // 距离底部100dp时开始加载

    // ==================== 变量定义 ====================
    private int categoryId;
    private String categoryName;
    /**
     * Page number of the latest page requested for the visible tab. It is set before the request
     * returns and copied to and from tabCurrentPages when the tab changes.
     */
    private int currentPage = 1;

    /**
     * isLoadingMore and isAutoLoading are set and cleared together in every path of this class.
     * Either one blocks a new append request, both in loadCategoryPosts and in the scroll
     * listener.
     */
    private boolean isLoadingMore = false;
    /**
     * Points at whichever of lastActivityPosts or createdPosts belongs to the visible tab, so
     * clearing it clears that tab's cache. It starts as a separate empty list until a tab switch
     * or a successful load assigns it.
     */
    private List<JSONObject> allPosts = new ArrayList<>();
    /**
     * Becomes false when a page returns fewer than 10 posts or a request fails. A fresh page-1
     * load, a retry or a refresh sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Sent as a Bearer token on each API request when non-empty. An empty string means requests go
     * out without an Authorization header.
     */
    private String authToken;

    // 自动加载状态
    private boolean isAutoLoading = false;

    // 数据加载状态标记
    private boolean isDataLoaded = false;
    /**
     * Offset of the outer content scroll, saved when a post card is opened. onResume restores it,
     * or the next successful load of the visible tab does, while shouldRestoreScroll is set.
     */
    private int lastScrollY = 0;
    private boolean shouldRestoreScroll = false;

    // 标签页相关变量
    private ViewPager2 viewPager;
    private TabPagerAdapter tabPagerAdapter;
    private TextView[] tabTexts = new TextView[2];
    private View[] tabIndicators = new View[2];
    private int currentTab = 0;
    /**
     * Sort key sent to the posts API: tab 0 maps to last_activity and tab 1 to created.
     * onPageSelected and switchToTabData both keep it in step with the tab.
     */
    private String currentSort = "last_activity";
    private List<JSONObject> lastActivityPosts = new ArrayList<>();
    private List<JSONObject> createdPosts = new ArrayList<>();
    /**
     * Records whether each tab's first page has been requested. switchToTabData uses these flags
     * to choose between a network load and a redraw from the cache, and performRefresh clears
     * both.
     */
    private boolean lastActivityLoaded = false;
    private boolean createdLoaded = false;

    // 为每个标签页分别存储滚动位置和页码
    private int[] tabScrollPositions = new int[2]; // 两个标签页的滚动位置
    /**
     * Index 0 is the last_activity tab and index 1 the created tab in every per-tab array.
     */
    private int[] tabCurrentPages = new int[2]; // 两个标签页的当前页码
    private boolean[] tabHasMore = new boolean[2]; // 两个标签页是否有更多数据
    /**
     * Holds the same two list objects as lastActivityPosts and createdPosts, indexed by tab, and
     * is filled in onCreate.
     */
    private List<JSONObject>[] tabPosts = new ArrayList[2]; // 两个标签页的数据

    // 为每个标签页分别维护ScrollView引用
    private ScrollView[] tabScrollViews = new ScrollView[2];

    // SharedPreferences用于保存滚动位置
    private SharedPreferences sharedPreferences;

    // UI组件
    private LinearLayout mainLayout;
    private ScrollView contentScrollView;
    private LinearLayout contentLayout;
    private LinearLayout categoryInfoContainer;
    private LinearLayout topPostsContainer;
    /**
     * Assigned by the adapter's bind and by switchToTabData, and null until the adapter binds a
     * page. The methods that add views to it check for null first.
     */
    private LinearLayout postsContainer; // 这个是当前显示的容器

    /**
     * Created lazily by showLoadingMore and moved between tab containers. It is hidden, not
     * removed, when loading ends.
     */
    private LinearLayout loadingMoreLayout;
    private ImageView loadingMoreGif;

    /**
     * Stays null when ImageCacheUtil initialisation throws in onCreate; the image loaders then
     * fall back to loadImageDirectly.
     */
    private ImageCacheUtil imageCache;
    private ImageView scrollToTopBtn;
    /**
     * Guards showScrollToTopButton and hideScrollToTopButton so the fade starts only on a real
     * change of state, not on every scroll event.
     */
    private boolean isScrollToTopVisible = false;

    // ==================== 生命周期方法 ====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ViewPager2 adapter is attached later, in onResume. So postsContainer is still null
        // when the first loadCategoryPosts call below runs, and that call's loading placeholder is
        // not drawn.
        super.onCreate(savedInstanceState);

        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23. It turns the status bar icons dark so
            // they stay visible on the white bar.
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().setStatusBarColor(Color.WHITE);
        }

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // 获取用户token
        SharedPreferences userPrefs = getSharedPreferences(USER_PREFS, MODE_PRIVATE);
        // With an empty default, a missing token means the requests omit the Authorization header.
        authToken = userPrefs.getString("token", "");

        // 初始化标签页数据
        for (int i = 0; i < 2; i++) {
            // restoreTabScrollPositions overwrites the offsets and pages just below. tabHasMore is
            // never persisted, so it starts true for both tabs.
            tabScrollPositions[i] = 0;
            tabCurrentPages[i] = 1;
            tabHasMore[i] = true;
        }

        tabPosts[0] = lastActivityPosts;
        tabPosts[1] = createdPosts;

        // 初始化图片缓存工具类
        try {
            // Any exception here leaves imageCache null, which sends image loading to the
            // direct-download path instead of failing the screen.
            ImageCacheUtil.initialize(getApplicationContext().getCacheDir());
            imageCache = ImageCacheUtil.getInstance();
        } catch (Exception e) {
        }

        // 获取传递过来的分类信息
        Intent intent = getIntent();
        // 0 is both the default for a missing extra and the value rejected below.
        // restoreTabScrollPositions runs after this line because it builds its keys from
        // categoryId.
        categoryId = intent.getIntExtra("category_id", 0);
        categoryName = intent.getStringExtra("category_name");

        // 恢复标签页的滚动位置
        restoreTabScrollPositions();

        // 检查分类ID是否有效
        if (categoryId == 0) {
            showToast("分类信息无效");
            finish();
            // Returning here stops onCreate before any view or request is created.
            return;
        }

        // The content view is set first, so the button that addScrollToTopButton adds next is a
        // later child of the content frame and draws above the page.
        createCategoryDetailUI();

        // 添加回到顶部按钮
        addScrollToTopButton();

        // 加载分类信息
        loadCategoryInfo();

        // 预加载置顶帖子列表
        loadTopPosts();

        // 加载最新回复的帖子（默认）
        loadCategoryPosts(1, false, "last_activity");
    }

    /**
     * 恢复标签页滚动位置
     */
    private void restoreTabScrollPositions() {
        // The keys embed the category id and the tab index, so each category keeps its own two
        // offsets and page numbers; category 7, tab 1 uses scroll_position_category_7_tab_1. A
        // missing key gives offset 0 and page 1.
        String tab0Key = "scroll_position_category_" + categoryId + "_tab_0";
        String tab1Key = "scroll_position_category_" + categoryId + "_tab_1";
        String page0Key = "last_page_category_" + categoryId + "_tab_0";
        String page1Key = "last_page_category_" + categoryId + "_tab_1";

        tabScrollPositions[0] = sharedPreferences.getInt(tab0Key, 0);
        tabScrollPositions[1] = sharedPreferences.getInt(tab1Key, 0);
        tabCurrentPages[0] = sharedPreferences.getInt(page0Key, 1);
        tabCurrentPages[1] = sharedPreferences.getInt(page1Key, 1);
    }

    /**
     * 保存标签页滚动位置
     */
    private void saveTabScrollPositions() {
        String tab0Key = "scroll_position_category_" + categoryId + "_tab_0";
        String tab1Key = "scroll_position_category_" + categoryId + "_tab_1";
        String page0Key = "last_page_category_" + categoryId + "_tab_0";
        String page1Key = "last_page_category_" + categoryId + "_tab_1";

        // apply writes asynchronously, so onPause and onDestroy do not block on disk.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(tab0Key, tabScrollPositions[0]);
        editor.putInt(tab1Key, tabScrollPositions[1]);
        editor.putInt(page0Key, tabCurrentPages[0]);
        editor.putInt(page1Key, tabCurrentPages[1]);
        editor.apply();
    }

    /**
     * 滚动到当前标签页的顶部
     */
    private void scrollToTop() {
        // 获取当前标签页的ScrollView
        ScrollView currentScrollView = tabScrollViews[currentTab];
        // This is null until the adapter has bound this tab's page; in that case the method does
        // nothing.
        if (currentScrollView != null) {
            // 平滑滚动到顶部
            currentScrollView.smoothScrollTo(0, 0);
            // The button is hidden at once rather than waiting for the scroll listener to drop
            // below the threshold.
            hideScrollToTopButton();
        }
    }

    /**
     * Floats a 48 dp round button over the bottom-right of the content frame, 120 dp above the
     * bottom edge. A tap scrolls the visible tab to the top; a long press reloads everything
     * through performRefresh.
     */
    private void addScrollToTopButton() {
        FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
        // If the content frame is not found, no button is created. Every later use of
        // scrollToTopBtn checks it for null.
        if (root == null) return;

        // 创建回到顶部按钮
        scrollToTopBtn = new ImageView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48));
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(0, 0, dpToPx(16), dpToPx(120));
        scrollToTopBtn.setLayoutParams(params);

        // 设置按钮样式
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // The CC prefix is the alpha byte, which makes the primary blue about 80 percent opaque.
        background.setColor(Color.parseColor("#CC2196F3"));
        background.setStroke(dpToPx(1), Color.WHITE);
        scrollToTopBtn.setBackground(background);

        // 使用本地图标
        loadLocalImage(SCROLL_TOP_ICON, scrollToTopBtn);

        scrollToTopBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        scrollToTopBtn.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        scrollToTopBtn.setElevation(dpToPx(4));

        // 添加点击事件：滚动到顶部
        scrollToTopBtn.setOnClickListener(v -> scrollToTop());

        // 添加长按事件：刷新内容
        scrollToTopBtn.setOnLongClickListener(v -> {
            performRefresh();
            showToast("刷新内容");
            return true;
        });

        // 默认隐藏
        scrollToTopBtn.setVisibility(View.GONE);

        root.addView(scrollToTopBtn);
    }

    private void showScrollToTopButton() {
        if (scrollToTopBtn != null && !isScrollToTopVisible) {
            isScrollToTopVisible = true;
            scrollToTopBtn.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 each time, so every show starts a full fade-in from transparent.
            scrollToTopBtn.setAlpha(0f);
            scrollToTopBtn.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start();
        }
    }

    private void hideScrollToTopButton() {
        if (scrollToTopBtn != null && isScrollToTopVisible) {
            isScrollToTopVisible = false;
            // setVisibility(GONE) runs only when the fade ends, so the button stays visible while
            // fading. The flag clears at once, so a later show can start a new fade.
            scrollToTopBtn.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction(() -> scrollToTopBtn.setVisibility(View.GONE))
                    .start();
        }
    }

    // ==================== UI创建方法 ====================
    private void createCategoryDetailUI() {
        // Builds a FrameLayout root that holds a vertical column with the app bar and the
        // scrolling content. The tab strip and the ViewPager2 both sit inside contentScrollView.
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout appBar = createAppBar();
        mainLayout.addView(appBar);

        ScrollView scrollView = createContentArea();
        mainLayout.addView(scrollView);

        rootLayout.addView(mainLayout);
        setContentView(rootLayout);
    }

    /**
     * The 56 dp bar holds a back icon that finishes the activity, a title and a search icon. The
     * title's zero width with weight 1 takes the space between the two icons, which pushes the
     * search icon to the right edge.
     */
    private LinearLayout createAppBar() {
        LinearLayout appBar = new LinearLayout(this);
        appBar.setOrientation(LinearLayout.HORIZONTAL);
        appBar.setBackgroundColor(Color.WHITE);
        appBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56)
        ));
        appBar.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        appBar.setGravity(Gravity.CENTER_VERTICAL);

        // 返回按钮
        ImageView backBtn = new ImageView(this);
        backBtn.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        backBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backBtn.setOnClickListener(v -> finish());
        loadLocalImage(BACK_ICON, backBtn);
        appBar.addView(backBtn);

        // 标题文本
        TextView titleTv = new TextView(this);
        titleTv.setText("分类详情");
        titleTv.setTextColor(Color.BLACK);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTv.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        titleParams.setMargins(dpToPx(16), 0, 0, 0);
        titleTv.setLayoutParams(titleParams);
        titleTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        appBar.addView(titleTv);

        // 右侧图标：搜索图标
        ImageView searchBtn = new ImageView(this);
        searchBtn.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        searchBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Opens the search screen through NavigationUtil with an empty query and the current
        // category id.
        searchBtn.setOnClickListener(v -> {
            // 跳转到搜索页面，传递当前分类ID
            NavigationUtil.startSearchActivity(Danlei.this, "", categoryId);
        });
        loadLocalImage(SEARCH_ICON, searchBtn);
        appBar.addView(searchBtn);

        return appBar;
    }

    private ScrollView createContentArea() {
        // This is the outer scroll view whose offset lastScrollY saves. Each tab also has its own
        // inner ScrollView, created by the adapter's view holder.
        contentScrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        contentScrollView.setLayoutParams(scrollParams);
        contentScrollView.setBackgroundColor(COLOR_BACKGROUND);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(2), dpToPx(8), dpToPx(2), dpToPx(16));
        contentLayout.setBackgroundColor(COLOR_BACKGROUND);

        // 1. 分类信息区域（版规介绍）
        LinearLayout categoryInfoSection = createCategoryInfoSection();
        // The add order is the on-screen order: category info, pinned posts, tab strip, then the
        // pager.
        contentLayout.addView(categoryInfoSection);

        // 2. 置顶区域
        LinearLayout topPostsSection = createTopPostsSection();
        contentLayout.addView(topPostsSection);

        // 3. 标签页区域
        LinearLayout tabLayout = createTabLayout();
        contentLayout.addView(tabLayout);

        // 4. ViewPager容器 - 使用LinearLayout包裹确保正确显示
        LinearLayout viewPagerContainer = new LinearLayout(this);
        viewPagerContainer.setOrientation(LinearLayout.VERTICAL);
        viewPagerContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        viewPagerContainer.setBackgroundColor(COLOR_POSTS_BACKGROUND);

        // 5. ViewPager
        viewPager = new ViewPager2(this);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        viewPager.setBackgroundColor(COLOR_POSTS_BACKGROUND);
        // 启用滑动
        viewPager.setUserInputEnabled(true);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // switchTab must run before switchToTabData. switchTab restyles the old tab
                // through currentTab, and switchToTabData then overwrites currentTab; in the other
                // order switchTab would return early and leave the old tab highlighted.
                switchTab(position);
                // switchToTabData sets currentSort to the same value again.
                currentSort = position == 0 ? "last_activity" : "created";
                // 在标签页切换后加载新标签的数据
                switchToTabData(position);
            }
        });

        viewPagerContainer.addView(viewPager);
        contentLayout.addView(viewPagerContainer);

        contentScrollView.addView(contentLayout);

        return contentScrollView;
    }

    /**
     * 切换到标签页数据
     */
    private void switchToTabData(int tabPosition) {
        // 保存当前标签页的滚动位置
        if (tabScrollViews[currentTab] != null) {
            // The old tab's state is saved first because currentTab, currentPage and hasMore are
            // single fields shared by both tabs.
            tabScrollPositions[currentTab] = tabScrollViews[currentTab].getScrollY();
        }
        tabCurrentPages[currentTab] = currentPage;
        tabHasMore[currentTab] = hasMore;

        // 切换到新标签页
        currentTab = tabPosition;
        // Child 0 of each tab's ScrollView is the holder's LinearLayout, so later rendering goes
        // to the new tab's list. While the new tab is still unbound, postsContainer keeps pointing
        // at the previous one.
        if (tabScrollViews[currentTab] != null) postsContainer = (LinearLayout) tabScrollViews[currentTab].getChildAt(0);
        currentSort = tabPosition == 0 ? "last_activity" : "created";

        // 恢复新标签页的数据
        currentPage = tabCurrentPages[currentTab];
        hasMore = tabHasMore[currentTab];

        // 加载新标签页的数据
        if (tabPosition == 0) {
            allPosts = lastActivityPosts;
            // The loaded flag is set as soon as the first request starts, not when it succeeds, so
            // a later switch back redraws from the cache instead of requesting again.
            if (!lastActivityLoaded) {
                loadCategoryPosts(1, false, "last_activity");
                lastActivityLoaded = true;
            } else {
                // 显示已加载的数据
                showTabPosts(tabPosition);
                // 恢复滚动位置
                restoreCurrentTabScrollPosition();
            }
        } else {
            allPosts = createdPosts;
            if (!createdLoaded) {
                loadCategoryPosts(1, false, "created");
                createdLoaded = true;
            } else {
                // 显示已加载的数据
                showTabPosts(tabPosition);
                // 恢复滚动位置
                restoreCurrentTabScrollPosition();
            }
        }

        // 通知适配器更新
        if (tabPagerAdapter != null) {
            // notifyItemChanged rebinds the new tab's page. bind then reattaches postsContainer
            // and redraws the page from the cached list.
            tabPagerAdapter.notifyItemChanged(currentTab);
        }

        // Re-checks the floating button against the new tab's own scroll offset.
        checkScrollTopButtonVisibility();
    }

    /**
     * 恢复当前标签页的滚动位置
     */
    private void restoreCurrentTabScrollPosition() {
        // The restore is posted 50 ms later so that the views just added by showTabPosts are laid
        // out first. ScrollView.scrollTo clamps to the current content height, so a call on empty
        // content would land at 0.
        if (tabScrollViews[currentTab] != null) {
            // 在UI线程更新后恢复滚动位置
            tabScrollViews[currentTab].postDelayed(() -> {
                // currentTab is read when the delayed action runs, not when it is posted, so a tab
                // change within the 50 ms scrolls the newer tab.
                tabScrollViews[currentTab].scrollTo(0, tabScrollPositions[currentTab]);
            }, 50);
        }
    }

    private void checkScrollTopButtonVisibility() {
        ScrollView currentScroll = tabScrollViews[currentTab];
        if (currentScroll != null && scrollToTopBtn != null) {
            // At density 2 the threshold is 1000 px, so a scrollY of 1200 shows the button and 800
            // hides it.
            int threshold = dpToPx(SCROLL_TO_TOP_THRESHOLD);
            if (currentScroll.getScrollY() > threshold) {
                showScrollToTopButton();
            } else {
                hideScrollToTopButton();
            }
        }
    }

    /**
     * Builds two equal-width tab items. Tab 0 starts selected, with blue bold text and a visible
     * indicator, to match the initial currentTab of 0.
     */
    private LinearLayout createTabLayout() {
        LinearLayout tabLayout = new LinearLayout(this);
        tabLayout.setOrientation(LinearLayout.VERTICAL);
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 创建水平分布的标签页
        LinearLayout tabContainer = new LinearLayout(this);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        String[] tabTitles = {"最新回复", "最新发布"};

        for (int i = 0; i < 2; i++) {
            // 每个标签页占一半宽度
            LinearLayout tabItem = new LinearLayout(this);
            tabItem.setOrientation(LinearLayout.VERTICAL);
            tabItem.setGravity(Gravity.CENTER);
            tabItem.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            ));
            tabItem.setPadding(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(12));

            // The lambda below needs an effectively final copy of the loop index.
            final int position = i;
            // A click restyles at once and then asks the pager to scroll. The resulting
            // onPageSelected calls switchTab again; currentTab is still the old value, so the same
            // styles are reapplied before switchToTabData does the data switch.
            tabItem.setOnClickListener(v -> {
                switchTab(position);
                viewPager.setCurrentItem(position, true);
            });

            // 标签文字
            TextView tabText = new TextView(this);
            tabText.setText(tabTitles[i]);
            tabText.setTextColor(i == 0 ? COLOR_PRIMARY : COLOR_TEXT_SECONDARY);
            tabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tabText.setTypeface(null, i == 0 ? Typeface.BOLD : Typeface.NORMAL);
            tabText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            tabItem.addView(tabText);

            // 标签下方的指示器
            View tabIndicator = new View(this);
            tabIndicator.setBackgroundColor(COLOR_PRIMARY);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                    dpToPx(20),
                    dpToPx(2)
            );
            indicatorParams.setMargins(0, dpToPx(4), 0, 0);
            tabIndicator.setLayoutParams(indicatorParams);
            // INVISIBLE rather than GONE keeps the indicator's height, so both tabs stay the same
            // height when the selection moves.
            tabIndicator.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            tabItem.addView(tabIndicator);

            tabContainer.addView(tabItem);

            // Stored by index so switchTab can restyle a tab without searching the view tree.
            tabTexts[i] = tabText;
            tabIndicators[i] = tabIndicator;
        }

        tabLayout.addView(tabContainer);

        // 添加标签和内容之间的灰色线条
        View greyLine = new View(this);
        greyLine.setBackgroundColor(COLOR_BORDER);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        );
        lineParams.setMargins(0, 0, 0, 0);
        greyLine.setLayoutParams(lineParams);
        tabLayout.addView(greyLine);

        return tabLayout;
    }

    /**
     * Only restyles the two tabs; currentTab itself is changed by switchToTabData. The same
     * position means there is nothing to restyle.
     */
    private void switchTab(int position) {
        if (currentTab == position) return;

        // 更新标签样式
        tabTexts[currentTab].setTextColor(COLOR_TEXT_SECONDARY);
        tabTexts[currentTab].setTypeface(null, Typeface.NORMAL);
        tabIndicators[currentTab].setVisibility(View.INVISIBLE);

        tabTexts[position].setTextColor(COLOR_PRIMARY);
        tabTexts[position].setTypeface(null, Typeface.BOLD);
        tabIndicators[position].setVisibility(View.VISIBLE);
    }

    /**
     * 显示已存在的标签页数据
     */
    private void showTabPosts(int tabPosition) {
        // Rebuilds the whole tab list from the cached JSON when returning to a tab. An empty cache
        // shows the loading text rather than the empty-category message.
        if (postsContainer == null) return;

        postsContainer.removeAllViews();

        List<JSONObject> postsToShow = tabPosition == 0 ? lastActivityPosts : createdPosts;

        if (postsToShow.isEmpty()) {
            // 如果没有数据，显示加载状态
            showLoading();
        } else {
            // 显示已有数据
            try {
                for (int i = 0; i < postsToShow.size(); i++) {
                    JSONObject post = postsToShow.get(i);
                    // A missing status counts as 1, so only posts that carry some other status
                    // value are hidden.
                    if (post.optInt("status", 1) == 1) {
                        LinearLayout postItem = createPostItemFromJson(post);
                        postsContainer.addView(postItem);
                    }
                }
            } catch (Exception e) {
                // A card that throws, for example because like_count is missing, stops the loop.
                // The error view then replaces everything drawn so far and offers its retry
                // button.
                showErrorContent("帖子加载失败");
            }
        }
    }

    private void setupTabScrollListener(ScrollView scrollView, int tabIndex) {
        // The tree observer is shared by the window's views and reports any scroll in it, so each
        // listener first checks that its own tab is the visible one.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // 只有当前标签页才处理滚动事件
            if (currentTab == tabIndex) {
                // 保存滚动位置
                tabScrollPositions[tabIndex] = scrollView.getScrollY();

                // 更新回到顶部按钮可见性
                if (scrollToTopBtn != null) {
                    int threshold = dpToPx(SCROLL_TO_TOP_THRESHOLD);
                    if (scrollView.getScrollY() > threshold) {
                        showScrollToTopButton();
                    } else {
                        hideScrollToTopButton();
                    }
                }

                int scrollY = scrollView.getScrollY();
                int scrollViewHeight = scrollView.getHeight();
                View child = scrollView.getChildAt(0);
                int bottomThreshold = dpToPx(AUTO_LOAD_THRESHOLD);

                // The remaining distance is the content height minus the bottom edge of the
                // visible area. With content at 3000 px, a view of 1800 px and scrollY 1050, 150
                // px remain; at density 2 the 100 dp threshold is 200 px, so the next page is
                // requested.
                if (child != null && child.getHeight() - (scrollY + scrollViewHeight) <= bottomThreshold) {
                    // Each further scroll event inside the threshold would otherwise fire another
                    // request while one is in flight; the flags and hasMore stop that.
                    if (hasMore && !isAutoLoading && !isLoadingMore) {
                        loadCategoryPosts(currentPage + 1, true, currentSort);
                    }
                }
            }
        });
    }

    /**
     * Builds the footer once: a GIF drawable named jiazai loaded with Glide plus a caption, or
     * plain text when that drawable is missing or Glide throws.
     */
    private void addLoadingMoreLayout() {
        loadingMoreLayout = new LinearLayout(this);
        loadingMoreLayout.setOrientation(LinearLayout.VERTICAL);
        loadingMoreLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(80)
        );
        loadingMoreLayout.setLayoutParams(params);
        loadingMoreLayout.setPadding(0, dpToPx(16), 0, dpToPx(16));
        loadingMoreLayout.setVisibility(View.GONE);

        loadingMoreGif = new ImageView(this);
        LinearLayout.LayoutParams gifParams = new LinearLayout.LayoutParams(
                dpToPx(40),
                dpToPx(40)
        );
        loadingMoreGif.setLayoutParams(gifParams);
        loadingMoreGif.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // 加载GIF图片
        int resId = getResources().getIdentifier("jiazai", "drawable", getPackageName());
        if (resId != 0) {
            try {
                Glide.with(this)
                        .asGif()
                        .load(resId)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(loadingMoreGif);
            } catch (Exception e) {
                TextView textView = new TextView(this);
                textView.setText("加载中...");
                textView.setTextColor(COLOR_TEXT_SECONDARY);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                loadingMoreLayout.addView(textView);
                // Returns without adding the GIF view, so the footer holds only this text.
                return;
            }
            loadingMoreLayout.addView(loadingMoreGif);

            TextView loadingText = new TextView(this);
            loadingText.setText("正在加载更多...");
            loadingText.setTextColor(COLOR_TEXT_SECONDARY);
            loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.setMargins(0, dpToPx(8), 0, 0);
            loadingText.setLayoutParams(textParams);
            loadingMoreLayout.addView(loadingText);
        } else {
            TextView textView = new TextView(this);
            textView.setText("加载中...");
            textView.setTextColor(COLOR_TEXT_SECONDARY);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            loadingMoreLayout.addView(textView);
        }
    }

    private void showLoadingMore() {
        if (loadingMoreLayout == null) {
            addLoadingMoreLayout();
        }
        // A view can have only one parent, and addView throws otherwise. The footer is detached
        // from its old container, which may be the other tab's list, and then appended to the end
        // of the current one.
        if (loadingMoreLayout.getParent() != null) {
            ((ViewGroup) loadingMoreLayout.getParent()).removeView(loadingMoreLayout);
        }
        if (postsContainer != null) {
            postsContainer.addView(loadingMoreLayout);
        }
        if (loadingMoreLayout != null) {
            loadingMoreLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only hides the footer; it stays in its container until that container is cleared.
     */
    private void hideLoadingMore() {
        if (loadingMoreLayout != null) {
            loadingMoreLayout.setVisibility(View.GONE);
        }
    }

    // ==================== 分类信息相关方法 ====================
    private LinearLayout createCategoryInfoSection() {
        // The container keeps its identity while its children are swapped between the placeholder
        // and the loaded info.
        categoryInfoContainer = new LinearLayout(this);
        categoryInfoContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(8));
        categoryInfoContainer.setLayoutParams(params);
        categoryInfoContainer.setBackground(createRoundedBackground(Color.WHITE, 12));
        categoryInfoContainer.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

        // Shows a placeholder with the intent's name until loadCategoryInfo replaces the
        // container's content.
        showLoadingCategoryInfo();
        return categoryInfoContainer;
    }

    private void showLoadingCategoryInfo() {
        categoryInfoContainer.removeAllViews();

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        loadingLayout.setGravity(Gravity.CENTER_VERTICAL);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 加载图标
        ImageView loadingIcon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(64),
                dpToPx(64)
        );
        iconParams.setMargins(0, 0, dpToPx(12), 0);
        loadingIcon.setLayoutParams(iconParams);
        loadingIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // setDefaultIcon also gives the icon its own grey rounded background.
        setDefaultIcon(loadingIcon);
        loadingLayout.addView(loadingIcon);

        // 加载文本
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        TextView loadingName = new TextView(this);
        // Falls back to a loading label when the intent carried no category_name.
        loadingName.setText(categoryName != null ? categoryName : "加载中...");
        loadingName.setTextColor(COLOR_TEXT_PRIMARY);
        loadingName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        loadingName.setTypeface(null, Typeface.BOLD);
        loadingName.setMaxLines(1);
        loadingName.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(loadingName);

        TextView loadingDesc = new TextView(this);
        loadingDesc.setText("正在加载分类信息...");
        loadingDesc.setTextColor(COLOR_TEXT_SECONDARY);
        loadingDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadingDesc.setMaxLines(2);
        loadingDesc.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, dpToPx(4), 0, 0);
        loadingDesc.setLayoutParams(descParams);
        textLayout.addView(loadingDesc);

        loadingLayout.addView(textLayout);
        categoryInfoContainer.addView(loadingLayout);
    }

    /**
     * Replaces the placeholder with a logo, the name and the post count. A non-empty description
     * adds a rules box that is limited to 3 lines and can be expanded.
     */
    private void showCategoryInfo(String name, String description, String logoUrl, int postCount) {
        categoryInfoContainer.removeAllViews();

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout infoHeader = new LinearLayout(this);
        infoHeader.setOrientation(LinearLayout.HORIZONTAL);
        infoHeader.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerParams.setMargins(0, 0, dpToPx(12), 0);
        infoHeader.setLayoutParams(headerParams);

        // 分类图标容器
        FrameLayout logoContainer = new FrameLayout(this);
        LinearLayout.LayoutParams logoContainerParams = new LinearLayout.LayoutParams(
                dpToPx(64),
                dpToPx(64)
        );
        logoContainerParams.setMargins(0, 0, dpToPx(12), 0);
        logoContainer.setLayoutParams(logoContainerParams);

        // 设置容器样式
        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setShape(GradientDrawable.RECTANGLE);
        containerBg.setColor(Color.parseColor("#F5F5F5"));
        containerBg.setCornerRadius(dpToPx(10));

        logoContainer.setBackground(containerBg);
        // Clips the logo to the container's rounded background outline.
        logoContainer.setClipToOutline(true);

        // 创建图标
        ImageView logoImage = new ImageView(this);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                dpToPx(56),
                dpToPx(56)
        );
        imageParams.gravity = Gravity.CENTER;
        logoImage.setLayoutParams(imageParams);
        logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 加载图片
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // An empty logo_url, which is the optString default, shows the default icon and starts
            // no request.
            safeLoadCategoryLogo(logoUrl, logoImage);
        } else {
            setDefaultIcon(logoImage);
        }

        logoContainer.addView(logoImage);
        infoHeader.addView(logoContainer);

        // 分类文本信息
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        // 分类名称
        TextView nameTv = new TextView(this);
        // name is the intent extra, not a value from the API.
        nameTv.setText(name);
        nameTv.setTextColor(COLOR_TEXT_PRIMARY);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameTv.setTypeface(null, Typeface.BOLD);
        nameTv.setMaxLines(1);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(nameTv);

        // 帖子数量
        TextView countTv = new TextView(this);
        countTv.setText("帖子数：" + postCount);
        countTv.setTextColor(COLOR_TEXT_SECONDARY);
        countTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        countTv.setMaxLines(1);
        countTv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        countParams.setMargins(0, dpToPx(4), 0, 0);
        countTv.setLayoutParams(countParams);
        textLayout.addView(countTv);

        infoHeader.addView(textLayout);
        infoLayout.addView(infoHeader);

        // 添加版规介绍
        if (description != null && !description.isEmpty()) {
            LinearLayout descContainer = new LinearLayout(this);
            descContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams descContainerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            descContainerParams.setMargins(0, dpToPx(12), 0, 0);
            descContainer.setLayoutParams(descContainerParams);

            GradientDrawable descBg = new GradientDrawable();
            descBg.setColor(Color.parseColor("#F5F5F5"));
            descBg.setCornerRadius(dpToPx(8));
            descContainer.setBackground(descBg);
            descContainer.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

            LinearLayout descHeader = new LinearLayout(this);
            descHeader.setOrientation(LinearLayout.HORIZONTAL);
            descHeader.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams descHeaderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            descHeaderParams.setMargins(0, 0, 0, dpToPx(8));
            descHeader.setLayoutParams(descHeaderParams);

            TextView descLabel = new TextView(this);
            descLabel.setText("版规介绍");
            descLabel.setTextColor(COLOR_TEXT_BLACK);
            descLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            descLabel.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            descLabel.setLayoutParams(labelParams);
            descHeader.addView(descLabel);

            // 添加展开/收起图标
            TextView expandIcon = new TextView(this);
            expandIcon.setText("展开");
            expandIcon.setTextColor(COLOR_PRIMARY);
            expandIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            expandIcon.setGravity(Gravity.END);
            expandIcon.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
            expandIcon.setBackground(createRoundedBackground(Color.parseColor("#E3F2FD"), 6));
            descHeader.addView(expandIcon);

            descContainer.addView(descHeader);

            // 版规介绍内容
            final TextView descTv = new TextView(this);
            descTv.setText(description);
            descTv.setTextColor(COLOR_TEXT_SECONDARY);
            descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            descTv.setLineSpacing(dpToPx(4), 1.0f);
            descTv.setMaxLines(3);
            descTv.setEllipsize(TextUtils.TruncateAt.END);

            // The button's own label holds the state. 收起 means expanded, so a tap collapses the
            // text to 3 lines; any other label expands it to unlimited lines.
            expandIcon.setOnClickListener(v -> {
                if (expandIcon.getText().toString().equals("收起")) {
                    descTv.setMaxLines(3);
                    expandIcon.setText("展开");
                } else {
                    descTv.setMaxLines(Integer.MAX_VALUE);
                    expandIcon.setText("收起");
                }
            });

            descContainer.addView(descTv);
            infoLayout.addView(descContainer);
        }

        categoryInfoContainer.addView(infoLayout);
    }

    /**
     * Fetches the full category list on a background thread and uses the entry whose id equals
     * categoryId. When no entry matches, nothing is updated and the placeholder stays.
     */
    private void loadCategoryInfo() {
        new Thread(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(API_GET_CATEGORIES);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");
                if (authToken != null && !authToken.isEmpty()) {
                    // The header is sent only when a token exists; the other request methods use
                    // the same check.
                    connection.setRequestProperty("Authorization", "Bearer " + authToken);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one line,
                    // which the JSON parser does not need.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    // The reader is closed and nulled here so the finally block does not close it
                    // a second time.
                    reader.close();
                    reader = null;

                    String responseStr = response.toString().trim();

                    try {
                        JSONObject jsonResponse = new JSONObject(responseStr);

                        // getBoolean throws when success is missing or not a boolean value, which
                        // lands in the JSONException branch below.
                        if (jsonResponse.getBoolean("success")) {
                            JSONArray dataArray = jsonResponse.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject categoryObj = dataArray.getJSONObject(i);
                                int id = categoryObj.getInt("id");
                                if (id == categoryId) {
                                    String description = categoryObj.optString("description", "");
                                    String logoUrl = categoryObj.optString("logo_url", "");
                                    int postCount = categoryObj.optInt("post_count", 0);

                                    runOnUiThread(() -> {
                                        showCategoryInfo(categoryName, description, logoUrl, postCount);
                                    });
                                    // Stops at the first matching id; any later entries with the
                                    // same id are ignored.
                                    break;
                                }
                            }
                        } else {
                            String errorMsg = jsonResponse.optString("message", "获取分类信息失败");
                            runOnUiThread(() -> showToast(errorMsg));
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> showToast("数据解析失败"));
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 is handled on the UI thread because handleTokenExpired starts an
                    // activity and finishes this one.
                    runOnUiThread(() -> {
                        showToast("登录已过期，请重新登录");
                        handleTokenExpired();
                    });
                } else {
                    runOnUiThread(() -> showToast("网络连接失败，请检查网络"));
                }
            } catch (Exception e) {
                runOnUiThread(() -> showToast("网络连接失败"));
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (Exception e) {}
                }
                // The finally block disconnects on every path, including the JSON and network
                // failures above.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    // ==================== 置顶帖子相关方法 ====================
    private void loadTopPosts() {
        // Runs both pinned-post requests one after the other on one background thread. The
        // site-wide list (top_type=2) is fetched and placed first, the category list (top_type=1)
        // follows, and the merged array is drawn once.
        new Thread(() -> {
            try {
                // 加载置顶帖子
                String topPostsUrl = API_GET_TOP_POSTS + "&top_type=1&category_id=" + categoryId;

                // 获取两个置顶帖子列表并合并
                List<JSONObject> allTopPosts = new ArrayList<>();

                // 加载类型2置顶（全站置顶）
                JSONArray globalTopPosts = loadTopPostsByType(API_GET_TOP_POSTS + "&top_type=2");
                // loadTopPostsByType returns null on any failure, so one failed request still
                // leaves the other list's posts in place.
                if (globalTopPosts != null) {
                    for (int i = 0; i < globalTopPosts.length(); i++) {
                        allTopPosts.add(globalTopPosts.getJSONObject(i));
                    }
                }

                // 加载类型1置顶（当前分类置顶）
                JSONArray categoryTopPosts = loadTopPostsByType(topPostsUrl);
                if (categoryTopPosts != null) {
                    for (int i = 0; i < categoryTopPosts.length(); i++) {
                        allTopPosts.add(categoryTopPosts.getJSONObject(i));
                    }
                }

                // 创建一个合并的JSONArray
                JSONArray mergedArray = new JSONArray();
                // Copying into a fresh JSONArray gives showTopPostsList one array in
                // global-then-category order.
                for (JSONObject topPost : allTopPosts) {
                    mergedArray.put(topPost);
                }

                // 显示置顶帖子列表
                runOnUiThread(() -> showTopPostsList(mergedArray));

            } catch (Exception e) {
                // Reached when getJSONObject meets a non-object entry, or when any other step of
                // the merge throws; the pinned area keeps its previous content.
                runOnUiThread(() -> showToast("置顶帖子加载失败"));
            }
        }).start();
    }

    /**
     * A blocking request that must run on a background thread. It returns data.posts on success,
     * and null for a non-200 status, success false, missing fields or any exception. A 401 also
     * removes the token and leaves the screen through handleTokenExpired.
     */
    private JSONArray loadTopPostsByType(String urlStr) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            if (authToken != null && !authToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();
                reader = null;

                JSONObject jsonResponse = new JSONObject(response.toString().trim());

                if (jsonResponse.getBoolean("success")) {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    return data.getJSONArray("posts");
                }
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                runOnUiThread(() -> {
                    showToast("登录已过期，请重新登录");
                    handleTokenExpired();
                });
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception e) {}
            }
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Hides the pinned card completely when there are no posts, so no empty white box remains.
     */
    private void showTopPostsList(JSONArray posts) {
        if (topPostsContainer == null) return;

        topPostsContainer.removeAllViews();

        try {
            int postCount = posts.length();
            if (postCount == 0) {
                topPostsContainer.setVisibility(View.GONE);
                return;
            }

            topPostsContainer.setVisibility(View.VISIBLE);

            // Each item is built in its own try, so a malformed entry is skipped without losing
            // the others.
            for (int i = 0; i < posts.length(); i++) {
                try {
                    JSONObject post = posts.getJSONObject(i);
                    LinearLayout topPostItem = createTopPostItem(post);
                    topPostsContainer.addView(topPostItem);
                } catch (JSONException e) {
                    // 跳过这个帖子
                }
            }
        } catch (Exception e) {
            topPostsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * One row per pinned post: a pin icon, a one-line title that falls back to 无标题 when missing,
     * and an arrow icon.
     */
    private LinearLayout createTopPostItem(JSONObject post) throws Exception {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        item.setLayoutParams(params);
        item.setBackgroundColor(Color.TRANSPARENT);
        item.setPadding(dpToPx(12), dpToPx(10), dpToPx(10), dpToPx(10));

        ImageView topIcon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(25),
                dpToPx(25)
        );
        iconParams.setMargins(0, 0, dpToPx(8), 0);
        topIcon.setLayoutParams(iconParams);
        topIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadLocalImage(TOP_ICON, topIcon);
        item.addView(topIcon);

        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        String title = post.optString("title", "无标题");

        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextColor(COLOR_TEXT_PRIMARY);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleTv.setMaxLines(1);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        textLayout.addView(titleTv);

        item.addView(textLayout);

        // 添加箭头图标
        ImageView arrowIcon = new ImageView(this);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                dpToPx(14),
                dpToPx(14)
        );
        arrowParams.setMargins(dpToPx(8), 0, 0, 0);
        arrowIcon.setLayoutParams(arrowParams);
        arrowIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadLocalImage(ARROW_ICON, arrowIcon);
        item.addView(arrowIcon);

        int postId = post.optInt("id", 0);
        // Rows without a positive id get no click handler, so tapping them does nothing.
        if (postId > 0) {
            item.setOnClickListener(v -> {
                // The title is read again at click time with an empty default, unlike the fallback
                // text shown in the row.
                String postTitle = post.optString("title", "");
                NavigationUtil.startPostDetailActivity(Danlei.this, postId, postTitle);
            });
            item.setClickable(true);
            item.setFocusable(true);
        }

        return item;
    }

    /**
     * Wraps topPostsContainer with outer margins. showTopPostsList fills that container later and
     * hides it when there are no pinned posts.
     */
    private LinearLayout createTopPostsSection() {
        LinearLayout topSection = new LinearLayout(this);
        topSection.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dpToPx(4), 0, dpToPx(4), dpToPx(8));
        topSection.setLayoutParams(params);

        topPostsContainer = new LinearLayout(this);
        topPostsContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        topPostsContainer.setLayoutParams(containerParams);
        GradientDrawable topPostsBg = new GradientDrawable();
        topPostsBg.setColor(Color.WHITE);
        topPostsBg.setCornerRadius(dpToPx(12));
        topPostsContainer.setBackground(topPostsBg);
        topPostsContainer.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));

        topSection.addView(topPostsContainer);
        return topSection;
    }

    // ==================== 帖子列表相关方法 ====================
    private void showLoading() {
        // Clears the current tab's list and shows a 200 dp loading area. The clear is skipped
        // while no tab is bound.
        if (postsContainer != null) {
            postsContainer.removeAllViews();
        }

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)
        ));

        TextView loadingText = new TextView(this);
        loadingText.setText("加载中...");
        loadingText.setTextColor(COLOR_TEXT_SECONDARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(textParams);
        loadingLayout.addView(loadingText);

        if (postsContainer != null) {
            postsContainer.addView(loadingLayout);
        }
    }

    /**
     * The central post loader. A page-1 call without append is a fresh load: the flags cannot
     * block it, and it clears the container, resets the paging flags and shows the loading text.
     * Any other call is an append, which is dropped while a request runs or after the last page,
     * and otherwise shows the footer.
     */
    private void loadCategoryPosts(int page, boolean append, String sort) {
        if (page == 1 && !append) {
            if (postsContainer != null) {
                postsContainer.removeAllViews();
            }
            hasMore = true;
            isAutoLoading = false;
            isLoadingMore = false;
            hideLoadingMore();
            isDataLoaded = false;
            showLoading();
        } else {
            // For example, after page 3 returned 7 posts, hasMore is false, so reaching the bottom
            // again returns here without requesting page 4.
            if (isLoadingMore || isAutoLoading || !hasMore) return;
            isAutoLoading = true;
            isLoadingMore = true;
            showLoadingMore();
        }

        // currentPage and currentSort change before the request finishes. The error paths keep the
        // new page number and set hasMore false, which stops further appends until a fresh load.
        currentPage = page;
        currentSort = sort;

        new Thread(() -> {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // limit=10 matches the hasMoreData test below. Page 2 of the created sort builds
                // ...&page=2&limit=10&category_id= followed by the category id and &sort=created.
                String urlStr = API_GET_POSTS + "&page=" + page + "&limit=10&category_id=" + categoryId + "&sort=" + sort;
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");
                if (authToken != null && !authToken.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + authToken);
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    reader = null;

                    String responseStr = response.toString().trim();

                    try {
                        JSONObject jsonResponse = new JSONObject(responseStr);

                        if (jsonResponse.has("success")) {
                            boolean success = jsonResponse.getBoolean("success");
                            if (success) {
                                // success without data shows the error view. The return still runs
                                // the finally block, so the connection is closed.
                                if (!jsonResponse.has("data")) {
                                    runOnUiThread(() -> {
                                        showErrorContent("数据格式异常");
                                        isLoadingMore = false;
                                        isAutoLoading = false;
                                    });
                                    return;
                                }

                                JSONObject dataObj = jsonResponse.getJSONObject("data");
                                JSONArray postsArray = dataObj.getJSONArray("posts");

                                // 保存数据到对应的列表
                                boolean hasMoreData = postsArray.length() >= 10;
                                boolean isLastActivity = "last_activity".equals(sort);
                                // The objects are copied out of the JSON array on this thread; the
                                // shared lists are changed only in the UI-thread block below.
                                List<JSONObject> newPosts = new ArrayList<>();
                                for (int i = 0; i < postsArray.length(); i++) {
                                    newPosts.add(postsArray.getJSONObject(i));
                                }

                                runOnUiThread(() -> {
                                    if (isLastActivity) {
                                        // A non-append reply replaces the cached list and an
                                        // append extends it. The list is chosen by the request's
                                        // sort, not by the tab visible now.
                                        if (!append) {
                                            lastActivityPosts.clear();
                                        }
                                        lastActivityPosts.addAll(newPosts);
                                    } else {
                                        if (!append) {
                                            createdPosts.clear();
                                        }
                                        createdPosts.addAll(newPosts);
                                    }

                                    int sortTab = isLastActivity ? 0 : 1;
                                    // If the user switched tabs while this request ran, the reply
                                    // only fills that tab's cache, page and hasMore and draws
                                    // nothing. The tab's view shows the cache when it is selected
                                    // again.
                                    if (sortTab != currentTab) {
                                        tabCurrentPages[sortTab] = page;
                                        tabHasMore[sortTab] = hasMoreData;
                                        isLoadingMore = false;
                                        isAutoLoading = false;
                                        hideLoadingMore();
                                        return;
                                    }
                                    // Points allPosts at the matching list, in case it still holds
                                    // its initial separate list.
                                    allPosts = isLastActivity ? lastActivityPosts : createdPosts;

                                    updateUIWithPosts(postsArray, append);
                                    isLoadingMore = false;
                                    isAutoLoading = false;
                                    hasMore = hasMoreData;

                                    // 更新当前标签页的状态
                                    tabCurrentPages[currentTab] = currentPage;
                                    tabHasMore[currentTab] = hasMoreData;

                                    // 如果是第一页，重置滚动位置
                                    if (page == 1) {
                                        isDataLoaded = true;
                                        if (tabScrollViews[currentTab] != null) {
                                            tabScrollViews[currentTab].scrollTo(0, 0);
                                            tabScrollPositions[currentTab] = 0;
                                        }
                                    }

                                    hideLoadingMore();

                                    // Restores the outer content offset saved when a post was
                                    // opened, once the list has been redrawn.
                                    if (shouldRestoreScroll && contentScrollView != null) {
                                        contentScrollView.scrollTo(0, lastScrollY);
                                        shouldRestoreScroll = false;
                                    }

                                    // The end marker is added only after an appended page; a first
                                    // page shorter than 10 posts shows no marker.
                                    if (append && !hasMoreData) {
                                        showNoMoreData();
                                    }
                                });
                            } else {
                                // With success false, the error view shows the server's message,
                                // or a default text, and further appends stop.
                                String errorMsg = jsonResponse.optString("message", "服务器返回错误");
                                runOnUiThread(() -> {
                                    showErrorContent(errorMsg);
                                    isLoadingMore = false;
                                    isAutoLoading = false;
                                    hasMore = false;
                                    hideLoadingMore();
                                });
                            }
                        } else {
                            runOnUiThread(() -> {
                                showErrorContent("服务器响应异常");
                                isLoadingMore = false;
                                isAutoLoading = false;
                            });
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            showErrorContent("数据解析失败");
                            isLoadingMore = false;
                            isAutoLoading = false;
                            hasMore = false;
                            hideLoadingMore();
                        });
                    }
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 shows the error first; handleTokenExpired then removes the token,
                    // opens Login and finishes this activity.
                    runOnUiThread(() -> {
                        showErrorContent("登录已过期，请重新登录");
                        isLoadingMore = false;
                        isAutoLoading = false;
                        hasMore = false;
                        hideLoadingMore();
                        handleTokenExpired();
                    });
                } else {
                    runOnUiThread(() -> {
                        showErrorContent("网络连接失败");
                        isLoadingMore = false;
                        isAutoLoading = false;
                        hasMore = false;
                        hideLoadingMore();
                    });
                }
            } catch (Exception e) {
                // Covers malformed URLs, timeouts and I/O errors while connecting or reading.
                runOnUiThread(() -> {
                    showErrorContent("网络请求失败");
                    isLoadingMore = false;
                    isAutoLoading = false;
                    hasMore = false;
                    hideLoadingMore();
                });
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (Exception e) {}
                }
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Any existing marker is removed first, so repeated calls leave one marker at the end of the
     * list. The tag lets removeNoMoreDataView find the marker by tag as well as by its text.
     */
    private void showNoMoreData() {
        removeNoMoreDataView();

        TextView noMoreText = new TextView(this);
        noMoreText.setText("—— 已经到底了 ——");
        noMoreText.setTextColor(COLOR_TEXT_TERTIARY);
        noMoreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        noMoreText.setGravity(Gravity.CENTER);
        noMoreText.setPadding(0, dpToPx(16), 0, dpToPx(16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dpToPx(8), 0, dpToPx(8));
        noMoreText.setLayoutParams(params);
        noMoreText.setTag("no_more_data");

        if (postsContainer != null) {
            postsContainer.addView(noMoreText);
        }
    }

    private void removeNoMoreDataView() {
        if (postsContainer != null) {
            // Removes the first match only and stops, since removing a child shifts the later
            // indexes.
            for (int i = 0; i < postsContainer.getChildCount(); i++) {
                View child = postsContainer.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    String text = textView.getText().toString();
                    if ("—— 已经到底了 ——".equals(text) || "no_more_data".equals(textView.getTag())) {
                        postsContainer.removeViewAt(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws one page of posts. A fresh load first clears the container, which removes the loading
     * text; an empty fresh page shows the empty-category message, while an empty appended page
     * draws nothing.
     */
    private void updateUIWithPosts(JSONArray postsArray, boolean append) {
        try {
            if (!append && postsContainer != null) {
                postsContainer.removeAllViews();
            }

            if (postsArray.length() == 0) {
                if (!append && postsContainer != null) {
                    showEmptyContent();
                }
                return;
            }

            if (postsContainer != null) {
                for (int i = 0; i < postsArray.length(); i++) {
                    JSONObject post = postsArray.getJSONObject(i);
                    if (post.optInt("status", 1) == 1) {
                        LinearLayout postItem = createPostItemFromJson(post);
                        postsContainer.addView(postItem);
                    }
                }
            }

            // Removes the first TextView whose text contains 加载更多, if there is one. The loading
            // footer is a LinearLayout and does not match.
            removeLoadMoreButton();
        } catch (JSONException e) {
            // A card that fails on a required field replaces the whole list with the error view.
            showErrorContent("帖子数据加载失败");
        }
    }

    /**
     * Builds one post card. content, id, like_count, comment_count, category_name, created_at, and
     * username when nickname is empty are read with get methods, so a missing one throws
     * JSONException to the caller. title, images, qq, group_name, is_top and is_quality are
     * optional.
     */
    private LinearLayout createPostItemFromJson(JSONObject post) throws JSONException {
        // 主容器
        LinearLayout postItem = new LinearLayout(this);
        postItem.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dpToPx(4), 0, dpToPx(4), dpToPx(12));
        postItem.setLayoutParams(params);
        postItem.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));
        postItem.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // 内容容器
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 顶部用户信息区域
        LinearLayout userInfoLayout = createUserInfoLayout(post);
        contentLayout.addView(userInfoLayout);

        // 帖子标题
        if (post.has("title") && !post.isNull("title")) {
            // An empty title adds no view, so the preview sits directly under the user row.
            String title = post.getString("title");
            if (!title.isEmpty()) {
                TextView titleTv = new TextView(this);
                titleTv.setText(title);
                titleTv.setTextColor(COLOR_TEXT_PRIMARY);
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleTv.setTypeface(null, Typeface.BOLD);
                titleTv.setMaxLines(2);
                titleTv.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                titleParams.setMargins(0, dpToPx(8), 0, dpToPx(8));
                titleTv.setLayoutParams(titleParams);
                contentLayout.addView(titleTv);
            }
        }

        // 帖子内容预览
        TextView contentTv = new TextView(this);
        // The preview is processed in order: the reply-only block is replaced, img tags are
        // stripped, then the text is cut to 100 characters plus an ellipsis. maxLines of 3 may
        // shorten it further on screen.
        String previewContent = post.getString("content");

        // 替换指定格式的回复内容 ［回复152364］ 到 ［回复152364］之间的内容
        previewContent = removeReplyContent(previewContent);

        // 先移除所有图片标签
        previewContent = removeImageTags(previewContent);

        // 然后限制长度
        if (previewContent.length() > 100) {
            // A 150-character result becomes its first 100 characters followed by three dots, 103
            // characters in all.
            previewContent = previewContent.substring(0, 100) + "...";
        }

        contentTv.setText(previewContent);
        contentTv.setTextColor(COLOR_TEXT_SECONDARY);
        contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentTv.setLineSpacing(dpToPx(4), 1.0f);
        contentTv.setMaxLines(3);
        contentTv.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams contentTvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentTvParams.setMargins(0, 0, 0, dpToPx(12));
        contentTv.setLayoutParams(contentTvParams);
        contentLayout.addView(contentTv);

        // 添加帖子的多张图片
        if (post.has("images") && !post.isNull("images")) {
            // images is itself a JSON string holding an array of objects, each with an optional
            // image_url. A string that does not parse is skipped without failing the card.
            String imagesStr = post.getString("images");
            // The literal text null is treated like an empty value.
            if (!imagesStr.isEmpty() && !imagesStr.equals("null")) {
                try {
                    JSONArray imagesArray = new JSONArray(imagesStr);
                    List<String> imageUrls = new ArrayList<>();

                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject imageObj = imagesArray.getJSONObject(i);
                        if (imageObj.has("image_url")) {
                            imageUrls.add(imageObj.getString("image_url"));
                        }
                    }

                    if (!imageUrls.isEmpty()) {
                        LinearLayout imagesLayout = createPostImagesLayout(imageUrls);
                        if (imagesLayout != null) {
                            contentLayout.addView(imagesLayout);
                        }
                    }
                } catch (JSONException e) {
                    // 跳过
                }
            }
        }

        // 底部交互区域
        LinearLayout interactionLayout = createInteractionLayout(post);
        contentLayout.addView(interactionLayout);

        postItem.addView(contentLayout);

        // 添加点击事件
        postItem.setOnClickListener(v -> {
            // id and title are read at click time; if either read fails, a toast appears instead
            // of opening the post.
            try {
                int postId = post.getInt("id");

                // 保存滚动位置
                if (contentScrollView != null) {
                    // The outer offset and the per-tab state are saved before leaving, so onResume
                    // can put the list back where it was.
                    lastScrollY = contentScrollView.getScrollY();
                    shouldRestoreScroll = true;

                    // 保存标签页滚动位置
                    saveTabScrollPositions();
                }

                NavigationUtil.startPostDetailActivity(Danlei.this, postId, post.getString("title"));
            } catch (JSONException e) {
                showToast("无法打开帖子详情");
            }
        });

        return postItem;
    }

    /**
     * Replaces each span that runs from the marker to the next marker with a notice. The
     * non-greedy .*? matches each pair separately, so two marked blocks become two notices and the
     * text between them remains.
     */
    private String removeReplyContent(String content) {
        // Null or empty content is returned unchanged.
        if (content == null || content.isEmpty()) {
            return content;
        }

        // 匹配 ［回复152364］ 到 ［回复152364］之间的所有内容
        // 使用正则表达式，.*? 表示非贪婪匹配，DOTALL 使 . 匹配换行
        String pattern = "\uff3b回复152364\uff3d.*?\uff3b回复152364\uff3d";
        Pattern regex = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = regex.matcher(content);

        // 替换为提示信息
        return matcher.replaceAll("【此内容需要回复后才能查看】").trim();
    }

    /**
     * 移除帖子内容中的所有图片标签
     */
    private String removeImageTags(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // 移除所有 <img> 标签
        String imgPattern = "<img[^>]*>";
        // <img[^>]*> matches up to the first closing bracket, ignoring case, and each tag is
        // replaced with nothing before trimming. Hi <IMG src=a.png> there becomes Hi, two spaces,
        // then there.
        return Pattern.compile(imgPattern, Pattern.CASE_INSENSITIVE)
                .matcher(content)
                .replaceAll("")
                .trim();
    }

    /**
     * 创建帖子图片布局
     */
    private LinearLayout createPostImagesLayout(List<String> imageUrls) {
        // Returns null when there are no URLs; the caller checks for null before adding the
        // layout.
        if (imageUrls == null || imageUrls.isEmpty()) {
            return null;
        }

        LinearLayout imagesContainer = new LinearLayout(this);
        imagesContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, dpToPx(8), 0, dpToPx(12));
        imagesContainer.setLayoutParams(containerParams);

        // 创建水平排列容器
        LinearLayout imagesRow = new LinearLayout(this);
        imagesRow.setOrientation(LinearLayout.HORIZONTAL);
        imagesRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 显示最多3张图片
        int maxImages = Math.min(imageUrls.size(), 3);
        // At most 3 thumbnails are shown, but each click passes the full list. With 5 images, the
        // third thumbnail opens Tupian at index 2 of all 5.
        for (int i = 0; i < maxImages; i++) {
            String imageUrl = imageUrls.get(i);

            ImageView imageView = createImageThumbnail(imageUrl, i, imageUrls);
            imagesRow.addView(imageView);
        }

        imagesContainer.addView(imagesRow);
        return imagesContainer;
    }

    /**
     * 创建图片缩略图
     */
    private ImageView createImageThumbnail(String imageUrl, int index, List<String> allImages) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(80),
                dpToPx(80)
        );
        params.setMargins(0, 0, dpToPx(8), 0);
        imageView.setLayoutParams(params);

        // 设置圆角
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(8));
        background.setColor(Color.parseColor("#F5F5F5"));
        imageView.setBackground(background);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClipToOutline(true);

        // 加载图片
        loadPostContentImage(imageUrl, imageView);

        // 设置点击事件
        imageView.setOnClickListener(v -> {
            Intent intent = new Intent(Danlei.this, Tupian.class);
            // The list goes into the intent as a new ArrayList, the type that
            // putStringArrayListExtra takes.
            intent.putStringArrayListExtra("image_urls", new ArrayList<>(allImages));
            intent.putExtra("current_index", index);
            startActivity(intent);
        });

        return imageView;
    }

    /**
     * Builds the user row: an avatar, the name with optional group, pin and quality tags, the
     * relative time, and the post's category name on the right.
     */
    private LinearLayout createUserInfoLayout(JSONObject post) throws JSONException {
        LinearLayout userInfoLayout = new LinearLayout(this);
        userInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        userInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        userInfoLayout.setGravity(Gravity.CENTER_VERTICAL);

        // 用户头像
        String qq = post.optString("qq", "");
        // A non-empty qq loads a remote avatar; otherwise a grey circle with empty text stands in.
        if (!qq.isEmpty()) {
            ImageView avatarImage = new ImageView(this);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dpToPx(36),
                    dpToPx(36)
            );
            avatarParams.setMargins(0, 0, dpToPx(8), 0);
            avatarImage.setLayoutParams(avatarParams);

            // 设置头像的圆形背景
            GradientDrawable avatarBg = new GradientDrawable();
            avatarBg.setShape(GradientDrawable.OVAL);
            avatarBg.setColor(COLOR_BORDER);
            avatarImage.setBackground(avatarBg);
            avatarImage.setClipToOutline(true);
            avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // 加载QQ头像
            loadQQAvatar(qq, avatarImage);
            userInfoLayout.addView(avatarImage);
        } else {
            // 如果没有QQ，显示默认头像
            LinearLayout defaultAvatarContainer = new LinearLayout(this);
            defaultAvatarContainer.setOrientation(LinearLayout.VERTICAL);
            defaultAvatarContainer.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dpToPx(36),
                    dpToPx(36)
            );
            avatarParams.setMargins(0, 0, dpToPx(8), 0);
            defaultAvatarContainer.setLayoutParams(avatarParams);

            GradientDrawable avatarBg = new GradientDrawable();
            avatarBg.setShape(GradientDrawable.OVAL);
            avatarBg.setColor(COLOR_BORDER);
            defaultAvatarContainer.setBackground(avatarBg);

            TextView defaultAvatar = new TextView(this);
            defaultAvatar.setText("");
            defaultAvatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            defaultAvatar.setGravity(Gravity.CENTER);

            defaultAvatarContainer.addView(defaultAvatar);
            userInfoLayout.addView(defaultAvatarContainer);
        }

        // 用户信息布局
        LinearLayout userTextLayout = new LinearLayout(this);
        userTextLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        textLayoutParams.setMargins(0, 0, 0, 0);
        userTextLayout.setLayoutParams(textLayoutParams);

        // 用户名称和标签布局
        LinearLayout userNameRow = new LinearLayout(this);
        userNameRow.setOrientation(LinearLayout.HORIZONTAL);
        userNameRow.setGravity(Gravity.CENTER_VERTICAL);
        userNameRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 用户名称
        TextView userNameTv = new TextView(this);
        String nickname = post.optString("nickname", "");
        // A non-empty nickname wins; otherwise username is required and its absence throws.
        String userName = nickname.isEmpty() ? post.getString("username") : nickname;
        userNameTv.setText(userName);
        userNameTv.setTextColor(COLOR_TEXT_PRIMARY);
        userNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        userNameTv.setTypeface(null, Typeface.BOLD);
        userNameTv.setMaxLines(1);
        userNameTv.setEllipsize(TextUtils.TruncateAt.END);
        userNameTv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        userNameRow.addView(userNameTv);

        // 添加用户组标签
        String groupName = post.optString("group_name", "");
        if (!groupName.isEmpty()) {
            TextView groupTag = new TextView(this);
            groupTag.setText(groupName);
            groupTag.setTextColor(Color.WHITE);
            groupTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            groupTag.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
            // getGroupColor picks the tag colour; unknown group names get grey.
            groupTag.setBackground(createRoundedBackground(getGroupColor(groupName), 6));
            groupTag.setMaxLines(1);
            groupTag.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tagParams.setMargins(dpToPx(6), 0, 0, 0);
            groupTag.setLayoutParams(tagParams);
            userNameRow.addView(groupTag);
        }

        // 添加置顶/优质标签
        int isTop = post.optInt("is_top", 0);
        boolean isQuality = post.optBoolean("is_quality", false);

        // Only an is_top value of 2 adds a tag; other values, including 1, add nothing.
        if (isTop == 2) {
            TextView topTag = createTextTag("全站置顶", Color.parseColor("#FF5722"));
            LinearLayout.LayoutParams topTagParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            topTagParams.setMargins(dpToPx(6), 0, 0, 0);
            topTag.setLayoutParams(topTagParams);
            userNameRow.addView(topTag);
        }

        if (isQuality) {
            TextView qualityTag = createTextTag("优质", Color.parseColor("#FFC107"));
            LinearLayout.LayoutParams qualityTagParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            qualityTagParams.setMargins(dpToPx(6), 0, 0, 0);
            qualityTag.setLayoutParams(qualityTagParams);
            userNameRow.addView(qualityTag);
        }

        userTextLayout.addView(userNameRow);

        // 发布时间
        TextView timeTv = new TextView(this);
        // created_at must be present. A value that cannot be parsed is shown as given, through
        // getRelativeTime.
        String timeStr = getRelativeTime(post.getString("created_at"));
        timeTv.setText(timeStr);
        timeTv.setTextColor(COLOR_TEXT_TERTIARY);
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeTv.setMaxLines(1);
        LinearLayout.LayoutParams timestampParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        timestampParams.setMargins(0, dpToPx(2), 0, 0);
        timeTv.setLayoutParams(timestampParams);
        userTextLayout.addView(timeTv);

        userInfoLayout.addView(userTextLayout);

        // 分类标签
        TextView categoryTag = new TextView(this);
        categoryTag.setText(post.getString("category_name"));
        categoryTag.setTextColor(COLOR_PRIMARY);
        categoryTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        categoryTag.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        categoryTag.setBackground(createRoundedBackground(Color.parseColor("#E3F2FD"), 12));
        categoryTag.setMaxLines(1);
        categoryTag.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        categoryParams.setMargins(dpToPx(8), 0, 0, 0);
        categoryTag.setLayoutParams(categoryParams);
        userInfoLayout.addView(categoryTag);

        return userInfoLayout;
    }

    /**
     * Builds a display row with the like and comment counts. Reading id here makes a card without
     * it throw like the other required fields.
     */
    private LinearLayout createInteractionLayout(JSONObject post) throws JSONException {
        LinearLayout interactionLayout = new LinearLayout(this);
        interactionLayout.setOrientation(LinearLayout.HORIZONTAL);
        interactionLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 要求帖子带有id，否则抛出JSONException
        post.getInt("id");
        // The counts are required ints. The buttons only display them, because no listener is
        // passed.
        int likeCount = post.getInt("like_count");
        int commentCount = post.getInt("comment_count");

        // 点赞按钮
        LinearLayout likeBtn = createInteractionButtonWithIcon(LIKE_ICON, String.valueOf(likeCount), null);
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        likeParams.setMargins(0, 0, dpToPx(12), 0);
        likeBtn.setLayoutParams(likeParams);
        interactionLayout.addView(likeBtn);

        // 评论按钮
        LinearLayout commentBtn = createInteractionButtonWithIcon(COMMENT_ICON, String.valueOf(commentCount), null);
        interactionLayout.addView(commentBtn);

        return interactionLayout;
    }

    private LinearLayout createInteractionButtonWithIcon(String iconName, String count, View.OnClickListener listener) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        button.setBackground(createRoundedBackground(COLOR_BORDER, 12));

        if (listener != null) {
            button.setOnClickListener(listener);
        } else {
            // Without a listener the row is not clickable, so taps fall through to the card's own
            // click handler.
            button.setClickable(false);
        }

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(16),
                dpToPx(16)
        );
        iconParams.setMargins(0, 0, dpToPx(6), 0);
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadLocalImage(iconName, icon);
        button.addView(icon);

        TextView countText = new TextView(this);
        countText.setText(count);
        countText.setTextColor(COLOR_TEXT_SECONDARY);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.addView(countText);

        return button;
    }

    /**
     * Builds a small white, bold, one-line label on a rounded background of the given colour, used
     * for the pin and quality tags.
     */
    private TextView createTextTag(String text, int color) {
        TextView tag = new TextView(this);
        tag.setText(text);
        tag.setTextColor(Color.WHITE);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tag.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        tag.setBackground(createRoundedBackground(color, 6));
        tag.setTypeface(null, Typeface.BOLD);
        tag.setMaxLines(1);
        return tag;
    }

    // ==================== 图片加载相关方法 ====================
    private void loadPostContentImage(String imageUrl, ImageView imageView) {
        // Without the cache the image is fetched directly. Otherwise each cache callback is moved
        // to the UI thread before it touches the view, and a failure shows the platform gallery
        // icon scaled to fit inside.
        if (imageCache == null) {
            loadImageDirectly(imageUrl, imageView);
            return;
        }
        imageCache.loadPostContentImage(imageUrl, new ImageCacheUtil.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                runOnUiThread(() -> {
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onImageLoadFailed() {
                runOnUiThread(() -> {
                    if (imageView != null) {
                        imageView.setImageResource(android.R.drawable.ic_menu_gallery);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                });
            }
        });
    }

    private void loadQQAvatar(String qq, ImageView imageView) {
        // Builds the avatar URL from the qq value and a size parameter of 100.
        String avatarUrl = "https://q1.qlogo.cn/g?b=qq&nk=" + qq + "&s=100";
        if (imageCache == null) {
            loadImageDirectly(avatarUrl, imageView);
            return;
        }
        imageCache.loadUserAvatar(avatarUrl, new ImageCacheUtil.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                runOnUiThread(() -> {
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }

            // A failed avatar keeps the grey oval background.
            @Override
            public void onImageLoadFailed() {
            }
        });
    }

    /**
     * The outer try catches errors thrown while starting the cache request. Every failure path
     * shows the default icon.
     */
    private void safeLoadCategoryLogo(String logoUrl, ImageView imageView) {
        try {
            if (imageCache == null) {
                loadImageDirectly(logoUrl, imageView);
                return;
            }
            imageCache.loadCategoryLogo(logoUrl, new ImageCacheUtil.ImageLoadCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    runOnUiThread(() -> {
                        // A recycled bitmap cannot be drawn, so it falls back the same way as a
                        // null one.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            setDefaultIcon(imageView);
                        }
                    });
                }

                @Override
                public void onImageLoadFailed() {
                    runOnUiThread(() -> setDefaultIcon(imageView));
                }
            });
        } catch (Exception e) {
            runOnUiThread(() -> setDefaultIcon(imageView));
        }
    }

    /**
     * A fallback fetch that starts a new thread per image and caches nothing. A 200 response is
     * decoded and set, other statuses leave the view unchanged, and exceptions set the app
     * drawable named logo or the platform app icon.
     */
    private void loadImageDirectly(String url, ImageView imageView) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            try {
                URL logoUrl = new URL(url);
                conn = (HttpURLConnection) logoUrl.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoInput(true);
                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which then clears the
                    // view's image.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    inputStream = null;

                    runOnUiThread(() -> {
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }

                conn.disconnect();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (imageView != null) {
                        int resId = getResources().getIdentifier("logo", "drawable", getPackageName());
                        if (resId != 0) {
                            imageView.setImageResource(resId);
                        } else {
                            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                        }
                    }
                });
            } finally {
                if (inputStream != null) {
                    try { inputStream.close(); } catch (Exception e) {}
                }
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void loadLocalImage(String imageName, ImageView imageView) {
        // getIdentifier resolves the name at run time and returns 0 when no drawable has that
        // name.
        int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageResource(android.R.drawable.ic_menu_search);
        }
    }

    /**
     * Replaces both the background and the image, and switches the scale type to fit inside, so a
     * later load that sets only a bitmap keeps this grey background.
     */
    private void setDefaultIcon(ImageView imageView) {
        GradientDrawable defaultBg = new GradientDrawable();
        defaultBg.setShape(GradientDrawable.RECTANGLE);
        defaultBg.setColor(Color.parseColor("#E0E0E0"));
        defaultBg.setCornerRadius(dpToPx(10));
        imageView.setBackground(defaultBg);
        imageView.setImageResource(android.R.drawable.ic_menu_agenda);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    // ==================== 工具方法 ====================
    private int getGroupColor(String groupName) {
        // Maps four known group names to fixed colours; any other name, including an unexpected
        // case or spacing, gets grey.
        switch (groupName) {
            case "管理员":
                return Color.parseColor("#FF5722");
            case "版主":
                return Color.parseColor("#2196F3");
            case "VIP用户":
                return Color.parseColor("#9C27B0");
            case "普通用户":
                return Color.parseColor("#4CAF50");
            default:
                return Color.parseColor("#757575");
        }
    }

    /**
     * Parses the timestamp as yyyy-MM-dd HH:mm:ss in the device time zone and buckets its age into
     * under a minute, minutes, hours, days under 7, or month and day. For a post 90 minutes old
     * the difference is 5400000 ms, below 86400000, and toHours truncates it to 1, giving 1小时前.
     */
    private String getRelativeTime(String timestamp) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date postDate = sdf.parse(timestamp);
            Date now = new Date();

            long diff = now.getTime() - postDate.getTime();

            // A timestamp in the future gives a negative difference, which also reads 刚刚.
            if (diff < 60000) {
                return "刚刚";
            } else if (diff < 3600000) {
                long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                return minutes + "分钟前";
            } else if (diff < 86400000) {
                long hours = TimeUnit.MILLISECONDS.toHours(diff);
                return hours + "小时前";
            } else if (diff < 604800000) {
                long days = TimeUnit.MILLISECONDS.toDays(diff);
                return days + "天前";
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                return formatter.format(postDate);
            }
        } catch (Exception e) {
            // Any parse failure returns the raw string, so the card still shows a time.
            return timestamp;
        }
    }

    /**
     * Replaces the visible tab's list with a 200 dp message for a category with no posts. It is
     * used only for an empty first page.
     */
    private void showEmptyContent() {
        if (postsContainer == null) return;

        postsContainer.removeAllViews();

        LinearLayout emptyLayout = new LinearLayout(this);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        emptyLayout.setGravity(Gravity.CENTER);
        emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)
        ));

        TextView emptyText = new TextView(this);
        emptyText.setText("该分类下暂无内容");
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams emptyTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        emptyTextParams.setMargins(0, dpToPx(16), 0, 0);
        emptyText.setLayoutParams(emptyTextParams);
        emptyLayout.addView(emptyText);

        postsContainer.addView(emptyLayout);
    }

    /**
     * Replaces the visible tab's list with the message in red and a retry button.
     */
    private void showErrorContent(String errorMsg) {
        if (postsContainer == null) return;

        postsContainer.removeAllViews();

        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)
        ));

        TextView errorText = new TextView(this);
        errorText.setText(errorMsg);
        errorText.setTextColor(COLOR_ERROR);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        errorText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        errorLayout.addView(errorText);

        TextView retryBtn = new TextView(this);
        retryBtn.setText("重试");
        retryBtn.setTextColor(Color.WHITE);
        retryBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryBtn.setGravity(Gravity.CENTER);
        retryBtn.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        retryBtn.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
        retryBtn.setOnClickListener(v -> {
            // When allPosts refers to the visible tab's list, clearing it empties that cache
            // before page 1 of currentSort is requested again.
            allPosts.clear();
            hasMore = true;
            isAutoLoading = false;
            isLoadingMore = false;
            currentPage = 1;
            loadCategoryPosts(1, false, currentSort);
        });
        LinearLayout.LayoutParams retryBtnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        retryBtnParams.setMargins(0, dpToPx(16), 0, 0);
        retryBtn.setLayoutParams(retryBtnParams);
        errorLayout.addView(retryBtn);

        postsContainer.addView(errorLayout);
    }

    /**
     * Removes the first child TextView whose text contains 加载更多, then stops.
     */
    private void removeLoadMoreButton() {
        if (postsContainer != null) {
            for (int i = 0; i < postsContainer.getChildCount(); i++) {
                View child = postsContainer.getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    String text = textView.getText().toString();
                    if (text.contains("加载更多")) {
                        postsContainer.removeViewAt(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The long-press refresh drops both tabs' caches and loaded flags, so the other tab reloads on
     * its next visit. It then reloads the header, the pinned posts and page 1 of the visible tab.
     */
    private void performRefresh() {
        lastActivityLoaded = false;
        createdLoaded = false;
        lastActivityPosts.clear();
        createdPosts.clear();
        hasMore = true;
        isAutoLoading = false;
        isLoadingMore = false;
        isDataLoaded = false;
        loadCategoryInfo();
        loadTopPosts();

        // 重新加载当前标签页
        if (currentTab == 0) {
            loadCategoryPosts(1, false, "last_activity");
        } else {
            loadCategoryPosts(1, false, "created");
        }
    }

    /**
     * The String overload parses a colour such as #E3F2FD. In both overloads the radius is in dp.
     */
    private GradientDrawable createRoundedBackground(String color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radius));
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    private GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radius));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Multiplies by the display density and truncates the result. At density 2.625, 16 dp becomes
     * 42 px and 1 dp becomes 2 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes the stored token and opens Login with CLEAR_TOP and NEW_TASK, which clears
     * activities above an existing Login instance, then finishes this screen.
     */
    private void handleTokenExpired() {
        SharedPreferences.Editor editor = getSharedPreferences(USER_PREFS, MODE_PRIVATE).edit();
        editor.remove("token");
        editor.apply();

        Intent intent = new Intent(this, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with overridePendingTransition(0, 0), so no exit animation plays.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // The token is read again on each resume, so requests made after a new login use it.
        super.onResume();

        // 刷新token
        authToken = getSharedPreferences(USER_PREFS, MODE_PRIVATE).getString("token", "");

        // 初始化ViewPager适配器
        if (viewPager != null && tabPagerAdapter == null) {
            // The adapter is created once, here rather than in onCreate. Its binding is what puts
            // the tab containers into postsContainer and tabScrollViews.
            tabPagerAdapter = new TabPagerAdapter();
            viewPager.setAdapter(tabPagerAdapter);
        }

        // An empty allPosts starts a fresh page-1 load of currentSort; otherwise the cached list
        // and its views are kept.
        if (allPosts.isEmpty()) {
            currentPage = 1;
            hasMore = true;
            isAutoLoading = false;
            isLoadingMore = false;
            isDataLoaded = false;
            loadCategoryPosts(1, false, currentSort);
        } else {
            isDataLoaded = true;
        }

        if (shouldRestoreScroll && contentScrollView != null) {
            contentScrollView.scrollTo(0, lastScrollY);
            shouldRestoreScroll = false;
        }
    }

    @Override
    protected void onPause() {
        // Saves the per-tab offsets and pages each time the screen leaves the foreground.
        super.onPause();
        // 保存标签页滚动位置
        saveTabScrollPositions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 保存标签页滚动位置
        saveTabScrollPositions();

        // 释放图片缓存
        if (imageCache != null) {
            // Calls destroy on the cache instance this screen used.
            imageCache.destroy();
        }
    }

    // ==================== 标签页适配器 ====================
    private class TabPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * There are two fixed pages, one per sort. Each page is a FrameLayout that the view holder
         * fills with its own ScrollView and post list.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 为每个标签页创建一个独立的视图容器
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            return new PostsViewHolder(container);
        }

        /**
         * Binding is passed to the holder, which wires its page into the activity's shared fields.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((PostsViewHolder) holder).bind(position);
        }

        @Override
        public int getItemCount() {
            // Matches the two entries of tabTexts, tabIndicators and the per-tab arrays.
            return 2;
        }

        /**
         * Each holder owns one inner ScrollView whose only child is the LinearLayout that
         * switchToTabData reaches through getChildAt(0).
         */
        class PostsViewHolder extends RecyclerView.ViewHolder {
            ScrollView scrollView;
            LinearLayout postsContainer;
            int tabPosition;

            PostsViewHolder(@NonNull View itemView) {
                super(itemView);

                // 创建滚动视图
                scrollView = new ScrollView(itemView.getContext());
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                scrollView.setBackgroundColor(COLOR_POSTS_BACKGROUND);

                // 创建内容容器
                postsContainer = new LinearLayout(itemView.getContext());
                postsContainer.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                postsContainer.setLayoutParams(containerParams);
                postsContainer.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(8));

                scrollView.addView(postsContainer);
                ((FrameLayout) itemView).addView(scrollView);
            }

            /**
             * A page bound as the current tab becomes the target of all rendering and is redrawn
             * from the cache. Every bound page registers its ScrollView in tabScrollViews.
             */
            void bind(int position) {
                tabPosition = position;

                // 设置当前容器
                if (position == currentTab) Danlei.this.postsContainer = postsContainer;

                // 保存滚动视图引用
                if (Danlei.this.tabScrollViews[position] != scrollView) {
                    // The listener is added only when this scroll view is new for the position, so
                    // rebinding the same holder does not stack duplicate listeners.
                    Danlei.this.tabScrollViews[position] = scrollView;

                    // 设置滚动监听器
                    setupTabScrollListener(scrollView, position);
                }

                // 显示这个标签页的数据
                if (position == currentTab) showTabPosts(position);
            }
        }
    }
}
