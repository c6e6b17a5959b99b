/*
 * Shows a paged list of forum posts (either posts written or posts liked) for the signed-in user
 * or for another user, as a screen built entirely in code. onCreate reads the intent and stored
 * login, builds the view tree, and requests page 1. loadPosts runs each HTTP request on a new
 * thread and hands the parsed JSON back through runOnUiThread, where updateUIWithPosts turns each
 * post into a card. Scrolling near the bottom requests the next page, guarded by the shared
 * isLoadingMore, isAutoLoading, hasMore and isDataLoaded flags. The scroll offset and page number
 * are written to SharedPreferences so that returning from a post's detail screen can bring the
 * list back to where it was.
 */
package talmeto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.io.BufferedReader;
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

public class Wdtz extends AppCompatActivity {

    /**
     * The login token and user id are read from this preferences file; handleTokenExpired removes
     * both keys from it when the server reports an authentication problem.
     */
    private static final String PREFS_NAME = "CommunityPrefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";

    private ScrollView contentScrollView;
    private LinearLayout contentLayout;
    private LinearLayout postsContainer;
    private LinearLayout mainLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences sharedPreferences;

    // 滚动位置缓存键
    private static final String KEY_SCROLL_POSITION = "scroll_position_wdtz";
    /**
     * The saved offset and page use fixed keys, so every list type and every target user opened in
     * this screen reads and writes the same two values.
     */
    private static final String KEY_LAST_PAGE = "last_page_wdtz";

    /**
     * Shared loader, obtained from ImageCacheUtil.getInstance(); avatar and thumbnail loads both
     * go through it and report back through ImageLoadCallback.
     */
    private ImageCacheUtil imageCache;

    /**
     * Paging guards: hasMore turns false when a page returns fewer than 10 posts or any request
     * fails, and isDataLoaded must be true before scrolling may trigger a further page.
     */
    private boolean hasMore = true;
    private boolean isAutoLoading = false;
    private boolean isDataLoaded = false;
    private int lastScrollY = 0;
    /**
     * Set when a post card is tapped; while true, the scroll listener stops overwriting
     * lastScrollY, and onResume or the next page load scrolls back to it and clears the flag.
     */
    private boolean shouldRestoreScroll = false;

    /**
     * Every list and delete request is a GET on API_BASE with an action query parameter; BASE_URL
     * is the prefix added to image paths that do not start with "http".
     */
    private static final String API_BASE = "https://bbs.example/api.php";
    private static final String BASE_URL = "https://bbs.example";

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
    private static final int COLOR_DELETE = Color.parseColor("#FF5252");
    private static final int COLOR_TOP = Color.parseColor("#FF5722");
    private static final int COLOR_QUALITY = Color.parseColor("#FFC107");

    // 用户数据
    private String currentToken = "";
    private boolean isLoggedIn = false;
    /**
     * Only the exact value "my_posts" selects the written-posts list; any other value from the
     * intent is treated as the liked list, for both the API action and the header text.
     */
    private String currentPageType = "my_posts";
    /**
     * targetUserId stays 0 unless a user_id extra is given, and it is sent to the server only
     * while isViewingOtherUser is true.
     */
    private int targetUserId = 0;
    private String targetUsername = "";
    private boolean isViewingOtherUser = false;
    /**
     * Holds every post received since the last page-1 load; onResume uses its emptiness to decide
     * whether to load again.
     */
    private List<JSONObject> allPosts = new ArrayList<>();

    // 分页相关
    private int currentPage = 1;
    /**
     * Measured in dp and turned into pixels by dpToPx inside checkAutoLoadMore.
     */
    private static final int AUTO_LOAD_THRESHOLD = 100;
    private boolean isLoadingMore = false;

    // 加载提示GIF
    private ImageView loadingMoreGif;
    /**
     * The spinner row sits below postsContainer rather than inside it, so the removeAllViews calls
     * that clear the list do not remove it.
     */
    private LinearLayout loadingMoreLayout;

