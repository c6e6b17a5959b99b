/*
 * Builds a keyword search screen for forum posts entirely in code: a header with a back arrow and
 * search box, a row of saved search-history tags, and a list of post cards below them. Searches
 * can start from the keyboard action, the search icon, a history tag or an incoming intent. Each
 * one goes through searchPosts, which fetches one page of JSON on a new thread and hands the
 * parsed posts back to the UI thread to build cards. The scroll listener, the load-more button and
 * the worker callbacks share the paging fields, and searchGeneration lets a new first-page search
 * discard replies from older ones. History is kept as a string set in SharedPreferences and
 * re-read each time the tag row is shown.
 */
package talmeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sousuo extends AppCompatActivity {

    private static final String BASE_URL = "https://bbs.forum.example";
    /**
     * Request URLs are built by concatenating query parameters onto this endpoint, which already
     * carries its first parameter, so each later parameter is joined with '&'.
     */
    private static final String API_SEARCH_POSTS = BASE_URL + "/api.php?action=search_posts";
    /**
     * Name of the SharedPreferences file; the history itself is stored under the key "history" as
     * a string set.
     */
    private static final String SEARCH_HISTORY_PREF = "search_history";

    /**
     * These are drawable resource names, not paths; loadLocalImage resolves each one with
     * getIdentifier at runtime, so a renamed drawable is not caught at compile time.
     */
    private static final String BACK_ICON = "fh";
    private static final String SEARCH_ICON = "sss";
    private static final String LIKE_ICON = "dz1";
    private static final String COMMENT_ICON = "pl";

    /**
     * Upper bound on stored history keywords, enforced in saveSearchHistory by trimming to this
     * many entries including the newest one.
     */
    private static final int MAX_SEARCH_HISTORY = 15;
    /**
     * Colors are parsed once when the class loads and shared by every view built here.
     */
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_POSTS_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_CARD_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    private static final int COLOR_TAG_BACKGROUND = Color.parseColor("#F0F0F0");
    private static final int COLOR_TAG_TEXT = Color.parseColor("#666666");

    // 5秒搜索间隔
    private static final long SEARCH_INTERVAL = 5000; // 5秒

    /**
     * Vertical stack of the header row and the content scroll view, placed inside a FrameLayout
     * root.
     */
    private LinearLayout mainLayout;
    private LinearLayout contentLayout;
    /**
     * The single scroll container whose position drives page loading in setupScrollListener.
     */
    private ScrollView contentScrollView;
    /**
     * Holds only post cards, the empty or error panel, and at most one load-more TextView;
     * removeLoadMoreButton relies on the button being the only TextView child.
     */
    private LinearLayout postsContainer;

    /**
     * Wraps the history title row and the tag scroll view; it is set to GONE while results are
     * shown.
     */
    private LinearLayout searchHistoryLayout;
    private HorizontalScrollView historyScrollView;
    /**
     * Rebuilt from scratch by loadSearchHistory each time, so it never keeps stale tags.
     */
    private LinearLayout historyTagsContainer;
    private EditText searchInput;
    /**
     * Obtained from ImageCacheUtil.getInstance in onCreate; loadPostContentImage returns early
     * when it is null.
     */
    private ImageCacheUtil imageCache;
    private ImageView backButton;
    private ImageView searchIcon;

    /**
     * Keyword of the active search; paging, retry and the scroll trigger all reuse it, and an
     * empty value makes loadMorePosts do nothing.
     */
    private String currentSearchKeyword = "";
    /**
     * Zero means no category filter; only positive values are appended to the request as
     * category_id.
     */
    private int currentCategoryId = 0;
    /**
     * Last page requested rather than last page received; loadMorePosts asks for currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * True while a page after the first is in flight; it blocks duplicate scroll-triggered loads
     * and is cleared on every outcome of the current search.
     */
    private boolean isLoadingMore = false;
    /**
     * Set from the size of the last page: a full page of 10 means more may exist.
     */
    private boolean hasMoreResults = true;
    /**
     * Incremented on each page-1 search; worker callbacks compare their captured copy against it
     * and drop results from a search that has since been replaced.
     */
    private int searchGeneration = 0;
    /**
     * Posts received by the worker thread are appended on the UI thread; the list is cleared on
     * each new search.
     */
    private List<JSONObject> searchResults = new ArrayList<>();

    // 搜索间隔控制
    private long lastSearchTime = 0; // 上一次搜索的时间戳
    private boolean isSearchCooldown = false;
    private Handler searchHandler = new Handler();

    // 是否显示搜索记录
    private boolean showHistory = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageCache = ImageCacheUtil.getInstance();

        // The views must exist before the intent is read, because the keyword branch writes to
        // searchInput and updateHistoryVisibility touches searchHistoryLayout.
        createSearchUI();

        // 处理从其他页面传入的搜索参数
        if (!TextUtils.isEmpty(getIntent().getStringExtra("search_keyword"))) {
            // A keyword passed in from another screen fills the box and hides history. Unlike
            // performSearch, this path neither saves the keyword to history nor sets
            // lastSearchTime, so the first manual search after entry is not throttled.
            currentSearchKeyword = getIntent().getStringExtra("search_keyword");
            if (searchInput != null) {
                searchInput.setText(currentSearchKeyword);
            }
            showHistory = false;
            updateHistoryVisibility();
        }

        // Read after the keyword but before the first request, so the initial searchPosts call
        // already carries the category filter.
        if (getIntent().hasExtra("category_id")) {
            currentCategoryId = getIntent().getIntExtra("category_id", 0);
        }

        // With no keyword the screen starts on the history tags; updateHistoryVisibility is not
        // needed here because showHistory starts true and the history layout starts visible.
        if (!currentSearchKeyword.isEmpty()) {
            searchPosts(currentSearchKeyword, 1);
        } else {
            // 显示搜索记录
            loadSearchHistory();
        }
    }

    /**
     * Installs root, mainLayout, header and content scroll view, then attaches the scroll
     * listener; the listener must come after createContentArea because it reads contentScrollView.
     */
    private void createSearchUI() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);

        mainLayout.addView(createHeaderLayout());
        // createContentArea already assigns contentScrollView itself, so this assignment stores
        // the same instance.
        contentScrollView = createContentArea();
        mainLayout.addView(contentScrollView);

        rootLayout.addView(mainLayout);
        setContentView(rootLayout);

        setupScrollListener();
    }

    /**
     * Returns a 60 dp row holding the back arrow and a rounded search box; the box's weight of 1
     * takes all the width that the 24 dp arrow and its margin leave.
     */
    private LinearLayout createHeaderLayout() {
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(Color.TRANSPARENT);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(60)
        ));
        headerLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        backButton = new ImageView(this);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        backButton.setLayoutParams(backParams);
        loadLocalImage(BACK_ICON, backButton);
        // The back arrow defers to onBackPressed, so it behaves like the system back key.
        backButton.setOnClickListener(v -> onBackPressed());
        headerLayout.addView(backButton);

        LinearLayout searchContainer = new LinearLayout(this);
        searchContainer.setOrientation(LinearLayout.HORIZONTAL);
        searchContainer.setBackground(createRoundedBackground(COLOR_BORDER, 20));
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                0, dpToPx(36), 1
        );
        containerParams.setMargins(dpToPx(16), 0, 0, 0);
        searchContainer.setLayoutParams(containerParams);
        searchContainer.setPadding(dpToPx(12), 0, 0, 0);
        searchContainer.setGravity(Gravity.CENTER_VERTICAL);

        searchInput = new EditText(this);
        searchInput.setHint("输入关键词搜索帖子...");
        searchInput.setTextColor(COLOR_TEXT_PRIMARY);
        searchInput.setHintTextColor(COLOR_TEXT_TERTIARY);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchInput.setSingleLine(true);
        searchInput.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1
        );
        editParams.setMargins(0, 0, 0, 0);
        searchInput.setLayoutParams(editParams);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts both the keyboard's search action and a hardware Enter key-down.
                // Returning true consumes the event, and the keyboard is hidden even when
                // performSearch refuses the search because of the cooldown.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN)) {
                    performSearch();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // 当输入框为空时显示搜索记录
                if (s.toString().trim().isEmpty()) {
                    // Only emptying the box reacts here: history reappears above the current
                    // results, which stay in postsContainer. Typing new text does not hide history
                    // until a search runs.
                    showHistory = true;
                    updateHistoryVisibility();
                }
            }
        });

        searchContainer.addView(searchInput);

        searchIcon = new ImageView(this);
        searchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams searchIconParams = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        searchIconParams.setMargins(dpToPx(8), 0, dpToPx(12), 0);
        searchIcon.setLayoutParams(searchIconParams);
        loadLocalImage(SEARCH_ICON, searchIcon);
        // Same path as the keyboard action, so both are subject to the same empty-keyword and
        // cooldown checks.
        searchIcon.setOnClickListener(v -> {
            performSearch();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        });
        searchContainer.addView(searchIcon);

        headerLayout.addView(searchContainer);
        return headerLayout;
    }

    /**
     * Throttles user-started searches to one per SEARCH_INTERVAL, measured from the last accepted
     * search. For example, a second search 1800 ms after the first gives (5000 − 1800) / 1000 = 3
     * with integer division, so the toast says 3 seconds while 3.2 remain. A refused or empty
     * search changes no state.
     */
    private void performSearch() {
        String keyword = searchInput.getText().toString().trim();
        if (!keyword.isEmpty()) {
            // 检查搜索间隔
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastSearchTime < SEARCH_INTERVAL) {
                long remainingTime = (SEARCH_INTERVAL - (currentTime - lastSearchTime)) / 1000;
                showToast("请等待 " + remainingTime + " 秒后再次搜索");
                return;
            }

            // The new keyword becomes the one that paging, the scroll trigger and retry reuse.
            currentSearchKeyword = keyword;
            currentPage = 1;
            searchResults.clear();

            // 保存搜索记录
            saveSearchHistory(keyword);

            // 隐藏搜索记录，显示搜索结果
            showHistory = false;
            updateHistoryVisibility();

            // 更新上次搜索时间
            lastSearchTime = currentTime;

            searchPosts(keyword, 1);
        } else {
            showToast("请输入搜索关键词");
        }
    }

    /**
     * The content column holds the history block on top, then a wrapper with top-only rounded
     * corners around postsContainer. The ScrollView gets exactly this one child, which the scroll
     * listener depends on.
     */
    private ScrollView createContentArea() {
        contentScrollView = new ScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        contentScrollView.setLayoutParams(scrollParams);
        contentScrollView.setBackgroundColor(COLOR_BACKGROUND);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(8), dpToPx(16), dpToPx(8), dpToPx(16));
        contentLayout.setBackgroundColor(COLOR_BACKGROUND);

        // 创建搜索记录布局（放在顶部）
        createSearchHistoryLayout();
        contentLayout.addView(searchHistoryLayout);

        // 创建搜索结果容器（包装布局）
        LinearLayout postsContainerWrapper = new LinearLayout(this);
        postsContainerWrapper.setOrientation(LinearLayout.VERTICAL);
        postsContainerWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // 设置圆角背景
        GradientDrawable postsBackground = new GradientDrawable();
        postsBackground.setColor(COLOR_POSTS_BACKGROUND);
        float cornerRadius = dpToPx(12);
        // setCornerRadii takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left in that order, so only the two top corners are rounded.
        postsBackground.setCornerRadii(new float[]{
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                0, 0, 0, 0
        });
        postsContainerWrapper.setBackground(postsBackground);
        postsContainerWrapper.setPadding(0, dpToPx(4), 0, 0);

        // 创建实际的搜索结果容器
        postsContainer = new LinearLayout(this);
        postsContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        postsContainer.setLayoutParams(containerParams);
        postsContainer.setBackgroundColor(Color.TRANSPARENT);

        postsContainerWrapper.addView(postsContainer);
        contentLayout.addView(postsContainerWrapper);
        contentScrollView.addView(contentLayout);

        return contentScrollView;
    }

    /**
     * Builds the title row with its clear button and a horizontally scrolling single row for tags;
     * loadSearchHistory fills the tags later.
     */
    private void createSearchHistoryLayout() {
        searchHistoryLayout = new LinearLayout(this);
        searchHistoryLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        historyParams.setMargins(0, 0, 0, dpToPx(16));
        searchHistoryLayout.setLayoutParams(historyParams);
        searchHistoryLayout.setBackgroundColor(Color.TRANSPARENT);

        // 标题行
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText("搜索记录");
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        );
        titleText.setLayoutParams(titleParams);
        headerLayout.addView(titleText);

        // 清空按钮
        TextView clearButton = new TextView(this);
        clearButton.setText("清空");
        clearButton.setTextColor(COLOR_TEXT_SECONDARY);
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        clearButton.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        clearButton.setBackground(createRoundedBackground(COLOR_BORDER, 8));
        // Clearing asks for no confirmation and takes effect in preferences at once.
        clearButton.setOnClickListener(v -> clearSearchHistory());
        headerLayout.addView(clearButton);

        searchHistoryLayout.addView(headerLayout);

        // 历史记录标签容器
        historyScrollView = new HorizontalScrollView(this);
        historyScrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        historyScrollView.setHorizontalScrollBarEnabled(false);
        historyScrollView.setPadding(dpToPx(8), 0, dpToPx(8), 0);

        historyTagsContainer = new LinearLayout(this);
        historyTagsContainer.setOrientation(LinearLayout.HORIZONTAL);
        historyTagsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        historyTagsContainer.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        historyScrollView.addView(historyTagsContainer);
        searchHistoryLayout.addView(historyScrollView);
    }

    /**
     * Showing history always reloads it from preferences, so a keyword added by saveSearchHistory
     * appears the next time the row is shown.
     */
    private void updateHistoryVisibility() {
        if (showHistory) {
            searchHistoryLayout.setVisibility(View.VISIBLE);
            loadSearchHistory();
        } else {
            searchHistoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the stored set into a list and adds tags from its last element to its first. A
     * HashSet keeps no insertion order, so tag order is the reverse of whatever order the set
     * iterates in.
     */
    private void loadSearchHistory() {
        SharedPreferences prefs = getSharedPreferences(SEARCH_HISTORY_PREF, MODE_PRIVATE);
        Set<String> historySet = prefs.getStringSet("history", new HashSet<>());
        List<String> historyList = new ArrayList<>(historySet);

        // Old tags are removed first, so repeated calls never duplicate them.
        historyTagsContainer.removeAllViews();

        // This branch is also reached after clearSearchHistory removes the key, because
        // getStringSet then returns the empty default set.
        if (historyList.isEmpty()) {
            TextView emptyText = new TextView(this);
            emptyText.setText("暂无搜索记录");
            emptyText.setTextColor(COLOR_TEXT_TERTIARY);
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
            emptyText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            historyTagsContainer.addView(emptyText);
            return;
        }

        for (int i = historyList.size() - 1; i >= 0; i--) {
            String keyword = historyList.get(i);
            TextView tagView = createHistoryTag(keyword);
            historyTagsContainer.addView(tagView);
        }

        // 添加填充空间
        View fillView = new View(this);
        fillView.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        ));
        historyTagsContainer.addView(fillView);
    }

    /**
     * Labels longer than 12 characters are cut: a 20-character keyword shows its first 12 plus
     * "...", 15 characters in all. A tap searches for the full keyword and a long press deletes
     * it, not the shortened label.
     */
    private TextView createHistoryTag(String keyword) {
        TextView tagView = new TextView(this);
        String displayText = keyword.length() > 12 ? keyword.substring(0, 12) + "..." : keyword;
        tagView.setText(displayText);
        tagView.setTextColor(COLOR_TAG_TEXT);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tagView.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        tagView.setBackground(createRoundedBackground(COLOR_TAG_BACKGROUND, 16));
        tagView.setMaxLines(1);
        tagView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, dpToPx(8), 0);
        tagView.setLayoutParams(params);

        // Tapping puts the keyword in the box and calls performSearch, so it is still subject to
        // the 5-second cooldown and passes through saveSearchHistory again.
        tagView.setOnClickListener(v -> {
            searchInput.setText(keyword);
            performSearch();
        });

        // A long press removes the keyword from preferences, then redraws the row; returning true
        // consumes the long press so the tap listener does not also fire.
        tagView.setOnLongClickListener(v -> {
            removeSearchHistory(keyword);
            loadSearchHistory();
            showToast("已删除: " + keyword);
            return true;
        });

        return tagView;
    }

    /**
     * Writes back a new set built from a copy, since the set returned by getStringSet must not be
     * modified in place. A repeated keyword is removed and re-added, so it is never counted twice.
     * Trace with 15 stored keywords and a new one: newSet reaches 16, so it is rebuilt from the
     * first 14 entries of existingSet's iteration order plus the keyword, giving 15. If the
     * keyword was already stored, existingSet drops to 14, newSet stays at 15 and no trimming
     * happens.
     */
    private void saveSearchHistory(String keyword) {
        SharedPreferences prefs = getSharedPreferences(SEARCH_HISTORY_PREF, MODE_PRIVATE);
        Set<String> existingSet = new HashSet<>(prefs.getStringSet("history", new HashSet<>()));

        // 移除旧记录中的相同关键词
        existingSet.remove(keyword);

        Set<String> newSet = new HashSet<>();
        newSet.add(keyword);

        // 添加旧记录
        newSet.addAll(existingSet);

        // 限制最大记录数
        if (newSet.size() > MAX_SEARCH_HISTORY) {
            // The slice comes from existingSet, which no longer contains the keyword, so the
            // keyword is added back exactly once.
            List<String> limitedList = new ArrayList<>(existingSet);
            newSet = new HashSet<>(limitedList.subList(0, MAX_SEARCH_HISTORY - 1));
            newSet.add(keyword);
        }

        prefs.edit().putStringSet("history", newSet).apply();
    }

    /**
     * Removing a keyword that is not stored rewrites a set with the same contents.
     */
    private void removeSearchHistory(String keyword) {
        SharedPreferences prefs = getSharedPreferences(SEARCH_HISTORY_PREF, MODE_PRIVATE);
        Set<String> existingSet = new HashSet<>(prefs.getStringSet("history", new HashSet<>()));
        existingSet.remove(keyword);
        // apply() updates the in-memory preferences before writing to disk, so the
        // loadSearchHistory call that follows in the long-press handler already sees the removal.
        prefs.edit().putStringSet("history", existingSet).apply();
    }

    /**
     * Deletes the whole key rather than writing an empty set; loadSearchHistory then falls back to
     * its empty default and shows the placeholder.
     */
    private void clearSearchHistory() {
        SharedPreferences prefs = getSharedPreferences(SEARCH_HISTORY_PREF, MODE_PRIVATE);
        prefs.edit().remove("history").apply();
        loadSearchHistory();
        showToast("搜索记录已清空");
    }

    /**
     * Starts the next page once the bottom of the scrolled content comes within 100 dp of the
     * viewport bottom. diff is the content bottom minus (viewport height + scroll offset). With a
     * 3000 px content bottom, an 1800 px viewport and scrollY 1050, diff is 150 px; on a density-2
     * screen that is under dpToPx(100) = 200, so loading starts.
     */
    private void setupScrollListener() {
        if (contentScrollView != null) {
            contentScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                // A cheap first filter only; loadMorePosts repeats this check along with the
                // keyword and hasMoreResults checks, so scroll events before any search or after
                // the last page do nothing.
                if (!isLoadingMore) {
                    // getChildAt(getChildCount() - 1) is contentLayout, the scroll view's only
                    // child.
                    View contentView = contentScrollView.getChildAt(contentScrollView.getChildCount() - 1);
                    int diff = contentView.getBottom() - (contentScrollView.getHeight() + contentScrollView.getScrollY());

                    if (diff <= dpToPx(100)) {
                        loadMorePosts();
                    }
                }
            });
        }
    }

    /**
     * Page 1 always starts fresh and ignores isLoadingMore. Later pages are dropped while one is
     * in flight. Every outcome of the current search's worker thread clears isLoadingMore on the
     * UI thread, so a failed page does not block further loads.
     */
    private void searchPosts(String keyword, int page) {
        if (page == 1) {
            // 清空搜索结果容器
            postsContainer.removeAllViews();
            searchResults.clear();
            // Bumping the generation makes a page still loading for an older search drop its
            // result when it arrives. Resetting isLoadingMore lets this search page again even if
            // an older page never returned.
            searchGeneration++;
            isLoadingMore = false;
            hasMoreResults = true;
        } else if (isLoadingMore) {
            return;
        } else {
            isLoadingMore = true;
        }

        // Set when the request starts, so the next loadMorePosts computes its page from what was
        // requested.
        currentPage = page;
        // Captured as a final local so the lambdas below can compare it with the field when they
        // run on the UI thread.
        final int generation = searchGeneration;

        // Network work runs on a plain new thread; every view and state change it makes is posted
        // back with runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The keyword is URL-encoded as UTF-8, while page and the fixed limit of 10 go in
                // as plain numbers. The limit must match the >= 10 checks that decide whether more
                // pages exist.
                String apiUrl = API_SEARCH_POSTS + "&keyword=" + URLEncoder.encode(keyword, "UTF-8")
                        + "&page=" + page + "&limit=10";

                if (currentCategoryId > 0) {
                    apiUrl += "&category_id=" + currentCategoryId;
                }

                URL url = new URL(apiUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // 15-second connect and read timeouts; a timeout throws into the outer catch and
                // shows the generic failure message.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream, "UTF-8")
                    );

                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a multi-line body is joined into one line
                    // before parsing, which JSON does not need.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String jsonStr = response.toString().trim();

                    try {
                        JSONObject jsonResponse = new JSONObject(jsonStr);

                        // Success needs a "success" field that is true; a missing field takes the
                        // else branch and shows the server's message or a default. A missing data
                        // or posts field throws JSONException into the catch below.
                        if (jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
                            JSONObject dataObj = jsonResponse.getJSONObject("data");
                            JSONArray postsArray = dataObj.getJSONArray("posts");

                            // 保存搜索结果
                            List<JSONObject> pagePosts = new ArrayList<>();
                            for (int i = 0; i < postsArray.length(); i++) {
                                pagePosts.add(postsArray.getJSONObject(i));
                            }

                            runOnUiThread(() -> {
                                // A stale callback returns before touching isLoadingMore, because
                                // the newer search already reset it when it started.
                                if (generation != searchGeneration) return;
                                searchResults.addAll(pagePosts);
                                // Example: a page of 7 posts sets this false and stops the scroll
                                // trigger; exactly 10 keeps it true, so one more request may come
                                // back empty.
                                hasMoreResults = postsArray.length() >= 10;
                                // For later pages isLoadingMore is still true while
                                // updateUIWithPosts runs, which keeps it from adding a load-more
                                // button after an appended page; the flag is cleared only
                                // afterwards.
                                updateUIWithPosts(postsArray, page > 1);
                                isLoadingMore = false;
                            });
                        } else {
                            String errorMsg = jsonResponse.optString("message", "搜索失败");
                            runOnUiThread(() -> {
                                if (generation != searchGeneration) return;
                                showErrorContent("搜索错误: " + errorMsg);
                                isLoadingMore = false;
                            });
                        }

                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            if (generation != searchGeneration) return;
                            showErrorContent("数据解析错误");
                            isLoadingMore = false;
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        if (generation != searchGeneration) return;
                        showErrorContent("HTTP错误: " + responseCode);
                        isLoadingMore = false;
                    });
                }

            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != searchGeneration) return;
                    showErrorContent("搜索失败");
                    isLoadingMore = false;
                });
            } finally {
                // The connection is released whatever the outcome.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Shared by the scroll listener and the load-more button; it requests nothing unless a keyword
     * exists, no page is in flight and the last page was full.
     */
    private void loadMorePosts() {
        if (!currentSearchKeyword.isEmpty() && !isLoadingMore && hasMoreResults) {
            searchPosts(currentSearchKeyword, currentPage + 1);
        }
    }

    /**
     * Replaces the list for page 1 and appends for later pages. An empty first page shows the
     * not-found panel; an empty later page only shows a toast and leaves the list, including any
     * load-more button, as it was. A card that throws JSONException makes showErrorContent clear
     * the container and show an error panel instead.
     */
    private void updateUIWithPosts(JSONArray posts, boolean isAppend) {
        try {
            if (!isAppend) {
                postsContainer.removeAllViews();
            }

            if (posts.length() == 0) {
                if (!isAppend) {
                    showEmptyContent();
                } else {
                    showToast("没有更多内容了");
                }
                return;
            }

            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                LinearLayout postItem = createPostItemFromJson(post);
                postsContainer.addView(postItem);
            }

            // The old button is removed after the new cards are added; on an append it sat between
            // the previous and the new cards, and this takes it out from there.
            removeLoadMoreButton();

            // Only a full page can add the button, and on appended pages isLoadingMore is still
            // true here, so the button follows a full first page only.
            if (posts.length() >= 10 && !isLoadingMore) {
                addLoadMoreButton();
            }

        } catch (JSONException e) {
            showErrorContent("帖子数据解析错误");
        }
    }

    /**
     * Builds one card: the user row, an optional title, cleaned preview text, up to three
     * thumbnails and the like and comment counters. Fields read with getString or getInt (content,
     * created_at, category_name, like_count, comment_count, and username when nickname is empty)
     * must be present, or the JSONException ends the page render.
     */
    private LinearLayout createPostItemFromJson(JSONObject post) throws JSONException {
        LinearLayout postLayout = new LinearLayout(this);
        postLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams postParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        postParams.setMargins(dpToPx(4), 0, dpToPx(4), dpToPx(12));
        postLayout.setLayoutParams(postParams);
        postLayout.setBackgroundColor(COLOR_CARD_BACKGROUND);
        postLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        postLayout.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout userInfoLayout = createUserInfoLayout(post);
        contentLayout.addView(userInfoLayout);

        // A missing, JSON-null or empty title adds no view, so untitled posts go straight from the
        // user row to the preview.
        if (post.has("title") && !post.isNull("title") && !post.getString("title").isEmpty()) {
            TextView titleView = new TextView(this);
            titleView.setText(post.getString("title"));
            titleView.setTextColor(COLOR_TEXT_PRIMARY);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            titleParams.setMargins(0, dpToPx(8), 0, dpToPx(8));
            titleView.setLayoutParams(titleParams);
            contentLayout.addView(titleView);
        }

        TextView contentView = new TextView(this);

        String content = post.getString("content");

        // Reply-gated blocks are replaced before img tags are stripped, then the text is cut to
        // 100 characters. A 150-character result becomes its first 100 plus "...", 103 in all, and
        // maxLines 3 may shorten it further on screen.
        content = removeReplyContent(content);
        content = removeImageTags(content);

        if (content.length() > 100) {
            content = content.substring(0, 100) + "...";
        }

        contentView.setText(content);
        contentView.setTextColor(COLOR_TEXT_SECONDARY);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentView.setLineSpacing(dpToPx(4), 1.0f);
        contentView.setMaxLines(3);
        contentView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.setMargins(0, 0, 0, dpToPx(12));
        contentView.setLayoutParams(contentParams);
        contentLayout.addView(contentView);

        List<String> imageUrls = new ArrayList<>();

        // images is read as a string and parsed again as a JSON array of objects with image_url. A
        // malformed string or a non-object element is logged and stops the loop, keeping any URLs
        // gathered before it.
        if (post.has("images") && !post.isNull("images")) {
            String imagesJson = post.getString("images");
            if (!imagesJson.isEmpty()) {
                try {
                    JSONArray imagesArray = new JSONArray(imagesJson);

                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject imgObj = imagesArray.getJSONObject(i);
                        if (imgObj.has("image_url")) {
                            String imageUrl = imgObj.getString("image_url");
                            if (!imageUrl.isEmpty()) {
                                imageUrls.add(imageUrl);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The fallback reads the raw content again, because the local content already had its img
        // tags removed above.
        if (imageUrls.isEmpty()) {
            imageUrls = extractImageUrlsFromContent(post.getString("content"));
        }

        if (!imageUrls.isEmpty()) {
            LinearLayout imagesLayout = createPostImagesLayout(imageUrls);
            if (imagesLayout != null) {
                contentLayout.addView(imagesLayout);
            }
        }

        LinearLayout interactionLayout = createInteractionLayout(post);
        contentLayout.addView(interactionLayout);

        postLayout.addView(contentLayout);

        // The id is read only on tap, so a post without a usable id still renders and the tap just
        // logs the exception instead of calling Tiezi.startPostDetail.
        postLayout.setOnClickListener(v -> {
            try {
                int postId = post.getInt("id");
                Tiezi.startPostDetail(this, postId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        return postLayout;
    }

    // 隐藏需要回复后才能查看的内容
    private String removeReplyContent(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // The non-greedy .*? with DOTALL matches from one marker to the nearest following
        // identical marker, even across line breaks, so two gated blocks in one post are replaced
        // separately rather than as one span. Every match becomes the same fixed notice, and the
        // result is trimmed.
        String replyPattern = "\uFF3B\u56DE\u590D" + 152364 + "\uFF3D.*?\uFF3B\u56DE\u590D" + 152364 + "\uFF3D";
        Pattern pattern = Pattern.compile(replyPattern, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);

        String result = matcher.replaceAll("\u3010\u6B64\u5185\u5BB9\u9700\u8981\u56DE\u590D\u540E\u624D\u80FD\u67E5\u770B\u3011");

        return result.trim();
    }

    private String removeImageTags(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        // [^>]* stops at the first >, so each tag is removed on its own and the text around it
        // stays; matching ignores case, so <IMG ...> is removed as well.
        String imagePattern = "<img[^>]*>";
        Pattern pattern = Pattern.compile(imagePattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);

        return matcher.replaceAll("").trim();
    }

    private List<String> extractImageUrlsFromContent(String content) {
        List<String> imageUrls = new ArrayList<>();

        if (content == null || content.isEmpty()) {
            return imageUrls;
        }

        // Captures the src value of each img tag quoted with ' or ", ending at the first quote of
        // either kind. For example, <img class="a" src='x.png'> yields x.png. Tags without a
        // quoted src add nothing, and the list keeps document order.
        String pattern = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(content);

        while (m.find()) {
            String imageUrl = m.group(1);
            if (imageUrl != null && !imageUrl.isEmpty()) {
                imageUrls.add(imageUrl);
            }
        }

        return imageUrls;
    }

    /**
     * Returns null for no URLs, which the caller checks. Otherwise it builds one row of at most
     * three thumbnails, while each thumbnail still receives the full list.
     */
    private LinearLayout createPostImagesLayout(List<String> imageUrls) {
        if (imageUrls == null || imageUrls.isEmpty()) {
            return null;
        }

        LinearLayout imagesLayout = new LinearLayout(this);
        imagesLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams imagesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imagesParams.setMargins(0, dpToPx(8), 0, dpToPx(12));
        imagesLayout.setLayoutParams(imagesParams);

        LinearLayout imagesRow = new LinearLayout(this);
        imagesRow.setOrientation(LinearLayout.HORIZONTAL);
        imagesRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        int maxImages = Math.min(imageUrls.size(), 3);

        for (int i = 0; i < maxImages; i++) {
            // index is the position in the full list, so tapping the third thumbnail opens the
            // viewer at index 2 even when the post has five images.
            ImageView imageView = createImageThumbnail(imageUrls.get(i), i, imageUrls);
            imagesRow.addView(imageView);
        }

        imagesLayout.addView(imagesRow);

        return imagesLayout;
    }

    /**
     * A fixed 80 dp square with a rounded light background; setClipToOutline makes that rounded
     * shape clip the center-cropped bitmap.
     */
    private ImageView createImageThumbnail(String imageUrl, int index, List<String> allImages) {
        ImageView imageView = new ImageView(this);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                dpToPx(80), dpToPx(80)
        );
        imageParams.setMargins(0, 0, dpToPx(8), 0);
        imageView.setLayoutParams(imageParams);

        GradientDrawable imageBackground = new GradientDrawable();
        imageBackground.setShape(GradientDrawable.RECTANGLE);
        imageBackground.setCornerRadius(dpToPx(8));
        imageBackground.setColor(Color.parseColor("#F5F5F5"));
        imageView.setBackground(imageBackground);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClipToOutline(true);

        loadPostContentImage(imageUrl, imageView);

        imageView.setOnClickListener(v -> {
            // The viewer gets a copy of the full URL list and the start index under the extras
            // image_urls and current_index.
            Intent intent = new Intent(this, Tupian.class);
            ArrayList<String> imageList = new ArrayList<>(allImages);
            intent.putStringArrayListExtra("image_urls", imageList);
            intent.putExtra("current_index", index);
            startActivity(intent);
        });

        return imageView;
    }

    /**
     * Lays out the avatar, the name with an optional group badge above a relative time, and a
     * category chip on the right. A non-empty qq value loads a remote avatar into an oval
     * ImageView; otherwise an oval container with an emoji placeholder is used.
     */
    private LinearLayout createUserInfoLayout(JSONObject post) throws JSONException {
        LinearLayout userInfoLayout = new LinearLayout(this);
        userInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        userInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        userInfoLayout.setGravity(Gravity.CENTER_VERTICAL);

        String qq = post.optString("qq", "");

        if (!qq.isEmpty()) {
            ImageView avatarView = new ImageView(this);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
            avatarParams.setMargins(0, 0, dpToPx(8), 0);
            avatarView.setLayoutParams(avatarParams);
            GradientDrawable avatarBackground = new GradientDrawable();
            avatarBackground.setShape(GradientDrawable.OVAL);
            avatarBackground.setColor(COLOR_BORDER);
            avatarView.setBackground(avatarBackground);
            avatarView.setClipToOutline(true);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            loadQQAvatar(qq, avatarView);
            userInfoLayout.addView(avatarView);
        } else {
            LinearLayout avatarContainer = new LinearLayout(this);
            avatarContainer.setOrientation(LinearLayout.VERTICAL);
            avatarContainer.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
            avatarParams.setMargins(0, 0, dpToPx(8), 0);
            avatarContainer.setLayoutParams(avatarParams);
            GradientDrawable avatarBackground = new GradientDrawable();
            avatarBackground.setShape(GradientDrawable.OVAL);
            avatarBackground.setColor(COLOR_BORDER);
            avatarContainer.setBackground(avatarBackground);

            TextView userIcon = new TextView(this);
            userIcon.setText("👤");
            userIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            userIcon.setGravity(Gravity.CENTER);
            avatarContainer.addView(userIcon);
            userInfoLayout.addView(avatarContainer);
        }

        LinearLayout nameTimeContainer = new LinearLayout(this);
        nameTimeContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams nameTimeParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        );
        nameTimeParams.setMargins(0, 0, 0, 0);
        nameTimeContainer.setLayoutParams(nameTimeParams);

        LinearLayout nameGroupLayout = new LinearLayout(this);
        nameGroupLayout.setOrientation(LinearLayout.HORIZONTAL);
        nameGroupLayout.setGravity(Gravity.CENTER_VERTICAL);
        nameGroupLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView nameView = new TextView(this);
        String nickname = post.optString("nickname", "");
        // An empty or missing nickname falls back to username, which must then exist or getString
        // throws.
        String displayName = nickname.isEmpty() ? post.getString("username") : nickname;
        nameView.setText(displayName);
        nameView.setTextColor(COLOR_TEXT_PRIMARY);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setTypeface(null, android.graphics.Typeface.BOLD);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        nameView.setLayoutParams(nameParams);
        nameGroupLayout.addView(nameView);

        String groupName = post.optString("group_name", "");
        if (!groupName.isEmpty()) {
            TextView groupView = new TextView(this);
            groupView.setText(groupName);
            groupView.setTextColor(Color.WHITE);
            groupView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            groupView.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
            // The badge color comes from getGroupColor, so unknown group names still get a grey
            // badge.
            groupView.setBackground(createRoundedBackground(getGroupColor(groupName), 6));
            groupView.setMaxLines(1);
            groupView.setEllipsize(TextUtils.TruncateAt.END);

            LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            groupParams.setMargins(dpToPx(6), 0, 0, 0);
            groupView.setLayoutParams(groupParams);
            nameGroupLayout.addView(groupView);
        }

        nameTimeContainer.addView(nameGroupLayout);

        TextView timeView = new TextView(this);
        String createdAt = post.getString("created_at");
        // The raw created_at string is shown as it is when getRelativeTime cannot parse it.
        String displayTime = getRelativeTime(createdAt);
        timeView.setText(displayTime);
        timeView.setTextColor(COLOR_TEXT_TERTIARY);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeView.setMaxLines(1);

        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        timeParams.setMargins(0, dpToPx(2), 0, 0);
        timeView.setLayoutParams(timeParams);
        nameTimeContainer.addView(timeView);

        userInfoLayout.addView(nameTimeContainer);

        TextView categoryView = new TextView(this);
        categoryView.setText(post.getString("category_name"));
        categoryView.setTextColor(COLOR_PRIMARY);
        categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        categoryView.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        categoryView.setBackground(createRoundedBackground(Color.parseColor("#E3F2FD"), 12));
        categoryView.setMaxLines(1);
        categoryView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        categoryParams.setMargins(dpToPx(8), 0, 0, 0);
        categoryView.setLayoutParams(categoryParams);
        userInfoLayout.addView(categoryView);

        return userInfoLayout;
    }

    /**
     * Shows the like and comment counts as chips with no click handler; both counts must be
     * present as ints.
     */
    private LinearLayout createInteractionLayout(JSONObject post) throws JSONException {
        LinearLayout interactionLayout = new LinearLayout(this);
        interactionLayout.setOrientation(LinearLayout.HORIZONTAL);
        interactionLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        post.getInt("id");
        int likeCount = post.getInt("like_count");
        int commentCount = post.getInt("comment_count");

        LinearLayout likeButton = createInteractionButtonWithIcon(LIKE_ICON, String.valueOf(likeCount), null);
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        likeParams.setMargins(0, 0, dpToPx(12), 0);
        likeButton.setLayoutParams(likeParams);
        interactionLayout.addView(likeButton);

        LinearLayout commentButton = createInteractionButtonWithIcon(COMMENT_ICON, String.valueOf(commentCount), null);
        interactionLayout.addView(commentButton);

        return interactionLayout;
    }

    /**
     * Builds an icon-plus-text chip, with the icon resolved from a drawable name through
     * loadLocalImage.
     */
    private LinearLayout createInteractionButtonWithIcon(String iconName, String text, View.OnClickListener listener) {
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
        buttonLayout.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        buttonLayout.setBackground(createRoundedBackground(COLOR_BORDER, 12));

        // With no listener the chip is explicitly not clickable, so it does not consume taps and
        // the enclosing card's listener handles them.
        if (listener != null) {
            buttonLayout.setOnClickListener(listener);
        } else {
            buttonLayout.setClickable(false);
        }

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        iconParams.setMargins(0, 0, dpToPx(6), 0);
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadLocalImage(iconName, icon);
        buttonLayout.addView(icon);

        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(COLOR_TEXT_SECONDARY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        buttonLayout.addView(textView);

        return buttonLayout;
    }

    /**
     * Both the bitmap and the failure are posted to the UI thread before the view is touched. On
     * failure a stock gallery icon replaces the image, and the scale type switches from
     * CENTER_CROP to CENTER_INSIDE so the icon is not cropped. With no cache nothing is requested
     * and the grey background stays.
     */
    private void loadPostContentImage(String imageUrl, ImageView imageView) {
        if (imageCache == null) {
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
                    imageView.setImageResource(android.R.drawable.ic_menu_gallery);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                });
            }
        });
    }

    /**
     * The avatar URL is built from the post's qq value with size 100; a failed load does nothing,
     * so the oval background stays visible.
     */
    private void loadQQAvatar(String qq, ImageView imageView) {
        String avatarUrl = "https://q1.qlogo.cn/g?b=qq&nk=" + qq + "&s=100";

        imageCache.loadUserAvatar(avatarUrl, new ImageCacheUtil.ImageLoadCallback() {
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
            }
        });
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, so a wrong name leaves the view
     * without an image instead of throwing.
     */
    private void loadLocalImage(String imageName, ImageView imageView) {
        int resId = getResources().getIdentifier(
                imageName, "drawable", getPackageName()
        );
        imageView.setImageResource(resId);
    }

    /**
     * Matches exact names only; any other group name gets grey.
     */
    private int getGroupColor(String groupName) {
        switch (groupName) {
            case "版主":
                return Color.parseColor("#2196F3");
            case "管理员":
                return Color.parseColor("#FF5722");
            case "VIP用户":
                return Color.parseColor("#9C27B0");
            case "普通用户":
                return Color.parseColor("#4CAF50");
            default:
                return Color.parseColor("#757575");
        }
    }

    /**
     * Parses the time as yyyy-MM-dd HH:mm:ss in the device time zone and sorts the age into
     * buckets. Each unit is truncated: 150 minutes gives toHours = 2, shown as 2 hours. Ages of 7
     * days or more show month and day only. Any parse failure, including a null string, returns
     * the input unchanged.
     */
    private String getRelativeTime(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date postDate = sdf.parse(dateStr);
            Date now = new Date();

            long diff = now.getTime() - postDate.getTime();

            // A post dated in the future has a negative diff and falls into this first branch.
            if (diff < 60 * 1000) {
                return "刚刚";
            } else if (diff < 60 * 60 * 1000) {
                return TimeUnit.MILLISECONDS.toMinutes(diff) + "分钟前";
            } else if (diff < 24 * 60 * 60 * 1000) {
                return TimeUnit.MILLISECONDS.toHours(diff) + "小时前";
            } else if (diff < 7 * 24 * 60 * 60 * 1000) {
                return TimeUnit.MILLISECONDS.toDays(diff) + "天前";
            } else {
                SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                return outputFormat.format(postDate);
            }
        } catch (Exception e) {
            return dateStr;
        }
    }

    /**
     * Replaces all cards with a fixed 200 dp panel; it is used only for an empty first page.
     */
    private void showEmptyContent() {
        postsContainer.removeAllViews();

        LinearLayout emptyLayout = new LinearLayout(this);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        emptyLayout.setGravity(Gravity.CENTER);
        emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(200)
        ));

        TextView emptyText = new TextView(this);
        emptyText.setText("🔍 未找到相关帖子");
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.setMargins(0, dpToPx(16), 0, 0);
        emptyText.setLayoutParams(textParams);
        emptyLayout.addView(emptyText);

        postsContainer.addView(emptyLayout);
    }

    /**
     * Replaces everything in postsContainer, including cards from earlier pages, with the message
     * and a retry button.
     */
    private void showErrorContent(String errorMessage) {
        postsContainer.removeAllViews();

        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(200)
        ));

        TextView errorText = new TextView(this);
        errorText.setText("❌ " + errorMessage);
        errorText.setTextColor(COLOR_ERROR);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        errorText.setLayoutParams(textParams);
        errorLayout.addView(errorText);

        TextView retryButton = new TextView(this);
        retryButton.setText("🔄 重试");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        retryButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
        // Retry reruns page 1 of the current keyword directly through searchPosts, bypassing the
        // cooldown and the history save in performSearch.
        retryButton.setOnClickListener(v -> {
            if (!currentSearchKeyword.isEmpty()) {
                currentPage = 1;
                searchResults.clear();
                searchPosts(currentSearchKeyword, 1);
            }
        });

        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        retryParams.setMargins(0, dpToPx(16), 0, 0);
        retryButton.setLayoutParams(retryParams);
        errorLayout.addView(retryButton);

        postsContainer.addView(errorLayout);
    }

    /**
     * Removes only the first TextView whose text contains the load-more label; post cards and
     * panels are LinearLayouts and never match.
     */
    private void removeLoadMoreButton() {
        for (int i = 0; i < postsContainer.getChildCount(); i++) {
            View child = postsContainer.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getText().toString().contains("加载更多")) {
                    postsContainer.removeViewAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Always appended last, so it sits after the newest cards; its click goes through
     * loadMorePosts and all of its guards.
     */
    private void addLoadMoreButton() {
        TextView loadMoreBtn = new TextView(this);
        loadMoreBtn.setText("📥 加载更多");
        loadMoreBtn.setTextColor(Color.WHITE);
        loadMoreBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadMoreBtn.setGravity(Gravity.CENTER);
        loadMoreBtn.setPadding(0, dpToPx(12), 0, dpToPx(12));
        loadMoreBtn.setBackground(createRoundedBackground(COLOR_PRIMARY, 8));
        loadMoreBtn.setOnClickListener(v -> loadMorePosts());

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnParams.setMargins(0, dpToPx(16), 0, 0);
        loadMoreBtn.setLayoutParams(btnParams);
        postsContainer.addView(loadMoreBtn);
    }

    private GradientDrawable createRoundedBackground(String color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radiusDp));
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }

    /**
     * The radius is given in dp and converted, so a value of 12 gives the same physical rounding
     * on every screen density.
     */
    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Scales by display density and truncates: 12 dp at density 2.625 is 31.5, returned as 31.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()
        );
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the screen with a keyword only, so onCreate keeps category 0 and sends no category
     * filter. An empty or null keyword opens on the history tags instead of searching.
     */
    public static void startSearch(Context context, String keyword) {
        Intent intent = new Intent(context, Sousuo.class);
        intent.putExtra("search_keyword", keyword);
        context.startActivity(intent);
    }

    /**
     * Same as the overload above plus a category filter, which is applied only when it is
     * positive.
     */
    public static void startSearch(Context context, String keyword, int categoryId) {
        Intent intent = new Intent(context, Sousuo.class);
        intent.putExtra("search_keyword", keyword);
        intent.putExtra("category_id", categoryId);
        context.startActivity(intent);
    }
}
