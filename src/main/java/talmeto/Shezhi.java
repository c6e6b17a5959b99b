/*
 * Builds a settings screen entirely in code, with no layout resource: onCreate styles the status
 * bar, builds a title bar and a scrolling column of rounded cards, then starts a background count
 * of the cache size. Rows come from shared helpers that put a thin divider before any row added to
 * a card that already has children, and that attach a click listener which opens another activity
 * or a confirmation dialog. The cacheSizeText field is shared by the row builder, the size thread
 * and the clear-cache dialog. Login state is read from, and removed from, the CommunityPrefs
 * preferences file under user_id.
 */
package talmeto;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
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

import java.io.File;
import java.text.DecimalFormat;

public class Shezhi extends AppCompatActivity {
    
    /**
     * Name of the preferences file opened in onCreate; it is a different file from CommunityPrefs,
     * where the login data is kept.
     */
    private static final String PREFS_NAME = "AppSettings";
    
    private LinearLayout mainLayout;
    /**
     * Column inside the scroll view that receives every card; it must exist before addSettingItems
     * runs, because that method adds cards to it.
     */
    private LinearLayout contentLayout;
    /**
     * Size label on the cache row, assigned by addSettingItemWithValue; the size thread writes it
     * and the clear dialog reads it, so each user checks it for null.
     */
    private TextView cacheSizeText;
    
    private SharedPreferences sharedPreferences;
    /**
     * Used only by clearAllCache, which empties this cache before deleting the cache directories.
     */
    private ImageCacheUtil imageCache;
    
    // UI颜色
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_SURFACE = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_LIGHT = Color.parseColor("#BDBDBD");
    private static final int COLOR_DIVIDER = Color.parseColor("#EEEEEE");
    /**
     * Used only for the logout text.
     */
    private static final int COLOR_WARNING = Color.parseColor("#FF3B30");
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置状态栏
        setupStatusBar();
        
        // 初始化数据
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The order of the calls below matters: createSettingsUI assigns cacheSizeText, and the
        // size thread started afterwards writes its result into that label.
        imageCache = ImageCacheUtil.getInstance();
        
        // 创建界面
        createSettingsUI();
        
