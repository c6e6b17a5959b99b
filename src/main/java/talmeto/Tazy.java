/*
 * Shows one user's profile screen, built entirely in code. onCreate reads the target id from the
 * launching intent and the session from shared preferences, and closes the screen if either is
 * unusable. It then builds a title bar over a scrolling content area and requests the user detail.
 * A successful reply fills a header and a two-page ViewPager2 whose adapter binds a posts page and
 * a profile page. Binding the posts page hands its container to the activity's postsContainer
 * field and starts the posts request. Every request runs on a worker thread and reports back on
 * the UI thread, and the tab header and pager stay in sync through switchTab and currentTab.
 */
package talmeto;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人账号活动类
 * 显示指定用户的资料信息、ViewPager2滑动切换选项卡式界面（帖子、个人信息）、用户帖子
 */
public class Tazy extends AppCompatActivity {

    // 接口常量
    private static final String BASE_URL = "https://bbs.community.example";
    /**
     * Every request URL in this class is this endpoint plus a query string whose action parameter
     * selects the operation.
     */
    private static final String API_BASE = BASE_URL + "/api.php";
    /**
     * The same preferences file supplies "user_id" and "token" in initData, and sendGetRequest
     * reads "token" again on every request.
     */
    private static final String PREFS_NAME = "CommunityPrefs";

    // 颜色方案
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    /**
     * Background of the pager, which shows as the gap colour between the white post cards.
     */
    private static final int COLOR_POSTS_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_CARD_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    /**
     * COLOR_TOP tints the tag added when is_top equals 2, and COLOR_QUALITY tints the tag for
     * is_quality posts.
     */
    private static final int COLOR_TOP = Color.parseColor("#FF5722");
    private static final int COLOR_QUALITY = Color.parseColor("#FFC107");

    // 成员变量
    private FrameLayout rootLayout;
    /**
     * Wraps contentLayout, so the header, tab bar and pager all scroll together as one column.
     */
    private ScrollView contentScrollView;
    /**
     * Whole-screen content slot: showLoading, showErrorContent and showUserProfileContent each
     * clear it before adding their own views.
     */
    private LinearLayout contentLayout;
    /**
     * Starts as a fixed caption and is replaced with the display name plus a suffix once the
     * detail request succeeds.
     */
    private TextView titleText;
    private ViewPager2 viewPager;
    private TabPagerAdapter tabPagerAdapter;
    /**
     * Never created by the activity itself; PostsViewHolder.bind assigns it. Until then it is
     * null, and every posts-rendering method returns early.
     */
    private LinearLayout postsContainer;
    private SharedPreferences sharedPreferences;
    /**
     * Stays null if cache initialization throws; loadQQAvatar then downloads directly and
     * loadPostContentImage loads nothing.
     */
    private ImageCacheUtil imageCache;

    /**
     * 0 means the "user_id" extra was missing, and onCreate closes the screen in that case.
     */
    private int targetUserId = 0;
    /**
     * These three fields are filled from the loaded user in showUserProfileContent, after the
     * header views are built.
     */
    private String targetUsername = "";
    private String targetNickname = "";
    private String targetQQ = "";
    /**
     * currentUserId and isLoggedIn change only in initData, and only when both a positive stored
     * id and a non-empty token exist.
     */
    private int currentUserId = 0;
    private boolean isLoggedIn = false;
    /**
     * The "data" object of a successful detail reply; the profile page renders from it and shows a
     * no-data message while it is null.
     */
    private JSONObject userData;

    // 当前选中的tab索引
    private int currentTab = 0;
    /**
     * Filled by createTabLayout; switchTab indexes these arrays directly, so they must hold one
     * entry per adapter page.
     */
    private TextView[] tabTexts = new TextView[2];
    private View[] tabIndicators = new View[2];

    // 帖子数据
    private List<JSONObject> allPosts = new ArrayList<>();
    /**
     * Blocks a second posts request while one is in flight; it is cleared on the UI thread in both
     * the success and the error callback.
     */
    private boolean isLoadingPosts = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the cache is initialized before any image loads, initData before the
        // checks that read its fields, and the UI is built before loadUserProfile because
        // showLoading writes into contentLayout.
        super.onCreate(savedInstanceState);

        try {
            // A failure here is swallowed and imageCache stays null, which the image loaders treat
            // as "no cache".
            ImageCacheUtil.initialize(getApplicationContext().getCacheDir());
            imageCache = ImageCacheUtil.getInstance();
        } catch (Exception e) {
            // 忽略缓存初始化错误
        }

        setupStatusBar();
        initData();

        // The return after finish() keeps the UI from being built for a screen that is already
        // closing.
        if (targetUserId == 0) {
            showToast("用户信息无效");
            finish();
            return;
        }

        // A user without a stored session is sent to Yxmlogo, and this screen closes instead of
        // loading anything.
        if (!isLoggedIn) {
            showToast("请先登录");
            Intent intent = new Intent(this, Yxmlogo.class);
            startActivity(intent);
            finish();
            return;
        }