    /**
     * The order matters: isViewingOtherUser must be known before checkLoginStatus, which may close
     * the screen, and createUI must run before loadPosts, which clears and fills postsContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏为白色背景
        setStatusBarWhite();

        // Without a "type" extra the screen keeps its default written-posts mode.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("type")) {
            currentPageType = intent.getStringExtra("type");
        }

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        imageCache = ImageCacheUtil.getInstance();

        // Missing user id defaults to 0, so a stored id of 0 compared with a user_id extra of 0
        // counts as viewing one's own list.
        int currentUserId = sharedPreferences.getInt(KEY_USER_ID, 0);

        // Passing the signed-in user's own id still gives the owner view, with delete buttons and
        // status badges.
        if (intent != null && intent.hasExtra("user_id")) {
            targetUserId = intent.getIntExtra("user_id", 0);
            targetUsername = intent.getStringExtra("user_nickname");
            isViewingOtherUser = targetUserId != currentUserId;
        } else {
            isViewingOtherUser = false;
        }

        // With no token, the owner view shows a toast and finishes; another user's list keeps
        // loading without an Authorization header.
        checkLoginStatus();

        // 恢复滚动位置和页码
        restoreScrollPosition();

        createUI();
        loadPosts(1, false);
    }

    // 恢复滚动位置
    private void restoreScrollPosition() {
        // The page number read here is replaced when loadPosts(1, false) sets currentPage to 1
        // later in onCreate.
        lastScrollY = sharedPreferences.getInt(KEY_SCROLL_POSITION, 0);
        currentPage = sharedPreferences.getInt(KEY_LAST_PAGE, 1);
    }

    // 保存滚动位置
    private void saveScrollPosition() {
        // apply() writes asynchronously, so the frequent calls from the scroll listener do not
        // block the UI thread.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_SCROLL_POSITION, lastScrollY);
        editor.putInt(KEY_LAST_PAGE, currentPage);
        editor.apply();
    }

    /**
     * 设置状态栏为白色背景
     */
    private void setStatusBarWhite() {
        // On API 23 and later, the light-status-bar flag switches the status bar icons to a dark
        // colour so they stay visible on white; the older branch only sets the colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);

            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
        }
    }

    /**
     * The login check runs again because another screen may have cleared or replaced the token
     * while this one was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkLoginStatus();

        // An empty list means nothing was shown yet or the last load failed, so all paging flags
        // are reset before page 1 is requested again; otherwise the existing cards are kept and
        // auto-loading is allowed.
        if (allPosts.isEmpty()) {
            currentPage = 1;
            hasMore = true;
            isAutoLoading = false;
            isLoadingMore = false;
            isDataLoaded = false;
            loadPosts(1, false);
        } else {
            isDataLoaded = true;
        }

        // 恢复滚动位置
        if (shouldRestoreScroll && contentScrollView != null) {
            // Applies the offset recorded when a post card was tapped; the flag is cleared so
            // later resumes do not jump back.
            contentScrollView.scrollTo(0, lastScrollY);
            shouldRestoreScroll = false;
        }
    }

    /**
     * Saving on pause as well as on destroy keeps the last offset even if the process is killed
     * while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 离开页面时保存滚动位置
        saveScrollPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveScrollPosition();
    }

    /**
     * The hardware back key behaves like the header's back icon: the activity finishes with no
     * exit animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the token on each call, so currentToken picks up changes made by other screens; an
     * empty string counts as logged out.
     */
    private void checkLoginStatus() {
        String token = sharedPreferences.getString(KEY_TOKEN, "");
        if (!token.isEmpty()) {
            currentToken = token;
            isLoggedIn = true;
        } else {
            currentToken = "";
            isLoggedIn = false;
            if (!isViewingOtherUser) {
                showToast("请先登录");
                finish();
            }
        }
    }

    /**
     * View tree: root FrameLayout, then SwipeRefreshLayout, then a vertical mainLayout holding the
     * header and a ScrollView, whose single child contentLayout wraps postsContainer and the
     * load-more row.
     */
    private void createUI() {
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(COLOR_BACKGROUND);

        swipeRefreshLayout = new SwipeRefreshLayout(this);
        FrameLayout.LayoutParams refreshParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        swipeRefreshLayout.setLayoutParams(refreshParams);
        swipeRefreshLayout.setColorSchemeColors(COLOR_PRIMARY);
        // A pull-to-refresh discards all loaded posts and restarts at page 1 through
        // refreshContent.
        swipeRefreshLayout.setOnRefreshListener(this::refreshContent);
        swipeRefreshLayout.setEnabled(true);

        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);

        // 顶部导航栏
        LinearLayout headerLayout = createHeaderLayout();
        mainLayout.addView(headerLayout);

        contentScrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        contentScrollView.setLayoutParams(scrollParams);
        contentScrollView.setBackgroundColor(COLOR_BACKGROUND);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(8), dpToPx(16), dpToPx(8), dpToPx(16));
        contentLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout postsWrapper = new LinearLayout(this);
        postsWrapper.setOrientation(LinearLayout.VERTICAL);
        postsWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        GradientDrawable cardDrawable = new GradientDrawable();
        cardDrawable.setColor(COLOR_POSTS_BACKGROUND);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded by 12dp and the bottom stays
        // square.
        cardDrawable.setCornerRadii(new float[] {
                dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12),
                0, 0, 0, 0
        });
        postsWrapper.setBackground(cardDrawable);
        postsWrapper.setPadding(0, dpToPx(4), 0, 0);

        postsContainer = new LinearLayout(this);
        postsContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        postsContainer.setLayoutParams(containerParams);
        postsContainer.setBackgroundColor(Color.TRANSPARENT);

        // 加载更多布局
        addLoadingMoreLayout();

        // The load-more row is added after the posts, so it always appears below the last card.
        postsWrapper.addView(postsContainer);
        postsWrapper.addView(loadingMoreLayout);

        contentLayout.addView(postsWrapper);

        contentScrollView.addView(contentLayout);
        mainLayout.addView(contentScrollView);

        swipeRefreshLayout.addView(mainLayout);
        rootContainer.addView(swipeRefreshLayout);

        setContentView(rootContainer);

        // Both listeners need contentScrollView and swipeRefreshLayout, which exist only after the
        // tree above is built.
        setupScrollListener();
        setupSmartRefresh();
    }

    // 添加加载更多布局（GIF + 文字）
    private void addLoadingMoreLayout() {
        // Builds a hidden 80dp-high row with the animated GIF and a caption, or a text label when
        // the drawable is missing or Glide throws.
        loadingMoreLayout = new LinearLayout(this);
        loadingMoreLayout.setOrientation(LinearLayout.VERTICAL);
        loadingMoreLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(80)
        );
        loadingMoreLayout.setLayoutParams(loadingLayoutParams);
        loadingMoreLayout.setPadding(0, dpToPx(16), 0, dpToPx(16)); // 增加内边距
        loadingMoreLayout.setVisibility(View.GONE);

        // 添加GIF图片（jiazai.gif）
        loadingMoreGif = new ImageView(this);
        LinearLayout.LayoutParams gifParams = new LinearLayout.LayoutParams(
                dpToPx(40), dpToPx(40)
        );
        loadingMoreGif.setLayoutParams(gifParams);
        loadingMoreGif.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // 加载jiazai.gif
        int gifResId = getResources().getIdentifier("jiazai", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable named "jiazai" exists, which selects the
        // text-only fallback below.
        if (gifResId != 0) {
            try {
                // If Glide throws here, the catch adds only the fallback text and returns, so the
                // GIF view and caption are never attached.
                Glide.with(this)
                        .asGif()
                        .load(gifResId)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(loadingMoreGif);
            } catch (Exception e) {
                // 如果GIF加载失败，使用文字
                TextView fallbackText = new TextView(this);
                fallbackText.setText("加载中...");
                fallbackText.setTextColor(COLOR_TEXT_SECONDARY);
                fallbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                loadingMoreLayout.addView(fallbackText);
                return;
            }
            loadingMoreLayout.addView(loadingMoreGif);

            // 添加加载文字（在GIF下方）
            TextView loadingTextView = new TextView(this);
            loadingTextView.setText("正在加载更多...");
            loadingTextView.setTextColor(COLOR_TEXT_SECONDARY);
            loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.setMargins(0, dpToPx(8), 0, 0);
            loadingTextView.setLayoutParams(textParams);
            loadingMoreLayout.addView(loadingTextView);
        } else {
            // 如果没有GIF资源，使用简单的文字提示
            TextView fallbackText = new TextView(this);
            fallbackText.setText("加载中...");
            fallbackText.setTextColor(COLOR_TEXT_SECONDARY);
            fallbackText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            loadingMoreLayout.addView(fallbackText);
        }
    }

    // 显示加载更多布局
    private void showLoadingMore() {
        if (loadingMoreLayout != null) {
            loadingMoreLayout.setVisibility(View.VISIBLE);
        }
    }

    // 隐藏加载更多布局
    private void hideLoadingMore() {
        if (loadingMoreLayout != null) {
            loadingMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Decides per gesture whether the pull-to-refresh may engage, so dragging down in the middle
     * of the list scrolls the list instead of starting a refresh.
     */
    private void setupSmartRefresh() {
        if (contentScrollView != null) {
            contentScrollView.setOnTouchListener(new View.OnTouchListener() {
                private float startY = 0;
                private boolean isAtTop = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startY = event.getY();
                            // The top check is taken once at finger-down, so a gesture that begins
                            // away from the top cannot turn into a refresh part-way through.
                            isAtTop = contentScrollView.getScrollY() == 0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Returning false lets the ScrollView handle the move as a normal
                            // scroll.
                            if (!isAtTop) {
                                swipeRefreshLayout.setEnabled(false);
                                return false;
                            }
                            float currentY = event.getY();
                            float deltaY = currentY - startY;
                            // Only a drag more than 80dp downward from the starting point
                            // re-enables refreshing; at density 2 that is 160 pixels.
                            if (deltaY > dpToPx(80)) {
                                swipeRefreshLayout.setEnabled(true);
                                return false;
                            }
                            swipeRefreshLayout.setEnabled(false);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // After the finger lifts, refreshing is left enabled only if the
                            // gesture started at the top.
                            swipeRefreshLayout.setEnabled(isAtTop);
                            break;
                    }
                    // Always false, so the listener only watches events and the ScrollView keeps
                    // its own touch handling.
                    return false;
                }
            });
        }
    }

    /**
     * 60dp header with a 20dp back icon and a title; the "fh" drawable is used when present,
     * otherwise a platform icon.
     */
    private LinearLayout createHeaderLayout() {
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(Color.WHITE);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(60)
        ));
        headerLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView backButton = new ImageView(this);
        int backResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backResId != 0) {
            backButton.setImageResource(backResId);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_revert);
        }
        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(
                dpToPx(20), dpToPx(20)
        );
        backButtonParams.setMargins(0, 0, dpToPx(16), 0);
        backButton.setLayoutParams(backButtonParams);
        backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(0, 0);
        });
        headerLayout.addView(backButton);

        TextView titleTextView = new TextView(this);
        String title = "";
        // A null nickname extra falls back to a generic label; non-"my_posts" types get the liked
        // suffix.
        if (isViewingOtherUser) {
            String userName = targetUsername != null ? targetUsername : "该用户";
            title = userName + (currentPageType.equals("my_posts") ? "的帖子" : "点赞的");
        } else {
            title = currentPageType.equals("my_posts") ? "我的帖子" : "我点赞的";
        }
        titleTextView.setText(title);
        titleTextView.setTextColor(COLOR_TEXT_PRIMARY);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextView.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 makes the title fill all space left after the back icon.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        titleTextView.setLayoutParams(titleParams);
        headerLayout.addView(titleTextView);

        return headerLayout;
    }

    /**
     * Fires for every scroll change; each event records the offset, schedules a save 100 ms later,
     * toggles refresh and checks whether the next page is due.
     */
    private void setupScrollListener() {
        contentScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // 如果正在恢复滚动位置，跳过保存
            if (!shouldRestoreScroll) {
                lastScrollY = contentScrollView.getScrollY();

                // 延迟保存滚动位置
                new Handler().postDelayed(() -> {
                    saveScrollPosition();
                }, 100);

                // Pull-to-refresh stays enabled only while the list is scrolled fully to the top.
                swipeRefreshLayout.setEnabled(lastScrollY == 0);
                checkAutoLoadMore();
            }
        });
    }

    /**
     * Loads the next page when the bottom of the content is within the threshold of the viewport's
     * bottom edge and no load is running.
     */
    private void checkAutoLoadMore() {
        if (contentScrollView == null || postsContainer == null) return;
        if (!isDataLoaded || isLoadingMore || isAutoLoading || !hasMore) return;

        View scrollChild = contentScrollView.getChildAt(0);
        if (scrollChild != null) {
            int scrollY = contentScrollView.getScrollY();
            int scrollViewHeight = contentScrollView.getHeight();
            int childBottom = scrollChild.getHeight();
            int threshold = dpToPx(AUTO_LOAD_THRESHOLD);
            // Example at density 2: content 3000px tall, scrollY 1600, viewport 1200 leaves 200px
            // below; the threshold is 200px, so page currentPage + 1 is requested.
            if (childBottom - (scrollY + scrollViewHeight) <= threshold) {
                if (hasMore && !isAutoLoading && !isLoadingMore) {
                    loadPosts(currentPage + 1, true);
                }
            }
        }
    }

    /**
     * Resets paging state before loadPosts(1, false); loadPosts then clears the views and shows
     * the loading panel.
     */
    private void refreshContent() {
        allPosts.clear();
        hasMore = true;
        isAutoLoading = false;
        isLoadingMore = false;
        isDataLoaded = false;
        loadPosts(1, false);
    }

    /**
     * Two modes: page 1 without isLoadMore replaces the whole list, and any other call appends one
     * page and is ignored while a load runs or after the last page.
     */
    private void loadPosts(int page, boolean isLoadMore) {
        // Fresh load: the container shows a full-height loading panel until the response arrives,
        // and auto-load stays disabled because isDataLoaded is false.
        if (page == 1 && !isLoadMore) {
            postsContainer.removeAllViews();
            allPosts.clear();
            hasMore = true;
            isAutoLoading = false;
            isLoadingMore = false;
            hideLoadingMore();
            isDataLoaded = false;
            showLoading("加载中...");
        } else {
            // Guard against overlapping page requests, since scroll events fire many times while
            // one is still in flight.
            if (isLoadingMore || isAutoLoading || !hasMore) {
                return;
            }
            isAutoLoading = true;
            isLoadingMore = true;
            showLoadingMore();
        }

        // currentPage is set before the request, so the next scroll-triggered load asks for page +
        // 1 relative to this one.
        currentPage = page;

        // Network I/O runs on a plain background thread; every view change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Example query for another user's liked list, page 3:
                // "?action=get_liked_posts&page=3&limit=10&user_id=42".
                String apiAction = currentPageType.equals("my_posts") ? "get_user_posts_with_status" : "get_liked_posts";
                String query = "?action=" + apiAction + "&page=" + page + "&limit=10";
                if (isViewingOtherUser && targetUserId > 0) {
                    query += "&user_id=" + targetUserId;
                }
                URL url = new URL(API_BASE + query);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // The bearer header is added only when a token exists, so another user's list can
                // be fetched while logged out.
                if (!currentToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                }
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "Android-App");

                // getResponseCode performs the request; connection failures and timeouts of 15
                // seconds throw into the outer catch.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined without separators; the body is expected to be a single
                    // JSON object.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String responseStr = response.toString().trim();

                    try {
                        JSONObject json = new JSONObject(responseStr);

                        // A missing or false "success" is routed to the error branch; a missing
                        // "data" or "posts" throws JSONException and shows the parse-error panel.
                        if (json.has("success") && json.getBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            JSONArray postsArray = data.getJSONArray("posts");
                            // A full page of 10 means more may exist; for example, 7 posts mark
                            // this as the last page.
                            boolean hasMorePosts = postsArray.length() >= 10;

                            // Posts are added to allPosts before rendering, so allPosts and the
                            // cards stay in the same order.
                            runOnUiThread(() -> {
                                for (int i = 0; i < postsArray.length(); i++) {
                                    allPosts.add(postsArray.optJSONObject(i));
                                }
                                // updateUIWithPosts may itself set hasMore to false for an empty
                                // page; the assignment below then gives the same result because 0
                                // is less than 10.
                                updateUIWithPosts(postsArray, isLoadMore);
                                isLoadingMore = false;
                                isAutoLoading = false;
                                hasMore = hasMorePosts;

                                // Only a successful first page enables scroll-driven loading.
                                if (page == 1) {
                                    isDataLoaded = true;
                                }

                                hideLoadingMore();

                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                                // 恢复滚动位置
                                if (shouldRestoreScroll && contentScrollView != null) {
                                    // Runs after the new cards are added, so the saved offset can
                                    // reach content that was not laid out before.
                                    contentScrollView.scrollTo(0, lastScrollY);
                                    shouldRestoreScroll = false;
                                }

                                // The end marker is added here only for a non-empty short page;
                                // updateUIWithPosts already adds it for an empty extra page, so it
                                // is not added twice.
                                if (!hasMore && page > 1 && postsArray.length() > 0) {
                                    showNoMoreData();
                                }
                            });
                        } else {
                            // Messages containing a login, token or authentication keyword are
                            // treated as an expired session; anything else replaces the list with
                            // an error panel and stops further paging.
                            String errorMessage = json.optString("message", "未知错误");
                            runOnUiThread(() -> {
                                if (errorMessage.contains("需要登录") || errorMessage.contains("token") || errorMessage.contains("认证")) {
                                    handleTokenExpired();
                                } else {
                                    showErrorContent("服务器返回错误: " + errorMessage);
                                }
                                isLoadingMore = false;
                                isAutoLoading = false;
                                hasMore = false;
                                hideLoadingMore();
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            showErrorContent("数据解析错误");
                            isLoadingMore = false;
                            isAutoLoading = false;
                            hasMore = false;
                            hideLoadingMore();
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                } else {
                    // A failed extra page only shows a toast and keeps the posts already on
                    // screen, while a failed first page replaces them with the error panel and
                    // retry button.
                    runOnUiThread(() -> {
                        if (isLoadMore) {
                            showToast("HTTP错误: " + responseCode);
                        } else {
                            showErrorContent("HTTP错误: " + responseCode);
                        }
                        isLoadingMore = false;
                        isAutoLoading = false;
                        hasMore = false;
                        hideLoadingMore();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            } catch (Exception e) {
                // Covers bad URLs, I/O errors and anything else thrown on the thread; the message
                // text of the exception is shown to the user.
                runOnUiThread(() -> {
                    if (isLoadMore) {
                        showToast("网络错误: " + e.getMessage());
                    } else {
                        showErrorContent("网络错误: " + e.getMessage());
                    }
                    isLoadingMore = false;
                    isAutoLoading = false;
                    hasMore = false;
                    hideLoadingMore();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            } finally {
                // Runs on every path, including the early returns inside the try.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Appends an end-of-list label as the last child of postsContainer.
     */
    private void showNoMoreData() {
        TextView noDataView = new TextView(this);
        noDataView.setText("—— 已经到底了 ——");
        noDataView.setTextColor(COLOR_TEXT_TERTIARY);
        noDataView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        noDataView.setGravity(Gravity.CENTER);
        noDataView.setPadding(0, dpToPx(16), 0, dpToPx(16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dpToPx(8), 0, dpToPx(8));
        noDataView.setLayoutParams(params);
        postsContainer.addView(noDataView);
    }

    /**
     * Clears the stored token and user id so other screens also see the user as logged out; the
     * owner view closes, while another user's list reloads from page 1 without a token.
     */
    private void handleTokenExpired() {
        showToast("登录已过期，请重新登录");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_USER_ID);
        editor.apply();
        currentToken = "";
        isLoggedIn = false;
        if (!isViewingOtherUser) {
            finish();
        } else {
            refreshContent();
        }
    }

    /**
     * Any JSONException while building cards, such as a required field missing from one post,
     * replaces the whole list with a parse-error panel.
     */
    private void updateUIWithPosts(JSONArray postsArray, boolean isLoadMore) {
        try {
            if (!isLoadMore) {
                postsContainer.removeAllViews();
            }
            // An empty first page shows the empty-state panel; an empty extra page ends paging and
            // appends the end marker.
            if (postsArray.length() == 0) {
                if (!isLoadMore) {
                    showEmptyContent();
                }
                if (isLoadMore) {
                    hasMore = false;
                    showNoMoreData();
                }
                return;
            }
            for (int i = 0; i < postsArray.length(); i++) {
                JSONObject postJson = postsArray.getJSONObject(i);
                FrameLayout postContainer = createPostItemFromJson(postJson);
                postsContainer.addView(postContainer);
            }
            // Runs after the new cards are added and removes at most one leftover "加载更多" text
            // view.
            removeLoadMoreButton();
        } catch (JSONException e) {
            showErrorContent("帖子数据解析错误");
        }
    }

    /**
     * Scans the direct children of postsContainer and removes the first TextView whose text
     * contains "加载更多"; the GIF row is outside this container and is not affected.
     */
    private void removeLoadMoreButton() {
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

    /**
     * Builds one card: a FrameLayout so status badges can overlay the vertical content of author
     * row, title, text preview, thumbnails and counters. Fields read with getString or getInt must
     * be present, or the JSONException propagates to updateUIWithPosts.
     */
    private FrameLayout createPostItemFromJson(JSONObject post) throws JSONException {
        FrameLayout postContainer = new FrameLayout(this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        int sideMargin = dpToPx(4);
        containerParams.setMargins(sideMargin, 0, sideMargin, dpToPx(12));
        postContainer.setLayoutParams(containerParams);
        postContainer.setBackgroundColor(COLOR_CARD_BACKGROUND);
        postContainer.setPadding(0, 0, 0, 0);
        // The rounded drawable replaces the plain colour set just above as the card's background.
        postContainer.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));

        LinearLayout postItem = new LinearLayout(this);
        postItem.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        postItem.setLayoutParams(itemParams);
        postItem.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        LinearLayout userInfoLayout = createUserInfoLayout(post);
        postItem.addView(userInfoLayout);

        // The title is optional: absent, JSON null or empty leaves it out.
        if (post.has("title") && !post.isNull("title") && !post.getString("title").isEmpty()) {
            TextView titleText = new TextView(this);
            titleText.setText(post.getString("title"));
            titleText.setTextColor(COLOR_TEXT_PRIMARY);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleText.setTypeface(null, Typeface.BOLD);
            titleText.setMaxLines(2);
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            titleParams.setMargins(0, dpToPx(8), 0, dpToPx(8));
            titleText.setLayoutParams(titleParams);
            postItem.addView(titleText);
        }

        // "content" is required; marker sections are stripped out by parsePostContent before it is
        // shown.
        String content = post.getString("content");
        ContentParseResult parseResult = parsePostContent(content);

        TextView contentText = new TextView(this);
        String plainText = parseResult.plainText;
        // Example: a 150-character text keeps its first 100 characters plus "...", and maxLines 3
        // may shorten it further on screen.
        if (plainText.length() > 100) {
            plainText = plainText.substring(0, 100) + "...";
        }
        contentText.setText(plainText);
        contentText.setTextColor(COLOR_TEXT_SECONDARY);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentText.setLineSpacing(dpToPx(4), 1.0f);
        contentText.setMaxLines(3);
        contentText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentParams.setMargins(0, 0, 0, dpToPx(12));
        contentText.setLayoutParams(contentParams);
        postItem.addView(contentText);

        // Thumbnails come from the "images" field, not from markers in the content, unless that
        // field fails to parse.
        List<String> postImages = getPostImagesFromJson(post);
        if (!postImages.isEmpty()) {
            LinearLayout imagesLayout = createPostImagesLayout(postImages);
            if (imagesLayout != null) {
                postItem.addView(imagesLayout);
            }
        }

        LinearLayout interactionLayout = createInteractionLayout(post);
        // Delete buttons and moderation badges appear only on the signed-in user's own
        // written-posts list.
        if (!isViewingOtherUser && currentPageType.equals("my_posts")) {
            LinearLayout deleteButton = createDeleteButton(post.getInt("id"));
            interactionLayout.addView(deleteButton);
        }
        postItem.addView(interactionLayout);

        postContainer.addView(postItem);

        if (!isViewingOtherUser && currentPageType.equals("my_posts")) {
            int status = post.getInt("status");

            // Status 0 and 2 get a corner badge; only status 2 also shows a non-empty
            // reject_reason.
            if (status == 0 || status == 2) {
                ImageView statusIcon = createStatusIcon(status);
                postContainer.addView(statusIcon);
            }

            if (status == 2 && post.has("reject_reason") && !post.isNull("reject_reason")) {
                String rejectReason = post.getString("reject_reason");
                if (!rejectReason.isEmpty()) {
                    TextView reasonView = createRejectReasonView(rejectReason);
                    postContainer.addView(reasonView);
                }
            }
        }

        // Records the offset in memory and in preferences before opening the detail screen, so it
        // can be restored on return; request code 1001 is matched in onActivityResult.
        postContainer.setOnClickListener(v -> {
            try {
                int postId = post.getInt("id");
                // 保存当前滚动位置到内存中
                if (contentScrollView != null) {
                    lastScrollY = contentScrollView.getScrollY();
                    shouldRestoreScroll = true;
                    // 保存到SharedPreferences
                    saveScrollPosition();
                }
                // 启动帖子详情
                Tiezi.startPostDetailForResult(this, postId, 1001);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        return postContainer;
    }

    /**
     * "images" holds a JSON array encoded as a string, each element an object with "image_url";
     * elements without that key are skipped.
     */
    private List<String> getPostImagesFromJson(JSONObject post) throws JSONException {
        List<String> imageUrls = new ArrayList<>();
        if (post.has("images") && !post.isNull("images")) {
            String imagesStr = post.getString("images");
            if (!imagesStr.isEmpty() && !imagesStr.equals("null")) {
                try {
                    JSONArray imagesArray = new JSONArray(imagesStr);
                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject imageObj = imagesArray.getJSONObject(i);
                        if (imageObj.has("image_url")) {
                            String imageUrl = imageObj.getString("image_url");
                            if (!imageUrl.startsWith("http")) {
                                imageUrl = BASE_URL + "/" + imageUrl;
                            }
                            imageUrls.add(imageUrl);
                        }
                    }
                } catch (JSONException e) {
                    // When the string is not a valid array, image markers inside the content are
                    // used instead; a missing or null "images" field yields an empty list without
                    // this fallback.
                    String content = post.getString("content");
                    List<String> contentImages = parsePostContent(content).imageUrls;
                    imageUrls.addAll(contentImages);
                }
            }
        }
        return imageUrls;
    }

    /**
     * Returns null for an empty list; otherwise a row of at most three thumbnails.
     */
    private LinearLayout createPostImagesLayout(List<String> imageUrls) {
        if (imageUrls == null || imageUrls.isEmpty()) return null;

        LinearLayout imagesLayout = new LinearLayout(this);
        imagesLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, dpToPx(8), 0, dpToPx(12));
        imagesLayout.setLayoutParams(layoutParams);

        LinearLayout imagesRow = new LinearLayout(this);
        imagesRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        imagesRow.setLayoutParams(rowParams);

        int displayCount = Math.min(imageUrls.size(), 3);
        for (int i = 0; i < displayCount; i++) {
            String imageUrl = imageUrls.get(i);
            ImageView imageView = createImageThumbnail(imageUrl);
            imagesRow.addView(imageView);
        }
        imagesLayout.addView(imagesRow);

        // Example: 5 URLs show 3 thumbnails and the label "+ 2 张图片".
        if (imageUrls.size() > 3) {
            TextView moreText = new TextView(this);
            moreText.setText("+ " + (imageUrls.size() - 3) + " 张图片");
            moreText.setTextColor(COLOR_TEXT_TERTIARY);
            moreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            moreText.setPadding(dpToPx(4), dpToPx(8), 0, 0);
            imagesLayout.addView(moreText);
        }

        return imagesLayout;
    }

    /**
     * 80dp square thumbnail; setClipToOutline makes the bitmap follow the 8dp rounded background.
     */
    private ImageView createImageThumbnail(String imageUrl) {
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(80), dpToPx(80)
        );
        params.setMargins(0, 0, dpToPx(8), 0);
        imageView.setLayoutParams(params);

        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setShape(GradientDrawable.RECTANGLE);
        bgDrawable.setCornerRadius(dpToPx(8));
        bgDrawable.setColor(Color.parseColor("#F5F5F5"));
        imageView.setBackground(bgDrawable);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClipToOutline(true);

        loadPostContentImage(imageUrl, imageView);
        return imageView;
    }

    /**
     * Pill-shaped button that asks for confirmation before deleting; the "sc" drawable is used
     * when present, tinted red.
     */
    private LinearLayout createDeleteButton(int postId) {
        LinearLayout deleteButton = new LinearLayout(this);
        deleteButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        deleteButton.setOrientation(LinearLayout.HORIZONTAL);
        deleteButton.setGravity(Gravity.CENTER_VERTICAL);
        deleteButton.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        deleteButton.setBackground(createRoundedBackground(COLOR_BORDER, 12));

        ImageView deleteIcon = new ImageView(this);
        int scResId = getResources().getIdentifier("sc", "drawable", getPackageName());
        if (scResId != 0) {
            deleteIcon.setImageResource(scResId);
        } else {
            deleteIcon.setImageResource(android.R.drawable.ic_menu_delete);
        }
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        iconParams.setMargins(0, 0, dpToPx(6), 0);
        deleteIcon.setLayoutParams(iconParams);
        deleteIcon.setColorFilter(COLOR_DELETE);
        deleteButton.addView(deleteIcon);

        TextView deleteText = new TextView(this);
        deleteText.setText("删除");
        deleteText.setTextColor(COLOR_DELETE);
        deleteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        deleteButton.addView(deleteText);

        deleteButton.setOnClickListener(v -> {
            showDeleteConfirmDialog(postId);
        });

        return deleteButton;
    }

    private void showDeleteConfirmDialog(int postId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除帖子");
        builder.setMessage("确定要删除这个帖子吗？\n\n" +
                "删除后将无法恢复，同时会删除：\n" +
                "• 帖子内容\n" +
                "• 所有评论\n" +
                "• 所有点赞\n" +
                "• 关联的图片文件");

        builder.setPositiveButton("确认删除", (dialog, which) -> {
            showToast("正在删除帖子及关联资源...");
            deletePost(postId);
        });

        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the dialog's buttons only after show(), so the colour is applied
        // afterwards.
        Button deleteButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (deleteButton != null) {
            deleteButton.setTextColor(COLOR_DELETE);
        }
    }

    /**
     * Sends the delete request off the UI thread; 2xx bodies are read from the input stream and
     * others from the error stream so the server's message can still be shown.
     */
    private void deletePost(int postId) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String deleteUrl = API_BASE + "?action=delete_post&post_id=" + postId;
                URL url = new URL(deleteUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (!currentToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                }
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "Android-App");

                int responseCode = conn.getResponseCode();
                BufferedReader reader;
                // Any exception from the error stream or the read loop falls through to the outer
                // catch, which shows it in a toast.
                if (responseCode >= 200 && responseCode < 300) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                } else {
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                }
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String responseStr = response.toString().trim();
                // An empty body is reported without parsing; the finally block still disconnects.
                if (responseStr.isEmpty()) {
                    runOnUiThread(() -> showToast("删除失败: 服务器无响应"));
                    return;
                }

                try {
                    JSONObject json = new JSONObject(responseStr);
                    // getBoolean and getString require both "success" and "message"; if either is
                    // missing, parsing fails and the text check in the catch decides the result.
                    boolean success = json.getBoolean("success");
                    String message = json.getString("message");
                    if (success) {
                        JSONObject data = json.getJSONObject("data");
                        int totalImages = data.optInt("total_images", 0);
                        int deletedFiles = data.optInt("deleted_files", 0);
                        runOnUiThread(() -> {
                            String successMsg = "删除成功!";
                            // Example: total_images 3 and deleted_files 2 give "删除成功! 清理了 2/3
                            // 张图片"; 3 of 3 gives "清理了 3 张图片"; with no images only "删除成功!".
                            if (totalImages > 0) {
                                successMsg += " 清理了 " + deletedFiles;
                                if (deletedFiles != totalImages) {
                                    successMsg += "/" + totalImages;
                                }
                                successMsg += " 张图片";
                            }
                            showToast(successMsg);
                            refreshContent();
                        });
                    } else {
                        // Same keyword test as the list request; handleTokenExpired may finish the
                        // screen before the toast appears.
                        if (message.contains("需要登录") || message.contains("token") || message.contains("认证")) {
                            runOnUiThread(() -> {
                                handleTokenExpired();
                                showToast("删除失败: 登录已过期");
                            });
                        } else {
                            runOnUiThread(() -> showToast("删除失败: " + message));
                        }
                    }
                } catch (JSONException e) {
                    // A non-JSON body is counted as success when it contains "success" in any
                    // letter case or "删除成功", and the list is reloaded.
                    if (responseStr.toLowerCase().contains("success") || responseStr.toLowerCase().contains("删除成功")) {
                        runOnUiThread(() -> {
                            showToast("删除成功");
                            refreshContent();
                        });
                    } else {
                        runOnUiThread(() -> showToast("删除失败: 响应格式错误"));
                    }
                }
            } catch (Exception e) {
                // Errors while opening the connection or parsing the URL end up here as a toast;
                // the list is left unchanged.
                runOnUiThread(() -> showToast("删除失败: " + e.getMessage()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Splits raw post text into a plain-text preview and image URLs by removing paired full-width
     * bracket markers: first the reply sections, then the image sections. Null or empty content
     * returns the defaults of empty text and no images.
     */
    private ContentParseResult parsePostContent(String content) {
        ContentParseResult result = new ContentParseResult();
        if (content == null || content.isEmpty()) return result;

        // When the locked-content notice is present, every reply section is removed at once, so
        // the loop below finds none.
        if (content.contains("【此内容需要回复后才能查看】")) {
            result.hasReplyPermission = false;
            result.replyVisibleText = "【此内容需要回复后才能查看】";
            content = content.replaceAll("(?s)［回复152364］.*?［回复152364］", "");
        }

        // DOTALL lets a reply section span line breaks; the lazy group stops at the nearest
        // closing marker.
        Pattern replyPattern = Pattern.compile("［回复152364］(.*?)［回复152364］", Pattern.DOTALL);
        Matcher replyMatcher = replyPattern.matcher(content);

        int lastEnd = 0;
        StringBuffer cleanedContent = new StringBuffer();
        // Text between matches is copied and the sections dropped; the last non-empty reply text
        // that is not the locked notice becomes replyVisibleText.
        while (replyMatcher.find()) {
            cleanedContent.append(content.substring(lastEnd, replyMatcher.start()));
            String replyText = replyMatcher.group(1).trim();
            if (!replyText.isEmpty() && !replyText.equals("【此内容需要回复后才能查看】")) {
                result.replyVisibleText = replyText;
            }
            lastEnd = replyMatcher.end();
        }
        if (lastEnd < content.length()) {
            cleanedContent.append(content.substring(lastEnd));
        }

        String contentAfterReplies = cleanedContent.toString();
        // No DOTALL here, so an image marker pair split across a line break is left in the text.
        Pattern imagePattern = Pattern.compile("［图片152364］(.*?)［图片152364］");
        Matcher imageMatcher = imagePattern.matcher(contentAfterReplies);

        int imageLastEnd = 0;
        StringBuffer textBuffer = new StringBuffer();
        while (imageMatcher.find()) {
            textBuffer.append(contentAfterReplies.substring(imageLastEnd, imageMatcher.start()));
            String imageUrl = imageMatcher.group(1).trim();
            if (!imageUrl.isEmpty()) {
                // Example: "hi", an image marker pair around "up/a.jpg", then " there" gives
                // plainText "hi there" and one URL, BASE_URL + "/up/a.jpg"; empty pairs are
                // removed but add no URL.
                if (!imageUrl.startsWith("http")) {
                    imageUrl = BASE_URL + "/" + imageUrl;
                }
                result.imageUrls.add(imageUrl);
            }
            imageLastEnd = imageMatcher.end();
        }
        if (imageLastEnd < contentAfterReplies.length()) {
            textBuffer.append(contentAfterReplies.substring(imageLastEnd));
        }

        // Trimmed so that removed sections at the start or end leave no stray spaces.
        result.plainText = textBuffer.toString().trim();
        return result;
    }

    /**
     * Red label in the card's bottom-right corner; the label shows at most 50 characters plus
     * "...", while tapping opens the full reason in a scrollable dialog.
     */
    private TextView createRejectReasonView(String rejectReason) {
        TextView reasonView = new TextView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        reasonView.setLayoutParams(params);
        String displayText = rejectReason.length() > 50 ? rejectReason.substring(0, 50) + "..." : rejectReason;
        reasonView.setText(displayText);
        reasonView.setTextColor(Color.WHITE);
        reasonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        reasonView.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        reasonView.setBackground(createRoundedBackground(Color.parseColor("#FF5252"), 8));
        reasonView.setMaxLines(2);
        reasonView.setEllipsize(TextUtils.TruncateAt.END);
        reasonView.setOnClickListener(v -> {
            showRejectReasonDialog(rejectReason);
        });
        return reasonView;
    }

    /**
     * The ScrollView lets long reasons be read in full.
     */
    private void showRejectReasonDialog(String rejectReason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("审核不通过原因");
        ScrollView scrollView = new ScrollView(this);
        TextView textView = new TextView(this);
        textView.setText(rejectReason);
        textView.setTextColor(COLOR_TEXT_PRIMARY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        textView.setLineSpacing(dpToPx(4), 1.0f);
        scrollView.addView(textView);
        builder.setView(scrollView);
        builder.setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * 60dp badge at the card's top-right; the negative margins push it 10dp past the top and right
     * edges.
     */
    private ImageView createStatusIcon(int status) {
        ImageView iconView = new ImageView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dpToPx(60), dpToPx(60)
        );
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.setMargins(0, dpToPx(-10), dpToPx(-10), 0);
        iconView.setLayoutParams(params);

        int iconResId;
        // Status 0 uses the "shenhe" drawable and any other status uses "shenhe1"; if the drawable
        // is missing, the view stays empty.
        if (status == 0) {
            iconResId = getResources().getIdentifier("shenhe", "drawable", getPackageName());
        } else {
            iconResId = getResources().getIdentifier("shenhe1", "drawable", getPackageName());
        }

        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
        }

        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iconView;
    }

    /**
     * Author row: optional round avatar, nickname with group and flag tags above a relative date,
     * and the category label on the right. "username" is needed when "nickname" is empty, as are
     * "created_at" and "category_name".
     */
    private LinearLayout createUserInfoLayout(JSONObject post) throws JSONException {
        LinearLayout userInfoLayout = new LinearLayout(this);
        userInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        userInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        userInfoLayout.setGravity(Gravity.CENTER_VERTICAL);

        // No avatar view is added when "qq" is absent or empty, so the name column starts at the
        // left edge.
        String qq = post.optString("qq", "");
        if (!qq.isEmpty()) {
            ImageView headIcon = new ImageView(this);
            LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(
                    dpToPx(36), dpToPx(36)
            );
            headParams.setMargins(0, 0, dpToPx(8), 0);
            headIcon.setLayoutParams(headParams);

            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setShape(GradientDrawable.OVAL);
            bgDrawable.setColor(COLOR_BORDER);
            headIcon.setBackground(bgDrawable);
            headIcon.setClipToOutline(true);
            headIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            loadQQAvatar(qq, headIcon);
            userInfoLayout.addView(headIcon);
        }

        LinearLayout nicknameGroupDateLayout = new LinearLayout(this);
        nicknameGroupDateLayout.setOrientation(LinearLayout.VERTICAL);
        nicknameGroupDateLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        LinearLayout nicknameGroupLayout = new LinearLayout(this);
        nicknameGroupLayout.setOrientation(LinearLayout.HORIZONTAL);
        nicknameGroupLayout.setGravity(Gravity.CENTER_VERTICAL);
        nicknameGroupLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView nicknameText = new TextView(this);
        String nickname = post.optString("nickname", "");
        // An empty or missing nickname falls back to the required "username".
        nicknameText.setText(nickname.isEmpty() ? post.getString("username") : nickname);
        nicknameText.setTextColor(COLOR_TEXT_PRIMARY);
        nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nicknameText.setTypeface(null, Typeface.BOLD);
        nicknameText.setMaxLines(1);
        nicknameText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nickParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nicknameText.setLayoutParams(nickParams);
        nicknameGroupLayout.addView(nicknameText);

        String groupName = post.optString("group_name", "");
        if (!groupName.isEmpty()) {
            TextView groupText = new TextView(this);
            groupText.setText(groupName);
            groupText.setTextColor(Color.WHITE);
            groupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            groupText.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
            int bgColor = getGroupColor(groupName);
            groupText.setBackground(createRoundedBackground(bgColor, 6));
            groupText.setMaxLines(1);
            groupText.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            groupParams.setMargins(dpToPx(6), 0, 0, 0);
            groupText.setLayoutParams(groupParams);
            nicknameGroupLayout.addView(groupText);
        }

        int isTop = post.optInt("is_top", 0);
        boolean isQuality = post.optBoolean("is_quality", false);

        // Only is_top equal to 2 adds the red tag; other values add nothing here.
        if (isTop == 2) {
            TextView topTag = createTextTag("全站置顶", COLOR_TOP);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            topParams.setMargins(dpToPx(6), 0, 0, 0);
            topTag.setLayoutParams(topParams);
            nicknameGroupLayout.addView(topTag);
        }

        if (isQuality) {
            TextView qualityTag = createTextTag("优质", COLOR_QUALITY);
            LinearLayout.LayoutParams qualityParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            qualityParams.setMargins(dpToPx(6), 0, 0, 0);
            qualityTag.setLayoutParams(qualityParams);
            nicknameGroupLayout.addView(qualityTag);
        }

        nicknameGroupDateLayout.addView(nicknameGroupLayout);

        TextView dateText = new TextView(this);
        dateText.setText(getRelativeTime(post.getString("created_at")));
        dateText.setTextColor(COLOR_TEXT_TERTIARY);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        dateText.setMaxLines(1);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dateParams.setMargins(0, dpToPx(2), 0, 0);
        dateText.setLayoutParams(dateParams);
        nicknameGroupDateLayout.addView(dateText);

        userInfoLayout.addView(nicknameGroupDateLayout);

        TextView sectionText = new TextView(this);
        sectionText.setText(post.getString("category_name"));
        sectionText.setTextColor(COLOR_PRIMARY);
        sectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sectionText.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        sectionText.setBackground(createRoundedBackground(Color.parseColor("#E3F2FD"), 12));
        sectionText.setMaxLines(1);
        sectionText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        sectionParams.setMargins(dpToPx(8), 0, 0, 0);
        sectionText.setLayoutParams(sectionParams);
        userInfoLayout.addView(sectionText);

        return userInfoLayout;
    }

    /**
     * Small white bold label on a rounded coloured background, used for the pinned and quality
     * flags.
     */
    private TextView createTextTag(String text, int bgColor) {
        TextView tag = new TextView(this);
        tag.setText(text);
        tag.setTextColor(Color.WHITE);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tag.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        tag.setBackground(createRoundedBackground(bgColor, 6));
        tag.setTypeface(null, Typeface.BOLD);
        tag.setMaxLines(1);
        return tag;
    }

    /**
     * Shows like and comment counts as non-clickable pills; both counts are required integers.
     */
    private LinearLayout createInteractionLayout(JSONObject post) throws JSONException {
        LinearLayout interactionLayout = new LinearLayout(this);
        interactionLayout.setOrientation(LinearLayout.HORIZONTAL);
        interactionLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        post.getInt("id");

        int likeCount = post.getInt("like_count");
        int commentCount = post.getInt("comment_count");

        LinearLayout likeButton = createInteractionButtonWithIcon("dz1", String.valueOf(likeCount), null);
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        likeParams.setMargins(0, 0, dpToPx(12), 0);
        likeButton.setLayoutParams(likeParams);
        interactionLayout.addView(likeButton);

        LinearLayout commentButton = createInteractionButtonWithIcon("pl", String.valueOf(commentCount), null);
        LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        commentParams.setMargins(0, 0, dpToPx(12), 0);
        commentButton.setLayoutParams(commentParams);
        interactionLayout.addView(commentButton);

        return interactionLayout;
    }

    /**
     * With a null listener the pill is made non-clickable, so taps fall through to the card and
     * open the post.
     */
    private LinearLayout createInteractionButtonWithIcon(String iconName, String count, View.OnClickListener clickListener) {
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        buttonLayout.setBackground(createRoundedBackground(COLOR_BORDER, 12));
        if (clickListener != null) {
            buttonLayout.setOnClickListener(clickListener);
        } else {
            buttonLayout.setClickable(false);
        }

        ImageView iconView = new ImageView(this);
        int iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
        } else {
            if (iconName.equals("dz1")) {
                iconView.setImageResource(android.R.drawable.btn_star_big_on);
            } else {
                iconView.setImageResource(android.R.drawable.ic_menu_edit);
            }
        }

        // The icon is attached only when the named drawable exists; otherwise the pill shows just
        // the count.
        if (iconResId != 0) {
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
            iconParams.setMargins(0, 0, dpToPx(6), 0);
            iconView.setLayoutParams(iconParams);
            buttonLayout.addView(iconView);
        }

        TextView countText = new TextView(this);
        countText.setText(count);
        countText.setTextColor(COLOR_TEXT_SECONDARY);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        buttonLayout.addView(countText);

        return buttonLayout;
    }

    /**
     * Fixed colours for four known group names; any other name, including unknown groups, gets
     * grey.
     */
    private int getGroupColor(String groupName) {
        switch (groupName) {
            case "管理员":
                return Color.parseColor("#FF5722");
            case "版主":
                return Color.parseColor("#2196F3");
            case "普通用户":
                return Color.parseColor("#4CAF50");
            case "VIP用户":
                return Color.parseColor("#9C27B0");
            default:
                return Color.parseColor("#757575");
        }
    }

    /**
     * The avatar URL is built from the post's "qq" value with a size of 100; on failure the grey
     * oval background stays visible.
     */
    private void loadQQAvatar(String qq, ImageView avatarImageView) {
        String avatarUrl = "https://q1.qlogo.cn/g?b=qq&nk=" + qq + "&s=100";
        imageCache.loadUserAvatar(avatarUrl, new ImageCacheUtil.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                runOnUiThread(() -> {
                    if (bitmap != null && avatarImageView != null) {
                        avatarImageView.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onImageLoadFailed() {
            }
        });
    }

    /**
     * Success sets the bitmap on the UI thread; failure shows a platform gallery icon, centred
     * instead of cropped so it is not cut off.
     */
    private void loadPostContentImage(String imageUrl, ImageView imageView) {
        if (imageCache == null) return;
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

    /**
     * Full-width panel 200dp tall used during a fresh load; it clears the list first.
     */
    private void showLoading(String message) {
        postsContainer.removeAllViews();
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)
        ));
        TextView loadingText = new TextView(this);
        loadingText.setText(message);
        loadingText.setTextColor(COLOR_TEXT_PRIMARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(textParams);
        loadingLayout.addView(loadingText);
        postsContainer.addView(loadingLayout);
    }

    /**
     * Text depends on both who is viewed and which list type; a null nickname uses the generic
     * label.
     */
    private void showEmptyContent() {
        postsContainer.removeAllViews();
        LinearLayout emptyLayout = new LinearLayout(this);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        emptyLayout.setGravity(Gravity.CENTER);
        emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)
        ));
        TextView emptyText = new TextView(this);
        String message = "";
        if (isViewingOtherUser) {
            String userName = targetUsername != null ? targetUsername : "该用户";
            message = "提示:" + userName +
                    (currentPageType.equals("my_posts") ? "还没有发布过帖子" : "还没有点赞过任何帖子");
        } else {
            message = currentPageType.equals("my_posts") ? "提示:您还没有发布过帖子" : "提示:您还没有点赞过任何帖子";
        }
        emptyText.setText(message);
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.setMargins(0, dpToPx(16), 0, 0);
        emptyText.setLayoutParams(textParams);
        emptyLayout.addView(emptyText);
        postsContainer.addView(emptyLayout);
    }

    /**
     * Replaces the list with a message and a retry button; used for first-page failures and for
     * parse errors at any page.
     */
    private void showErrorContent(String message) {
        postsContainer.removeAllViews();
        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)
        ));
        TextView errorText = new TextView(this);
        errorText.setText("提示:" + message);
        errorText.setTextColor(COLOR_ERROR);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        errorText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        errorLayout.addView(errorText);
        TextView retryButton = new TextView(this);
        retryButton.setText("提示:重试");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        retryButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
        // Retry restarts from page 1 with all paging flags reset.
        retryButton.setOnClickListener(v -> {
            refreshContent();
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.setMargins(0, dpToPx(16), 0, 0);
        retryButton.setLayoutParams(buttonParams);
        errorLayout.addView(retryButton);
        postsContainer.addView(errorLayout);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in device time and returns a coarse age; any parse failure
     * returns the raw string.
     */
    private String getRelativeTime(String timeStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(timeStr);
            Date now = new Date();
            // Example: 5,400,000 ms (90 minutes) gives "1小时前" because toHours truncates; 3 days
            // gives "3天前"; 8 days shows the month and day.
            long diff = now.getTime() - date.getTime();
            if (diff < 60000) return "刚刚";
            else if (diff < 3600000) return TimeUnit.MILLISECONDS.toMinutes(diff) + "分钟前";
            else if (diff < 86400000) return TimeUnit.MILLISECONDS.toHours(diff) + "小时前";
            else if (diff < 604800000) return TimeUnit.MILLISECONDS.toDays(diff) + "天前";
            else return new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(date);
        } catch (Exception e) {
            return timeStr;
        }
    }

    /**
     * The radius is in dp and converted here, so callers pass 12 for 12dp.
     */
    private GradientDrawable createRoundedBackground(int color, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(cornerRadius));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Uses the screen density; the cast truncates, so 16dp at density 2.625 gives 42 pixels.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the detail screen, including a cancel, reloads the list from page 1,
        // which clears it and shows the loading panel again.
        if (requestCode == 1001) {
            // 帖子详情页返回时刷新帖子列表
            refreshContent();
        }
    }

    /**
     * Defaults make the empty-content case safe: empty text, no images, permission true.
     */
    private static class ContentParseResult {
        String plainText = "";
        List<String> imageUrls = new ArrayList<>();
        String replyVisibleText = "";
        boolean hasReplyPermission = true;
    }

    /**
     * Neither starter sets user_id, so both open the signed-in user's own list.
     */
    public static void startMyPosts(Context context) {
        Intent intent = new Intent(context, Wdtz.class);
        intent.putExtra("type", "my_posts");
        context.startActivity(intent);
    }

    public static void startLikedPosts(Context context) {
        Intent intent = new Intent(context, Wdtz.class);
        intent.putExtra("type", "liked_posts");
        context.startActivity(intent);
    }

    /**
     * "type" is passed through unchanged; any value other than "my_posts" gives the liked list.
     */
    public static void startUserPosts(Context context, int userId, String nickname, String type) {
        Intent intent = new Intent(context, Wdtz.class);
        intent.putExtra("type", type);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_nickname", nickname);
        context.startActivity(intent);
    }
}
