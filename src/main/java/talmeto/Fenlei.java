/*
 * Builds a forum category screen entirely in code: a scrolling column with a title, a card of
 * pinned posts and a grid of category tiles, plus a five-tab bottom bar laid over the bottom edge.
 * onCreate reads saved login data, builds the view tree and starts two background HTTP GETs. Each
 * thread parses the JSON reply and posts the result back with runOnUiThread, which fills
 * topPostsContainer or the part of mainContentContainer after its first child. Orientation is kept
 * in isLandscape and picks sizes throughout, so the whole tree is rebuilt when it changes. Tiles,
 * pinned posts and tabs hand off to NavigationUtil, and returns for request codes 1001 and 1003
 * trigger a fresh login check.
 */
package talmeto;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.Window;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No layout XML is inflated here. createUI reassigns contentLayout, bottomNavigation,
 * topPostsContainer and mainContentContainer each time it runs, so a callback that reads these
 * fields later reaches the newest tree, not the one that existed when its request started.
 */
public class Fenlei extends AppCompatActivity {
    
    private static final String API_BASE = "https://bbs.forum.example/api.php";
    private static final String BASE_URL = "https://bbs.forum.example";
    
    /**
     * Preference file and keys read by checkAutoLogin; this class only reads them and never writes
     * login data back.
     */
    private static final String PREFS_NAME = "CommunityPrefs";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    
    /**
     * Drawable names resolved at run time by loadLocalImage through getIdentifier, so a misspelled
     * or missing drawable is not caught at compile time and resolves to id 0.
     */
    private static final String POST_ICON = "ft";
    private static final String TOP_ICON = "zhiding";
    private static final String RIGHT_ARROW_ICON = "you";
    
    /**
     * Keys for View.setTag(int, Object), which accepts only resource IDs; two appcompat string IDs
     * serve as unique keys and their text is never read. Each nav item stores its Lottie view or
     * ImageView under one of these keys, while its plain tag holds the tab index.
     */
    private static final int TAG_LOTTIE_VIEW = R.string.abc_action_bar_up_description;
    private static final int TAG_IMAGE_VIEW = R.string.abc_action_menu_overflow_description;
    
    // 主题色
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_MAIN_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_CARD_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_BOTTOM_NAV_BACKGROUND = Color.parseColor("#F5F5F5");
    /**
     * Besides marking the bottom bar, this colour also fills the retry button in showErrorContent.
     */
    private static final int COLOR_BOTTOM_NAV_SELECTED = Color.parseColor("#2196F3");
    
    /**
     * Index of the highlighted bottom-bar tab, 0 to 4 in navTexts order. 1 is this screen's own
     * tab, and onResume resets it to 1.
     */
    private int currentMode = 1;
    
    private SharedPreferences sharedPreferences;
    private LinearLayout contentLayout;
    private LinearLayout bottomNavigation;
    private LinearLayout topPostsContainer;
    private LinearLayout mainContentContainer;
    /**
     * Login state copied from SharedPreferences by checkAutoLogin. currentToken is sent as a
     * Bearer header, and an empty token means requests go out with no Authorization header.
     */
    private int currentUserId = 0;
    private String currentUsername = "";
    private String currentToken = "";
    private boolean isLoggedIn = false;
    
    /**
     * True while the device is in landscape. The builders read it to pick smaller sizes, and
     * showCategoriesList uses it to lay the grid out in three columns instead of two.
     */
    private boolean isLandscape = false;
    
    /**
     * Stays null if ImageCacheUtil setup throws in onCreate; safeLoadCategoryLogo then fetches
     * each logo over its own uncached connection.
     */
    private ImageCacheUtil imageCache;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // isLandscape is set right after this and before any view is built, because every builder
        // branches on it.
        super.onCreate(savedInstanceState);
        
        // 设置横屏模式检测
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        // 设置全屏模式
        setupFullscreenMode();
        
        // 初始化缓存
        try {
            // Any exception here leaves imageCache null, which safeLoadCategoryLogo treats as the
            // signal to load logos directly.
            ImageCacheUtil.initialize(getApplicationContext().getCacheDir());
            imageCache = ImageCacheUtil.getInstance();
        } catch (Exception e) {
            // Ignore error
        }
        
