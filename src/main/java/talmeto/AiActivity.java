package talmeto;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import aiyu.iapp.AeActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.yu.xiao.man.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forum home: the title bar with the search box, the carousel with the four tool entries (both
 * built by Syui), and the five-item bottom bar in which this screen is item 0. qdym opens it with
 * the "preloaded" extra once preloadHomeData has fetched the carousel.
 */
public class AiActivity extends AppCompatActivity {

    private static final String API_BASE = "https://bbs.forum.example/api.php";

    private static final String PREFS_NAME = "CommunityPrefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "token";

    private static final String POST_ICON = "ft";

    // 工具入口：顺序与 Syui 的点击分支一致（0 客服, 1 公告, 2 商城, 3 工具）
    private static final String[] TOOL_ICONS = {"kefu", "gonggao", "shangcheng", "gongju"};
    private static final String[] TOOL_TITLES = {"客服", "公告", "商城", "工具"};

    private static final int TAG_LOTTIE_VIEW = R.string.abc_action_bar_up_description;
    private static final int TAG_IMAGE_VIEW = R.string.abc_action_menu_overflow_description;

    private static final int COLOR_MAIN_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_BOTTOM_NAV_BACKGROUND = Color.parseColor("#F5F5F5");

    /**
     * Filled by preloadHomeData on qdym's worker thread and read once the "preloaded" extra says
     * the preload finished.
     */
    private static volatile List<Syui.CarouselItem> preloadedCarouselItems;

    private int currentMode = 0;

    private SharedPreferences sharedPreferences;
    private LinearLayout carouselSection;
    private LinearLayout bottomNavigation;
    private List<Syui.CarouselItem> carouselItems;
    private int currentUserId = 0;
    private String currentToken = "";
    private boolean isLandscape = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setupFullscreenMode();

        // Syui's carousel pages load through ImageCacheUtil, which must be initialised first.
        try {
            ImageCacheUtil.initialize(getApplicationContext().getCacheDir());
        } catch (Exception e) {
            // Ignore error
        }

        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        checkLoginStatus();

