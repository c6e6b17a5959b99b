/*
 * Builds, entirely in code, an Android screen that lists the signed-in user's notifications from a
 * forum HTTP API, filters them by type, marks them read and opens related content. onCreate reads
 * the stored user id and token and sends the user to the login screen when they are missing;
 * otherwise it builds the view tree and starts a load. onResume and configuration changes resync
 * the bottom bar and load again. Each network call runs on its own thread and returns its result
 * through runOnUiThread, where a show method or updateUIWithNotifications replaces the children of
 * contentLayout. currentFilter, currentToken and the view fields are shared by the UI thread, the
 * worker threads and the click handlers.
 */
package talmeto;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that the five-item bottom bar treats as mode 3. Leaving through the bar or the back key
 * finishes it with no transition animation.
 */
public class Xiaoxi extends AppCompatActivity {

    // API配置
    private static final String API_BASE = "https://forum.example/api.php";
    /**
     * The three action URLs add more query parameters with '&', which works because each one
     * already carries a '?' query from API_BASE.
     */
    private static final String API_GET_NOTIFICATIONS = API_BASE + "?action=get_notifications";
    private static final String API_MARK_AS_READ = API_BASE + "?action=mark_as_read";
    private static final String API_MARK_ALL_READ = API_BASE + "?action=mark_all_read";
    private static final String BASE_URL = "https://forum.example";

    // 颜色配置
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_CARD_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    /**
     * Fills the cards whose is_read is false. It has the same value as COLOR_FILTER_BG_SELECTED,
     * so unread cards and the selected chip share a tint.
     */
    private static final int COLOR_UNREAD = Color.parseColor("#E3F2FD");
    private static final int COLOR_FILTER_SELECTED = Color.parseColor("#2196F3");
    private static final int COLOR_FILTER_NORMAL = Color.parseColor("#757575");
    private static final int COLOR_FILTER_BG_SELECTED = Color.parseColor("#E3F2FD");
    private static final int COLOR_FILTER_BG_NORMAL = Color.parseColor("#F5F5F5");
    private static final int COLOR_FLOATING_BUTTON = Color.parseColor("#2196F3");

    /**
     * Index into the five bottom-bar items. Only the item at this index plays its animation, and
     * switchToMode does nothing when this index is tapped.
     */
    private int currentMode = 3; // 3 for messages (从0开始计数，消息是第4个，索引为3)
    private SharedPreferences sharedPreferences;

    /**
     * currentUserId and currentToken are assigned only in checkLoginStatus. isLoggedIn needs a
     * positive id and a non-empty token, and the token goes into the Bearer header of every
     * request.
     */
    private int currentUserId = 0;
    private String currentToken = "";
    /**
     * Always one of the four values in createFilterLayout's filterValues. It decides which chip is
     * selected and which type parameter loads and mark-all send. Each load also compares it with
     * the filter captured at request time to drop stale results.
     */
    private String currentFilter = "all"; // all, like, comment, system

    // UI组件
    private LinearLayout mainLayout;
    /**
     * Stays null until createMessageUI runs, which is why every load callback checks it before
     * stopping the spinner.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Single container for the list, loading, empty and error states. Each of those clears it
     * before adding its own views, so only one state is visible at a time.
     */
    private LinearLayout contentLayout;
    private LinearLayout bottomNavigation;
    private TextView floatingMarkAllReadBtn;
    /**
     * Holds only the filter chips, each tagged with its filter value string. switchFilter reads
     * those tags to restyle the chips.
     */
    private LinearLayout filterLayout;

    /**
     * True from a pull gesture until the delayed load is dispatched. While it is set, further
     * pulls are ignored and loadNotifications skips its loading placeholder.
     */
    private boolean isRefreshing = false;
    private boolean isLandscape = false;
    /**
     * Kept so that a second expired-token signal, for example from an overlapping load, does not
     * stack a second dialog.
     */
    private AlertDialog tokenExpiredDialog;

    /**
     * The login check must run before any UI is built because it can finish the activity. When it
     * fails, isLoggedIn stays false, so no views are created and no request is sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检测当前方向
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Orientation is read first because every builder method below takes its padding, text
        // sizes and heights from isLandscape.
        setupFullscreenMode();

        sharedPreferences = getSharedPreferences("CommunityPrefs", MODE_PRIVATE);

        checkLoginStatus();

        if (isLoggedIn()) {
            createMessageUI();
            loadNotifications();
        }
    }

    /**
     * Lets content draw behind transparent status and navigation bars. createMessageUI makes up
     * for this with a top margin equal to the status-bar height. From API 23 the light-status-bar
     * flag asks for dark status icons over the white header. From API 28 the window also extends
     * into short-edge display cutouts.
     */
    private void setupFullscreenMode() {
        // The window resizes for the soft keyboard and starts with it hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int flags;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Runs every time the screen comes back to the front. It reapplies orientation and window
     * flags, then resyncs the bottom bar and loads again, so read states changed on other screens
     * show up. It does nothing beyond the flags when the login check failed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setupFullscreenMode();

        if (isLoggedIn()) {
            updateBottomNavigation();
            loadNotifications();
        }
    }