        // Must be assigned before checkAutoLogin, which reads from it. Running checkAutoLogin
        // before the two loads means the first requests already carry a saved token.
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        checkAutoLogin();
        createUI();
        // Both loads run on separate background threads, so their results can arrive in either
        // order. They write to different places: topPostsContainer, and the part of
        // mainContentContainer after it.
        loadTopPosts();
        loadCategories();
    }
    
    /**
     * Makes the window draw edge to edge. The status and navigation bars become transparent,
     * layout flags let content extend under both, and on API 28 and later the window may use the
     * cutout area on the short edges. Content therefore starts at y = 0, which is why createUI
     * pads the top by the status bar height.
     */
    private void setupFullscreenMode() {
        // 设置软键盘模式
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // 设置状态栏透明
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        
        // 允许绘制系统栏背景
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // 设置系统UI可见性
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                 View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) :
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        
        // From API 23 the light-status-bar flag is added so status icons are drawn dark on the
        // light background; earlier releases get only the three layout flags. The call replaces
        // the whole flag set rather than adding to it.
        getWindow().getDecorView().setSystemUiVisibility(flags);
        
        // 处理刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // SHORT_EDGES lets the window extend into a cutout on the short edges in either
            // orientation. The attributes object has to be set back on the window for the change
            // to apply.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }
    }
    
    /**
     * Unlike setupFullscreenMode, this ORs the light-status flag into the decor view's existing
     * flags, so layout flags that are already set stay in place.
     */
    private void setStatusBarColor(int color) {
        Window window = getWindow();
        
        // 允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        // 设置状态栏颜色
        window.setStatusBarColor(color);
        
        // 使用浅色状态栏（深色图标）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        }
    }
    
    @Override
    protected void onResume() {
        // Also runs right after onCreate, so on first start the login check and fullscreen setup
        // happen twice. Re-reading login here picks up logins or logouts made in other screens.
        // Forcing currentMode back to 1 re-highlights this screen's tab after the post tab, which
        // opens another screen without finishing this one, was left highlighted.
        super.onResume();
        // 更新横屏模式
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        // 重新设置全屏模式
        setupFullscreenMode();
        
        checkAutoLogin();
        currentMode = 1;
        updateBottomNavigation();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The framework calls this only for configuration changes the activity declares it handles
        // itself; otherwise the activity is recreated and onCreate runs again. Here the whole tree
        // is rebuilt so that every size chosen from isLandscape is recomputed.
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        recreateUI();
    }
    
    /**
     * Empties the ScrollView that holds contentLayout, then builds a fresh tree that
     * setContentView installs. Data is fetched again only when logged in; otherwise the new
     * pinned-post card stays empty and no category area is shown, because nothing from the old
     * tree is carried over.
     */
    private void recreateUI() {
        // 移除现有的视图
        if (contentLayout != null) {
            ViewGroup parent = (ViewGroup) contentLayout.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
        
        // 重新设置全屏模式
        setupFullscreenMode();
        
        // 重新创建UI
        createUI();
        
        if (isLoggedIn()) {
            loadTopPosts();
            loadCategories();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 1001 is the request code used when the user-management screen is opened for login, and
        // 1003 the one used for post creation; both can change the stored login, so state and tab
        // highlight are refreshed. Results for 1002 (post detail) get no handling here.
        if (requestCode == 1001 || requestCode == 1003) {
            checkAutoLogin();
            updateBottomNavigation();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and suppresses the exit transition, like the
        // zero-animation switches in switchToMode.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Treats the user as logged in only when all four stored values are present: a user id above 0
     * and a non-empty username, password and token. For example, id 7 with an empty token fails,
     * and every field is reset to 0 or empty. The password is read only for this test and is not
     * kept in a field. No request is made, so the token's validity is not checked here.
     */
    private void checkAutoLogin() {
        int savedUserId = sharedPreferences.getInt(KEY_USER_ID, 0);
        String savedUsername = sharedPreferences.getString(KEY_USERNAME, "");
        String savedPassword = sharedPreferences.getString(KEY_PASSWORD, "");
        String savedToken = sharedPreferences.getString(KEY_TOKEN, "");
        
        if (savedUserId > 0 && !savedUsername.isEmpty() && !savedPassword.isEmpty() && !savedToken.isEmpty()) {
            currentUserId = savedUserId;
            currentUsername = savedUsername;
            currentToken = savedToken;
            isLoggedIn = true;
        } else {
            currentUserId = 0;
            currentUsername = "";
            currentToken = "";
            isLoggedIn = false;
        }
    }
    
    private boolean isLoggedIn() {
        return isLoggedIn;
    }
    
    /**
     * Builds root FrameLayout > ScrollView > contentLayout (title, then mainContentContainer
     * holding topPostsContainer). The bottom bar is added to the FrameLayout after the ScrollView,
     * so it is drawn on top and stays fixed while the content scrolls.
     */
    private void createUI() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_MAIN_BACKGROUND);
        
        ScrollView mainScrollView = new ScrollView(this);
        mainScrollView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        mainScrollView.setBackgroundColor(COLOR_MAIN_BACKGROUND);
        
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Top padding equal to the status bar height keeps the title below the transparent status
        // bar. Bottom padding of 72dp in portrait or 56dp in landscape is at least the bar height
        // of 64dp or 56dp, so the last row can scroll clear of the bar; in portrait 8dp is left
        // over.
        int topPadding = getStatusBarHeight();
        int bottomPadding = dpToPx(isLandscape ? 56 : 72);
        contentLayout.setPadding(0, topPadding, 0, bottomPadding);
        contentLayout.setBackgroundColor(COLOR_MAIN_BACKGROUND);
        
        addCategoryTitle();
        createMainContentContainer();
        
        mainScrollView.addView(contentLayout);
        rootLayout.addView(mainScrollView);
        
        addBottomNavigation(rootLayout);
        // setContentView replaces any earlier tree, which recreateUI relies on after it empties
        // the old ScrollView.
        setContentView(rootLayout);
    }
    
    private void addCategoryTitle() {
        TextView titleView = new TextView(this);
        titleView.setText("选择分类");
        titleView.setTextColor(COLOR_TEXT_PRIMARY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 18 : 20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dpToPx(12), dpToPx(isLandscape ? 4 : 8), dpToPx(12), dpToPx(isLandscape ? 4 : 8));
        titleView.setLayoutParams(params);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        
        contentLayout.addView(titleView);
    }
    
    private void createMainContentContainer() {
        // mainContentContainer keeps topPostsContainer as child 0. Loading, empty, error and
        // category views are placed from index 1 onward, and showCategoriesList clears only those
        // later children.
        mainContentContainer = new LinearLayout(this);
        mainContentContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        mainContentContainer.setLayoutParams(containerParams);
        mainContentContainer.setBackgroundColor(COLOR_MAIN_BACKGROUND);
        mainContentContainer.setPadding(0, dpToPx(isLandscape ? 4 : 8), 0, dpToPx(isLandscape ? 8 : 12));
        
        addTopPostsSection();
        contentLayout.addView(mainContentContainer);
    }
    
    /**
     * Builds the white rounded card that holds the pinned posts. It starts empty and is filled by
     * showTopPostsList or showTopPostsEmpty once loadTopPosts finishes.
     */
    private void addTopPostsSection() {
        topPostsContainer = new LinearLayout(this);
        topPostsContainer.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(dpToPx(12), 0, dpToPx(12), dpToPx(isLandscape ? 6 : 8));
        topPostsContainer.setLayoutParams(containerParams);
        topPostsContainer.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));
        topPostsContainer.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        
        mainContentContainer.addView(topPostsContainer);
    }
    
    private void addBottomNavigation(FrameLayout rootLayout) {
        bottomNavigation = new LinearLayout(this);
        bottomNavigation.setOrientation(LinearLayout.HORIZONTAL);
        bottomNavigation.setBackgroundColor(COLOR_BOTTOM_NAV_BACKGROUND);
        
        // The bar is 64dp tall in portrait and 56dp in landscape, and it is pinned to the bottom
        // of the root FrameLayout rather than being part of the scrolled content.
        int navHeight = dpToPx(isLandscape ? 56 : 64);
        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            navHeight
        );
        navParams.gravity = Gravity.BOTTOM;
        
        // In landscape on API 28 and later the bar is raised by the bottom cutout inset.
        // getSafeInsetBottom returns 0 whenever insets are not yet available, for example before
        // the window is attached.
        if (isLandscape && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            navParams.setMargins(0, 0, 0, getSafeInsetBottom());
        }
        
        bottomNavigation.setLayoutParams(navParams);
        
        // The two arrays are read in parallel by index, so both need five entries in tab order.
        // Slot 2 is drawn with the local post image rather than its Lottie file.
        String[] navTexts = {"首页", "分类", "", "消息", "我的"};
        String[] navLottieFiles = {
            "home.json",
            "category.json", 
            "post.json",
            "message.json",
            "profile.json"
        };
        
        for (int i = 0; i < navTexts.length; i++) {
            // Index i is also the tab number: it is compared with currentMode for the initial
            // state, captured for the click handler, and stored as the item's tag.
            LinearLayout navItem = createBottomNavItem(i, navTexts[i], navLottieFiles[i], i == currentMode);
            final int index = i;
            navItem.setOnClickListener(v -> switchToMode(index));
            bottomNavigation.addView(navItem);
        }
        
        rootLayout.addView(bottomNavigation);
    }
    
    /**
     * Follows decor view > root insets > display cutout and returns the cutout's bottom inset in
     * pixels. It returns 0 when any link is null or the release is older than API 28.
     */
    private int getSafeInsetBottom() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View decorView = getWindow().getDecorView();
            if (decorView.getRootWindowInsets() != null) {
                if (decorView.getRootWindowInsets().getDisplayCutout() != null) {
                    return decorView.getRootWindowInsets().getDisplayCutout().getSafeInsetBottom();
                }
            }
        }
        return 0;
    }
    
    /**
     * Each item takes an equal share of the width through width 0 and weight 1, so the five items
     * each get one fifth. Slot 2 gets a plain ImageView of the post drawable and every other slot
     * a LottieAnimationView. The child is stored under its keyed tag so updateNavItemAppearance
     * and onDestroy can reach it without searching the item's children.
     */
    private LinearLayout createBottomNavItem(int index, String text, String lottieFileOrText, boolean isSelected) {
        LinearLayout navItem = new LinearLayout(this);
        navItem.setOrientation(LinearLayout.VERTICAL);
        navItem.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );
        navItem.setLayoutParams(itemParams);
        navItem.setPadding(0, dpToPx(8), 0, dpToPx(8));
        navItem.setBackground(createRippleBackground());
        
        if (index == 2) {
            ImageView postImageView = new ImageView(this);
            // The post icon is 42dp square (38dp in landscape) inside an item padded 8dp at top
            // and bottom.
            int imageSize = dpToPx(isLandscape ? 38 : 42);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
            postImageView.setLayoutParams(lp);
            postImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            
            loadLocalImage(POST_ICON, postImageView);
            
            navItem.addView(postImageView);
            navItem.setTag(TAG_IMAGE_VIEW, postImageView);
        } else {
            LottieAnimationView lottieView = new LottieAnimationView(this);
            int lottieSize = dpToPx(isLandscape ? 50 : 60);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lottieSize, lottieSize);
            lottieView.setLayoutParams(lp);
            
            setupLottieAnimation(lottieView, lottieFileOrText, isSelected);
            
            navItem.addView(lottieView);
            navItem.setTag(TAG_LOTTIE_VIEW, lottieView);
        }
        
        // The plain tag holds the tab index as an Integer. updateNavItemAppearance unboxes it
        // directly, so every item in the bar needs this tag.
        navItem.setTag(index);
        return navItem;
    }
    
    /**
     * Loads the animation by asset file name and sets it to play once. A selected tab plays at
     * once and gets a listener that sets progress to 1.0 when playback ends, leaving the final
     * frame showing. An unselected tab is held at progress 0, its first frame. The listener is
     * attached only to the tab that is selected when the bar is built.
     */
    private void setupLottieAnimation(LottieAnimationView lottieView, String lottieFile, boolean isSelected) {
        lottieView.setAnimation(lottieFile);
        lottieView.setRenderMode(RenderMode.HARDWARE);
        lottieView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        // 设置动画播放速度
        lottieView.setSpeed(1.0f);
        
        if (isSelected) {
            // 如果是选中状态，播放一次动画
            lottieView.playAnimation();
            
            // 添加动画监听器
            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    // 动画结束后，停止在最后一帧
                    lottieView.setProgress(1.0f);
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            // 未选中状态，显示第一帧
            lottieView.setProgress(0f);
        }
        
        // 设置动画只播放一次
        lottieView.setRepeatCount(0);
    }
    
    /**
     * Updates the highlight first, then acts on the tab. Tab 0, tab 4 and, when logged in, tab 3
     * open another screen with no transition and finish this one. Tab 2 opens post creation for
     * result 1003 when logged in. Tabs 2 and 3 without login show a toast and open user management
     * for result 1001. Tab 1 is this screen, so only the highlight changes.
     */
    private void switchToMode(int mode) {
        currentMode = mode;
        updateBottomNavigation();
        
        switch (mode) {
            case 0:
                NavigationUtil.startHomeActivity(this);
                overridePendingTransition(0, 0);
                finish();
                break;
            case 2:
                if (isLoggedIn()) {
                    NavigationUtil.startPostCreationForResult(this, 1003);
                } else {
                    showToast("请先登录");
                    NavigationUtil.startUserManagementForResult(this, 1001);
                }
                break;
            case 3:
                if (isLoggedIn()) {
                    NavigationUtil.startMessageActivity(this);
                    overridePendingTransition(0, 0);
                    finish();
                } else {
                    showToast("请先登录");
                    NavigationUtil.startUserManagementForResult(this, 1001);
                }
                break;
            case 4:
                NavigationUtil.startUserManagement(this);
                overridePendingTransition(0, 0);
                finish();
                break;
        }
    }
    
    /**
     * Child position i is compared with currentMode, which matches the tab index because
     * addBottomNavigation adds the items in tab order. Returns early if the bar has not been
     * built.
     */
    private void updateBottomNavigation() {
        if (bottomNavigation == null) return;
        
        for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
            View child = bottomNavigation.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout navItem = (LinearLayout) child;
                boolean isActive = (i == currentMode);
                updateNavItemAppearance(navItem, isActive);
            }
        }
    }
    
    /**
     * An active post icon is drawn at 70% opacity and an inactive one fully opaque. An active
     * Lottie icon has playAnimation called on it; an inactive one is cancelled and reset to its
     * first frame.
     */
    private void updateNavItemAppearance(LinearLayout navItem, boolean isActive) {
        int index = (Integer) navItem.getTag();
        
        if (index == 2) {
            ImageView postImageView = (ImageView) navItem.getTag(TAG_IMAGE_VIEW);
            if (postImageView != null) {
                postImageView.setAlpha(isActive ? 0.7f : 1.0f);
            }
        } else {
            LottieAnimationView lottieView = (LottieAnimationView) navItem.getTag(TAG_LOTTIE_VIEW);
            if (lottieView != null) {
                if (isActive) {
                    // 如果当前导航项被选中，播放动画
                    lottieView.playAnimation();
                } else {
                    // 未选中状态，停止动画并显示第一帧
                    lottieView.cancelAnimation();
                    lottieView.setProgress(0f);
                }
            }
        }
    }
    
    /**
     * Sends a GET to the full URL passed as action. It returns the raw body only when the status
     * is 200 and the JSON field success is true. A false success becomes an exception carrying the
     * server's message. 401 and 403 become fixed messages that handleApiError later matches by
     * substring, and any other code is reported with its number. A reply without a success key
     * makes getBoolean throw JSONException. The connection is disconnected in finally on every
     * path.
     */
    private String callApiWithToken(String action, String token) throws Exception {
        HttpURLConnection conn = createAuthorizedConnection(action, token);
        conn.setRequestMethod("GET");
        
        try {
            int responseCode = conn.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // The body is parsed here only to check success. On success the same raw text
                    // is returned, and callers parse it a second time.
                    if (!jsonResponse.getBoolean("success")) {
                        String message = jsonResponse.getString("message");
                        throw new Exception("API错误: " + message);
                    }
                    
                    return response.toString();
                }
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new Exception("Token已过期，请重新登录");
            } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new Exception("无权访问该资源");
            } else {
                throw new Exception("API调用失败，状态码: " + responseCode);
            }
        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * Opens the connection with 5-second connect and read timeouts. A Bearer Authorization header
     * is added only when a token is present, so logged-out calls go out without one. Nothing is
     * sent until the caller reads the response code.
     */
    private HttpURLConnection createAuthorizedConnection(String action, String token) throws Exception {
        URL url = new URL(action);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        
        return conn;
    }
    
    /**
     * Maps an exception message to one of five toasts by substring search, so messages thrown in
     * callApiWithToken must keep these fragments. The message is read on the calling thread and
     * the toast is shown on the UI thread, which lets background threads call this directly.
     * Example: a 401 reply throws the expired-token message and produces the re-login toast. A
     * message containing none of the fragments produces the generic retry toast, and a null
     * message produces the connection toast.
     */
    private void handleApiError(Exception e) {
        String errorMessage = e.getMessage();
        
        runOnUiThread(() -> {
            if (errorMessage != null) {
                if (errorMessage.contains("Token已过期") || 
                    errorMessage.contains("401") || 
                    errorMessage.contains("需要登录") ||
                    errorMessage.contains("登录已过期")) {
                    
                    showToast("登录已过期，请重新登录");
                } else if (errorMessage.contains("无权访问") || 
                           errorMessage.contains("403")) {
                    
                    showToast("无权访问该功能");
                } else if (errorMessage.contains("系统维护") || 
                           errorMessage.contains("系统错误")) {
                    
                    showToast("系统维护中，请稍后重试");
                } else {
                    showToast("网络请求失败，请重试");
                }
            } else {
                showToast("网络连接异常，请检查网络");
            }
        });
    }
    
    /**
     * Fetches pinned posts with top_type=2 on a new thread, expecting data.posts to be an array.
     * Any exception, including a missing posts key, shows the empty message and also raises a
     * toast through handleApiError. A reply with no data key shows the empty message without a
     * toast.
     */
    private void loadTopPosts() {
        new Thread(() -> {
            try {
                String url = API_BASE + "?action=get_top_posts&top_type=2";
                // currentToken is read when the thread runs, after checkAutoLogin has set it.
                String response = callApiWithToken(url, currentToken);
                
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    if (jsonResponse.has("data")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        JSONArray postsArray = data.getJSONArray("posts");
                        runOnUiThread(() -> showTopPostsList(postsArray));
                    } else {
                        runOnUiThread(() -> showTopPostsEmpty());
                    }
                } else {
                    runOnUiThread(() -> showTopPostsEmpty());
                }
                
            } catch (Exception e) {
                runOnUiThread(() -> showTopPostsEmpty());
                handleApiError(e);
            }
        }).start();
    }
    
    /**
     * Runs on the UI thread and rebuilds the card from scratch. An entry that is not a JSON object
     * is skipped with no placeholder. Any other exception while building a row abandons the list
     * and shows the empty message instead.
     */
    private void showTopPostsList(JSONArray posts) {
        topPostsContainer.removeAllViews();
        
        try {
            if (posts.length() == 0) {
                showTopPostsEmpty();
                return;
            }
            
            for (int i = 0; i < posts.length(); i++) {
                try {
                    JSONObject post = posts.getJSONObject(i);
                    LinearLayout topItem = createTopPostItem(post);
                    topPostsContainer.addView(topItem);
                    
                    // A divider is added after every row except the last, so 3 posts give post,
                    // divider, post, divider, post. Each divider is 1dp high with 4dp above and
                    // below.
                    if (i < posts.length() - 1) {
                        View divider = new View(this);
                        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dpToPx(1)
                        );
                        dividerParams.setMargins(0, dpToPx(4), 0, dpToPx(4));
                        divider.setLayoutParams(dividerParams);
                        divider.setBackgroundColor(Color.parseColor("#F0F0F0"));
                        topPostsContainer.addView(divider);
                    }
                } catch (JSONException e) {
                    // Skip
                }
            }
        } catch (Exception e) {
            showTopPostsEmpty();
        }
    }
    
    /**
     * Builds a row with a 20dp pinned icon, the title filling the remaining width on one
     * ellipsized line, and a 16dp arrow. A missing title falls back to the no-title text.
     */
    private LinearLayout createTopPostItem(JSONObject post) throws Exception {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemParams.setMargins(0, 0, 0, dpToPx(4));
        itemLayout.setLayoutParams(itemParams);
        itemLayout.setBackgroundColor(Color.TRANSPARENT);
        itemLayout.setPadding(0, dpToPx(8), 0, dpToPx(8));
        
        // 置顶图标
        ImageView topIcon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            dpToPx(20),
            dpToPx(20)
        );
        iconParams.setMargins(0, 0, dpToPx(8), 0);
        topIcon.setLayoutParams(iconParams);
        topIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadLocalImage(TOP_ICON, topIcon);
        itemLayout.addView(topIcon);
        
        // 文章标题
        String title = post.optString("title", "无标题");
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(COLOR_TEXT_PRIMARY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 13 : 14);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0, 
            LinearLayout.LayoutParams.WRAP_CONTENT, 
            1.0f
        );
        titleView.setLayoutParams(titleParams);
        itemLayout.addView(titleView);
        
        // 右箭头图标
        ImageView arrowIcon = new ImageView(this);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
            dpToPx(16),
            dpToPx(16)
        );
        arrowParams.setMargins(dpToPx(8), 0, 0, 0);
        arrowIcon.setLayoutParams(arrowParams);
        arrowIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadLocalImage(RIGHT_ARROW_ICON, arrowIcon);
        itemLayout.addView(arrowIcon);
        
        // Only a positive id makes the row tappable, opening post detail with request code 1002;
        // an id of 0 or a missing id leaves a static row.
        final int postId = post.optInt("id", 0);
        if (postId > 0) {
            itemLayout.setOnClickListener(v -> NavigationUtil.startPostDetailForResult(this, postId, 1002));
            itemLayout.setClickable(true);
            itemLayout.setFocusable(true);
            itemLayout.setBackground(createRippleBackground());
        }
        
        return itemLayout;
    }
    
    /**
     * Clears the card and shows one centred grey line. loadTopPosts also uses this on every
     * failure path, so a failed load and an empty list look the same in the card.
     */
    private void showTopPostsEmpty() {
        topPostsContainer.removeAllViews();
        TextView emptyText = new TextView(this);
        emptyText.setText("暂无置顶帖子");
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 13 : 14);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        topPostsContainer.addView(emptyText);
    }
    
    /**
     * Shows the loading text first, on the calling thread, so this has to be called on the UI
     * thread, and then fetches categories on a new thread. Here data must itself be the array of
     * categories. Failures show an inline error with a retry button, and an exception also raises
     * a toast through handleApiError.
     */
    private void loadCategories() {
        showLoading("加载分类中...");
        
        new Thread(() -> {
            try {
                String url = API_BASE + "?action=get_categories";
                String response = callApiWithToken(url, currentToken);
                
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    if (jsonResponse.has("data")) {
                        JSONArray categories = jsonResponse.getJSONArray("data");
                        runOnUiThread(() -> showCategoriesList(categories));
                    } else {
                        runOnUiThread(() -> showErrorContent("响应格式错误"));
                    }
                } else {
                    runOnUiThread(() -> showErrorContent("加载分类失败"));
                }
                
            } catch (Exception e) {
                runOnUiThread(() -> showErrorContent("网络错误"));
                handleApiError(e);
            }
        }).start();
    }
    
    /**
     * Removes every child after index 0, which takes away the loading text and any earlier error
     * or grid but keeps the pinned-post card. An empty array shows the empty message; otherwise
     * one tile is built per category and the tiles are placed in rows inside a rounded card.
     */
    private void showCategoriesList(JSONArray categories) {
        // 保留置顶帖子区域，移除其余内容
        while (mainContentContainer.getChildCount() > 1) {
            mainContentContainer.removeViewAt(1);
        }
        
        try {
            if (categories.length() == 0) {
                showEmptyContent("暂无分类");
                return;
            }
            
            LinearLayout contentContainer = new LinearLayout(this);
            contentContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            containerParams.setMargins(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(12));
            contentContainer.setLayoutParams(containerParams);
            contentContainer.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));
            contentContainer.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
            
            LinearLayout categoriesContainer = new LinearLayout(this);
            categoriesContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            categoriesContainer.setLayoutParams(listParams);
            categoriesContainer.setBackgroundColor(Color.TRANSPARENT);
            
            int columnCount = isLandscape ? 3 : 2;
            // Gaps are in dp. columnGap / 2 is integer division, giving 6dp on one side of each
            // tile.
            int columnGap = 12;
            int rowGap = 12;
            
            List<View> categoryViews = new ArrayList<>();
            for (int i = 0; i < categories.length(); i++) {
                try {
                    JSONObject category = categories.getJSONObject(i);
                    LinearLayout categoryItem = createCategoryItem(category);
                    categoryViews.add(categoryItem);
                } catch (JSONException e) {
                    // Skip
                }
            }
            
            // Reached when no entry could be read as a JSON object, so an error with retry is
            // shown instead of an empty card.
            if (categoryViews.isEmpty()) {
                showErrorContent("分类数据解析失败");
                return;
            }
            
            // The outer loop steps by columnCount, and the index check leaves a short last row
            // instead of padding it. For example, 5 categories in portrait give rows [0,1], [2,3],
            // [4]. The single tile in the last row is the only weighted child there, so it spreads
            // across the row's width.
            for (int i = 0; i < categoryViews.size(); i += columnCount) {
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                rowParams.setMargins(0, 0, 0, dpToPx(rowGap));
                rowLayout.setLayoutParams(rowParams);
                rowLayout.setBackgroundColor(Color.TRANSPARENT);
                
                for (int col = 0; col < columnCount; col++) {
                    int index = i + col;
                    if (index < categoryViews.size()) {
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1.0f
                        );
                        
                        // The first column gets 6dp on its right and each later column 6dp on its
                        // left, so columns 0 and 1 end up 12dp apart. In the three-column
                        // landscape grid, columns 1 and 2 are 6dp apart because column 1 has no
                        // right margin.
                        if (col == 0) {
                            itemParams.setMargins(0, 0, dpToPx(columnGap / 2), 0);
                        } else {
                            itemParams.setMargins(dpToPx(columnGap / 2), 0, 0, 0);
                        }
                        
                        categoryViews.get(index).setLayoutParams(itemParams);
                        rowLayout.addView(categoryViews.get(index));
                    }
                }
                
                categoriesContainer.addView(rowLayout);
            }
            
            contentContainer.addView(categoriesContainer);
            mainContentContainer.addView(contentContainer);
            
        } catch (Exception e) {
            showErrorContent("分类数据解析错误");
        }
    }
    
    /**
     * Builds one tile: a rounded logo box on the left, with the name and post count on the right.
     * Missing fields fall back to the unknown-category text, an empty logo URL and a count of 0.
     * The logo load starts here, before the tile is attached to the screen. Only a positive id
     * makes the tile open category detail, passing the id and name.
     */
    private LinearLayout createCategoryItem(JSONObject category) throws Exception {
        LinearLayout categoryItem = new LinearLayout(this);
        categoryItem.setOrientation(LinearLayout.HORIZONTAL);
        categoryItem.setGravity(Gravity.CENTER_VERTICAL);
        
        categoryItem.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));
        
        int itemPadding = dpToPx(isLandscape ? 12 : 16);
        categoryItem.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
        
        // 获取分类信息
        final int categoryId = category.optInt("id", 0);
        final String categoryName = category.optString("name", "未知分类");
        final String logoUrl = category.optString("logo_url", "");
        final int postCount = category.optInt("post_count", 0);
        
        // Logo容器
        LinearLayout logoContainer = new LinearLayout(this);
        logoContainer.setOrientation(LinearLayout.VERTICAL);
        logoContainer.setGravity(Gravity.CENTER);
        
        // The logo column is 48dp wide (40dp in landscape) around a 40dp frame (36dp) holding a
        // 36dp image (32dp). The frame's grey background therefore shows as a 2dp border on each
        // side of the image.
        int containerSize = dpToPx(isLandscape ? 40 : 48);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            containerSize,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        containerParams.setMargins(0, 0, dpToPx(isLandscape ? 8 : 12), 0);
        logoContainer.setLayoutParams(containerParams);
        
        // Logo框
        FrameLayout logoFrame = new FrameLayout(this);
        int frameSize = dpToPx(isLandscape ? 36 : 40);
        logoFrame.setLayoutParams(new LinearLayout.LayoutParams(frameSize, frameSize));
        
        // 圆角背景，并按轮廓裁剪内容
        GradientDrawable logoBackground = new GradientDrawable();
        logoBackground.setShape(GradientDrawable.RECTANGLE);
        logoBackground.setColor(Color.parseColor("#F5F5F5"));
        logoBackground.setCornerRadius(dpToPx(10));
        logoFrame.setBackground(logoBackground);
        // Clipping to the outline uses the rounded background as the outline, so any part of the
        // image that reaches the frame's edge is cut to the 10dp corners.
        logoFrame.setClipToOutline(true);
        
        ImageView logoView = new ImageView(this);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
            dpToPx(isLandscape ? 32 : 36),
            dpToPx(isLandscape ? 32 : 36)
        );
        imageParams.gravity = Gravity.CENTER;
        logoView.setLayoutParams(imageParams);
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        // 加载分类Logo
        safeLoadCategoryLogo(logoUrl, logoView);
        
        logoFrame.addView(logoView);
        logoContainer.addView(logoFrame);
        categoryItem.addView(logoContainer);
        
        // 文本信息容器
        LinearLayout infoContainer = new LinearLayout(this);
        infoContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        infoContainer.setLayoutParams(infoParams);
        
        // 分类名称
        TextView nameView = new TextView(this);
        nameView.setText(categoryName);
        nameView.setTextColor(COLOR_TEXT_PRIMARY);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 14 : 16);
        nameView.setTypeface(null, Typeface.BOLD);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setSingleLine(true);
        
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nameView.setLayoutParams(nameParams);
        infoContainer.addView(nameView);
        
        // 帖子数量
        TextView countView = new TextView(this);
        // The count is shown as the number followed by the posts suffix, so a tile whose
        // post_count is missing shows 0.
        countView.setText(postCount + "篇帖子");
        countView.setTextColor(COLOR_TEXT_SECONDARY);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 11 : 12);
        
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        countParams.setMargins(0, dpToPx(2), 0, 0);
        countView.setLayoutParams(countParams);
        infoContainer.addView(countView);
        
        categoryItem.addView(infoContainer);
        
        // 设置点击事件
        if (categoryId > 0) {
            categoryItem.setOnClickListener(v -> {
                NavigationUtil.startCategoryDetailActivity(this, categoryId, categoryName);
            });
            categoryItem.setClickable(true);
            categoryItem.setFocusable(true);
        }
        
        return categoryItem;
    }
    
    /**
     * Uses the shared ImageCacheUtil when it exists and falls back to loadImageDirectly when it is
     * null. Callback results are moved to the UI thread before the ImageView is touched. A null or
     * recycled bitmap, a reported failure, or an exception while starting the load all end in the
     * default icon.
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
                        if (bitmap != null && !bitmap.isRecycled()) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            setDefaultIcon(imageView);
                        }
                    });
                }
                
                @Override
                public void onImageLoadFailed() {
                    runOnUiThread(() -> {
                        setDefaultIcon(imageView);
                    });
                }
            });
            
        } catch (Exception e) {
            runOnUiThread(() -> {
                setDefaultIcon(imageView);
            });
        }
    }
    
    /**
     * An empty or null URL sets the default icon at once, on the calling thread. Otherwise a new
     * thread is started for each image, and the decoded bitmap is not stored for reuse.
     */
    private void loadImageDirectly(String imageUrl, ImageView imageView) {
        if (TextUtils.isEmpty(imageUrl)) {
            setDefaultIcon(imageView);
            return;
        }
        
        new Thread(() -> {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    // These 15-second timeouts are longer than the 5 seconds used for API calls.
                    // Any status other than 200, a body that BitmapFactory cannot decode, or any
                    // exception gives the default icon.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoInput(true);
                    conn.connect();
                    
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Bitmap bitmap;
                        try (InputStream inputStream = conn.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        
                        if (bitmap != null) {
                            runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                        } else {
                            runOnUiThread(() -> setDefaultIcon(imageView));
                        }
                    } else {
                        runOnUiThread(() -> setDefaultIcon(imageView));
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                runOnUiThread(() -> setDefaultIcon(imageView));
            }
        }).start();
    }
    
    /**
     * The placeholder is the system agenda icon on a 10dp-rounded light grey background. The scale
     * type changes from CENTER_CROP to CENTER_INSIDE so the small icon is not enlarged and
     * cropped.
     */
    private void setDefaultIcon(ImageView imageView) {
        GradientDrawable defaultBackground = new GradientDrawable();
        defaultBackground.setShape(GradientDrawable.RECTANGLE);
        defaultBackground.setColor(Color.parseColor("#E0E0E0"));
        defaultBackground.setCornerRadius(dpToPx(10));
        imageView.setBackground(defaultBackground);
        
        imageView.setImageResource(android.R.drawable.ic_menu_agenda);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }
    
    /**
     * Places a 100dp-tall message directly after the pinned-post card. Both branches land at index
     * 1, because appending to a container whose only child is the card also puts the view there.
     * The text is removed the next time showCategoriesList clears the area after index 0;
     * showErrorContent inserts its block above it without removing it.
     */
    private void showLoading(String message) {
        TextView loadingText = new TextView(this);
        loadingText.setText(message);
        loadingText.setTextColor(COLOR_TEXT_SECONDARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 14 : 16);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(100)
        );
        params.setMargins(0, dpToPx(20), 0, dpToPx(20));
        loadingText.setLayoutParams(params);
        
        if (mainContentContainer.getChildCount() > 1) {
            mainContentContainer.addView(loadingText, 1);
        } else {
            mainContentContainer.addView(loadingText);
        }
    }
    
    /**
     * Placed the same way as showLoading. Its only caller, showCategoriesList, has already cleared
     * the area, so the message becomes the only view after the card.
     */
    private void showEmptyContent(String message) {
        TextView emptyText = new TextView(this);
        emptyText.setText(message);
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 14 : 16);
        emptyText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(100)
        );
        params.setMargins(0, dpToPx(20), 0, dpToPx(20));
        emptyText.setLayoutParams(params);
        
        if (mainContentContainer.getChildCount() > 1) {
            mainContentContainer.addView(emptyText, 1);
        } else {
            mainContentContainer.addView(emptyText);
        }
    }
    
    /**
     * Builds a red message with a rounded blue retry button beneath it and inserts the block at
     * index 1, above anything already after the card. Nothing is removed here.
     */
    private void showErrorContent(String message) {
        LinearLayout errorContainer = new LinearLayout(this);
        errorContainer.setOrientation(LinearLayout.VERTICAL);
        errorContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(100)
        );
        containerParams.setMargins(0, dpToPx(20), 0, dpToPx(20));
        errorContainer.setLayoutParams(containerParams);
        
        TextView errorText = new TextView(this);
        errorText.setText(message);
        errorText.setTextColor(Color.RED);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 13 : 14);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        errorText.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        errorContainer.addView(errorText);
        
        TextView retryButton = new TextView(this);
        retryButton.setText("重试");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLandscape ? 13 : 14);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        retryButton.setBackground(createRoundedBackground(COLOR_BOTTOM_NAV_SELECTED, 20));
        
        // A tap disables the button and changes its label. After 1000ms it calls loadCategories,
        // which inserts new loading text above this block, and re-enables the button. The
        // no-argument Handler uses the looper of the click's thread, the UI thread, so the delayed
        // code runs there. This block is removed only when a later load reaches
        // showCategoriesList.
        retryButton.setOnClickListener(v -> {
            retryButton.setEnabled(false);
            retryButton.setText("重试中...");
            
            new Handler().postDelayed(() -> {
                loadCategories();
                retryButton.setEnabled(true);
                retryButton.setText("重试");
            }, 1000);
        });
        
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.setMargins(0, dpToPx(16), 0, 0);
        retryButton.setLayoutParams(buttonParams);
        
        errorContainer.addView(retryButton);
        
        if (mainContentContainer.getChildCount() > 1) {
            mainContentContainer.addView(errorContainer, 1);
        } else {
            mainContentContainer.addView(errorContainer);
        }
    }
    
    /**
     * Creates a new drawable on every call, so no two views share one. The radius is given in dp
     * and converted; for example, 12 gives 12dp corners.
     */
    private GradientDrawable createRoundedBackground(int backgroundColor, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(cornerDp));
        drawable.setColor(backgroundColor);
        return drawable;
    }
    
    /**
     * Returns a plain transparent rectangle with no state list or ripple, drawn the same whether
     * the view is pressed or not.
     */
    private GradientDrawable createRippleBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        return drawable;
    }
    
    /**
     * Converts using the current display density and truncates toward zero. At density 2.75, 12dp
     * is 33.0 and gives 33px, while 1dp is 2.75 and gives 2px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics()
        );
    }
    
    /**
     * Looks up the platform's status_bar_height dimension by name. If the lookup finds nothing, it
     * returns 0 and the title sits at the very top, under the status bar.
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
     * Toasts must be shown on the UI thread, which is why handleApiError wraps its calls in
     * runOnUiThread.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Resolves a drawable by name in this app's package at run time. A name that is not found
     * gives id 0, which is passed to setImageResource unchanged.
     */
    private void loadLocalImage(String imageName, ImageView imageView) {
        int resourceId = getResources().getIdentifier(imageName, "drawable", getPackageName());
        imageView.setImageResource(resourceId);
    }
    
    /**
     * Each time the window regains focus, for example when a dialog closes, this applies the same
     * flag set that setupFullscreenMode chooses and replaces whatever flags are current. It also
     * sets the status bar transparent again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                 View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) :
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
                 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }
    
    /**
     * Stops each Lottie icon in the bar. The post slot has no Lottie tag, so its lookup returns
     * null and it is skipped. cancelAnimation stops Lottie playback, and clearAnimation clears any
     * View animation on the icon.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bottomNavigation != null) {
            for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
                View child = bottomNavigation.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout navItem = (LinearLayout) child;
                    LottieAnimationView lottieView = (LottieAnimationView) navItem.getTag(TAG_LOTTIE_VIEW);
                    if (lottieView != null) {
                        lottieView.cancelAnimation();
                        lottieView.clearAnimation();
                    }
                }
            }
        }
    }
}