        createUserProfileUI();
        loadUserProfile();
    }

    /**
     * 设置状态栏
     */
    private void setupStatusBar() {
        // Hides the action bar and lets content draw under a transparent status bar;
        // createTitleBar adds top padding equal to the status bar height so its controls are not
        // covered.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        int flags = window.getDecorView().getSystemUiVisibility();
        flags |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(flags);

        // The light-status-bar flag exists only from API 23. It switches the status bar icons to
        // dark so they stay visible over the white title bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int uiFlags = decor.getSystemUiVisibility();
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(uiFlags);
        }
    }

    private void initData() {
        // For example, a stored user_id of 5 with an empty token leaves isLoggedIn false, and
        // onCreate redirects to Yxmlogo.
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to 0 when the extra is absent, which onCreate treats as an invalid user.
        targetUserId = getIntent().getIntExtra("user_id", 0);

        int sessionUserId = sharedPreferences.getInt("user_id", 0);
        String sessionToken = sharedPreferences.getString("token", "");

        if (sessionUserId > 0 && !sessionToken.isEmpty()) {
            currentUserId = sessionUserId;
            isLoggedIn = true;
        }
    }

    private void createUserProfileUI() {
        // View tree: a root FrameLayout holds a vertical column with the title bar on top and a
        // ScrollView below that fills the remaining height and contains contentLayout.
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);
        rootLayout.setFitsSystemWindows(false);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        mainLayout.setFitsSystemWindows(false);

        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(mainLayout, mainParams);

        LinearLayout titleBar = createTitleBar();
        mainLayout.addView(titleBar);

        contentScrollView = new ScrollView(this);
        contentScrollView.setBackgroundColor(Color.TRANSPARENT);
        contentScrollView.setFitsSystemWindows(false);

        // A height of 0 with weight 1 gives the ScrollView all of the column's height left over
        // after the title bar.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f);
        contentScrollView.setLayoutParams(scrollParams);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.setFitsSystemWindows(false);
        contentScrollView.addView(contentLayout);

        mainLayout.addView(contentScrollView);
        setContentView(rootLayout);
    }

    private LinearLayout createTitleBar() {
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.WHITE);
        // The top padding is the status bar height because the window is laid out fullscreen in
        // setupStatusBar.
        titleBar.setPadding(dpToPx(16), getStatusBarHeight(), dpToPx(16), dpToPx(16));
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView backButton = new ImageView(this);
        // The drawable is looked up by name at run time; an id of 0 means the app has no such
        // drawable, so a system icon is used instead.
        int fhResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (fhResId != 0) {
            backButton.setImageResource(fhResId);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_revert);
        }
        backButton.setPadding(0, 0, dpToPx(16), 0);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(40),
                dpToPx(40)));
        backButton.setOnClickListener(v -> finish());
        titleBar.addView(backButton);

        titleText = new TextView(this);
        titleText.setText("个人主页");
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        titleText.setLayoutParams(titleParams);
        titleBar.addView(titleText);

        return titleBar;
    }

    private void loadUserProfile() {
        // Also reached from the retry button. It first swaps in the loading view, then replaces it
        // with either the profile UI or an error view with a retry button.
        showLoading();

        String url = API_BASE + "?action=get_user_detail&user_id=" + targetUserId;

        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // sendGetRequest already invokes this callback on the UI thread, so runOnUiThread
                // here runs the block at once rather than posting it.
                runOnUiThread(() -> {
                    try {
                        // getBoolean throws when "success" is missing or not boolean, and that
                        // lands in the data-parse error message.
                        boolean success = response.getBoolean("success");

                        if (success) {
                            userData = response.getJSONObject("data");
                            showUserProfileContent(userData);
                        } else {
                            // The server's "message" is shown when present, otherwise a fixed
                            // fallback.
                            String message = response.optString("message", "获取用户资料失败");
                            showErrorContent(message);
                        }
                    } catch (JSONException e) {
                        showErrorContent("数据解析错误");
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showErrorContent("网络连接失败"));
            }
        });
    }

    private void showUserProfileContent(JSONObject user) {
        // The display name is the nickname, or the username when the nickname is empty. For
        // example, nickname "" and username "alice" give the title "alice的主页". A missing username
        // throws and ends in the error view.
        try {
            contentLayout.removeAllViews();

            String displayName = user.optString("nickname", "");
            if (displayName.isEmpty()) {
                displayName = user.getString("username");
            }
            if (titleText != null) {
                titleText.setText(displayName + "的主页");
            }

            LinearLayout topSectionContainer = new LinearLayout(this);
            topSectionContainer.setOrientation(LinearLayout.VERTICAL);
            topSectionContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            topSectionContainer.setBackgroundColor(Color.TRANSPARENT);

            // A 120dp banner that shows the same avatar image, centre-cropped at 70% opacity, as a
            // backdrop.
            FrameLayout bgFrame = new FrameLayout(this);
            bgFrame.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(120)));

            ImageView bgImageView = new ImageView(this);
            bgImageView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            bgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bgImageView.setAlpha(0.7f);

            String qq = user.optString("qq", "");
            // A non-empty qq field selects the remote avatar for both banner and avatar; otherwise
            // the "touxiang" drawable is used.
            if (!qq.isEmpty()) {
                loadQQAvatar(qq, bgImageView, true);
            } else {
                loadLocalImage("touxiang", bgImageView, true);
            }
            bgFrame.addView(bgImageView);

            LinearLayout avatarSection = new LinearLayout(this);
            avatarSection.setOrientation(LinearLayout.VERTICAL);
            avatarSection.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams avatarSectionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The negative top margin of 40dp pulls the avatar section up so the 80dp avatar
            // overlaps the bottom of the banner by half its height.
            avatarSectionParams.setMargins(0, -dpToPx(40), 0, dpToPx(16));
            avatarSection.setLayoutParams(avatarSectionParams);
            avatarSection.setBackgroundColor(Color.TRANSPARENT);

            ImageView avatarView = new ImageView(this);
            if (!qq.isEmpty()) {
                loadQQAvatar(qq, avatarView, false);
            } else {
                loadLocalImage("touxiang", avatarView, false);
            }
            // The white oval background together with setClipToOutline clips the avatar to a
            // circle.
            avatarView.setBackground(createCircularBackground(Color.WHITE));
            avatarView.setClipToOutline(true);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dpToPx(80),
                    dpToPx(80));
            avatarParams.setMargins(0, 0, 0, dpToPx(8));
            avatarView.setLayoutParams(avatarParams);
            avatarSection.addView(avatarView);

            TextView nameText = new TextView(this);
            nameText.setText(displayName);
            nameText.setTextColor(COLOR_TEXT_PRIMARY);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            nameText.setTypeface(null, Typeface.BOLD);
            nameText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            avatarSection.addView(nameText);

            topSectionContainer.addView(bgFrame);
            topSectionContainer.addView(avatarSection);

            topSectionContainer.addView(createTabLayout());
            contentLayout.addView(topSectionContainer);

            // The pager sits directly in contentLayout, below the header section and its tab bar.
            viewPager = new ViewPager2(this);
            LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1.0f);
            viewPagerParams.setMargins(0, dpToPx(4), 0, 0);
            viewPager.setLayoutParams(viewPagerParams);
            viewPager.setBackgroundColor(COLOR_POSTS_BACKGROUND);
            viewPager.setUserInputEnabled(true);

            // Swiping pages updates the tab header through switchTab. A tap on a tab calls
            // switchTab itself and then setCurrentItem, and the resulting callback returns early
            // because currentTab already matches.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    switchTab(position);
                }
            });

            contentLayout.addView(viewPager);

            // If the nickname was present but the username is missing, this throws after views
            // were added; showErrorContent then clears contentLayout, so the partial header is
            // discarded.
            targetUsername = user.getString("username");
            targetNickname = displayName;
            targetQQ = qq;

            // The adapter is attached last, so page binding, which reads userData and
            // targetUserId, happens only after those fields are set.
            tabPagerAdapter = new TabPagerAdapter();
            viewPager.setAdapter(tabPagerAdapter);
        } catch (JSONException e) {
            showErrorContent("数据加载失败");
        }
    }

    private LinearLayout createTabLayout() {
        // Builds two equal-width tabs, each a label over a 2dp indicator bar, followed by a 1dp
        // divider. Tab 0 starts highlighted to match the initial currentTab of 0.
        LinearLayout tabLayout = new LinearLayout(this);
        tabLayout.setOrientation(LinearLayout.VERTICAL);
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout tabContainer = new LinearLayout(this);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        String[] tabNames = {"帖子", "资料"};

        // The loop count of 2 must match the adapter's page count and the length of tabTexts and
        // tabIndicators.
        for (int i = 0; i < 2; i++) {
            LinearLayout tabItem = new LinearLayout(this);
            tabItem.setOrientation(LinearLayout.VERTICAL);
            tabItem.setGravity(Gravity.CENTER);
            tabItem.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f));
            tabItem.setPadding(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(12));

            final int position = i;
            tabItem.setOnClickListener(v -> {
                switchTab(position);
                viewPager.setCurrentItem(position, true);
            });

            TextView tabText = new TextView(this);
            tabText.setText(tabNames[i]);
            tabText.setTextColor(i == 0 ? COLOR_PRIMARY : COLOR_TEXT_SECONDARY);
            tabText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tabText.setTypeface(null, i == 0 ? Typeface.BOLD : Typeface.NORMAL);
            tabText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tabItem.addView(tabText);

            View indicator = new View(this);
            indicator.setBackgroundColor(COLOR_PRIMARY);
            LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
                    dpToPx(20),
                    dpToPx(2));
            indicatorParams.setMargins(0, dpToPx(4), 0, 0);
            indicator.setLayoutParams(indicatorParams);
            // INVISIBLE rather than GONE keeps the indicator's space, so switching tabs does not
            // change the tab bar's height.
            indicator.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            tabItem.addView(indicator);

            tabContainer.addView(tabItem);
            tabTexts[i] = tabText;
            tabIndicators[i] = indicator;
        }

        tabLayout.addView(tabContainer);

        View divider = new View(this);
        divider.setBackgroundColor(COLOR_BORDER);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)));
        tabLayout.addView(divider);

        return tabLayout;
    }

    private void switchTab(int position) {
        // A repeated selection is a no-op. Otherwise the old tab is greyed and unbolded, the new
        // one coloured and bolded, and currentTab updated; for example, going from 0 to 1 hides
        // indicator 0 and shows indicator 1.
        if (currentTab == position) return;

        tabTexts[currentTab].setTextColor(COLOR_TEXT_SECONDARY);
        tabTexts[currentTab].setTypeface(null, Typeface.NORMAL);
        tabIndicators[currentTab].setVisibility(View.INVISIBLE);

        tabTexts[position].setTextColor(COLOR_PRIMARY);
        tabTexts[position].setTypeface(null, Typeface.BOLD);
        tabIndicators[position].setVisibility(View.VISIBLE);

        currentTab = position;
    }

    private void showUserProfileInfo(LinearLayout container) {
        // Renders one card of label/value rows from userData into the page container. The username
        // row is mandatory, and the nickname, QQ, group and register-time rows appear only when
        // their field is non-empty.
        if (userData == null) {
            showNoData(container);
            return;
        }

        try {
            LinearLayout card = createCardView();
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cardParams.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
            card.setLayoutParams(cardParams);

            LinearLayout cardContent = new LinearLayout(this);
            cardContent.setOrientation(LinearLayout.VERTICAL);
            cardContent.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

            String username = userData.getString("username");
            addInfoRow(cardContent, "用户名", username, COLOR_TEXT_PRIMARY);

            String nickname = userData.optString("nickname", "");
            if (!nickname.isEmpty()) {
                addInfoRow(cardContent, "昵称", nickname, COLOR_TEXT_PRIMARY);
            }

            String qq = userData.optString("qq", "");
            if (!qq.isEmpty()) {
                // The QQ value row is tappable and copies the number to the clipboard with a
                // confirmation toast.
                addClickableInfoRow(cardContent, "QQ号", qq, COLOR_TEXT_SECONDARY, v -> {
                    copyToClipboard("QQ号", qq);
                    showToast("QQ号已复制");
                });
            }

            String groupName = userData.optString("group_name", "");
            if (!groupName.isEmpty()) {
                // The group name is coloured by getGroupColor, so known group names stand out from
                // the grey default.
                int groupColor = getGroupColor(groupName);
                addInfoRow(cardContent, "用户组", groupName, groupColor);
            }

            String registerTime = userData.optString("created_at", "");
            if (!registerTime.isEmpty()) {
                // Reformats the stored timestamp for display; a value that fails to parse is shown
                // unchanged.
                registerTime = formatRegisterTime(registerTime);
                addInfoRow(cardContent, "注册时间", registerTime, COLOR_TEXT_SECONDARY);
            }

            card.addView(cardContent);
            container.addView(card);
        } catch (JSONException e) {
            // A missing username ends here and replaces whatever is in the container with the
            // no-data message.
            showNoData(container);
        }
    }

    private void addInfoRow(LinearLayout parent, String label, String value, int valueColor) {
        // Builds a row with a bold label in a fixed 70dp column; the value takes the remaining
        // width through weight 1, so long values wrap inside that column.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, dpToPx(8));
        row.setLayoutParams(rowParams);

        TextView labelText = new TextView(this);
        labelText.setText(label + ":");
        labelText.setTextColor(COLOR_TEXT_SECONDARY);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelText.setTypeface(null, Typeface.BOLD);
        labelText.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(70),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(labelText);

        TextView valueText = new TextView(this);
        valueText.setText(value);
        valueText.setTextColor(valueColor);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f));
        valueText.setPadding(dpToPx(8), 0, 0, 0);
        row.addView(valueText);

        parent.addView(row);
    }

    private void addClickableInfoRow(LinearLayout parent, String label, String value, int valueColor, View.OnClickListener clickListener) {
        // Same layout as addInfoRow, but the value view is clickable and focusable, runs the given
        // listener, and has a transparent rounded background.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, dpToPx(8));
        row.setLayoutParams(rowParams);

        TextView labelText = new TextView(this);
        labelText.setText(label + ":");
        labelText.setTextColor(COLOR_TEXT_SECONDARY);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelText.setTypeface(null, Typeface.BOLD);
        labelText.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(70),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(labelText);

        TextView valueText = new TextView(this);
        valueText.setText(value);
        valueText.setTextColor(valueColor);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f));
        valueText.setPadding(dpToPx(8), 0, 0, 0);
        valueText.setClickable(true);
        valueText.setFocusable(true);
        valueText.setOnClickListener(clickListener);

        GradientDrawable ripple = new GradientDrawable();
        ripple.setColor(Color.TRANSPARENT);
        ripple.setCornerRadius(dpToPx(4));
        valueText.setBackground(ripple);

        row.addView(valueText);

        parent.addView(row);
    }

    private void copyToClipboard(String label, String text) {
        // Puts the text on the system clipboard as a plain-text clip, with label as the clip
        // description.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    private int getGroupColor(String groupName) {
        // Matches the exact group-name strings in the switch. Null or any other name gets the
        // secondary text colour, so a name with extra spaces falls to the default.
        if (groupName == null) return COLOR_TEXT_SECONDARY;

        switch (groupName) {
            case "版主":
                return Color.parseColor("#2196F3");
            case "VIP用户":
                return Color.parseColor("#9C27B0");
            case "管理员":
                return Color.parseColor("#FF5722");
            case "普通用户":
                return Color.parseColor("#4CAF50");
            default:
                return COLOR_TEXT_SECONDARY;
        }
    }

    private String formatRegisterTime(String timeString) {
        // Null or empty input yields the "unknown" text. Parsing expects "yyyy-MM-dd HH:mm:ss" in
        // the default locale and time zone, and success gives a "yyyy年MM月dd日" date. Any parse
        // failure returns the input as it was.
        if (timeString == null || timeString.isEmpty()) return "未知";

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            java.util.Date date = inputFormat.parse(timeString);

            if (date != null) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                return outputFormat.format(date);
            }
        } catch (Exception e) {
        }

        return timeString;
    }

    private void loadUserPosts() {
        // Runs only when no posts request is pending and the posts page has supplied its
        // container. It shows a loading row, then either the post list or the empty message.
        if (isLoadingPosts || postsContainer == null) return;

        isLoadingPosts = true;
        showPostsLoading();

        // Only the first page of at most 20 posts is requested; nothing here asks for later pages.
        String url = API_BASE + "?action=get_user_posts_with_status&user_id=" + targetUserId + "&page=1&limit=20";

        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        boolean success = response.getBoolean("success");

                        if (success) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray posts = data.getJSONArray("posts");

                            // The reply must carry data.posts as an array; an empty array,
                            // success=false or a parse failure all show the empty-posts message.
                            if (posts.length() > 0) {
                                showPostsList(posts);
                            } else {
                                showNoPosts();
                            }
                        } else {
                            showNoPosts();
                        }
                    } catch (JSONException e) {
                        showNoPosts();
                    }
                    // The flag is cleared after rendering inside the UI block, so a new load
                    // cannot start until this result is on screen.
                    isLoadingPosts = false;
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    showNoPosts();
                    isLoadingPosts = false;
                });
            }
        });
    }

    private void showPostsList(JSONArray posts) {
        // Clears the container and appends one card per post. A JSONException partway through
        // clears the partial list again via showNoPosts.
        if (postsContainer == null) return;
        postsContainer.removeAllViews();

        try {
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                FrameLayout postItem = createPostItemFromJson(post);
                postsContainer.addView(postItem);
            }
        } catch (JSONException e) {
            showNoPosts();
        }
    }

    private FrameLayout createPostItemFromJson(JSONObject post) throws JSONException {
        // Builds one post card. It throws JSONException when content, created_at, category_name,
        // like_count or comment_count is missing, or when username is missing while nickname is
        // empty.
        FrameLayout postItem = new FrameLayout(this);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        itemParams.setMargins(dpToPx(4), 0, dpToPx(4), dpToPx(12));
        postItem.setLayoutParams(itemParams);
        postItem.setBackgroundColor(COLOR_CARD_BACKGROUND);
        // This rounded drawable replaces the plain colour set just before it.
        postItem.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));

        // This local shadows the activity's contentLayout field; everything in this method goes
        // into the card's own column.
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        LinearLayout userInfoLayout = createUserInfoLayout(post);
        contentLayout.addView(userInfoLayout);

        // A title is shown only if the key exists, is not JSON null and is not an empty string.
        boolean hasTitle = post.has("title") && !post.isNull("title") && !post.getString("title").isEmpty();
        if (hasTitle) {
            TextView titleText = new TextView(this);
            titleText.setText(post.getString("title"));
            titleText.setTextColor(COLOR_TEXT_PRIMARY);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleText.setTypeface(null, Typeface.BOLD);
            titleText.setMaxLines(2);
            titleText.setEllipsize(TextUtils.TruncateAt.END);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(0, dpToPx(8), 0, dpToPx(8));
            titleText.setLayoutParams(titleParams);
            contentLayout.addView(titleText);
        }

        // The preview text is the parser's plain text with markers removed. Text over 100
        // characters is cut to the first 100 plus "...", so 150 characters show as 100 and an
        // ellipsis, and the view also stops at 3 lines.
        ContentParseResult parseResult = parsePostContent(post.getString("content"));

        TextView contentText = new TextView(this);
        contentText.setText(parseResult.plainText.length() > 100 ?
                parseResult.plainText.substring(0, 100) + "..." : parseResult.plainText);
        contentText.setTextColor(COLOR_TEXT_SECONDARY);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentText.setLineSpacing(dpToPx(4), 1.0f);
        contentText.setMaxLines(3);
        contentText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.setMargins(0, 0, 0, dpToPx(12));
        contentText.setLayoutParams(contentParams);
        contentLayout.addView(contentText);

        // Images come from the post's "images" field; the layout is added only when the list is
        // non-empty.
        List<String> images = getPostImagesFromJson(post);
        if (!images.isEmpty()) {
            LinearLayout imagesLayout = createPostImagesLayout(images);
            if (imagesLayout != null) {
                contentLayout.addView(imagesLayout);
            }
        }

        LinearLayout interactionLayout = createInteractionLayout(post);
        contentLayout.addView(interactionLayout);

        postItem.addView(contentLayout);

        // Tapping the card passes the post id and request code 1001 to
        // Tiezi.startPostDetailForResult; a post without an id ignores the tap.
        postItem.setOnClickListener(v -> {
            try {
                int postId = post.getInt("id");
                Tiezi.startPostDetailForResult(Tazy.this, postId, 1001);
            } catch (JSONException e) {
            }
        });

        return postItem;
    }

    private ContentParseResult parsePostContent(String rawContent) {
        // Null or empty content returns the defaults: empty text, no images, empty reply text and
        // hasReplyPermission true.
        ContentParseResult result = new ContentParseResult();

        if (rawContent == null || rawContent.isEmpty()) {
            return result;
        }

        String content = rawContent;

        // When the placeholder text is present, the flag is cleared, the placeholder becomes
        // replyVisibleText, and every paired reply section is deleted outright.
        if (content.contains("【此内容需要回复后才能查看】")) {
            result.hasReplyPermission = false;
            result.replyVisibleText = "【此内容需要回复后才能查看】";
            content = content.replaceAll("(?s)［回复152364］.*?［回复152364］", "");
        }

        // The lazy group pairs each opening marker with the next one, so two back-to-back sections
        // yield two separate matches. DOTALL lets a section span several lines. An unpaired marker
        // stays in the text verbatim.
        Pattern replyPattern = Pattern.compile("［回复152364］(.*?)［回复152364］", Pattern.DOTALL);
        Matcher replyMatcher = replyPattern.matcher(content);
        StringBuffer replyBuffer = new StringBuffer();
        int lastReplyEnd = 0;

        // Copies the text between reply sections and drops each section. The last non-empty inner
        // text that is not the placeholder overwrites replyVisibleText, so with two sections only
        // the second is kept.
        while (replyMatcher.find()) {
            replyBuffer.append(content.substring(lastReplyEnd, replyMatcher.start()));
            String replyContent = replyMatcher.group(1).trim();
            if (!replyContent.isEmpty() && !replyContent.equals("【此内容需要回复后才能查看】")) {
                result.replyVisibleText = replyContent;
            }
            lastReplyEnd = replyMatcher.end();
        }
        // Appends whatever follows the last matched section. With no matches, lastReplyEnd is 0
        // and the whole content is copied.
        if (lastReplyEnd < content.length()) {
            replyBuffer.append(content.substring(lastReplyEnd));
        }
        String contentWithoutReply = replyBuffer.toString();

        // Unlike the reply pattern, this one has no DOTALL, so an image path between markers
        // cannot span a line break and such a pair is left in the text.
        Pattern imagePattern = Pattern.compile("［图片152364］(.*?)［图片152364］");
        Matcher imageMatcher = imagePattern.matcher(contentWithoutReply);

        StringBuffer reconstructedContent = new StringBuffer();
        int lastEnd = 0;

        while (imageMatcher.find()) {
            reconstructedContent.append(contentWithoutReply.substring(lastEnd, imageMatcher.start()));

            String imagePath = imageMatcher.group(1).trim();
            // Each non-empty path between image markers is recorded and removed from the text. A
            // path not starting with "http" (which also covers https) gets BASE_URL and a slash
            // prepended, so "up/a.jpg" becomes BASE_URL + "/up/a.jpg".
            if (!imagePath.isEmpty()) {
                String fullPath = imagePath;
                if (!fullPath.startsWith("http")) {
                    fullPath = BASE_URL + "/" + fullPath;
                }
                result.imageUrls.add(fullPath);
            }
            lastEnd = imageMatcher.end();
        }
        if (lastEnd < contentWithoutReply.length()) {
            reconstructedContent.append(contentWithoutReply.substring(lastEnd));
        }

        // Trimming removes the blank edges left where markers were cut out at the start or end.
        result.plainText = reconstructedContent.toString().trim();
        return result;
    }

    private List<String> getPostImagesFromJson(JSONObject post) throws JSONException {
        // Expects the "images" field to be a string holding a JSON array of objects with an
        // "image_url" key; entries without that key are skipped.
        List<String> images = new ArrayList<>();

        boolean hasImages = post.has("images") && !post.isNull("images");
        if (hasImages) {
            String imagesString = post.getString("images");
            // A literal "null" string is treated the same as an absent field.
            if (!imagesString.isEmpty() && !imagesString.equals("null")) {
                try {
                    JSONArray imagesArray = new JSONArray(imagesString);
                    for (int i = 0; i < imagesArray.length(); i++) {
                        JSONObject image = imagesArray.getJSONObject(i);
                        if (image.has("image_url")) {
                            String imageUrl = image.getString("image_url");
                            if (!imageUrl.startsWith("http")) {
                                imageUrl = BASE_URL + "/" + imageUrl;
                            }
                            images.add(imageUrl);
                        }
                    }
                } catch (JSONException e) {
                    ContentParseResult parseResult = parsePostContent(post.getString("content"));
                    images.addAll(parseResult.imageUrls);
                }
            }
        }

        return images;
    }

    private LinearLayout createPostImagesLayout(List<String> images) {
        // Shows at most the first three thumbnails in one row, plus a count line for the rest; for
        // example, 5 images give 3 thumbnails and "+ 2 张图片".
        if (images == null || images.isEmpty()) return null;

        LinearLayout imagesLayout = new LinearLayout(this);
        imagesLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, dpToPx(8), 0, dpToPx(12));
        imagesLayout.setLayoutParams(layoutParams);

        LinearLayout firstRow = new LinearLayout(this);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        firstRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        int imagesToShow = Math.min(images.size(), 3);
        for (int i = 0; i < imagesToShow; i++) {
            ImageView imageView = createImageThumbnail(images.get(i));
            firstRow.addView(imageView);
        }
        imagesLayout.addView(firstRow);

        if (images.size() > 3) {
            TextView moreImagesText = new TextView(this);
            moreImagesText.setText("+ " + (images.size() - 3) + " 张图片");
            moreImagesText.setTextColor(COLOR_TEXT_TERTIARY);
            moreImagesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            moreImagesText.setPadding(dpToPx(4), dpToPx(8), 0, 0);
            imagesLayout.addView(moreImagesText);
        }

        return imagesLayout;
    }

    private ImageView createImageThumbnail(String imageUrl) {
        // An 80dp square with an 8dp-rounded grey background that stays visible as a placeholder
        // until the bitmap arrives, or for good when there is no cache.
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                dpToPx(80),
                dpToPx(80));
        imageParams.setMargins(0, 0, dpToPx(8), 0);
        imageView.setLayoutParams(imageParams);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(8));
        background.setColor(Color.parseColor("#F5F5F5"));
        imageView.setBackground(background);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClipToOutline(true);

        loadPostContentImage(imageUrl, imageView);
        return imageView;
    }

    private LinearLayout createUserInfoLayout(JSONObject post) throws JSONException {
        // Builds the card header: an avatar only when the post has a qq value, then the name,
        // group badge and tags over a relative time, and a category pill on the right.
        LinearLayout userInfoLayout = new LinearLayout(this);
        userInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
        userInfoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        userInfoLayout.setGravity(Gravity.CENTER_VERTICAL);

        String qq = post.optString("qq", "");
        if (!qq.isEmpty()) {
            ImageView avatarView = new ImageView(this);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dpToPx(36),
                    dpToPx(36));
            avatarParams.setMargins(0, 0, dpToPx(8), 0);
            avatarView.setLayoutParams(avatarParams);

            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(COLOR_BORDER);
            avatarView.setBackground(background);
            avatarView.setClipToOutline(true);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            loadQQAvatar(qq, avatarView, false);
            userInfoLayout.addView(avatarView);
        }

        LinearLayout userTextLayout = new LinearLayout(this);
        userTextLayout.setOrientation(LinearLayout.VERTICAL);
        userTextLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f));

        LinearLayout nameLayout = new LinearLayout(this);
        nameLayout.setOrientation(LinearLayout.HORIZONTAL);
        nameLayout.setGravity(Gravity.CENTER_VERTICAL);
        nameLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView nicknameText = new TextView(this);
        String nickname = post.optString("nickname", "");
        // Falls back to the username when the nickname is empty; getString throws if that key is
        // missing too.
        nicknameText.setText(nickname.isEmpty() ? post.getString("username") : nickname);
        nicknameText.setTextColor(COLOR_TEXT_PRIMARY);
        nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nicknameText.setTypeface(null, Typeface.BOLD);
        nicknameText.setMaxLines(1);
        nicknameText.setEllipsize(TextUtils.TruncateAt.END);
        nicknameText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        nameLayout.addView(nicknameText);

        String groupName = post.optString("group_name", "");
        if (!groupName.isEmpty()) {
            TextView groupText = new TextView(this);
            groupText.setText(groupName);
            groupText.setTextColor(Color.WHITE);
            groupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            groupText.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));

            int groupColor = getGroupColor(groupName);
            groupText.setBackground(createRoundedBackground(groupColor, 6));
            groupText.setMaxLines(1);
            groupText.setEllipsize(TextUtils.TruncateAt.END);

            LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            groupParams.setMargins(dpToPx(6), 0, 0, 0);
            groupText.setLayoutParams(groupParams);
            nameLayout.addView(groupText);
        }

        // Only an is_top value of exactly 2 adds the top tag; 0, 1 or a missing value add none.
        // optBoolean also accepts the strings "true" and "false".
        int isTop = post.optInt("is_top", 0);
        boolean isQuality = post.optBoolean("is_quality", false);

        if (isTop == 2) {
            TextView topTag = createTextTag("全站置顶", COLOR_TOP);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            topParams.setMargins(dpToPx(6), 0, 0, 0);
            topTag.setLayoutParams(topParams);
            nameLayout.addView(topTag);
        }

        if (isQuality) {
            TextView qualityTag = createTextTag("优质", COLOR_QUALITY);
            LinearLayout.LayoutParams qualityParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            qualityParams.setMargins(dpToPx(6), 0, 0, 0);
            qualityTag.setLayoutParams(qualityParams);
            nameLayout.addView(qualityTag);
        }

        userTextLayout.addView(nameLayout);

        TextView timeText = new TextView(this);
        // getString throws if created_at is missing; an unparseable value is shown unchanged by
        // getRelativeTime.
        timeText.setText(getRelativeTime(post.getString("created_at")));
        timeText.setTextColor(COLOR_TEXT_TERTIARY);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeText.setMaxLines(1);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.setMargins(0, dpToPx(2), 0, 0);
        timeText.setLayoutParams(timeParams);
        userTextLayout.addView(timeText);

        userInfoLayout.addView(userTextLayout);

        TextView categoryText = new TextView(this);
        // category_name is required; its absence makes the whole card throw.
        categoryText.setText(post.getString("category_name"));
        categoryText.setTextColor(COLOR_PRIMARY);
        categoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        categoryText.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
        categoryText.setBackground(createRoundedBackground(Color.parseColor("#E3F2FD"), 12));
        categoryText.setMaxLines(1);
        categoryText.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryParams.setMargins(dpToPx(8), 0, 0, 0);
        categoryText.setLayoutParams(categoryParams);
        userInfoLayout.addView(categoryText);

        return userInfoLayout;
    }

    private TextView createTextTag(String text, int color) {
        // Small white bold label on a rounded 6dp pill of the given colour, held to one line.
        TextView tagText = new TextView(this);
        tagText.setText(text);
        tagText.setTextColor(Color.WHITE);
        tagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tagText.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        tagText.setBackground(createRoundedBackground(color, 6));
        tagText.setTypeface(null, Typeface.BOLD);
        tagText.setMaxLines(1);
        return tagText;
    }

    private LinearLayout createInteractionLayout(JSONObject post) throws JSONException {
        // Shows like and comment counts as two pills. Both are built with a null listener, so
        // neither pill reacts to taps; a missing count key throws JSONException.
        LinearLayout interactionLayout = new LinearLayout(this);
        interactionLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        interactionLayout.setLayoutParams(layoutParams);

        int likeCount = post.getInt("like_count");
        int commentCount = post.getInt("comment_count");

        LinearLayout likeButton = createInteractionButtonWithIcon("dz1", String.valueOf(likeCount), null);
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        likeParams.setMargins(0, 0, dpToPx(12), 0);
        likeButton.setLayoutParams(likeParams);
        interactionLayout.addView(likeButton);

        LinearLayout commentButton = createInteractionButtonWithIcon("pl", String.valueOf(commentCount), null);
        LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        commentParams.setMargins(0, 0, dpToPx(12), 0);
        commentButton.setLayoutParams(commentParams);
        interactionLayout.addView(commentButton);

        return interactionLayout;
    }

    private LinearLayout createInteractionButtonWithIcon(String iconName, String count, View.OnClickListener listener) {
        // A null listener makes the pill non-clickable. The icon view is attached only when the
        // named drawable exists, so without it the pill shows just the count.
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        button.setBackground(createRoundedBackground(COLOR_BORDER, 12));

        if (listener != null) {
            button.setOnClickListener(listener);
        } else {
            button.setClickable(false);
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

        if (iconResId != 0) {
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    dpToPx(16), dpToPx(16));
            iconParams.setMargins(0, 0, dpToPx(6), 0);
            iconView.setLayoutParams(iconParams);
            button.addView(iconView);
        }

        TextView countText = new TextView(this);
        countText.setText(count);
        countText.setTextColor(COLOR_TEXT_SECONDARY);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        button.addView(countText);
        return button;
    }

    private void loadPostContentImage(String imageUrl, ImageView imageView) {
        // Without a cache no request is made and the thumbnail keeps its grey placeholder. A
        // failed load shows a gallery icon centred inside instead of cropped.
        if (imageCache == null) return;

        imageCache.loadPostContentImage(imageUrl, new ImageCacheUtil.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                runOnUiThread(() -> {
                    // The loaded bitmap is applied on the UI thread, and a null bitmap leaves the
                    // placeholder in place.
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

    private String getRelativeTime(String timeString) {
        // Uses integer division at each step, so values truncate. A post 90 minutes old gives
        // hours 1 and "1小时前", 3 days old gives "3天前", and 8 days or more shows the month and day.
        // A future timestamp gives a negative difference and "刚刚". Any parse failure returns the
        // input.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            java.util.Date postDate = format.parse(timeString);
            java.util.Date now = new java.util.Date();

            long diff = now.getTime() - postDate.getTime();
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            if (minutes < 1) return "刚刚";
            else if (minutes < 60) return minutes + "分钟前";
            else if (hours < 24) return hours + "小时前";
            else if (days < 7) return days + "天前";
            else {
                SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                return outputFormat.format(postDate);
            }
        } catch (Exception e) {
            return timeString;
        }
    }

    private void showPostsLoading() {
        // Replaces the posts page content with a 120dp loading row; it does nothing before the
        // posts page has bound.
        if (postsContainer == null) return;
        postsContainer.removeAllViews();

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(120)));

        TextView loadingText = new TextView(this);
        loadingText.setText("加载中...");
        loadingText.setTextColor(COLOR_TEXT_SECONDARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadingText.setGravity(Gravity.CENTER);
        loadingLayout.addView(loadingText);

        postsContainer.addView(loadingLayout);
    }

    private void showNoPosts() {
        // Shared by the empty-list, success=false, parse-error and network-error cases, so they
        // all look the same.
        if (postsContainer == null) return;
        postsContainer.removeAllViews();

        LinearLayout noPostsLayout = new LinearLayout(this);
        noPostsLayout.setOrientation(LinearLayout.VERTICAL);
        noPostsLayout.setGravity(Gravity.CENTER);
        noPostsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)));

        TextView noPostsText = new TextView(this);
        noPostsText.setText("暂无帖子");
        noPostsText.setTextColor(COLOR_TEXT_SECONDARY);
        noPostsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        noPostsText.setGravity(Gravity.CENTER);
        noPostsLayout.addView(noPostsText);

        postsContainer.addView(noPostsLayout);
    }

    private void showNoData(LinearLayout container) {
        // Clears the given container and shows a 200dp "no data" message; a null container is
        // ignored.
        if (container == null) return;
        container.removeAllViews();

        LinearLayout noDataLayout = new LinearLayout(this);
        noDataLayout.setOrientation(LinearLayout.VERTICAL);
        noDataLayout.setGravity(Gravity.CENTER);
        noDataLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)));

        TextView noDataText = new TextView(this);
        noDataText.setText("暂无资料信息");
        noDataText.setTextColor(COLOR_TEXT_SECONDARY);
        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        noDataText.setGravity(Gravity.CENTER);
        noDataLayout.addView(noDataText);

        container.addView(noDataLayout);
    }

    private LinearLayout createCardView() {
        // A vertical column on a white rectangle with 8dp corners and a 1dp border.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground());
        return card;
    }

    private GradientDrawable createCardBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(8));
        background.setColor(COLOR_CARD_BACKGROUND);
        background.setStroke(dpToPx(1), COLOR_BORDER);
        return background;
    }

    // 网络工具方法
    private void sendGetRequest(String urlString, NetworkCallback callback) {
        // Each request gets its own thread with 15-second connect and read timeouts. The token is
        // read fresh from preferences and sent as a Bearer header when non-empty. Each request
        // ends in exactly one callback on the UI thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                String token = sharedPreferences.getString("token", "");
                if (!token.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read as UTF-8 line by line and joined without line breaks, which
                    // does not change a JSON document.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String jsonString = response.toString().trim();
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    runOnUiThread(() -> callback.onSuccess(jsonResponse));
                } else if (responseCode == 401) {
                    runOnUiThread(() -> {
                        showToast("登录已过期");
                        callback.onError("Token已过期");
                    });
                } else {
                    runOnUiThread(() -> callback.onError("HTTP错误: " + responseCode));
                }
            } catch (Exception e) {
                // Timeouts, I/O errors and JSON that does not parse as an object all end here with
                // one generic message.
                runOnUiThread(() -> callback.onError("网络错误"));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // 图片加载方法
    private void loadQQAvatar(String qq, ImageView imageView, boolean useAsBackground) {
        // Builds the avatar URL from the QQ number at size 100. It goes through the cache when one
        // exists and downloads directly otherwise. On failure it falls back to the local image,
        // and for a non-background view restores the white circular backing.
        String avatarUrl = "https://q1.qlogo.cn/g?b=qq&nk=" + qq + "&s=100";

        if (imageCache == null) {
            loadImageDirectly(avatarUrl, imageView, useAsBackground);
            return;
        }

        imageCache.loadUserAvatar(avatarUrl, new ImageCacheUtil.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                runOnUiThread(() -> {
                    if (bitmap != null && imageView != null) {
                        if (useAsBackground) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            imageView.setBackground(createCircularBackground(Color.WHITE));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onImageLoadFailed() {
                runOnUiThread(() -> {
                    loadLocalImage("touxiang", imageView, useAsBackground);
                    if (!useAsBackground) {
                        imageView.setBackground(createCircularBackground(Color.WHITE));
                    }
                });
            }
        });
    }

    private void loadLocalImage(String imageName, ImageView imageView, boolean useAsBackground) {
        // Looks up a drawable by name at run time and centre-crops it; if no such drawable exists,
        // the default app icon is shown instead.
        int imageResId = getResources().getIdentifier(imageName, "drawable", getPackageName());
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
            if (useAsBackground) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    private void loadImageDirectly(String imageUrl, ImageView imageView, boolean useAsBackground) {
        // Fallback used only when the cache failed to initialize. A non-200 reply leaves the view
        // unchanged, while an exception shows the local "touxiang" image.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoInput(true);
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    runOnUiThread(() -> {
                        if (imageView != null) {
                            if (useAsBackground) {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
                connection.disconnect();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (imageView != null) {
                        loadLocalImage("touxiang", imageView, useAsBackground);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // 工具方法
    private GradientDrawable createRoundedBackground(int color, int cornerRadius) {
        // The radius argument is in dp and converted here, so 12 gives 12dp of rounding on every
        // screen density.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(cornerRadius));
        drawable.setColor(color);
        return drawable;
    }

    private GradientDrawable createCircularBackground(int color) {
        // A filled oval of the given colour; on a square view it becomes the circle that avatars
        // are clipped to.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int dpToPx(int dp) {
        // The cast truncates: 16dp on a screen with density 2.75 is 44.0 and gives 44px, and
        // fractional results round down.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension by name and returns 0 when it is not
        // found, which removes the title bar's top inset.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void showLoading() {
        // Replaces all screen content with a 200dp loading message while the profile request runs.
        contentLayout.removeAllViews();

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)));

        TextView loadingText = new TextView(this);
        loadingText.setText("加载中...");
        loadingText.setTextColor(COLOR_TEXT_SECONDARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(params);
        loadingLayout.addView(loadingText);

        contentLayout.addView(loadingLayout);
    }

    private void showErrorContent(String message) {
        // Replaces all screen content with the message and a retry button. Retry calls
        // loadUserProfile, which first swaps this view for the loading view.
        contentLayout.removeAllViews();

        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(300)));

        TextView errorText = new TextView(this);
        errorText.setText(message);
        errorText.setTextColor(COLOR_ERROR);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        errorText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        errorLayout.addView(errorText);

        TextView retryButton = new TextView(this);
        retryButton.setText("重试");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        retryButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
        retryButton.setOnClickListener(v -> loadUserProfile());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, dpToPx(16), 0, 0);
        retryButton.setLayoutParams(buttonParams);
        errorLayout.addView(retryButton);

        contentLayout.addView(errorLayout);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // 网络回调接口
    public interface NetworkCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    // 帖子内容解析结果类
    private static class ContentParseResult {
        String plainText = "";
        List<String> imageUrls = new ArrayList<>();
        String replyVisibleText = "";
        boolean hasReplyPermission = true;
    }

    @Override
    protected void onDestroy() {
        // Releases the cache instance obtained in onCreate; this is skipped when initialization
        // failed and the field stayed null.
        super.onDestroy();
        if (imageCache != null) {
            imageCache.destroy();
        }
    }

    /**
     * ViewPager2适配器，用于管理选项卡内容
     */
    private class TabPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The view type equals the page position, so page 0 is the posts page and page 1 the
         * profile page.
         */
        private static final int TYPE_POSTS = 0;
        private static final int TYPE_PROFILE = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout view = new FrameLayout(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Any type other than posts, not just 1, produces a profile holder.
            if (viewType == TYPE_POSTS) {
                return new PostsViewHolder(view);
            } else {
                return new ProfileViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PostsViewHolder) {
                ((PostsViewHolder) holder).bind();
            } else if (holder instanceof ProfileViewHolder) {
                ((ProfileViewHolder) holder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // Fixed at two pages to match the two tabs in createTabLayout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        class PostsViewHolder extends RecyclerView.ViewHolder {
            /**
             * Each posts page owns a vertical list inside its own ScrollView. The activity renders
             * posts into it only after bind has published it.
             */
            LinearLayout postsContainer;

            PostsViewHolder(View itemView) {
                super(itemView);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                itemView.setLayoutParams(params);

                ScrollView scrollView = new ScrollView(itemView.getContext());
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                postsContainer = new LinearLayout(itemView.getContext());
                postsContainer.setOrientation(LinearLayout.VERTICAL);
                postsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                postsContainer.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(8));
                scrollView.addView(postsContainer);
                ((FrameLayout) itemView).addView(scrollView);
            }

            void bind() {
                // Publishing the container lets loadUserPosts and the helpers it calls draw into
                // this page. Each bind starts a new load, which the loading flag suppresses while
                // one is already pending.
                Tazy.this.postsContainer = postsContainer;
                loadUserPosts();
            }
        }

        class ProfileViewHolder extends RecyclerView.ViewHolder {
            /**
             * Each profile page owns a padded vertical container in its own ScrollView, filled by
             * showUserProfileInfo when bound.
             */
            LinearLayout profileContainer;

            ProfileViewHolder(View itemView) {
                super(itemView);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                itemView.setLayoutParams(params);

                ScrollView scrollView = new ScrollView(itemView.getContext());
                scrollView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                profileContainer = new LinearLayout(itemView.getContext());
                profileContainer.setOrientation(LinearLayout.VERTICAL);
                profileContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                profileContainer.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(8));
                scrollView.addView(profileContainer);
                ((FrameLayout) itemView).addView(scrollView);
            }

            void bind() {
                // Renders the user card from the already-loaded userData; no request is made for
                // this page.
                Tazy.this.showUserProfileInfo(profileContainer);
            }
        }
    }

    /**
     * 启动用户资料页面
     */
    public static void startUserProfile(Context context, int userId) {
        // The extra key must stay "user_id", because initData reads that key and treats a missing
        // value as 0.
        Intent intent = new Intent(context, Tazy.class);
        intent.putExtra("user_id", userId);
        context.startActivity(intent);
    }

    /**
     * 启动用户资料页面并等待结果
     */
    public static void startUserProfileForResult(Activity activity, int userId, int requestCode) {
        // Same intent as startUserProfile, started for a result under the caller's request code.
        Intent intent = new Intent(activity, Tazy.class);
        intent.putExtra("user_id", userId);
        activity.startActivityForResult(intent, requestCode);
    }
}