    /**
     * The views are not adjusted in place. The whole tree is rebuilt, because sizes that depend on
     * isLandscape are fixed when each view is created.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        recreateUI();
    }

    /**
     * mainLayout's parent is the old root FrameLayout, so clearing it drops the list, the bottom
     * bar and the floating button together. createMessageUI then builds a new tree and
     * setContentView swaps it in. currentFilter survives, so the same chip stays selected, and a
     * load follows because the new contentLayout starts empty.
     */
    private void recreateUI() {
        if (mainLayout != null) {
            ViewGroup parent = (ViewGroup) mainLayout.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }

        setupFullscreenMode();
        createMessageUI();

        if (isLoggedIn()) {
            loadNotifications();
        }
    }

    /**
     * The back key finishes at once with transitions turned off instead of going through the
     * default back handling. Every other key falls through to the superclass.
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
     * Needs all three stored values: a positive user_id, a non-empty username and a non-empty
     * token. The username is checked but not kept. On failure it opens Yxmlogo and finishes
     * without touching currentUserId or currentToken, so they keep whatever values they already
     * had.
     */
    private void checkLoginStatus() {
        int userId = sharedPreferences.getInt("user_id", 0);
        String username = sharedPreferences.getString("username", "");
        String token = sharedPreferences.getString("token", "");

        if (userId > 0 && !username.isEmpty() && !token.isEmpty()) {
            currentUserId = userId;
            currentToken = token;
        } else {
            showToast("请先登录");
            Intent intent = new Intent(this, Yxmlogo.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Looks only at the in-memory fields, not at SharedPreferences, so it reflects the last
     * successful checkLoginStatus.
     */
    private boolean isLoggedIn() {
        return currentUserId > 0 && !currentToken.isEmpty();
    }

    /**
     * The root FrameLayout holds mainLayout (header, filter row, pull-to-refresh list) with the
     * bottom bar and the floating button laid over its lower edge. mainLayout is pushed down by
     * the status-bar height because the window draws under the status bar.
     */
    private void createMessageUI() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);

        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        int statusBarHeight = getStatusBarHeight();
        mainParams.setMargins(0, statusBarHeight, 0, 0);
        rootLayout.addView(mainLayout, mainParams);

        mainLayout.addView(createHeaderLayout());

        // 添加筛选栏
        mainLayout.addView(createFilterLayout());

        // 添加内容区
        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        swipeRefreshLayout.setColorSchemeColors(COLOR_PRIMARY);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(COLOR_BACKGROUND);

        // Pulls that arrive while a delayed refresh is still pending are ignored.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (!isRefreshing) {
                startRefresh();
            }
        });

        ScrollView scrollView = createContentArea();
        swipeRefreshLayout.addView(scrollView);
        mainLayout.addView(swipeRefreshLayout);

        // Added after mainLayout so that the FrameLayout draws them on top of the list.
        addBottomNavigation(rootLayout);
        addFloatingMarkAllReadButton(rootLayout);

        // Replaces any earlier content view, which recreateUI relies on when it rebuilds the
        // screen.
        setContentView(rootLayout);
    }

    /**
     * Fixed-height title bar: 48dp in landscape, 56dp in portrait, with the title centred in both.
     */
    private LinearLayout createHeaderLayout() {
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(Color.WHITE);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                isLandscape ? dpToPx(48) : dpToPx(56)));

        int padding = isLandscape ? dpToPx(12) : dpToPx(16);
        headerLayout.setPadding(padding, dpToPx(8), padding, dpToPx(8));
        headerLayout.setGravity(Gravity.CENTER);

        TextView titleText = new TextView(this);
        titleText.setText("消息通知");
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 18 : 20);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);

        headerLayout.addView(titleText);

        return headerLayout;
    }

    /**
     * Puts the chips in a horizontal scroller without a scrollbar, so they can scroll sideways
     * when they are wider than the screen. The row is 52dp tall in landscape and 48dp in portrait.
     */
    private LinearLayout createFilterLayout() {
        LinearLayout filterContainer = new LinearLayout(this);
        filterContainer.setOrientation(LinearLayout.VERTICAL);
        filterContainer.setBackgroundColor(Color.WHITE);
        filterContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                isLandscape ? dpToPx(52) : dpToPx(48)));

        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        filterLayout = new LinearLayout(this);
        filterLayout.setOrientation(LinearLayout.HORIZONTAL);
        filterLayout.setGravity(Gravity.CENTER_VERTICAL);

        int filterPadding = isLandscape ? dpToPx(12) : dpToPx(16);
        filterLayout.setPadding(filterPadding, dpToPx(8), filterPadding, dpToPx(8));

        LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        filterLayout.setLayoutParams(filterParams);

        // 创建筛选按钮
        String[] filterTexts = {"全部", "点赞", "评论", "系统"};
        // filterTexts and filterValues are parallel arrays: entry i of one labels entry i of the
        // other, so both must change together.
        String[] filterValues = {"all", "like", "comment", "system"};

        for (int i = 0; i < filterTexts.length; i++) {
            final String filterValue = filterValues[i];
            // The button matching currentFilter starts selected, so a rebuild keeps the choice.
            boolean isSelected = filterValue.equals(currentFilter);

            TextView filterButton = createFilterButton(
                    filterTexts[i], filterValue, isSelected);

            filterLayout.addView(filterButton);
        }

        scrollView.addView(filterLayout);
        filterContainer.addView(scrollView);

        return filterContainer;
    }

    /**
     * The tag set here is the filter value that switchFilter compares against. The selected and
     * normal styles chosen here must match the ones switchFilter applies, or a chip would change
     * look after its first switch.
     */
    private TextView createFilterButton(String text, String filterValue, boolean isSelected) {
        TextView filterButton = new TextView(this);
        filterButton.setText(text);
        filterButton.setTextColor(isSelected ? COLOR_FILTER_SELECTED : COLOR_FILTER_NORMAL);
        filterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        filterButton.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        filterButton.setMinWidth(dpToPx(isLandscape ? 70 : 80));
        filterButton.setGravity(Gravity.CENTER);
        filterButton.setPadding(dpToPx(16), dpToPx(5), dpToPx(16), dpToPx(5));

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(20));
        background.setColor(isSelected ? COLOR_FILTER_BG_SELECTED : COLOR_FILTER_BG_NORMAL);
        filterButton.setBackground(background);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 0, dpToPx(8), 0);
        filterButton.setLayoutParams(buttonParams);

        filterButton.setTag(filterValue);

        filterButton.setOnClickListener(v -> {
            switchFilter(filterValue);
        });

        return filterButton;
    }

    /**
     * Tapping the chip that is already selected returns early, so no reload happens. Otherwise
     * each chip is restyled by comparing its tag with the new value, and then a load starts. If a
     * load for the old filter is still running, its success result is dropped by that load's
     * filter check.
     */
    private void switchFilter(String filterValue) {
        if (currentFilter.equals(filterValue)) return;

        currentFilter = filterValue;

        // 更新筛选按钮状态
        for (int i = 0; i < filterLayout.getChildCount(); i++) {
            View child = filterLayout.getChildAt(i);
            if (child instanceof TextView) {
                TextView button = (TextView) child;
                // Every child of filterLayout comes from createFilterButton, so each one carries a
                // String tag here.
                boolean isSelected = button.getTag().equals(filterValue);

                button.setTextColor(isSelected ? COLOR_FILTER_SELECTED : COLOR_FILTER_NORMAL);
                button.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);

                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setCornerRadius(dpToPx(20));
                background.setColor(isSelected ? COLOR_FILTER_BG_SELECTED : COLOR_FILTER_BG_NORMAL);
                button.setBackground(background);
            }
        }

        // 重新加载数据
        loadNotifications();
    }

    /**
     * Builds five equal-width items and marks as selected the one whose index equals currentMode.
     * Each item's click passes its captured index to switchToMode. In landscape on API 28 and up,
     * the bar is raised by the bottom safe inset of the display cutout.
     */
    private void addBottomNavigation(FrameLayout rootLayout) {
        bottomNavigation = new LinearLayout(this);
        bottomNavigation.setOrientation(LinearLayout.HORIZONTAL);
        bottomNavigation.setBackgroundColor(Color.WHITE);

        int navHeight = isLandscape ? 56 : 64;
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(navHeight));
        navParams.gravity = Gravity.BOTTOM;

        if (isLandscape && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            int safeBottom = getSafeInsetBottom();
            navParams.setMargins(0, 0, 0, safeBottom);
        }

        bottomNavigation.setLayoutParams(navParams);

        // Parallel arrays whose index is also the mode number passed to switchToMode.
        String[] navTexts = {"首页", "分类", "", "消息", "我的"};
        String[] lottieFiles = {"home.json", "category.json", "post.json", "message.json", "profile.json"};

        for (int i = 0; i < navTexts.length; i++) {
            final int mode = i;
            boolean isSelected = i == currentMode;

            LinearLayout navItem = createBottomNavItem(i, navTexts[i], lottieFiles[i], isSelected);

            navItem.setOnClickListener(v -> {
                switchToMode(mode);
            });

            bottomNavigation.addView(navItem);
        }

        rootLayout.addView(bottomNavigation);
    }

    /**
     * Returns the cutout's bottom safe inset in pixels. It returns 0 below API 28, when the decor
     * view has no root insets yet, or when there is no cutout.
     */
    private int getSafeInsetBottom() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            View rootView = getWindow().getDecorView();
            if (rootView.getRootWindowInsets() != null && rootView.getRootWindowInsets().getDisplayCutout() != null) {
                return rootView.getRootWindowInsets().getDisplayCutout().getSafeInsetBottom();
            }
        }
        return 0;
    }

    /**
     * Index 2 gets a fixed image from the drawable named "ft"; every other index gets a Lottie
     * animation from the given asset file. The selected item plays its animation once, and a
     * listener then holds it on its last frame, while unselected items rest at frame 0. The index
     * is stored as the item's tag for updateNavItemAppearance.
     */
    private LinearLayout createBottomNavItem(int index, String text, String lottieFile, boolean isSelected) {
        LinearLayout navItem = new LinearLayout(this);
        navItem.setOrientation(LinearLayout.VERTICAL);
        navItem.setGravity(Gravity.CENTER);
        navItem.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        navItem.setPadding(0, dpToPx(8), 0, dpToPx(8));

        if (index == 2) {
            // 发帖按钮使用图片
            ImageView postButton = new ImageView(this);
            int postSize = isLandscape ? 38 : 42;
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    dpToPx(postSize), dpToPx(postSize));
            postButton.setLayoutParams(imageParams);
            postButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The drawable is looked up by name at run time, not through a generated R constant.
            int imageResourceId = getResources().getIdentifier("ft", "drawable", getPackageName());
            postButton.setImageResource(imageResourceId);

            navItem.addView(postButton);
        } else {
            LottieAnimationView lottieView = new LottieAnimationView(this);

            int lottieSize = isLandscape ? 50 : 60;
            LinearLayout.LayoutParams lottieParams = new LinearLayout.LayoutParams(
                    dpToPx(lottieSize), dpToPx(lottieSize));
            lottieView.setLayoutParams(lottieParams);

            lottieView.setAnimation(lottieFile);
            lottieView.setRenderMode(RenderMode.HARDWARE);
            lottieView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            lottieView.setSpeed(1.0f);

            if (isSelected) {
                lottieView.playAnimation();

                lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Setting progress to 1 keeps the icon on its finished frame after
                        // playback ends.
                        lottieView.setProgress(1.0f);
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
            } else {
                lottieView.setProgress(0f);
            }

            // A repeat count of 0 means the animation plays through one time.
            lottieView.setRepeatCount(0);
            navItem.addView(lottieView);
        }

        navItem.setTag(index);
        return navItem;
    }

    /**
     * Reapplies the selection state to the existing items instead of rebuilding them. It returns
     * early when the UI was never built.
     */
    private void updateBottomNavigation() {
        if (bottomNavigation == null) return;

        for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
            View child = bottomNavigation.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout navItem = (LinearLayout) child;
                boolean isSelected = i == currentMode;
                updateNavItemAppearance(navItem, isSelected);
            }
        }
    }

    /**
     * Depends on createBottomNavItem's layout: an Integer tag, plus an ImageView or
     * LottieAnimationView as the first child. When selected, the post button is dimmed to 0.7
     * alpha. A selected Lottie icon plays again; an unselected one is stopped and reset to frame
     * 0.
     */
    private void updateNavItemAppearance(LinearLayout navItem, boolean isSelected) {
        int index = (Integer) navItem.getTag();

        if (index == 2) {
            ImageView postButton = (ImageView) navItem.getChildAt(0);
            postButton.setAlpha(isSelected ? 0.7f : 1.0f);
        } else {
            LottieAnimationView lottieView = (LottieAnimationView) navItem.getChildAt(0);
            if (isSelected) {
                lottieView.playAnimation();
            } else {
                lottieView.cancelAnimation();
                lottieView.setProgress(0f);
            }
        }
    }

    /**
     * Floating button at the bottom-end corner that calls markAllAsRead. In portrait, its 120dp
     * bottom margin keeps it above the 64dp bottom bar. In landscape it uses 80dp plus the
     * cutout's bottom and right safe insets.
     */
    private void addFloatingMarkAllReadButton(FrameLayout rootLayout) {
        floatingMarkAllReadBtn = new TextView(this);
        floatingMarkAllReadBtn.setText("全部已读");
        floatingMarkAllReadBtn.setTextColor(Color.WHITE);
        floatingMarkAllReadBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        floatingMarkAllReadBtn.setGravity(Gravity.CENTER);
        floatingMarkAllReadBtn.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(24));
        background.setColor(COLOR_FLOATING_BUTTON);
        floatingMarkAllReadBtn.setElevation(dpToPx(4));

        floatingMarkAllReadBtn.setBackground(background);

        floatingMarkAllReadBtn.setOnClickListener(v -> {
            markAllAsRead();
        });

        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.gravity = Gravity.END | Gravity.BOTTOM;

        if (isLandscape) {
            int safeRight = getSafeInsetRight();
            int safeBottom = getSafeInsetBottom();
            btnParams.setMargins(0, 0, dpToPx(16) + safeRight, dpToPx(80) + safeBottom);
        } else {
            btnParams.setMargins(0, 0, dpToPx(16), dpToPx(120));
        }

        floatingMarkAllReadBtn.setLayoutParams(btnParams);
        rootLayout.addView(floatingMarkAllReadBtn);
    }

    /**
     * Same lookup as getSafeInsetBottom, but for the right edge, and with the same fallback to 0.
     */
    private int getSafeInsetRight() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            View rootView = getWindow().getDecorView();
            if (rootView.getRootWindowInsets() != null && rootView.getRootWindowInsets().getDisplayCutout() != null) {
                return rootView.getRootWindowInsets().getDisplayCutout().getSafeInsetRight();
            }
        }
        return 0;
    }

    /**
     * Modes 0, 1 and 4 open another screen through NavigationUtil and finish this one. Mode 2
     * starts post creation for a result with request code 1003 when logged in; otherwise it opens
     * login and keeps this screen. Mode 3 is the current screen, and any other value does nothing.
     */
    private void switchToMode(int mode) {
        switch (mode) {
            case 0:
                NavigationUtil.startHomeActivity(this);
                finish();
                overridePendingTransition(0, 0);
                break;

            case 1:
                NavigationUtil.startCategoryActivity(this);
                finish();
                overridePendingTransition(0, 0);
                break;

            case 2:
                if (isLoggedIn()) {
                    NavigationUtil.startPostCreationForResult(this, 1003);
                } else {
                    showToast("请先登录");
                    Intent intent = new Intent(this, Yxmlogo.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                break;

            case 3:
                // 当前已经在消息页面
                break;

            case 4:
                NavigationUtil.startUserManagement(this);
                finish();
                overridePendingTransition(0, 0);
                break;
        }
    }

    /**
     * The 72dp bottom padding lets the last card scroll clear of the bottom bar, which overlays
     * this area.
     */
    private ScrollView createContentArea() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(COLOR_BACKGROUND);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        int contentPadding = isLandscape ? dpToPx(12) : dpToPx(16);
        contentLayout.setPadding(contentPadding, dpToPx(8), contentPadding, dpToPx(72));
        contentLayout.setBackgroundColor(COLOR_BACKGROUND);

        scrollView.addView(contentLayout);
        return scrollView;
    }

    /**
     * Waits one second, then dispatches a load and stops the spinner at once; the request itself
     * finishes later on its own thread. isRefreshing is still true when loadNotifications runs, so
     * the loading placeholder is skipped and the old list stays visible until the new results
     * replace it.
     */
    private void startRefresh() {
        if (isRefreshing) return;

        isRefreshing = true;
        // A Handler created without arguments binds to the current thread's looper, which here is
        // the main thread, so the delayed block runs on the UI thread.
        new Handler().postDelayed(() -> {
            loadNotifications();
            isRefreshing = false;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Shows a loading placeholder only when no pull refresh is active, then fetches up to 20
     * notifications on a new thread. HTTP 200 with success true shows the list or the empty state.
     * Success false shows the token dialog if the message mentions the token, login or
     * authentication, and otherwise shows the message. A 401 also opens the token dialog. Any
     * other status, any exception and unparsable JSON show an error. Every branch stops the
     * spinner.
     */
    private void loadNotifications() {
        if (!isLoggedIn()) {
            showErrorContent("请先登录");
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        if (!isRefreshing && swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            showLoading("加载消息中...");
        }

        // Captured before the thread starts so the query and the later stale-result check use the
        // same value. For example, if a "like" request is running when the user picks "comment",
        // the "like" results are dropped when they arrive.
        final String requestFilter = currentFilter;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = API_GET_NOTIFICATIONS;
                // With filter "comment" the URL becomes API_GET_NOTIFICATIONS +
                // "&type=comment&limit=20". With "all" only "&limit=20" is added.
                if (!requestFilter.equals("all")) {
                    urlString += "&type=" + requestFilter;
                }
                urlString += "&limit=20";

                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine removes line breaks, so the lines are joined without them; the
                        // JSON parser does not need them.
                        response.append(line);
                    }
                    reader.close();

                    String result = response.toString().trim();
                    JSONObject json = new JSONObject(result);
                    // getBoolean throws if "success" is missing or is not a boolean. That sends
                    // control to the catch block, which shows the generic network error.
                    boolean success = json.getBoolean("success");
                    String message = json.optString("message", "");

                    if (success) {
                        JSONArray dataArray = json.optJSONArray("data");
                        // A missing or empty data array is treated as having no messages rather
                        // than as an error.
                        if (dataArray != null && dataArray.length() > 0) {
                            runOnUiThread(() -> {
                                // Runs on the UI thread after the user may have switched filters.
                                // Results for a filter that is no longer selected are discarded
                                // without touching the list.
                                if (!requestFilter.equals(currentFilter)) return;
                                updateUIWithNotifications(dataArray);
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        } else {
                            runOnUiThread(() -> {
                                if (!requestFilter.equals(currentFilter)) return;
                                showEmptyContent();
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    } else {
                        // Case-sensitive substring check on the server message. The token dialog
                        // appears only for these keywords; every other failure text is shown as it
                        // stands.
                        if (message.contains("token") || message.contains("登录") || message.contains("认证")) {
                            runOnUiThread(() -> {
                                showTokenExpiredDialog();
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        } else {
                            runOnUiThread(() -> {
                                showErrorContent(message);
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                } else if (responseCode == 401) {
                    runOnUiThread(() -> {
                        showTokenExpiredDialog();
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        showErrorContent("HTTP错误: " + responseCode);
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showErrorContent("网络错误");
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * If the dialog is already showing, nothing happens. It cannot be dismissed with back or
     * outside taps. Re-login removes the three stored login keys and opens the login screen;
     * cancel just finishes this activity.
     */
    private void showTokenExpiredDialog() {
        if (tokenExpiredDialog != null && tokenExpiredDialog.isShowing()) return;
        tokenExpiredDialog = new AlertDialog.Builder(this)
                .setTitle("登录已过期")
                .setMessage("您的登录状态已过期，请重新登录")
                .setPositiveButton("重新登录", (dialog, which) -> {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("user_id");
                    editor.remove("username");
                    editor.remove("token");
                    editor.apply();

                    showToast("请先登录");
                    Intent intent = new Intent(this, Yxmlogo.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    private void updateUIWithNotifications(JSONArray notifications) {
        try {
            // Cleared first so the cards replace whatever placeholder or earlier list was on
            // screen.
            contentLayout.removeAllViews();

            // loadNotifications only passes non-empty arrays, but an empty one would still end in
            // the empty state.
            if (notifications.length() == 0) {
                showEmptyContent();
                return;
            }

            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                LinearLayout notificationCard = createNotificationCard(notification);
                contentLayout.addView(notificationCard);

                // Dividers go only between cards, so n cards produce n-1 dividers.
                if (i < notifications.length() - 1) {
                    View divider = new View(this);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
                    dividerParams.setMargins(0, dpToPx(4), 0, dpToPx(4));
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(COLOR_BORDER);
                    contentLayout.addView(divider);
                }
            }

        } catch (Exception e) {
            // If any card fails to build, for example because one item has no "title", the partly
            // built list is replaced by this error.
            showErrorContent("通知数据解析错误");
        }
    }

    /**
     * is_read defaults to false, so an item without it is styled as unread: tinted background,
     * bold title and an unread tag. created_at, title and content are read with getString, which
     * throws when any of them is missing; updateUIWithNotifications catches that.
     */
    private LinearLayout createNotificationCard(JSONObject notification) throws Exception {
        LinearLayout cardLayout = new LinearLayout(this);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        boolean isRead = notification.optBoolean("is_read", false);
        GradientDrawable cardBg = createRoundedBackground(
                isRead ? COLOR_CARD_BACKGROUND : COLOR_UNREAD, 8);
        cardLayout.setBackground(cardBg);

        int cardPadding = isLandscape ? dpToPx(10) : dpToPx(12);
        cardLayout.setPadding(cardPadding, dpToPx(8), cardPadding, dpToPx(8));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dpToPx(4));
        cardLayout.setLayoutParams(cardParams);

        // 头部行
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);

        // 类型标签
        String type = notification.optString("type", "system");
        // A missing type falls back to "system" for both the tag's label and its colours.
        TextView typeTag = new TextView(this);
        typeTag.setText(getTypeText(type));
        typeTag.setTextColor(getTypeColor(type));
        typeTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 11 : 12);

        GradientDrawable typeBg = createRoundedBackground(getTypeBackgroundColor(type), 6);
        typeTag.setBackground(typeBg);
        typeTag.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        typeTag.setGravity(Gravity.CENTER);
        typeTag.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        headerLayout.addView(typeTag);

        // 时间
        TextView timeText = new TextView(this);
        timeText.setText(formatTime(notification.getString("created_at")));
        timeText.setTextColor(COLOR_TEXT_TERTIARY);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 11 : 12);
        // With weight 1 and width 0, the time fills the space left after the tag, and right
        // gravity pushes the text to the far edge.
        timeText.setGravity(Gravity.RIGHT);

        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        timeParams.setMargins(dpToPx(8), 0, 0, 0);
        timeText.setLayoutParams(timeParams);

        headerLayout.addView(timeText);
        cardLayout.addView(headerLayout);

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText(notification.getString("title"));
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 14 : 15);

        if (!isRead) {
            titleText.setTypeface(null, Typeface.BOLD);
        }

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, dpToPx(4), 0, 0);
        titleText.setLayoutParams(titleParams);

        cardLayout.addView(titleText);

        // 内容
        TextView contentText = new TextView(this);
        contentText.setText(notification.getString("content"));
        contentText.setTextColor(COLOR_TEXT_SECONDARY);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 12 : 13);
        contentText.setLineSpacing(dpToPx(2), 1.0f);
        // The body is cut to two lines and ends with an ellipsis.
        contentText.setMaxLines(2);
        contentText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.setMargins(0, dpToPx(2), 0, 0);
        contentText.setLayoutParams(contentParams);

        cardLayout.addView(contentText);

        // 未读标记
        if (!isRead) {
            LinearLayout unreadLayout = new LinearLayout(this);
            unreadLayout.setOrientation(LinearLayout.HORIZONTAL);
            unreadLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView unreadTag = new TextView(this);
            unreadTag.setText("● 未读");
            unreadTag.setTextColor(COLOR_PRIMARY);
            unreadTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 10 : 11);
            unreadTag.setTypeface(null, Typeface.BOLD);

            LinearLayout.LayoutParams unreadParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            unreadParams.setMargins(0, dpToPx(4), 0, 0);
            unreadTag.setLayoutParams(unreadParams);

            unreadLayout.addView(unreadTag);
            cardLayout.addView(unreadLayout);
        }

        // 点击事件
        cardLayout.setOnClickListener(v -> {
            // isRead is fixed when the card is built. The mark request's own reload rebuilds the
            // cards with the server's new state. A missing id becomes 0 through optInt.
            if (!isRead) {
                int notificationId = notification.optInt("id");
                markNotificationAsRead(notificationId);
            }

            // 解析关联ID并跳转
            String notificationType = notification.optString("type", "system");
            // A missing or non-numeric post_id becomes 0, so like and comment cards fall through
            // to the toast.
            int relatedId = notification.optInt("post_id", 0);

            if (notificationType.equals("like") || notificationType.equals("comment")) {
                if (relatedId > 0) {
                    // 直接使用 post_id 跳转
                    NavigationUtil.startPostDetail(this, relatedId);
                } else {
                    // 如果没有 post_id，显示提示
                    showToast("无法找到对应的帖子");
                }
            } else if (!notificationType.equals("system")) {
                // 系统通知不跳转，其他类型的通知跳转到筛选界面
                Intent intent = new Intent(this, Fenxiao.class);
                // Types other than like, comment and system open Fenxiao with the raw type and its
                // label; getTypeText gives the generic label for types it does not know.
                intent.putExtra("filter_type", notificationType);
                intent.putExtra("filter_name", getTypeText(notificationType));
                startActivity(intent);
            }
        });

        return cardLayout;
    }

    /**
     * getTypeText, getTypeColor and getTypeBackgroundColor share the same three known types, each
     * with its own fallback. A new type needs all three updated, together with the filter arrays.
     */
    private String getTypeText(String type) {
        switch (type) {
            case "like": return "点赞";
            case "comment": return "评论";
            case "system": return "系统";
            default: return "通知";
        }
    }

    private int getTypeColor(String type) {
        switch (type) {
            case "like": return Color.parseColor("#E91E63"); // 粉色
            case "comment": return Color.parseColor("#4CAF50"); // 绿色
            case "system": return Color.parseColor("#2196F3"); // 蓝色
            default: return COLOR_TEXT_SECONDARY;
        }
    }

    private int getTypeBackgroundColor(String type) {
        switch (type) {
            case "like": return Color.parseColor("#FCE4EC"); // 浅粉色
            case "comment": return Color.parseColor("#E8F5E8"); // 浅绿色
            case "system": return Color.parseColor("#E3F2FD"); // 浅蓝色
            default: return Color.parseColor("#F5F5F5");
        }
    }

    /**
     * Sends the request on its own thread. getResponseCode sends it and waits for the reply, and
     * the list reloads after any reply, whatever the status. Exceptions are swallowed, so a failed
     * mark shows nothing and the card stays unread.
     */
    private void markNotificationAsRead(int notificationId) {
        if (!isLoggedIn()) {
            showToast("请先登录");
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = API_MARK_AS_READ + "&notification_id=" + notificationId;

                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);

                conn.getResponseCode();

                conn.disconnect();
                runOnUiThread(() -> {
                    loadNotifications(); // 重新加载以刷新状态
                });

            } catch (Exception e) {
                // 标记已读失败不影响主流程，忽略
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * When a filter other than "all" is active, only that type is marked, because its value is
     * sent as the type parameter. The success toast and the reload follow any HTTP reply. Only
     * exceptions give the failure toast.
     */
    private void markAllAsRead() {
        if (!isLoggedIn()) {
            showToast("请先登录");
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String urlString = API_MARK_ALL_READ;
                // currentFilter is read on the worker thread when it runs, not captured when the
                // button is tapped.
                if (!currentFilter.equals("all")) {
                    urlString += "&type=" + currentFilter;
                }

                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);

                conn.getResponseCode();

                conn.disconnect();

                runOnUiThread(() -> {
                    showToast("全部标记为已读成功");
                    loadNotifications(); // 重新加载以刷新状态
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    showToast("操作失败");
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Replaces the list with a 200dp area holding only the message text.
     */
    private void showLoading(String message) {
        contentLayout.removeAllViews();

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(200)));

        TextView loadingText = new TextView(this);
        loadingText.setText(message);
        loadingText.setTextColor(COLOR_TEXT_SECONDARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 14 : 16);
        loadingText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(textParams);

        loadingLayout.addView(loadingText);
        contentLayout.addView(loadingLayout);
    }

    /**
     * Empty state in a 300dp area, so it sits well below the filter row.
     */
    private void showEmptyContent() {
        contentLayout.removeAllViews();

        LinearLayout emptyLayout = new LinearLayout(this);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        emptyLayout.setGravity(Gravity.CENTER);
        emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(300)));

        TextView emptyText = new TextView(this);
        emptyText.setText("暂无消息");
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 14 : 16);
        emptyText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, dpToPx(16), 0, 0);
        emptyText.setLayoutParams(textParams);

        emptyLayout.addView(emptyText);
        contentLayout.addView(emptyLayout);
    }

    /**
     * Shows the error in red with a retry button that calls loadNotifications again. The retry
     * therefore goes through the same login check and loading placeholder as a normal load.
     */
    private void showErrorContent(String error) {
        contentLayout.removeAllViews();

        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(300)));

        TextView errorText = new TextView(this);
        errorText.setText(error);
        errorText.setTextColor(Color.RED);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 13 : 14);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        errorText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        errorLayout.addView(errorText);

        TextView retryBtn = new TextView(this);
        retryBtn.setText("重试");
        retryBtn.setTextColor(Color.WHITE);
        retryBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 13 : 14);
        retryBtn.setGravity(Gravity.CENTER);
        retryBtn.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));

        GradientDrawable btnBackground = createRoundedBackground(COLOR_PRIMARY, 20);
        retryBtn.setBackground(btnBackground);

        retryBtn.setOnClickListener(v -> loadNotifications());

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, dpToPx(16), 0, 0);
        retryBtn.setLayoutParams(btnParams);

        errorLayout.addView(retryBtn);

        contentLayout.addView(errorLayout);
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" server time into a month-day display followed by hour:minute.
     * The year and seconds are dropped. If parsing fails, the input string is returned unchanged.
     */
    private String formatTime(String timeStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(timeStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return timeStr;
        }
    }

    // 工具方法
    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(radiusDp));
        background.setColor(color);
        return background;
    }

    /**
     * The result is cut down to a whole number of pixels. At density 2.75, 8dp gives exactly 22px,
     * but 1dp gives 2.75 and becomes 2.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Reads the platform's status_bar_height dimension by name and returns 0 if it is not found.
     * It is used as the top margin because the window draws under the status bar.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * When a result comes back for request code 1001, the stored login is read again. If it is
     * valid, the list reloads; if not, checkLoginStatus opens login and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001: 登录返回
        if (requestCode == 1001) {
            checkLoginStatus();
            if (isLoggedIn()) {
                loadNotifications();
            }
        }
    }

    /**
     * Stops and clears every Lottie animation in the bottom bar. Item 2 holds an ImageView and is
     * skipped by the type check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bottomNavigation != null) {
            for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
                View child = bottomNavigation.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout navItem = (LinearLayout) child;
                    View firstChild = navItem.getChildAt(0);
                    if (firstChild instanceof LottieAnimationView) {
                        LottieAnimationView lottieView = (LottieAnimationView) firstChild;
                        lottieView.cancelAnimation();
                        lottieView.clearAnimation();
                    }
                }
            }
        }
    }

    /**
     * Each time the window regains focus, for example after a dialog closes, this reapplies the
     * same layout flags as setupFullscreenMode and sets the status bar transparent again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