        // 计算缓存大小
        updateCacheSize();
    }
    
    /**
     * Hides the action bar because the screen draws its own title bar, and gives the status bar a
     * white background.
     */
    private void setupStatusBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Window window = getWindow();
        // setStatusBarColor takes effect only when the translucent flag is cleared and the window
        // draws the system bar backgrounds, hence these two flags first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);

        // The light-status-bar flag exists from API 23 on and makes the status icons dark on the
        // white bar; on older releases the icons keep their default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        }
    }
    
    /**
     * Handles the hardware back key here; the title bar's back icon goes through onBackPressed
     * instead of this method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Zero for both animation resources turns off the close transition for this activity.
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Builds the view tree: root frame, then a vertical column holding the title bar and, under
     * it, a scroll view that wraps contentLayout.
     */
    private void createSettingsUI() {
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(COLOR_BACKGROUND);
        // The root fits system windows so its content is laid out below the status bar, not under
        // it.
        rootContainer.setFitsSystemWindows(true);
        
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        mainLayout.setFitsSystemWindows(true);
        
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootContainer.addView(mainLayout, mainParams);
        
        addTitleBar(mainLayout);
        
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setFitsSystemWindows(false);
        // Height 0 with weight 1 lets the scroll view take all the height left under the title
        // bar.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f);
        scrollView.setLayoutParams(scrollParams);
        
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.setFitsSystemWindows(false);
        // 8dp side padding keeps the cards off the screen edges; 16dp at the bottom leaves space
        // under the last card.
        contentLayout.setPadding(dpToPx(8), 0, dpToPx(8), dpToPx(16));
        
        // The cards are filled before the column is attached to the scroll view; the order has no
        // effect on layout, since everything is laid out once setContentView runs.
        addSettingItems();
        
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        
        setContentView(rootContainer);
    }
    
    /**
     * Horizontal bar with a back icon on the left and a bold title that fills the rest of the
     * width.
     */
    private void addTitleBar(LinearLayout parent) {
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(COLOR_SURFACE);
        titleBar.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleBar.setLayoutParams(titleParams);
        
        ImageView backButton = new ImageView(this);
        // Looks up a drawable named fh by name at run time; getIdentifier returns 0 when no such
        // resource exists, and the platform revert icon is used then.
        int backIconRes = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backIconRes != 0) {
            backButton.setImageResource(backIconRes);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_revert);
        }
        backButton.setPadding(0, 0, dpToPx(16), 0);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(40), dpToPx(40));
        backButton.setLayoutParams(iconParams);
        // Routes the tap through onBackPressed, so it does not pass through onKeyDown above.
        backButton.setOnClickListener(v -> onBackPressed());
        titleBar.addView(backButton);
        
        TextView titleText = new TextView(this);
        titleText.setText("设置");
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 makes the title take all the width the icon leaves.
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        titleText.setLayoutParams(titleTextParams);
        titleBar.addView(titleText);
        
        parent.addView(titleBar);
    }
    
    /**
     * Adds up to three cards in a fixed order: other settings, about, and a logout card that
     * appears only if a user id is stored.
     */
    private void addSettingItems() {
        // 其他设置
        LinearLayout otherCard = createCardView();
        LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The first card gets 8dp of top margin; the cards after it get 16dp.
        otherParams.setMargins(0, dpToPx(8), 0, 0);
        otherCard.setLayoutParams(otherParams);
        
        addSectionTitle(otherCard, "其他设置");
        // 个人资料 - 跳转到个人资料页
        addSettingItem(otherCard, "个人资料", null, true, v -> {
            Intent intent = new Intent(Shezhi.this, Ziliao.class);
            
            // 直接从SharedPreferences获取用户ID
            SharedPreferences prefs = getSharedPreferences("CommunityPrefs", MODE_PRIVATE);
            // Returns 0 when no id is stored, and only a positive id counts as logged in; this is
            // the same test isUserLoggedIn uses.
            int userId = prefs.getInt("user_id", 0);
            
            if (userId > 0) {
                intent.putExtra("user_id", userId);
                startActivity(intent);
            } else {
                showToast("请先登录");
            }
        });
        // Opens the Kami activity with no extras and no login check.
        addSettingItem(otherCard, "卡密管理", null, true, v -> {
            Intent intent = new Intent(Shezhi.this, Kami.class);
            startActivity(intent);
        });
        contentLayout.addView(otherCard);
        
        // 关于设置
        LinearLayout aboutCard = createCardView();
        LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        aboutParams.setMargins(0, dpToPx(16), 0, 0);
        aboutCard.setLayoutParams(aboutParams);
        
        addSectionTitle(aboutCard, "关于");
        addSettingItem(aboutCard, "软件帮助", null, true, v -> {
            showToast("软件帮助功能开发中");
        });
        // The cache row is the only row built by addSettingItemWithValue, so it is the one whose
        // size label ends up in cacheSizeText.
        addSettingItemWithValue(aboutCard, "清理缓存", v -> showClearCacheDialog());

        addSettingItem(aboutCard, "关于鱼小蔓", null, true, v -> showAboutDialog());
        contentLayout.addView(aboutCard);
        
        // 退出登录按钮（已登录时显示）
        if (isUserLoggedIn()) {
            // Whether this card exists is decided once, when the screen is built; logging out
            // finishes the activity rather than removing the card.
            LinearLayout logoutCard = createCardView();
            LinearLayout.LayoutParams logoutCardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            logoutCardParams.setMargins(0, dpToPx(16), 0, 0);
            logoutCard.setLayoutParams(logoutCardParams);
            
            addLogoutButton(logoutCard);
            contentLayout.addView(logoutCard);
        }
    }
    
    /**
     * True when CommunityPrefs holds a user_id above 0; a missing key reads as 0 and gives false.
     */
    private boolean isUserLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("CommunityPrefs", MODE_PRIVATE);
        int userId = prefs.getInt("user_id", 0);
        return userId > 0;
    }
    
    /**
     * The title becomes the card's first child, so the first row added after it counts the card as
     * non-empty and gets a divider above it.
     */
    private void addSectionTitle(LinearLayout parent, String title) {
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT_SECONDARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(params);
        
        parent.addView(titleText);
    }
    
    /**
     * Builds one row: a title, an optional subtitle and an optional arrow, with the click listener
     * attached to the whole row, not to its text.
     */
    private void addSettingItem(LinearLayout parent, String title, String subtitle, 
                                boolean hasArrow, View.OnClickListener clickListener) {
        LinearLayout itemLayout = createSettingItemLayout();
        
        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        textContainer.setLayoutParams(textParams);
        
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(titleParams);
        textContainer.addView(titleText);
        
        // A null or empty subtitle adds no second line, so the row keeps a single text line; every
        // call shown passes null.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleText = new TextView(this);
            subtitleText.setText(subtitle);
            subtitleText.setTextColor(COLOR_TEXT_SECONDARY);
            subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subtitleText.setLayoutParams(subtitleParams);
            textContainer.addView(subtitleText);
        }
        
        itemLayout.addView(textContainer);
        
        if (hasArrow) {
            ImageView arrow = new ImageView(this);
            // Looks up a drawable named you at run time, with the platform next icon used when it
            // is absent.
            int arrowRes = getResources().getIdentifier("you", "drawable", getPackageName());
            if (arrowRes != 0) {
                arrow.setImageResource(arrowRes);
            } else {
                arrow.setImageResource(android.R.drawable.ic_media_next);
            }
            // Tints whichever icon was chosen with the light gray, so the fallback icon matches
            // the custom one.
            arrow.setColorFilter(COLOR_TEXT_LIGHT);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                    dpToPx(16), dpToPx(16));
            arrow.setLayoutParams(arrowParams);
            itemLayout.addView(arrow);
        }
        
        if (clickListener != null) {
            itemLayout.setOnClickListener(clickListener);
        }
        
        // For example, in the other-settings card the section title is child 0, so the profile row
        // gets a divider; the card-key row sees three children and gets one as well.
        if (parent.getChildCount() > 0) {
            addItemDivider(parent);
        }
        
        parent.addView(itemLayout);
    }
    
    /**
     * Like addSettingItem, but with no subtitle, a right-aligned size label between the title and
     * the arrow, and the arrow always shown.
     */
    private void addSettingItemWithValue(LinearLayout parent, String title, 
                                         View.OnClickListener clickListener) {
        LinearLayout itemLayout = createSettingItemLayout();
        
        LinearLayout textContainer = new LinearLayout(this);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        textContainer.setLayoutParams(textParams);
        
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(titleParams);
        textContainer.addView(titleText);
        itemLayout.addView(textContainer);
        
        // 缓存大小显示
        cacheSizeText = new TextView(this);
        // Placeholder shown until the size thread posts a result; the clear dialog also reads this
        // text when it is tapped early.
        cacheSizeText.setText("计算中...");
        cacheSizeText.setTextColor(COLOR_TEXT_SECONDARY);
        cacheSizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 8dp end margin keeps the size text apart from the arrow.
        sizeParams.setMargins(0, 0, dpToPx(8), 0);
        cacheSizeText.setLayoutParams(sizeParams);
        itemLayout.addView(cacheSizeText);
        
        ImageView arrow = new ImageView(this);
        int arrowRes = getResources().getIdentifier("you", "drawable", getPackageName());
        if (arrowRes != 0) {
            arrow.setImageResource(arrowRes);
        } else {
            arrow.setImageResource(android.R.drawable.ic_media_next);
        }
        arrow.setColorFilter(COLOR_TEXT_LIGHT);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                dpToPx(16), dpToPx(16));
        arrow.setLayoutParams(arrowParams);
        itemLayout.addView(arrow);
        
        if (clickListener != null) {
            itemLayout.setOnClickListener(clickListener);
        }
        
        // Same divider rule as addSettingItem, checked before the row is added.
        if (parent.getChildCount() > 0) {
            addItemDivider(parent);
        }
        
        parent.addView(itemLayout);
    }
    
    /**
     * Fills its own card with one centered, red, bold label; no divider check is made because the
     * card is always empty at this point.
     */
    private void addLogoutButton(LinearLayout parent) {
        LinearLayout logoutLayout = new LinearLayout(this);
        logoutLayout.setOrientation(LinearLayout.HORIZONTAL);
        logoutLayout.setGravity(Gravity.CENTER);
        logoutLayout.setBackground(createRippleBackground());
        logoutLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        LinearLayout.LayoutParams logoutLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logoutLayout.setLayoutParams(logoutLayoutParams);
        
        TextView logoutText = new TextView(this);
        logoutText.setText("退出登录");
        logoutText.setTextColor(COLOR_WARNING);
        logoutText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        logoutText.setTypeface(null, Typeface.BOLD);
        logoutText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams logoutTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        logoutText.setLayoutParams(logoutTextParams);
        logoutLayout.addView(logoutText);
        
        // The click only opens a confirmation dialog; logout runs only from that dialog's positive
        // button.
        logoutLayout.setOnClickListener(v -> showLogoutConfirmDialog());
        
        parent.addView(logoutLayout);
    }
    
    /**
     * Shared row container: horizontal, vertically centered, with 16dp side and 12dp vertical
     * padding and a transparent background.
     */
    private LinearLayout createSettingItemLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackground(createRippleBackground());
        layout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        return layout;
    }
    
    /**
     * 1dp tall line inset 16dp on the left, which lines it up with the row text's own 16dp
     * padding.
     */
    private void addItemDivider(LinearLayout parent) {
        View divider = new View(this);
        divider.setBackgroundColor(COLOR_DIVIDER);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(1));
        dividerParams.setMargins(dpToPx(16), 0, 0, 0);
        divider.setLayoutParams(dividerParams);
        parent.addView(divider);
    }
    
    /**
     * Vertical column drawn with the rounded card background; margins are set by the caller.
     */
    private LinearLayout createCardView() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground());
        return card;
    }
    
    /**
     * Cancel is given a null listener, so it only dismisses the dialog.
     */
    private void showLogoutConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("退出", (dialog, which) -> logout())
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * Removes each login key from CommunityPrefs, shows a toast, then goes to Yxmlogo and finishes
     * this screen.
     */
    private void logout() {
        // 清除所有登录信息
        SharedPreferences prefs = getSharedPreferences("CommunityPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("user_id");
        editor.remove("username");
        editor.remove("nickname");
        editor.remove("password");
        editor.remove("qq");
        editor.remove("group_id");
        editor.remove("is_admin");
        editor.remove("is_moderator");
        editor.remove("token");
        // apply writes the changes in the background; the in-memory preferences already lack these
        // keys when isUserLoggedIn next reads them.
        editor.apply();
        
        showToast("已退出登录");
        
        Intent intent = new Intent(Shezhi.this, Yxmlogo.class);
        // If a Yxmlogo instance is already in the task, CLEAR_TOP removes the activities above it
        // and SINGLE_TOP hands it this intent instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    
    // 在子线程中计算缓存大小
    private void updateCacheSize() {
        // Walks the directories on a worker thread so the disk scan does not block the UI, then
        // posts the text back with runOnUiThread, because views may only be changed on the main
        // thread.
        new Thread(() -> {
            try {
                // ImageCacheUtil的缓存在应用缓存目录的image_cache下，随应用缓存目录一起计算
                long cacheSize = 0;
                
                // 计算应用缓存目录大小
                File cacheDir = getCacheDir();
                if (cacheDir.exists()) {
                    cacheSize += getFolderSize(cacheDir);
                }
                
                // 计算外部缓存目录大小
                File externalCacheDir = getExternalCacheDir();
                // getExternalCacheDir returns null when shared storage is unavailable; that
                // directory is then left out of the total.
                if (externalCacheDir != null && externalCacheDir.exists()) {
                    cacheSize += getFolderSize(externalCacheDir);
                }
                
                // The total is internal plus external cache bytes, turned into text before it is
                // passed to the UI thread.
                String sizeStr = formatFileSize(cacheSize);
                
                runOnUiThread(() -> {
                    if (cacheSizeText != null) {
                        cacheSizeText.setText(sizeStr);
                    }
                });
                
            } catch (Exception e) {
                // Any failure in the scan shows 0B instead of leaving the placeholder on screen.
                runOnUiThread(() -> {
                    if (cacheSizeText != null) {
                        cacheSizeText.setText("0B");
                    }
                });
            }
        }).start();
    }
    
    // 递归计算文件夹大小
    private long getFolderSize(File folder) {
        // Adds the length of every regular file under folder, recursing into subdirectories.
        long size = 0;
        try {
            // listFiles gives null when folder is not a readable directory; that folder then adds
            // 0.
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Recursion has no depth limit, so the call depth follows the depth of the
                        // directory tree.
                        size += getFolderSize(file);
                    } else {
                        size += file.length();
                    }
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }
        // Any exception ends the walk at this level, and the bytes counted so far are returned.
        return size;
    }
    
    // 格式化文件大小
    private String formatFileSize(long size) {
        // The guard is needed because log10(0) is negative infinity, which would give a bad unit
        // index.
        if (size <= 0) return "0B";
        
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The integer part of log base 1024 picks the unit: 1536 bytes gives
        // log10(1536)/log10(1024) ≈ 1.06, so index 1 and 1536/1024 = 1.5, shown as 1.5KB; 500
        // bytes gives index 0 and 500B.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // At most one decimal, with grouping separators, so 1.25 MB is shown with one decimal and
        // a whole number has none.
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
    }
    
    private void showClearCacheDialog() {
        // Quotes whatever the label shows at that moment, which may still be the placeholder if
        // the size thread has not finished.
        String cacheSize = cacheSizeText != null ? cacheSizeText.getText().toString() : "0B";
        
        new AlertDialog.Builder(this)
                .setTitle("清理缓存")
                .setMessage("确定要清理 " + cacheSize + " 缓存吗？")
                .setPositiveButton("清理", (dialog, which) -> clearAllCache())
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * Clears the image cache first, then deletes files under the internal and external cache
     * directories, all on a worker thread.
     */
    private void clearAllCache() {
        new Thread(() -> {
            try {
                // 清除ImageCacheUtil缓存
                imageCache.clearAllCache();
                
                // 清除应用缓存目录
                File cacheDir = getCacheDir();
                // deleteFolder returns at once if the directory does not exist, so no separate
                // check is made here.
                deleteFolder(cacheDir);
                
                // 清除外部缓存目录
                File externalCacheDir = getExternalCacheDir();
                if (externalCacheDir != null) {
                    deleteFolder(externalCacheDir);
                }
                
                runOnUiThread(() -> {
                    showToast("缓存清理完成");
                    // Runs the size count again so the row shows what remains after deletion;
                    // directories are kept, so only files that failed to delete still count.
                    updateCacheSize(); // 更新缓存大小显示
                });
                
            } catch (Exception e) {
                // An exception from any step skips the steps after it and shows a failure toast;
                // earlier deletions stay done.
                runOnUiThread(() -> {
                    showToast("缓存清理失败");
                });
            }
        }).start();
    }
    
    // 递归删除文件夹中的文件
    private void deleteFolder(File folder) {
        // Stops at once for a null or missing folder, so callers may pass a nullable directory.
        if (folder == null || !folder.exists()) {
            return;
        }
        
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFolder(file);
                } else {
                    // Only regular files are removed; directories, including folder itself, are
                    // left in place once emptied.
                    file.delete();
                }
            }
        }
    }
    
    // 关于对话框
    private void showAboutDialog() {
        // Both values fall back to fixed strings when the package lookup fails.
        String appName = getAppName();
        String version = getVersionName();
        
        new AlertDialog.Builder(this)
                .setTitle("关于" + appName)
                .setMessage(appName + "社区\n版本: " + version + "\n\n" +
                           "一个温馨的交流社区，分享生活点滴，结交志同道合的朋友。")
                .setPositiveButton("确定", null)
                .show();
    }
    
    private String getAppName() {
        try {
            // labelRes is 0 when the label is given as a literal string rather than a resource;
            // getString then throws and the fixed name is returned.
            return getString(getPackageManager().getPackageInfo(getPackageName(), 0)
                    .applicationInfo.labelRes);
        } catch (Exception e) {
            return "鱼小蔓";
        }
    }
    
    private String getVersionName() {
        try {
            // The version name is read from the installed package's own package info.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0.0";
        }
    }
    
    /**
     * White fill with 12dp rounded corners and a 1dp border in the divider color.
     */
    private android.graphics.drawable.GradientDrawable createCardBackground() {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(12));
        drawable.setColor(COLOR_SURFACE);
        drawable.setStroke(dpToPx(1), COLOR_DIVIDER);
        return drawable;
    }
    
    /**
     * Transparent rectangle used as the background of each row and of the logout button.
     */
    private android.graphics.drawable.GradientDrawable createRippleBackground() {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        return drawable;
    }
    
    /**
     * Converts density-independent pixels with the display density and truncates toward zero; for
     * example, 16dp at density 2.0 gives 32px, and at 1.5 gives 24px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }
    
    /**
     * Short-duration toast tied to this activity; callers on worker threads post to the UI thread
     * before calling it.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
