/*
 * Shows the community "my" page: an account screen whose whole view tree is built in code, with a
 * scrolling content column and a five-item bottom bar laid over a full-screen window. Session data
 * lives in the private "CommunityPrefs" preferences. checkLoginStatus copies it into the fields on
 * create, on resume and after the Login screen returns with request code 1001. updateUI then
 * renders either a login prompt or a profile with stats and a menu. Background threads call the
 * forum API with a bearer token to refresh role flags and post counts, and hand results back
 * through runOnUiThread. Failures go to handleApiError, which may log the user out.
 * createUserManagementUI must run before any render method, because each render empties and
 * refills contentLayout.
 */
package talmeto;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.yu.xiao.man.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class Yxmlogo extends AppCompatActivity {
    /**
     * Vertical column inside the root FrameLayout that holds the ScrollView; recreateUI uses its
     * parent to tear down the old tree.
     */
    private LinearLayout mainLayout;
    /**
     * Column inside the ScrollView that both render methods empty and refill; it is null until
     * createUserManagementUI has run.
     */
    private LinearLayout contentLayout;
    /**
     * Holds the five navigation items in index order, so child position equals each item's tag
     * index.
     */
    private LinearLayout bottomNavigation;
    private SharedPreferences sharedPreferences;
    /**
     * Name of the private preferences file: checkLoginStatus reads it, refreshUserPermissions
     * rewrites the role keys, and clearLoginInfo removes every key listed below.
     */
    private static final String PREFS_NAME = "CommunityPrefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    /**
     * In this class the password key is only removed on logout, never read.
     */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_QQ = "qq";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_TOKEN = "token";
    /**
     * Read by handleApiError as a millisecond timestamp; when absent it defaults to 0, so the
     * elapsed time is huge and the early-retry branch is skipped.
     */
    private static final String KEY_LOGIN_TIME = "login_time";
    private static final String KEY_IS_ADMIN = "is_admin";
    private static final String KEY_IS_MODERATOR = "is_moderator";
    
    // API配置
    private static final String BASE_URL = "https://bbs.forum.example";
    /**
     * Every request goes to this one endpoint and picks its operation with an action parameter,
     * for example "?action=get_user_stats".
     */
    private static final String API_BASE = BASE_URL + "/api.php";

    /**
     * Drawable names resolved at run time with getIdentifier; when the drawable is missing,
     * loadLocalImage falls back to the platform default app icon.
     */
    private static final String AVATAR_ICON = "touxiang";
    private static final String POST_ICON = "ft";
    
    /**
     * Keyed view tags need application resource ids as keys, so two library string ids serve only
     * as distinct keys; their text is never used.
     */
    private static final int TAG_LOTTIE_VIEW = R.string.abc_action_bar_up_description;
    private static final int TAG_IMAGE_VIEW = R.string.abc_action_menu_overflow_description;
    
    // 颜色配置
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_LIGHT_BLUE = Color.parseColor("#E3F2FD");
    private static final int COLOR_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_SURFACE = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_LIGHT = Color.parseColor("#BDBDBD");
    private static final int COLOR_DIVIDER = Color.parseColor("#EEEEEE");
    private static final int COLOR_BOTTOM_NAV_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_BOTTOM_NAV_SELECTED = Color.parseColor("#2196F3");
    private static final int COLOR_BOTTOM_NAV_NORMAL = Color.parseColor("#757575");
    
    // 状态变量
    private int currentUserId = 0;
    /**
     * Group id defaults to 1 here, in checkLoginStatus, in clearUserData and when the detail
     * response lacks group_id.
     */
    private int currentGroupId = 1;
    /**
     * Index of the highlighted bottom-bar item; nothing in this class reassigns it, so the last
     * item (index 4) is the one drawn as selected.
     */
    private int currentMode = 4; // 0:首页, 1:分类, 2:发帖, 3:消息, 4:我的
    private String currentUsername = "";
    private String currentNickname = "";
    private String currentQQ = "";
    /**
     * onKeyDown finishes the activity while this is "main" and otherwise re-renders the profile;
     * both render methods set it back to "main".
     */
    private String currentPage = "main";
    private boolean isLoggedIn = false;
    private boolean currentIsAdmin = false;
    private boolean currentIsModerator = false;
    /**
     * Read only by onCreate, so that method renders at most once per instance.
     */
    private boolean isFirstCreate = true;
    /**
     * Set after a render triggered by resume or by a login change, cleared when checkLoginStatus
     * finds no session; recreateUI re-renders only while it is true.
     */
    private boolean isDataLoaded = false;
    /**
     * Taken from the "from_home" intent extra, false when the extra is absent.
     */
    private boolean isFromHome = false;
    /**
     * Recomputed on create, resume and configuration change; render code picks smaller avatar,
     * text and bar sizes when it is true.
     */
    private boolean isLandscape = false;
    /**
     * Shared loader used only to fetch the remote avatar in loadQQAvatar.
     */
    private ImageCacheUtil imageCache;
    /**
     * Set by showUserProfile each time it builds the stats row and filled by fetchUserStats; null
     * until the first profile render, which is why the update is null-checked.
     */
    private TextView myPostsCountText;
    private TextView myLikedCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extra yields false.
        isFromHome = getIntent().getBooleanExtra("from_home", false);
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setupFullscreenMode();
        // Preferences must be opened before checkLoginStatus, which reads them immediately.
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        imageCache = ImageCacheUtil.getInstance();
        checkLoginStatus();

        // The tree is built before any render, because updateUI writes into contentLayout.
        createUserManagementUI();
        // A new instance always enters this branch, so the first render happens here; onResume
        // then still sees isDataLoaded false, renders once more and sets the flag.
        if (isFirstCreate) {
            updateUI();
            isFirstCreate = false;
        }
    }
    
    /**
     * Lays the content out behind transparent status and navigation bars, hides the keyboard at
     * start and lets it resize the window. It runs again on resume and after a rebuild.
     */
    private void setupFullscreenMode() {
        // 设置窗口为全屏模式
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | 
                                   WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // 设置状态栏和导航栏为透明
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        
        // 设置窗口标志
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        View decorView = getWindow().getDecorView();
        // Stable layout plus the two LAYOUT flags draw content under both system bars without
        // hiding them; the header code offsets this with getStatusBarHeight.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // From API 23 the light-status-bar flag switches the status icons to dark so they show
        // against the light blue header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(uiOptions);

        // From API 28, short-edge cutout mode lets the window extend into a notch area instead of
        // being letterboxed below it.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setupFullscreenMode();
        // State before re-reading preferences, so a login or logout done on another screen
        // triggers a re-render; the first resume renders anyway because isDataLoaded starts false.
        boolean wasLoggedIn = isLoggedIn;
        checkLoginStatus();
        if (wasLoggedIn != isLoggedIn || !isDataLoaded) {
            updateUI();
            updateBottomNavigation();
            isDataLoaded = true;
        }
        // The no-argument Handler binds to the main looper here, so after one second both refresh
        // calls start from the UI thread and each spawns its own worker thread.
        if (isLoggedIn) {
            new Handler().postDelayed(() -> {
                refreshUserPermissions();
                fetchUserStats();
            }, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the code used for every Login launch in this class; the result code and data are
        // ignored and the session is read back from preferences instead.
        if (requestCode == 1001) {
            boolean wasLoggedIn = isLoggedIn;
            checkLoginStatus();
            if (wasLoggedIn != isLoggedIn) {
                updateUI();
                updateBottomNavigation();
                isDataLoaded = true;
            }
            // Refreshes at once; the platform calls onResume right after this, which schedules a
            // further delayed refresh.
            if (isLoggedIn) {
                refreshUserPermissions();
                fetchUserStats();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the whole tree so that sizes chosen by isLandscape take effect.
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        recreateUI();
    }
    
    /**
     * Clears the old root FrameLayout (the parent of mainLayout), which drops both the content
     * column and the bottom bar, then builds and installs a new tree with setContentView.
     */
    private void recreateUI() {
        if (mainLayout != null) {
            ViewGroup parent = (ViewGroup) mainLayout.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
        setupFullscreenMode();
        createUserManagementUI();
        // Until isDataLoaded is set, the new contentLayout stays empty and waits for the next
        // render path.
        if (isDataLoaded) {
            updateUI();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any page other than "main" goes back to the profile view instead of closing the
            // screen.
            if (!currentPage.equals("main")) {
                showUserProfile();
                return true;
            } else {
                finish();
                // Zero animation ids suppress the exit transition.
                overridePendingTransition(0, 0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A session counts only when both a positive user id and a non-empty token are stored; for
     * example id 12 with an empty token is treated as logged out. That path resets only the
     * fields, not the preferences, and clears isDataLoaded so the next resume re-renders.
     */
    private void checkLoginStatus() {
        int savedUserId = sharedPreferences.getInt(KEY_USER_ID, 0);
        String savedToken = sharedPreferences.getString(KEY_TOKEN, "");
        if (savedUserId > 0 && !savedToken.isEmpty()) {
            currentUserId = savedUserId;
            currentUsername = sharedPreferences.getString(KEY_USERNAME, "");
            currentNickname = sharedPreferences.getString(KEY_NICKNAME, "");
            currentQQ = sharedPreferences.getString(KEY_QQ, "");
            currentGroupId = sharedPreferences.getInt(KEY_GROUP_ID, 1);
            currentIsAdmin = sharedPreferences.getBoolean(KEY_IS_ADMIN, false);
            currentIsModerator = sharedPreferences.getBoolean(KEY_IS_MODERATOR, false);
            isLoggedIn = true;
        } else {
            clearUserData();
            isDataLoaded = false;
        }
    }
    
    /**
     * On a worker thread, fetches get_user_detail for the current id and stores is_admin,
     * is_moderator and group_id, defaulting to false, false and 1 when a key is absent. Any
     * exception, including a JSON parse error or a non-success reply raised by callApiWithToken,
     * goes to handleApiError.
     */
    private void refreshUserPermissions() {
        if (!isLoggedIn || currentUserId <= 0) return;
        new Thread(() -> {
            try {
                String token = sharedPreferences.getString(KEY_TOKEN, "");
                // The user id travels in the query string; the token goes in the Authorization
                // header added by createAuthorizedConnection.
                String apiUrl = API_BASE + "?action=get_user_detail&user_id=" + currentUserId;
                String response = callApiWithToken(apiUrl, token);
                JSONObject result = new JSONObject(response);
                if (result.getBoolean("success")) {
                    JSONObject userData = result.getJSONObject("data");
                    boolean isAdmin = userData.optBoolean("is_admin", false);
                    boolean isModerator = userData.optBoolean("is_moderator", false);
                    int groupId = userData.optInt("group_id", 1);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so checkLoginStatus on a later resume already sees the new
                    // flags.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_IS_ADMIN, isAdmin);
                    editor.putBoolean(KEY_IS_MODERATOR, isModerator);
                    editor.putInt(KEY_GROUP_ID, groupId);
                    editor.apply();
                    // These fields are written on the main thread and the menu is not rebuilt
                    // here; new rights take effect in the menu on the next profile render.
                    runOnUiThread(() -> {
                        // Skips the update if logout ran while the request was in flight, so a
                        // late reply cannot restore role flags for a cleared session.
                        if (isLoggedIn) {
                            currentIsAdmin = isAdmin;
                            currentIsModerator = isModerator;
                            currentGroupId = groupId;
                        }
                    });
                }
            } catch (Exception e) {
                handleApiError(e);
            }
        }).start();
    }
    
    /**
     * Resets only the in-memory session; clearLoginInfo removes the stored copy, and logout calls
     * both.
     */
    private void clearUserData() {
        currentUserId = 0;
        currentUsername = "";
        currentNickname = "";
        currentQQ = "";
        currentGroupId = 1;
        currentIsAdmin = false;
        currentIsModerator = false;
        isLoggedIn = false;
    }

    /**
     * Picks the page from the in-memory flag, so checkLoginStatus must have run first.
     */
    private void updateUI() {
        if (isLoggedIn) {
            showUserProfile();
        } else {
            showNotLoggedIn();
        }
    }

    /**
     * Builds root FrameLayout → mainLayout → ScrollView → contentLayout. The ScrollView takes
     * height 0 with weight 1 so it fills the column. The bottom bar is added to the root after
     * mainLayout, so it is drawn on top of the content at the bottom edge.
     */
    private void createUserManagementUI() {
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(COLOR_BACKGROUND);
        rootContainer.setFitsSystemWindows(false);
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        mainLayout.setFitsSystemWindows(false);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootContainer.addView(mainLayout, rootParams);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setFitsSystemWindows(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.setFitsSystemWindows(false);
        // This 8dp bottom padding is replaced in addBottomNavigation by 8dp plus the bar height.
        contentLayout.setPadding(0, 0, 0, dpToPx(8));
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        // Must come after contentLayout exists, because addBottomNavigation sets its padding.
        addBottomNavigation(rootContainer);
        setContentView(rootContainer);
    }

    /**
     * Renders the login prompt: a light blue header with the default avatar and a title, both
     * opening Login with request code 1001, followed by the menu card without the reviewer group.
     */
    private void showNotLoggedIn() {
        currentPage = "main";
        contentLayout.removeAllViews();
        LinearLayout headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setBackgroundColor(COLOR_LIGHT_BLUE);
        LinearLayout.LayoutParams headerContainerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A negative top margin equal to the status-bar height pulls the header up under the
        // transparent status bar; the padding below adds it back plus 30 or 40dp. Example: status
        // bar 63px and 40dp at density 2.625 gives 105px, so the top padding is 168px.
        headerContainerParams.setMargins(0, -getStatusBarHeight(), 0, dpToPx(16));
        headerContainer.setLayoutParams(headerContainerParams);
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setGravity(Gravity.CENTER);
        int headerTopMargin = isLandscape ? dpToPx(30) : dpToPx(40);
        headerLayout.setPadding(dpToPx(24), getStatusBarHeight() + headerTopMargin, dpToPx(24), dpToPx(32));
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView avatarView = new ImageView(this);
        loadLocalImage(AVATAR_ICON, avatarView);
        avatarView.setBackground(createCircularBackground(Color.WHITE));
        avatarView.setClipToOutline(true);
        avatarView.setElevation(dpToPx(4));
        // 70dp in landscape and 80dp in portrait; width and height are equal, so the circular
        // outline stays round.
        int avatarSize = isLandscape ? dpToPx(70) : dpToPx(80);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.setMargins(0, 0, 0, dpToPx(16));
        avatarView.setLayoutParams(avatarParams);
        avatarView.setClickable(true);
        avatarView.setOnClickListener(view -> startActivityForResult(new Intent(this, Login.class), 1001));
        headerLayout.addView(avatarView);
        TextView titleText = new TextView(this);
        titleText.setText("未登录");
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 18 : 20);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setShadowLayer(dpToPx(2), dpToPx(1), dpToPx(1), Color.WHITE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, dpToPx(8));
        titleText.setLayoutParams(titleParams);
        titleText.setClickable(true);
        titleText.setOnClickListener(view -> startActivityForResult(new Intent(this, Login.class), 1001));
        headerLayout.addView(titleText);
        headerContainer.addView(headerLayout);
        contentLayout.addView(headerContainer);
        LinearLayout menuCard = createCardView();
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, dpToPx(16));
        menuCard.setLayoutParams(cardParams);
        // false selects the plain group set, so the reviewer entry never appears here whatever the
        // role flags hold.
        showMenuItems(menuCard, false);
        contentLayout.addView(menuCard);
    }

    /**
     * Renders the logged-in page: header with avatar and display name, a two-cell stats row, then
     * the menu card. It ends by starting a count fetch, so every render refreshes the numbers.
     */
    private void showUserProfile() {
        currentPage = "main";
        contentLayout.removeAllViews();
        LinearLayout headerWrapper = new LinearLayout(this);
        headerWrapper.setOrientation(LinearLayout.VERTICAL);
        headerWrapper.setBackgroundColor(COLOR_LIGHT_BLUE);
        LinearLayout.LayoutParams headerWrapperParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerWrapperParams.setMargins(0, -getStatusBarHeight(), 0, 0);
        headerWrapper.setLayoutParams(headerWrapperParams);
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setGravity(Gravity.CENTER);
        int headerTopMargin = isLandscape ? dpToPx(30) : dpToPx(40);
        headerLayout.setPadding(dpToPx(24), getStatusBarHeight() + headerTopMargin, dpToPx(24), dpToPx(32));
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView avatarView = new ImageView(this);
        // A non-empty qq value selects the remote avatar; loadQQAvatar falls back to the local
        // icon on failure.
        if (!currentQQ.isEmpty()) {
            loadQQAvatar(currentQQ, avatarView);
        } else {
            loadLocalImage(AVATAR_ICON, avatarView);
        }
        avatarView.setBackground(createCircularBackground(Color.WHITE));
        avatarView.setClipToOutline(true);
        avatarView.setElevation(dpToPx(4));
        int avatarSize = isLandscape ? dpToPx(70) : dpToPx(80);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.setMargins(0, 0, 0, dpToPx(16));
        avatarView.setLayoutParams(avatarParams);
        headerLayout.addView(avatarView);
        TextView titleText = new TextView(this);
        // An empty nickname falls back to the username, which may itself be empty.
        titleText.setText(!currentNickname.isEmpty() ? currentNickname : currentUsername);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 18 : 20);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setShadowLayer(dpToPx(2), dpToPx(1), dpToPx(1), Color.WHITE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, dpToPx(8));
        titleText.setLayoutParams(titleParams);
        headerLayout.addView(titleText);
        headerWrapper.addView(headerLayout);
        contentLayout.addView(headerWrapper);
        LinearLayout statsCard = new LinearLayout(this);
        statsCard.setOrientation(LinearLayout.VERTICAL);
        statsCard.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams statsCardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statsCard.setLayoutParams(statsCardParams);
        LinearLayout statsLayout = new LinearLayout(this);
        statsLayout.setOrientation(LinearLayout.HORIZONTAL);
        statsLayout.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16));
        String[] statLabels = {"我的帖子", "我点赞的"};
        // Both counts show "0" until fetchUserStats fills them in.
        String[] statValues = {"0", "0"};
        for (int i = 0; i < statLabels.length; i++) {
            // Copied into a final local so each click lambda keeps its own cell index.
            final int position = i;
            LinearLayout statItem = new LinearLayout(this);
            statItem.setOrientation(LinearLayout.VERTICAL);
            statItem.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 splits the row evenly between the two cells.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1);
            statItem.setLayoutParams(itemParams);
            statItem.setOnClickListener(view -> {
                // The login state is checked again at click time; without a session the cell opens
                // Login instead of the post list.
                if (!isLoggedIn) {
                    showToast("请先登录");
                    startActivityForResult(new Intent(this, Login.class), 1001);
                    return;
                }
                // Both cells open Wdtz with the current user id and differ only in the "type"
                // extra: "my_posts" or "liked_posts".
                switch (position) {
                    case 0:
                        Intent myPostsIntent = new Intent(this, Wdtz.class);
                        myPostsIntent.putExtra("type", "my_posts");
                        myPostsIntent.putExtra("user_id", currentUserId);
                        startActivity(myPostsIntent);
                        break;
                    case 1:
                        Intent myLikesIntent = new Intent(this, Wdtz.class);
                        myLikesIntent.putExtra("type", "liked_posts");
                        myLikesIntent.putExtra("user_id", currentUserId);
                        startActivity(myLikesIntent);
                        break;
                }
            });
            statItem.setClickable(true);
            statItem.setBackground(createRippleBackground());
            TextView countText = new TextView(this);
            countText.setText(statValues[position]);
            countText.setTextColor(COLOR_TEXT_PRIMARY);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 14 : 16);
            countText.setTypeface(null, Typeface.BOLD);
            countText.setGravity(Gravity.CENTER);
            countText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Keeps references to the count views for fetchUserStats; each render replaces them
            // with the new views.
            if (position == 0) {
                myPostsCountText = countText;
            } else if (position == 1) {
                myLikedCountText = countText;
            }
            statItem.addView(countText);
            TextView labelText = new TextView(this);
            labelText.setText(statLabels[position]);
            labelText.setTextColor(COLOR_TEXT_SECONDARY);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 11 : 12);
            labelText.setGravity(Gravity.CENTER);
            labelText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            statItem.addView(labelText);
            statsLayout.addView(statItem);
        }
        statsCard.addView(statsLayout);
        contentLayout.addView(statsCard);
        LinearLayout menuCard = createCardView();
        LinearLayout.LayoutParams menuCardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        menuCardParams.setMargins(0, dpToPx(8), 0, dpToPx(16));
        menuCard.setLayoutParams(menuCardParams);
        // true selects the group set that can include the reviewer entry, which still requires
        // currentIsAdmin or currentIsModerator.
        showMenuItems(menuCard, true);
        contentLayout.addView(menuCard);
        fetchUserStats();
    }

    /**
     * Turns the grouped titles into rows of icon, title and arrow. A 1dp divider indented 48dp
     * separates items within a group, and an 8dp gap separates groups. Example: groups of 2, 3 and
     * 1 items yield 1 + 2 dividers and 2 gaps, with nothing after the last row.
     */
    private void showMenuItems(LinearLayout container, boolean hasAdminRights) {
        ArrayList<ArrayList<String>> menuGroups = getMenuGroups(hasAdminRights);
        LinearLayout menuContainer = new LinearLayout(this);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setPadding(0, 0, 0, 0);
        for (int groupIndex = 0; groupIndex < menuGroups.size(); groupIndex++) {
            ArrayList<String> group = menuGroups.get(groupIndex);
            for (int itemIndex = 0; itemIndex < group.size(); itemIndex++) {
                final String menuTitle = group.get(itemIndex);
                LinearLayout menuItem = new LinearLayout(this);
                menuItem.setOrientation(LinearLayout.HORIZONTAL);
                menuItem.setGravity(Gravity.CENTER_VERTICAL);
                menuItem.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
                LinearLayout.LayoutParams menuItemParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                menuContainer.addView(menuItem, menuItemParams);
                ImageView iconView = new ImageView(this);
                iconView.setImageResource(getMenuIcon(menuTitle));
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
                iconParams.setMargins(0, 0, dpToPx(12), 0);
                iconView.setLayoutParams(iconParams);
                menuItem.addView(iconView);
                TextView titleText = new TextView(this);
                titleText.setText(menuTitle);
                titleText.setTextColor(COLOR_TEXT_PRIMARY);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1);
                titleText.setLayoutParams(titleParams);
                menuItem.addView(titleText);
                ImageView arrowIcon = new ImageView(this);
                // The arrow drawable is looked up by name for every row, with a platform icon when
                // it is missing.
                int arrowResId = getResources().getIdentifier("you", "drawable", getPackageName());
                if (arrowResId != 0) {
                    arrowIcon.setImageResource(arrowResId);
                } else {
                    arrowIcon.setImageResource(android.R.drawable.ic_media_next);
                }
                arrowIcon.setColorFilter(COLOR_TEXT_LIGHT);
                LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
                arrowIcon.setLayoutParams(arrowParams);
                menuItem.addView(arrowIcon);
                // The visible title is the dispatch key, so any renamed entry must also be renamed
                // in getMenuIcon and handleMenuClick.
                menuItem.setOnClickListener(view -> handleMenuClick(menuTitle));
                if (itemIndex < group.size() - 1) {
                    View divider = new View(this);
                    divider.setBackgroundColor(COLOR_DIVIDER);
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dpToPx(1));
                    dividerParams.setMargins(dpToPx(48), 0, 0, 0);
                    divider.setLayoutParams(dividerParams);
                    menuContainer.addView(divider);
                }
            }
            // The gap is added only between groups, never after the last one.
            if (groupIndex < menuGroups.size() - 1) {
                View groupGap = new View(this);
                groupGap.setBackgroundColor(Color.parseColor("#F0F0F0"));
                LinearLayout.LayoutParams gapParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(8));
                groupGap.setLayoutParams(gapParams);
                menuContainer.addView(groupGap);
            }
        }
        container.addView(menuContainer);
    }

    /**
     * Both branches start with the same two groups (two and three items). The single-item reviewer
     * group is added only when hasAdminRights is true and the user is an admin or moderator;
     * otherwise the result always has two groups and five entries.
     */
    private ArrayList<ArrayList<String>> getMenuGroups(boolean hasAdminRights) {
        ArrayList<ArrayList<String>> groups = new ArrayList<>();
        if (hasAdminRights) {
            ArrayList<String> group1 = new ArrayList<>();
            group1.add("个人资料");
            group1.add("我的帖子");
            groups.add(group1);
            ArrayList<String> group2 = new ArrayList<>();
            group2.add("下载管理");
            group2.add("卡密管理");
            group2.add("系统设置");
            groups.add(group2);
            if (currentIsAdmin || currentIsModerator) {
                ArrayList<String> group3 = new ArrayList<>();
                group3.add("审核系统");
                groups.add(group3);
            }
        } else {
            ArrayList<String> group1 = new ArrayList<>();
            group1.add("个人资料");
            group1.add("我的帖子");
            groups.add(group1);
            ArrayList<String> group2 = new ArrayList<>();
            group2.add("下载管理");
            group2.add("卡密管理");
            group2.add("系统设置");
            groups.add(group2);
        }
        return groups;
    }

    /**
     * Sends a GET and returns the raw body only when the status is 200 and the JSON has success
     * true. Every other outcome throws an Exception whose message handleApiError matches by
     * substring, for example status 500 gives "API调用失败，状态码: 500".
     */
    private String callApiWithToken(String url, String token) throws Exception {
        HttpURLConnection connection = createAuthorizedConnection(url, token);
        try {
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                // No charset is given, so the platform default is used, which is UTF-8 on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                try {
                    String inputLine;
                    // Lines are joined without separators; JSON does not depend on line breaks, so
                    // parsing is unaffected.
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    reader.close();
                }
                // getBoolean and getString throw JSONException when "success" or "message" is
                // missing, and callers report that through handleApiError as well.
                JSONObject json = new JSONObject(response.toString());
                if (!json.getBoolean("success")) {
                    String errorMsg = json.getString("message");
                    throw new Exception("API错误: " + errorMsg);
                }
                // The raw string is returned, so callers parse it a second time.
                return response.toString();
            } else if (responseCode == 401) {
                throw new Exception("Token已过期，请重新登录");
            } else if (responseCode == 403) {
                throw new Exception("无权访问该资源");
            } else {
                throw new Exception("API调用失败，状态码: " + responseCode);
            }
        } finally {
            // Disconnect runs on every path, including the throwing ones, so the connection is
            // released.
            connection.disconnect();
        }
    }

    /**
     * Same contract as callApiWithToken, except that the JSON body is first written as UTF-8;
     * logout uses it with an empty object.
     */
    private String callPostApiWithToken(String url, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = createAuthorizedConnection(url, token);
        // Method, output mode and content type must be set before getOutputStream, which opens the
        // connection.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try {
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(body.toString().getBytes("UTF-8"));
            } finally {
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                try {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(response.toString());
                if (!json.getBoolean("success")) {
                    String errorMsg = json.getString("message");
                    throw new Exception("API错误: " + errorMsg);
                }
                return response.toString();
            } else if (responseCode == 401) {
                throw new Exception("Token已过期，请重新登录");
            } else if (responseCode == 403) {
                throw new Exception("无权访问该资源");
            } else {
                throw new Exception("API调用失败，状态码: " + responseCode);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * On a worker thread, fetches get_user_stats with only the token and writes post_count and
     * liked_count into the stats views on the UI thread. A missing count key throws and is routed
     * to handleApiError.
     */
    private void fetchUserStats() {
        if (!isLoggedIn || currentUserId <= 0) return;
        new Thread(() -> {
            try {
                String url = API_BASE + "?action=get_user_stats";
                String response = callApiWithToken(url, sharedPreferences.getString(KEY_TOKEN, ""));
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    JSONObject stats = json.getJSONObject("data");
                    int postCount = stats.getInt("post_count");
                    int likedCount = stats.getInt("liked_count");
                    runOnUiThread(() -> {
                        if (myPostsCountText != null) {
                            myPostsCountText.setText(String.valueOf(postCount));
                        }
                        if (myLikedCountText != null) {
                            myLikedCountText.setText(String.valueOf(likedCount));
                        }
                    });
                }
            } catch (Exception e) {
                handleApiError(e);
            }
        }).start();
    }

    /**
     * The message is read before switching to the UI thread, because the toast and logout must run
     * there. Checks are first-match in order: a message such as "API错误: 需要登录" logs out before the
     * generic API branch, while "API错误: 参数错误" shows only "参数错误".
     */
    private void handleApiError(Exception e) {
        String errorMsg = e.getMessage();
        runOnUiThread(() -> {
            if (errorMsg != null) {
                // Elapsed time since the stored login; with a login 10 seconds ago the value is
                // 10000, below the 30000 limit, so an expired-token message schedules another
                // refresh.
                long loginTime = sharedPreferences.getLong(KEY_LOGIN_TIME, 0);
                long currentTime = System.currentTimeMillis();
                long loginDuration = currentTime - loginTime;
                if (loginDuration < 30000) {
                    if (errorMsg.contains("Token已过期") || errorMsg.contains("401")) {
                        // The repeat runs after 2 seconds and only if isLoggedIn is still true at
                        // that moment.
                        new Handler().postDelayed(() -> {
                            if (isLoggedIn) {
                                refreshUserPermissions();
                                fetchUserStats();
                            }
                        }, 2000);
                    }
                }
                // Matches both the client's own messages from callApiWithToken and server messages
                // carried after the "API错误: " prefix.
                if (errorMsg.contains("Token已过期") || errorMsg.contains("401") || 
                    errorMsg.contains("需要登录") || errorMsg.contains("登录已过期")) {
                    showToast("登录已过期，请重新登录");
                    logout();
                } else if (errorMsg.contains("无权访问") || errorMsg.contains("403") || 
                           errorMsg.contains("需要管理员权限") || errorMsg.contains("需要审核员权限")) {
                    showToast("无权访问该功能");
                } else if (errorMsg.contains("系统维护") || errorMsg.contains("系统错误")) {
                    showToast("系统维护中，请稍后重试");
                } else if (errorMsg.contains("API错误:")) {
                    showToast(errorMsg.replace("API错误: ", ""));
                } else if (errorMsg.contains("网络")) {
                    showToast("网络连接失败，请检查网络");
                } else {
                    showToast("网络请求失败，请重试");
                }
            } else {
                showToast("网络连接异常，请检查网络");
            }
        });
    }

    /**
     * Opens but does not connect; both the connect and read phases time out after 5 seconds. An
     * empty or null token sends the request without an Authorization header.
     */
    private HttpURLConnection createAuthorizedConnection(String url, String token) throws Exception {
        URL apiUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    /**
     * Maps each menu title to an app drawable looked up by name, with a platform icon when
     * getIdentifier returns 0; any unknown title gets the help icon.
     */
    private int getMenuIcon(String title) {
        switch (title) {
            case "个人资料": {
                int resId = getResources().getIdentifier("gr", "drawable", getPackageName());
                return resId != 0 ? resId : android.R.drawable.ic_menu_myplaces;
            }
            case "我的帖子": {
                int resId = getResources().getIdentifier("tz", "drawable", getPackageName());
                return resId != 0 ? resId : android.R.drawable.ic_menu_edit;
            }
            case "下载管理": {
                int resId = getResources().getIdentifier("xz", "drawable", getPackageName());
                return resId != 0 ? resId : android.R.drawable.ic_menu_save;
            }
            case "卡密管理": {
                int resId = getResources().getIdentifier("kami", "drawable", getPackageName());
                return resId != 0 ? resId : android.R.drawable.ic_menu_help;
            }
            case "系统设置": {
                int resId = getResources().getIdentifier("sz", "drawable", getPackageName());
                return resId != 0 ? resId : android.R.drawable.ic_menu_manage;
            }
            case "审核系统": {
                int resId = getResources().getIdentifier("sys", "drawable", getPackageName());
                return resId != 0 ? resId : android.R.drawable.ic_menu_info_details;
            }
            default:
                return android.R.drawable.ic_menu_help;
        }
    }

    private void handleMenuClick(String menuTitle) {
        // Without a session, only the entries that open Shezhi and Kami are allowed; every other
        // entry goes to Login with request code 1001.
        if (!isLoggedIn && !menuTitle.equals("系统设置") && !menuTitle.equals("卡密管理")) {
            showToast("请先登录");
            startActivityForResult(new Intent(this, Login.class), 1001);
            return;
        }
        switch (menuTitle) {
            case "个人资料":
                startActivity(new Intent(this, Ziliao.class));
                break;
            case "我的帖子":
                Intent myPostsIntent = new Intent(Yxmlogo.this, Wdtz.class);
                myPostsIntent.putExtra("type", "my_posts");
                myPostsIntent.putExtra("user_id", currentUserId);
                startActivity(myPostsIntent);
                break;
            case "下载管理":
                startActivity(new Intent(this, Xiazai.class));
                break;
            case "卡密管理":
                startActivity(new Intent(this, Kami.class));
                break;
            case "系统设置":
                startActivity(new Intent(this, Shezhi.class));
                break;
            case "审核系统":
                // The role flags are checked again at click time because they can change after the
                // menu was built, and passed on as extras together with the user id.
                if (!currentIsAdmin && !currentIsModerator) {
                    showToast("无权访问审核系统");
                    return;
                }
                Intent shenheIntent = new Intent(Yxmlogo.this, Shenhe.class);
                shenheIntent.putExtra("user_id", currentUserId);
                shenheIntent.putExtra("is_admin", currentIsAdmin);
                shenheIntent.putExtra("is_moderator", currentIsModerator);
                startActivity(shenheIntent);
                break;
        }
    }

    /**
     * Captures the token before clearLoginInfo removes it, sends a best-effort server logout on a
     * worker thread whose errors are ignored, then wipes the local session and renders the login
     * prompt.
     */
    private void logout() {
        if (isLoggedIn) {
            String logoutToken = sharedPreferences.getString(KEY_TOKEN, "");
            new Thread(() -> {
                try {
                    callPostApiWithToken(API_BASE + "?action=logout", logoutToken, new JSONObject());
                } catch (Exception e) {
                }
            }).start();
        }
        clearUserData();
        clearLoginInfo();
        showToast("已退出登录");
        updateUI();
    }

    /**
     * Removes every session key, including the password and login time; a key that is already
     * absent is simply skipped.
     */
    private void clearLoginInfo() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_NICKNAME);
        editor.remove(KEY_PASSWORD);
        editor.remove(KEY_QQ);
        editor.remove(KEY_GROUP_ID);
        editor.remove(KEY_IS_ADMIN);
        editor.remove(KEY_IS_MODERATOR);
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_LOGIN_TIME);
        editor.apply();
    }

    /**
     * Vertical container with the rounded card background; callers set its layout params.
     */
    private LinearLayout createCardView() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground());
        return card;
    }

    /**
     * White rectangle with 12dp corners and a 1dp divider-coloured border.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(12));
        bg.setColor(COLOR_SURFACE);
        bg.setStroke(dpToPx(1), COLOR_DIVIDER);
        return bg;
    }

    /**
     * Plain transparent rectangle used as the background for clickable cells and navigation items.
     */
    private GradientDrawable createRippleBackground() {
        GradientDrawable rippleBg = new GradientDrawable();
        rippleBg.setShape(GradientDrawable.RECTANGLE);
        rippleBg.setColor(Color.TRANSPARENT);
        return rippleBg;
    }

    /**
     * With setClipToOutline, a view's default outline follows this oval background, so the avatar
     * image is clipped to a circle.
     */
    private GradientDrawable createCircularBackground(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    /**
     * Converts with the display density and truncates toward zero; for example 1dp at density
     * 2.625 gives 2.625, stored as 2px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Must run on the UI thread; background paths reach it through runOnUiThread in
     * handleApiError.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds an avatar URL from the qq value and loads it through the shared cache. Both callbacks
     * switch to the UI thread before touching the view, and a failure shows the local default
     * avatar.
     */
    private void loadQQAvatar(String qq, ImageView imageView) {
        String qqAvatarUrl = "https://q1.qlogo.cn/g?b=qq&nk=" + qq + "&s=100";
        imageCache.loadUserAvatar(qqAvatarUrl, new ImageCacheUtil.ImageLoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                runOnUiThread(() -> {
                    if (bitmap != null && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setBackground(createCircularBackground(Color.WHITE));
                    }
                });
            }

            @Override
            public void onImageLoadFailed() {
                runOnUiThread(() -> {
                    loadLocalImage(AVATAR_ICON, imageView);
                    imageView.setBackground(createCircularBackground(Color.WHITE));
                });
            }
        });
    }

    /**
     * The bar is 64dp tall in portrait and 56dp in landscape. contentLayout gets 8dp plus that
     * height as bottom padding so its last row can scroll clear of the overlaid bar; at density 3
     * that is 24 + 192 = 216px.
     */
    private void addBottomNavigation(FrameLayout rootContainer) {
        bottomNavigation = new LinearLayout(this);
        bottomNavigation.setOrientation(LinearLayout.HORIZONTAL);
        bottomNavigation.setBackgroundColor(COLOR_BOTTOM_NAV_BACKGROUND);
        int bottomHeight = isLandscape ? dpToPx(56) : dpToPx(64);
        contentLayout.setPadding(0, 0, 0, dpToPx(8) + bottomHeight);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                bottomHeight);
        navParams.gravity = Gravity.BOTTOM;
        // In landscape on API 28+, the bar is lifted by the cutout's bottom safe inset, which is 0
        // while the window insets are unavailable.
        if (isLandscape && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            navParams.setMargins(0, 0, 0, getSafeInsetBottom());
        }
        bottomNavigation.setLayoutParams(navParams);
        // The centre entry has an empty label and a static image; the other four use Lottie files
        // named in the same position of the second array.
        String[] navLabels = {"首页", "分类", "", "消息", "我的"};
        String[] navIcons = {"home.json", "category.json", "post.json", "message.json", "profile.json"};
        for (int i = 0; i < navLabels.length; i++) {
            final int index = i;
            LinearLayout navItem = createBottomNavItem(i, navLabels[i], navIcons[i], i == currentMode);
            // Each item passes its own index; index 4, this screen, matches no case in
            // switchToMode, so tapping it does nothing.
            navItem.setOnClickListener(view -> switchToMode(index));
            bottomNavigation.addView(navItem);
        }
        rootContainer.addView(bottomNavigation);
    }

    /**
     * getRootWindowInsets returns null while the decor view is not attached, as during onCreate,
     * and then this returns 0.
     */
    private int getSafeInsetBottom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View rootView = getWindow().getDecorView();
            if (rootView.getRootWindowInsets() != null && 
                rootView.getRootWindowInsets().getDisplayCutout() != null) {
                return rootView.getRootWindowInsets().getDisplayCutout().getSafeInsetBottom();
            }
        }
        return 0;
    }

    /**
     * Each item gets width 0 and weight 1, so five items share the bar equally. Index 2 holds a
     * static ImageView under TAG_IMAGE_VIEW; the others hold a Lottie view under TAG_LOTTIE_VIEW.
     */
    private LinearLayout createBottomNavItem(int index, String label, String iconPath, boolean selected) {
        LinearLayout navItem = new LinearLayout(this);
        navItem.setOrientation(LinearLayout.VERTICAL);
        navItem.setGravity(Gravity.CENTER);
        navItem.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1));
        navItem.setPadding(0, dpToPx(8), 0, dpToPx(8));
        navItem.setBackground(createRippleBackground());
        if (index == 2) {
            ImageView iconView = new ImageView(this);
            int circleSize = isLandscape ? dpToPx(38) : dpToPx(42);
            iconView.setLayoutParams(new LinearLayout.LayoutParams(circleSize, circleSize));
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            loadLocalImage(POST_ICON, iconView);
            navItem.addView(iconView);
            navItem.setTag(TAG_IMAGE_VIEW, iconView);
        } else {
            LottieAnimationView lottieView = new LottieAnimationView(this);
            int lottieSize = isLandscape ? dpToPx(50) : dpToPx(60);
            lottieView.setLayoutParams(new LinearLayout.LayoutParams(lottieSize, lottieSize));
            setupLottieAnimation(lottieView, iconPath, selected);
            navItem.addView(lottieView);
            navItem.setTag(TAG_LOTTIE_VIEW, lottieView);
        }
        // The unkeyed tag is separate from the keyed ones and stores the Integer index that
        // updateNavItemAppearance unboxes.
        navItem.setTag(index);
        return navItem;
    }

    /**
     * Loads the named animation file. A selected icon plays once and then holds its last frame; an
     * unselected one rests on its first frame.
     */
    private void setupLottieAnimation(LottieAnimationView lottieView, String iconPath, boolean selected) {
        lottieView.setAnimation(iconPath);
        lottieView.setRenderMode(RenderMode.HARDWARE);
        lottieView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        lottieView.setSpeed(1.0f);
        if (selected) {
            lottieView.playAnimation();
            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Pins the finished animation to its final frame so the selected icon keeps
                    // its end state.
                    lottieView.setProgress(1f);
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {}
                
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        } else {
            lottieView.setProgress(0f);
        }
        // Zero repeats, so the animation plays a single pass.
        lottieView.setRepeatCount(0);
    }

    /**
     * Index 0 closes this screen without animation and returns to the activity below it. Indexes 1
     * and 3 start their screen, then finish this one so it is not kept. Index 2 opens Fatie, or
     * Login when there is no session, and keeps this screen open.
     */
    private void switchToMode(int mode) {
        switch (mode) {
            case 0:
                finish();
                overridePendingTransition(0, 0);
                break;
            case 1:
                startActivity(new Intent(this, Fenlei.class));
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
                break;
            case 2:
                if (isLoggedIn) {
                    startActivity(new Intent(this, Fatie.class));
                } else {
                    showToast("请先登录");
                    startActivityForResult(new Intent(this, Login.class), 1001);
                }
                break;
            case 3:
                startActivity(new Intent(this, Xiaoxi.class));
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
                break;
        }
    }

    /**
     * The child position equals the item index because addBottomNavigation adds the items in
     * order; each item is compared against currentMode.
     */
    private void updateBottomNavigation() {
        if (bottomNavigation != null) {
            for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
                View child = bottomNavigation.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout navItem = (LinearLayout) child;
                    updateNavItemAppearance(navItem, i == currentMode);
                }
            }
        }
    }

    /**
     * The centre image is drawn at alpha 0.7 when selected and 1.0 otherwise. Lottie items play
     * when selected, or are cancelled and reset to frame 0 when not.
     */
    private void updateNavItemAppearance(LinearLayout navItem, boolean selected) {
        // A ClassCastException or NullPointerException here would mean the item was not built by
        // createBottomNavItem.
        int index = (int) navItem.getTag();
        if (index == 2) {
            ImageView iconView = (ImageView) navItem.getTag(TAG_IMAGE_VIEW);
            if (iconView != null) {
                if (selected) {
                    iconView.setAlpha(0.7f);
                } else {
                    iconView.setAlpha(1.0f);
                }
            }
        } else {
            LottieAnimationView lottieView = (LottieAnimationView) navItem.getTag(TAG_LOTTIE_VIEW);
            if (lottieView != null) {
                if (selected) {
                    lottieView.playAnimation();
                } else {
                    lottieView.cancelAnimation();
                    lottieView.setProgress(0f);
                }
            }
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and the platform default app icon is then
     * shown.
     */
    private void loadLocalImage(String drawableName, ImageView imageView) {
        int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    /**
     * Reads the platform's status_bar_height dimension by name; when that resource is missing the
     * result is 0, so headers use no negative margin and only the 30 or 40dp padding.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Starts this screen without extras, so isFromHome reads false.
     */
    public static void startUserManagement(Context context) {
        Intent intent = new Intent(context, Yxmlogo.class);
        context.startActivity(intent);
    }

    /**
     * Same launch as startUserManagement, but the caller receives a callback carrying its own
     * requestCode.
     */
    public static void startUserManagementForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, Yxmlogo.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Re-applies the system-bar flags and the transparent status bar each time the window regains
     * focus; the navigation-bar colour and cutout mode set in setupFullscreenMode are not touched
     * here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            decorView.setSystemUiVisibility(uiOptions);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