        boolean preloaded = getIntent().getBooleanExtra("preloaded", false);
        if (preloaded && preloadedCarouselItems != null) {
            carouselItems = preloadedCarouselItems;
        }
        createUI();
        if (carouselItems == null) {
            loadCarouselItems();
        }
    }

    private void setupFullscreenMode() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLoginStatus();
        updateBottomNavigation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Syui picks its sizes from the orientation and the tablet flag, so the screen is rebuilt.
        createUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 || requestCode == 1003) {
            checkLoginStatus();
            updateBottomNavigation();
        }
    }

    private void checkLoginStatus() {
        currentUserId = sharedPreferences.getInt(KEY_USER_ID, 0);
        currentToken = sharedPreferences.getString(KEY_TOKEN, "");
    }

    private boolean isLoggedIn() {
        return currentUserId > 0 && !currentToken.isEmpty();
    }

    private boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void createUI() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_MAIN_BACKGROUND);

        int statusBarHeight = getStatusBarHeight();

        ScrollView mainScrollView = new ScrollView(this);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The title bar is 60dp plus the status bar; the content starts below it and clears the
        // bottom bar (64dp portrait, 56dp landscape).
        scrollParams.setMargins(0, dpToPx(60) + statusBarHeight, 0, 0);
        mainScrollView.setLayoutParams(scrollParams);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(isLandscape ? 12 : 16);
        contentLayout.setPadding(padding, dpToPx(8), padding, dpToPx(isLandscape ? 56 : 72));

        carouselSection = new LinearLayout(this);
        carouselSection.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(carouselSection);
        showCarouselAndToolbar();

        mainScrollView.addView(contentLayout);
        rootLayout.addView(mainScrollView);
        rootLayout.addView(Syui.createTitleBar(this, isTablet(), statusBarHeight));

        addBottomNavigation(rootLayout);
        setContentView(rootLayout);
    }

    /**
     * Rebuilds the carousel-and-tools block; a null list shows Syui's empty carousel until the
     * items arrive.
     */
    private void showCarouselAndToolbar() {
        carouselSection.removeAllViews();
        carouselSection.addView(Syui.createCarouselAndToolbar(this, isTablet(), carouselItems,
                TOOL_ICONS, TOOL_TITLES));
    }

    private void loadCarouselItems() {
        new Thread(() -> {
            try {
                List<Syui.CarouselItem> items = fetchCarouselItems(currentToken);
                runOnUiThread(() -> {
                    carouselItems = items;
                    showCarouselAndToolbar();
                });
            } catch (Exception e) {
                runOnUiThread(() -> showToast("轮播图加载失败"));
            }
        }).start();
    }

    /**
     * Blocking GET of get_banners; must run off the main thread.
     */
    private static List<Syui.CarouselItem> fetchCarouselItems(String token) throws Exception {
        JSONObject jsonResponse = new JSONObject(callApi(API_BASE + "?action=get_banners", token));
        JSONArray banners = jsonResponse.getJSONArray("data");
        List<Syui.CarouselItem> items = new ArrayList<>();
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.getJSONObject(i);
            items.add(new Syui.CarouselItem(banner.optString("image_url", ""), banner.optString("link_url", "")));
        }
        return items;
    }

    /**
     * The home's data preload, run by qdym on its worker thread before it opens this screen with
     * "preloaded" set. A failure leaves nothing cached, and the screen then loads for itself.
     */
    static void preloadHomeData(Context context) {
        try {
            String token = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
            preloadedCarouselItems = fetchCarouselItems(token);
        } catch (Exception e) {
            preloadedCarouselItems = null;
        }
    }

    /**
     * Returns the raw body when the status is 200 and "success" is true; anything else throws.
     */
    private static String callApi(String action, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(action).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("API调用失败，状态码: " + responseCode);
            }
            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }

            JSONObject jsonResponse = new JSONObject(response.toString());
            if (!jsonResponse.getBoolean("success")) {
                throw new Exception("API错误: " + jsonResponse.optString("message"));
            }
            return response.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Syui's 公告 entry: fetches get_announcement and shows it in a dialog.
     */
    public void fetchAnnouncementAndShow() {
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject(callApi(API_BASE + "?action=get_announcement", currentToken))
                        .getJSONObject("data");
                String title = data.optString("title", "公告");
                String content = data.optString("content", "");
                String createdAt = data.optString("created_at", "");
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(createdAt.isEmpty() ? content : content + "\n\n" + createdAt)
                            .setPositiveButton("确定", null)
                            .show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> showToast("获取公告失败，请重试"));
            }
        }).start();
    }

    /**
     * Syui's 工具 entry: the app's tools, each opened through its own start.
     */
    public void showToolsDialog() {
        String[] tools = {"画质配置", "Shizuku授权", "下载管理"};
        new AlertDialog.Builder(this)
                .setTitle("工具")
                .setItems(tools, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            AeActivity.iAppJump(this);
                            break;
                        case 1:
                            startActivity(new Intent(this, Shouquan.class));
                            break;
                        case 2:
                            NavigationUtil.startDownloadActivity(this);
                            break;
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void addBottomNavigation(FrameLayout rootLayout) {
        bottomNavigation = new LinearLayout(this);
        bottomNavigation.setOrientation(LinearLayout.HORIZONTAL);
        bottomNavigation.setBackgroundColor(COLOR_BOTTOM_NAV_BACKGROUND);

        FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(isLandscape ? 56 : 64)
        );
        navParams.gravity = Gravity.BOTTOM;
        bottomNavigation.setLayoutParams(navParams);

        String[] navLottieFiles = {"home.json", "category.json", "post.json", "message.json", "profile.json"};
        for (int i = 0; i < navLottieFiles.length; i++) {
            LinearLayout navItem = createBottomNavItem(i, navLottieFiles[i], i == currentMode);
            final int index = i;
            navItem.setOnClickListener(v -> switchToMode(index));
            bottomNavigation.addView(navItem);
        }
        rootLayout.addView(bottomNavigation);
    }

    private LinearLayout createBottomNavItem(int index, String lottieFile, boolean isSelected) {
        LinearLayout navItem = new LinearLayout(this);
        navItem.setOrientation(LinearLayout.VERTICAL);
        navItem.setGravity(Gravity.CENTER);
        navItem.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        navItem.setPadding(0, dpToPx(8), 0, dpToPx(8));

        if (index == 2) {
            ImageView postImageView = new ImageView(this);
            int imageSize = dpToPx(isLandscape ? 38 : 42);
            postImageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
            postImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            loadLocalImage(POST_ICON, postImageView);
            navItem.addView(postImageView);
            navItem.setTag(TAG_IMAGE_VIEW, postImageView);
        } else {
            LottieAnimationView lottieView = new LottieAnimationView(this);
            int lottieSize = dpToPx(isLandscape ? 50 : 60);
            lottieView.setLayoutParams(new LinearLayout.LayoutParams(lottieSize, lottieSize));
            setupLottieAnimation(lottieView, lottieFile, isSelected);
            navItem.addView(lottieView);
            navItem.setTag(TAG_LOTTIE_VIEW, lottieView);
        }
        navItem.setTag(index);
        return navItem;
    }

    private void setupLottieAnimation(LottieAnimationView lottieView, String lottieFile, boolean isSelected) {
        lottieView.setAnimation(lottieFile);
        lottieView.setRenderMode(RenderMode.HARDWARE);
        lottieView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        lottieView.setSpeed(1.0f);
        if (isSelected) {
            lottieView.playAnimation();
            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    lottieView.setProgress(1.0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        } else {
            lottieView.setProgress(0f);
        }
        lottieView.setRepeatCount(0);
    }

    /**
     * This screen is item 0 and the root of the forum, so it stays open under the screens it
     * starts; they come back to it through NavigationUtil.startHomeActivity.
     */
    private void switchToMode(int mode) {
        switch (mode) {
            case 0:
                // 当前已经在首页
                break;
            case 1:
                NavigationUtil.startCategoryActivity(this);
                overridePendingTransition(0, 0);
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
                } else {
                    showToast("请先登录");
                    NavigationUtil.startUserManagementForResult(this, 1001);
                }
                break;
            case 4:
                NavigationUtil.startUserManagement(this);
                overridePendingTransition(0, 0);
                break;
        }
    }

    private void updateBottomNavigation() {
        if (bottomNavigation == null) return;
        for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
            View child = bottomNavigation.getChildAt(i);
            if (child instanceof LinearLayout && (Integer) child.getTag() != 2) {
                LottieAnimationView lottieView = (LottieAnimationView) child.getTag(TAG_LOTTIE_VIEW);
                if (i == currentMode) {
                    lottieView.playAnimation();
                } else {
                    lottieView.cancelAnimation();
                    lottieView.setProgress(0f);
                }
            }
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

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

    private void loadLocalImage(String imageName, ImageView imageView) {
        int resourceId = getResources().getIdentifier(imageName, "drawable", getPackageName());
        if (resourceId != 0) {
            imageView.setImageResource(resourceId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bottomNavigation != null) {
            for (int i = 0; i < bottomNavigation.getChildCount(); i++) {
                LottieAnimationView lottieView = (LottieAnimationView) bottomNavigation.getChildAt(i).getTag(TAG_LOTTIE_VIEW);
                if (lottieView != null) {
                    lottieView.cancelAnimation();
                }
            }
        }
    }
}
