/*
 * Shows and edits the signed-in user's profile in an activity whose views are all built in code.
 * Login state is read from SharedPreferences on create and on resume. When logged in, loadUserData
 * fetches the details on a worker thread, copies them into the current* fields and redraws
 * contentLayout; otherwise a prompt with a login button is drawn. Nickname, qq and password edits
 * go through dialogs that check the input, then call the same API script with a bearer token and
 * post the result back to the UI thread. A 401 reply wipes the stored login and returns to the
 * prompt, and so does a successful password change.
 */
package talmeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * All fields are written on the main thread. The four network threads only read fields: the user
 * id and token, plus the nickname and group id for the qq update. Every write of a result goes
 * through runOnUiThread.
 */
public class Ziliao extends Activity {

    // 配置
    private static final String BASE_URL = "https://bbs.community.example";
    /**
     * Every request targets this one script and picks the operation with the action query
     * parameter: get_user_detail, update_nickname, update_user or change_password.
     */
    private static final String API_BASE = BASE_URL + "/api.php";

    // SharedPreferences
    private static final String PREFS_NAME = "CommunityPrefs";
    /**
     * checkLoginStatus reads all eight keys, saveUserInfo writes only the nickname, qq, email and
     * group id keys, and clearLoginInfo removes all eight. The user id and group id are stored as
     * ints, the rest as strings.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_QQ = "qq";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_TOKEN = "token";

    // 当前用户信息
    private int currentUserId = 0;
    private String currentUsername = "";
    private String currentNickname = "";
    private String currentQQ = "";
    private String currentEmail = "";
    /**
     * Defaults to 1. checkLoginStatus uses the same value as its fallback when the group id key is
     * missing, and resets to it when logged out.
     */
    private int currentGroupId = 1;
    /**
     * Group name and registration time come only from the server reply in updateUserData and are
     * never persisted. They stay empty until the first successful load, and neither
     * checkLoginStatus nor clearLoginInfo resets them.
     */
    private String currentGroupName = "";
    private String currentCreatedAt = "";
    private String currentToken = "";
    /**
     * Set to true only by checkLoginStatus when all four required prefs are present, and cleared
     * by clearLoginInfo. loadUserData sends no request while it is false.
     */
    private boolean isLoggedIn = false;

    // 布局组件
    private LinearLayout mainLayout;
    /**
     * The single container that showLoading, showNotLoggedIn and showUserProfile empty and refill;
     * it is the only child of the ScrollView.
     */
    private LinearLayout contentLayout;
    /**
     * Outer frame holding mainLayout and, layered above it, the message cards from
     * showCardMessage, so a message outlives a contentLayout rebuild.
     */
    private FrameLayout rootLayout;
    private SharedPreferences sharedPreferences;

    // 颜色定义
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_SURFACE = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_LIGHT = Color.parseColor("#BDBDBD");
    /**
     * Used for row dividers and for the 1 dp outline of cards and input fields.
     */
    private static final int COLOR_DIVIDER = Color.parseColor("#EEEEEE");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. sharedPreferences must exist before checkLoginStatus reads it, and
        // createUI must build contentLayout before loadUserData or showNotLoggedIn write into it.
        super.onCreate(savedInstanceState);

        // 设置状态栏样式
        setupStatusBar();

        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 检查登录状态
        checkLoginStatus();

        // 创建UI
        createUI();

        // 加载用户数据
        if (isLoggedIn) {
            // Logged in here only means the prefs passed the check; the server can still refuse,
            // and loadUserData handles that case.
            loadUserData();
        } else {
            showNotLoggedIn();
        }
    }

    // 状态栏设置方法
    private void setupStatusBar() {
        // 隐藏 Android 系统自带的 ActionBar
        if (getActionBar() != null) {
            // getActionBar returns null when the theme has no action bar, so the null check avoids
            // a crash with such themes.
            getActionBar().hide();
        }

        // 沉浸式状态栏设置
        Window window = getWindow();
        // 清除半透明标志，允许绘制状态栏背景
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Clearing the translucent flag and requesting system bar backgrounds lets the
        // setStatusBarColor call below take effect; while the translucent flag is set the color is
        // not drawn.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 状态栏背景色与顶部栏一致
        window.setStatusBarColor(COLOR_SURFACE);

        // Android 6.0+ 状态栏使用深色文字
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag exists from API 23 and switches the status bar icons to
            // dark so they stay visible on the white bar. OR-ing it in keeps any visibility flags
            // already set.
            View decorView = getWindow().getDecorView();
            int systemUiVisibility = decorView.getSystemUiVisibility();
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The platform calls onResume right after onCreate and again whenever the activity comes
        // back to the front, for example after Login closes. The prefs are therefore reread and
        // the screen redrawn each time, and on first launch the check and the load run a second
        // time.
        checkLoginStatus();
        if (isLoggedIn) {
            loadUserData();
        } else {
            showNotLoggedIn();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes without calling super. overridePendingTransition(0, 0) right after
            // finish suppresses the exit animation, and returning true marks the key as handled.
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 检查登录状态
     */
    private void checkLoginStatus() {
        // Missing keys fall back to 0, empty strings and group 1, which the check below treats as
        // logged out.
        int userId = sharedPreferences.getInt(KEY_USER_ID, 0);
        String username = sharedPreferences.getString(KEY_USERNAME, "");
        String nickname = sharedPreferences.getString(KEY_NICKNAME, "");
        String password = sharedPreferences.getString(KEY_PASSWORD, "");
        String qq = sharedPreferences.getString(KEY_QQ, "");
        String email = sharedPreferences.getString(KEY_EMAIL, "");
        int groupId = sharedPreferences.getInt(KEY_GROUP_ID, 1);
        String token = sharedPreferences.getString(KEY_TOKEN, "");

        // All four must hold to count as logged in: a positive id and non-empty username, password
        // and token. Nickname, qq and email may be empty. Example: id 5 with username and password
        // stored but no token takes the logged-out branch.
        if (userId > 0 && !username.isEmpty() && !password.isEmpty() && !token.isEmpty()) {
            currentUserId = userId;
            currentUsername = username;
            currentNickname = nickname;
            currentQQ = qq;
            currentEmail = email;
            currentGroupId = groupId;
            currentToken = token;
            isLoggedIn = true;
        } else {
            // Resets to the same defaults the prefs lookup uses, so values left over from an
            // earlier session are not shown as the current user.
            currentUserId = 0;
            currentUsername = "";
            currentNickname = "";
            currentQQ = "";
            currentEmail = "";
            currentGroupId = 1;
            currentToken = "";
            isLoggedIn = false;
        }
    }

    /**
     * 创建UI界面
     */
    private void createUI() {
        // 初始化根布局（使用FrameLayout，便于添加浮层）
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);
        rootLayout.setFitsSystemWindows(false);


        // 初始化主布局
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        mainLayout.setFitsSystemWindows(false);

        // 布局参数：完全填充父容器，无margin
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        rootParams.setMargins(0, 0, 0, 0); // 去掉所有margin
        rootLayout.addView(mainLayout, rootParams);

        // 内容区域（带滚动）
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setFitsSystemWindows(false);
        // MATCH_PARENT lets the ScrollView take all of mainLayout. contentLayout inside it grows
        // with its rows and scrolls once it is taller than the screen.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.setFitsSystemWindows(false);
        // Only bottom padding is set, so the header from createHeaderLayout sits flush against the
        // top edge.
        contentLayout.setPadding(0, 0, 0, dpToPx(16)); // 只留底部间距

        // A ScrollView takes one direct child, so all screen content goes into contentLayout
        // rather than into the ScrollView itself.
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        // 使用带根布局的setContentView
        setContentView(rootLayout);
    }

    /**
     * 显示未登录状态
     */
    private void showNotLoggedIn() {
        // Clearing first keeps repeated calls, such as one from onResume and one from a failed
        // request, from stacking a second header and card.
        contentLayout.removeAllViews();

        // 顶部栏
        LinearLayout headerLayout = createHeaderLayout("个人资料");
        contentLayout.addView(headerLayout);

        // 未登录提示
        LinearLayout cardLayout = createCardView();
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), dpToPx(16));
        cardLayout.setLayoutParams(cardParams);

        LinearLayout loginLayout = new LinearLayout(this);
        loginLayout.setOrientation(LinearLayout.VERTICAL);
        loginLayout.setGravity(Gravity.CENTER);
        loginLayout.setPadding(dpToPx(24), dpToPx(48), dpToPx(24), dpToPx(48));

        // 图标
        ImageView loginIcon = new ImageView(this);
        loginIcon.setImageResource(android.R.drawable.ic_dialog_info);
        loginIcon.setColorFilter(COLOR_TEXT_SECONDARY);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48));
        iconParams.setMargins(0, 0, 0, dpToPx(16));
        loginIcon.setLayoutParams(iconParams);
        loginLayout.addView(loginIcon);

        TextView notLoginText = new TextView(this);
        notLoginText.setText("请先登录查看个人资料");
        notLoginText.setTextColor(COLOR_TEXT_SECONDARY);
        notLoginText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        notLoginText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.setMargins(0, 0, 0, dpToPx(24));
        notLoginText.setLayoutParams(textParams);
        loginLayout.addView(notLoginText);

        TextView loginBtn = new TextView(this);
        loginBtn.setText("立即登录");
        loginBtn.setTextColor(Color.WHITE);
        loginBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loginBtn.setTypeface(null, Typeface.BOLD);
        loginBtn.setGravity(Gravity.CENTER);
        loginBtn.setPadding(dpToPx(32), dpToPx(12), dpToPx(32), dpToPx(12));
        loginBtn.setBackground(createRoundedBackground(COLOR_PRIMARY, 25));

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        loginBtn.setLayoutParams(btnParams);
        // Opens the Login activity. When the user comes back, onResume rereads the prefs and shows
        // the profile if the four required keys are then present.
        loginBtn.setOnClickListener(v -> startActivity(new Intent(this, Login.class)));
        loginLayout.addView(loginBtn);

        cardLayout.addView(loginLayout);
        contentLayout.addView(cardLayout);
    }

    /**
     * 显示用户资料
     */
    private void showUserProfile() {
        // Draws purely from the current* fields, so it can run after a failed request to show
        // whatever was last loaded or stored.
        contentLayout.removeAllViews();

        // 顶部栏
        LinearLayout headerLayout = createHeaderLayout("个人资料");
        contentLayout.addView(headerLayout);

        // 用户信息卡片
        LinearLayout cardLayout = createCardView();
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(dpToPx(8), dpToPx(16), dpToPx(8), dpToPx(16));
        cardLayout.setLayoutParams(cardParams);

        // 信息项
        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // Rows are added in a fixed order, and only nickname and qq get an edit button. Their
        // label strings must match the ones addInfoItem compares against when it dispatches the
        // click.
        infoLayout.setPadding(0, 0, 0, 0);

        // 用户名
        addInfoItem(infoLayout, "用户名", currentUsername, false, null);

        // 昵称（可编辑）
        addInfoItem(infoLayout, "昵称", currentNickname, true, "修改昵称");

        // 用户组
        addInfoItem(infoLayout, "用户组", currentGroupName, false, null);

        // QQ（可编辑）
        addInfoItem(infoLayout, "QQ号", currentQQ, true, "修改QQ");

        // 邮箱
        addInfoItem(infoLayout, "邮箱", currentEmail, false, null);

        // 注册时间
        if (currentCreatedAt != null && !currentCreatedAt.isEmpty()) {
            // Registration time appears only after a server reply has filled currentCreatedAt,
            // since it is never loaded from prefs.
            addInfoItem(infoLayout, "注册时间", formatDate(currentCreatedAt), false, null);
        }

        cardLayout.addView(infoLayout);
        contentLayout.addView(cardLayout);

        // 操作卡片
        LinearLayout actionsCard = createCardView();
        LinearLayout.LayoutParams actionsCardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        actionsCardParams.setMargins(dpToPx(8), 0, dpToPx(8), dpToPx(16));
        actionsCard.setLayoutParams(actionsCardParams);

        LinearLayout actionsLayout = new LinearLayout(this);
        actionsLayout.setOrientation(LinearLayout.VERTICAL);
        // Both actions are whole-row taps: change password opens the three-field dialog, and
        // refresh calls loadUserData again.
        actionsLayout.setPadding(0, 0, 0, 0);

        // 修改密码
        addActionItem(actionsLayout, "修改密码", "修改登录密码", v -> showChangePasswordDialog());

        // 刷新数据
        addActionItem(actionsLayout, "刷新数据", "重新加载用户信息", v -> loadUserData());

        actionsCard.addView(actionsLayout);
        contentLayout.addView(actionsCard);
    }

    /**
     * 添加信息项
     */
    private void addInfoItem(LinearLayout parent, String label, String value, boolean editable, String editText) {
        // Builds one horizontal row: a fixed 80 dp label, a value taking the remaining width and,
        // for editable rows, a button at the right end.
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // 分割线
        if (parent.getChildCount() > 0) {
            // The child count is checked before the row is added, so the first row gets no
            // divider. Each later row is preceded by a 1 dp line indented 16 dp on the left. The
            // divider itself counts as a child, which has no effect because the test only needs a
            // nonzero count.
            View divider = new View(this);
            divider.setBackgroundColor(COLOR_DIVIDER);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(1)
            );
            dividerParams.setMargins(dpToPx(16), 0, 0, 0);
            divider.setLayoutParams(dividerParams);
            parent.addView(divider);
        }

        parent.addView(itemLayout, itemParams);

        // 标签
        TextView labelText = new TextView(this);
        labelText.setText(label);
        labelText.setTextColor(COLOR_TEXT_PRIMARY);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                dpToPx(80),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelText.setLayoutParams(labelParams);
        itemLayout.addView(labelText);

        // 值
        TextView valueText = new TextView(this);
        // Null or empty values show a placeholder in the lighter color. The same test picks both
        // the text and the color, so the two always agree.
        valueText.setText(value != null && !value.isEmpty() ? value : "未设置");
        valueText.setTextColor(value != null && !value.isEmpty() ? COLOR_TEXT_SECONDARY : COLOR_TEXT_LIGHT);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        // Width 0 with weight 1 gives the value all the width left after the label and the edit
        // button, with 16 dp on each side.
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        valueParams.setMargins(dpToPx(16), 0, dpToPx(16), 0);
        valueText.setLayoutParams(valueParams);
        itemLayout.addView(valueText);

        // 编辑按钮
        if (editable) {
            TextView editBtn = new TextView(this);
            editBtn.setText(editText);
            editBtn.setTextColor(COLOR_PRIMARY);
            editBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            editBtn.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));
            editBtn.setBackground(createRoundedBackground(Color.TRANSPARENT, 12));
            editBtn.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            editBtn.setLayoutParams(editParams);
            editBtn.setOnClickListener(v -> {
                // Dispatch goes by the label text, so renaming a label in showUserProfile without
                // changing it here leaves the button doing nothing. value is captured when the row
                // is built, so the dialog is prefilled with the value shown at that time.
                if (label.equals("昵称")) {
                    showEditNicknameDialog(value);
                } else if (label.equals("QQ号")) {
                    showEditQQDialog(value);
                }
            });
            itemLayout.addView(editBtn);
        }
    }

    /**
     * 添加操作项
     */
    private void addActionItem(LinearLayout parent, String title, String subtitle, View.OnClickListener listener) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        // The listener is on the whole row, so taps on the texts and the arrow also trigger it.
        // The background is a plain transparent rectangle.
        itemLayout.setOnClickListener(listener);
        itemLayout.setBackground(createRippleBackground());

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // 分割线
        if (parent.getChildCount() > 0) {
            // Same divider rule as in addInfoItem: only rows after the first get a line above
            // them.
            View divider = new View(this);
            divider.setBackgroundColor(COLOR_DIVIDER);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(1)
            );
            dividerParams.setMargins(dpToPx(16), 0, 0, 0);
            divider.setLayoutParams(dividerParams);
            parent.addView(divider);
        }

        parent.addView(itemLayout, itemParams);

        // 标题和副标题
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        textLayout.setLayoutParams(textParams);
        itemLayout.addView(textLayout);

        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleText.setLayoutParams(titleParams);
        textLayout.addView(titleText);

        TextView subtitleText = new TextView(this);
        subtitleText.setText(subtitle);
        subtitleText.setTextColor(COLOR_TEXT_LIGHT);
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        subtitleParams.setMargins(0, dpToPx(2), 0, 0);
        subtitleText.setLayoutParams(subtitleParams);
        textLayout.addView(subtitleText);

        // 箭头图标（优先使用项目自带的 you 资源）
        ImageView arrowIcon = new ImageView(this);
        // getIdentifier looks the drawable up by name at runtime and returns 0 when the app has
        // none by that name; a platform icon is used in that case.
        int youResId = getResources().getIdentifier("you", "drawable", getPackageName());
        if (youResId != 0) {
            arrowIcon.setImageResource(youResId);
        } else {
            arrowIcon.setImageResource(android.R.drawable.ic_media_next);
        }
        arrowIcon.setColorFilter(COLOR_TEXT_LIGHT);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                dpToPx(16),
                dpToPx(16)
        );
        arrowIcon.setLayoutParams(arrowParams);
        itemLayout.addView(arrowIcon);
    }

    /**
     * 创建顶部栏
     */
    private LinearLayout createHeaderLayout(String title) {
        // Lays out the back button on the left, then the title between two equal flexible spacers.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(COLOR_SURFACE);
        header.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        header.setLayoutParams(headerParams);

        // 返回按钮（优先使用项目自带的 fh 资源）
        ImageView backBtn = new ImageView(this);
        // Same runtime lookup as in addActionItem, here for fh, with the platform revert icon as
        // the fallback.
        int fhResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (fhResId != 0) {
            backBtn.setImageResource(fhResId);
        } else {
            backBtn.setImageResource(android.R.drawable.ic_menu_revert);
        }
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                dpToPx(20),
                dpToPx(20)
        );
        backBtn.setLayoutParams(backParams);
        // This button only finishes, so unlike the hardware back key in onKeyDown it keeps the
        // default exit animation.
        backBtn.setOnClickListener(v -> finish());
        header.addView(backBtn);

        // 左侧弹性空间
        View leftSpace = new View(this);
        // The two weight-1 spacers split the width left after the back button and the title
        // equally. The title is therefore centred in the area right of the button, not on the
        // screen: with a 20 dp button it sits 10 dp right of the screen centre.
        LinearLayout.LayoutParams leftSpaceParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        leftSpace.setLayoutParams(leftSpaceParams);
        header.addView(leftSpace);

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleText.setLayoutParams(titleParams);
        header.addView(titleText);

        // 右侧弹性空间
        View rightSpace = new View(this);
        LinearLayout.LayoutParams rightSpaceParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        rightSpace.setLayoutParams(rightSpaceParams);
        header.addView(rightSpace);

        return header;
    }

    /**
     * 显示修改昵称对话框（使用系统Dialog）
     */
    private void showEditNicknameDialog(String currentNickname) {
        // The parameter shadows the field of the same name; it only prefills the input.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改昵称");

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));

        EditText nicknameInput = new EditText(this);
        nicknameInput.setHint("请输入新昵称（最少2位）");
        nicknameInput.setText(currentNickname);
        nicknameInput.setTextColor(COLOR_TEXT_PRIMARY);
        nicknameInput.setHintTextColor(COLOR_TEXT_SECONDARY);
        nicknameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nicknameInput.setBackground(createEditTextBackground());
        nicknameInput.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        nicknameInput.setLayoutParams(inputParams);
        dialogLayout.addView(nicknameInput);

        builder.setView(dialogLayout);

        builder.setPositiveButton("确认修改", (dialog, which) -> {
            // The input is trimmed before both checks, so '  a  ' becomes 'a', length 1, and is
            // rejected as too short. Nothing is sent unless both checks pass. The dialog closes on
            // any positive click, so a rejected entry has to be typed again.
            String newNickname = nicknameInput.getText().toString().trim();
            if (newNickname.isEmpty()) {
                showCardMessage("昵称不能为空");
                return;
            }
            if (newNickname.length() < 2) {
                showCardMessage("昵称长度至少2位");
                return;
            }
            updateNickname(newNickname);
        });

        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * 显示修改QQ对话框
     */
    private void showEditQQDialog(String currentQQ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改QQ号");

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));

        EditText qqInput = new EditText(this);
        qqInput.setHint("请输入QQ号（最少6位数字）");
        qqInput.setText(currentQQ);
        qqInput.setTextColor(COLOR_TEXT_PRIMARY);
        qqInput.setHintTextColor(COLOR_TEXT_SECONDARY);
        // The numeric input type steers typing toward digits; the click handler still checks the
        // text itself.
        qqInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        qqInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        qqInput.setBackground(createEditTextBackground());
        qqInput.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        qqInput.setLayoutParams(inputParams);
        dialogLayout.addView(qqInput);

        builder.setView(dialogLayout);

        builder.setPositiveButton("确认修改", (dialog, which) -> {
            String newQQ = qqInput.getText().toString().trim();
            if (newQQ.isEmpty()) {
                showCardMessage("QQ号不能为空");
                return;
            }
            // matches requires the whole string to be digits and the length check requires at
            // least 6, so '12345' and '12345a' are rejected while '123456' passes. Only then is
            // updateQQ called.
            if (newQQ.length() < 6 || !newQQ.matches("\\d+")) {
                showCardMessage("QQ号至少6位数字");
                return;
            }
            updateQQ(newQQ);
        });

        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * 显示修改密码对话框
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改密码");

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));

        // 旧密码
        EditText oldPwdInput = new EditText(this);
        oldPwdInput.setHint("旧密码");
        oldPwdInput.setTextColor(COLOR_TEXT_PRIMARY);
        oldPwdInput.setHintTextColor(COLOR_TEXT_SECONDARY);
        // The password variation masks the typed characters; the two fields below use it as well.
        oldPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        oldPwdInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        oldPwdInput.setBackground(createEditTextBackground());
        oldPwdInput.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        LinearLayout.LayoutParams pwdParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        pwdParams.setMargins(0, 0, 0, dpToPx(16));
        oldPwdInput.setLayoutParams(pwdParams);
        dialogLayout.addView(oldPwdInput);

        // 新密码
        EditText newPwdInput = new EditText(this);
        newPwdInput.setHint("新密码");
        newPwdInput.setTextColor(COLOR_TEXT_PRIMARY);
        newPwdInput.setHintTextColor(COLOR_TEXT_SECONDARY);
        newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPwdInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        newPwdInput.setBackground(createEditTextBackground());
        newPwdInput.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        // The old and new password fields share pwdParams with its 16 dp bottom margin, so editing
        // it changes both. The confirm field, being last, gets its own params without the margin.
        newPwdInput.setLayoutParams(pwdParams);
        dialogLayout.addView(newPwdInput);

        // 确认新密码
        EditText confirmPwdInput = new EditText(this);
        confirmPwdInput.setHint("确认新密码");
        confirmPwdInput.setTextColor(COLOR_TEXT_PRIMARY);
        confirmPwdInput.setHintTextColor(COLOR_TEXT_SECONDARY);
        confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPwdInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        confirmPwdInput.setBackground(createEditTextBackground());
        confirmPwdInput.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        confirmPwdInput.setLayoutParams(confirmParams);
        dialogLayout.addView(confirmPwdInput);

        builder.setView(dialogLayout);

        builder.setPositiveButton("确认修改", (dialog, which) -> {
            // Unlike nickname and qq, passwords are not trimmed, so leading and trailing spaces
            // count as characters.
            String oldPwd = oldPwdInput.getText().toString();
            String newPwd = newPwdInput.getText().toString();
            String confirmPwd = confirmPwdInput.getText().toString();

            // Checks run in order (empty fields, then mismatch, then length), so only the first
            // failing rule is reported. 'abc1234' with 7 characters is rejected and 'abc12345'
            // with 8 is accepted.
            if (oldPwd.isEmpty() || newPwd.isEmpty() || confirmPwd.isEmpty()) {
                showCardMessage("请填写完整信息");
                return;
            }
            if (!newPwd.equals(confirmPwd)) {
                showCardMessage("两次输入的新密码不一致");
                return;
            }
            if (newPwd.length() < 8) {
                showCardMessage("新密码长度至少8位");
                return;
            }
            changePassword(oldPwd, newPwd);
        });

        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    // ==================== 网络请求 ====================

    private void loadUserData() {
        // Checked again here because the refresh row and successful edits call this directly, not
        // only the lifecycle methods.
        if (!isLoggedIn) {
            showNotLoggedIn();
            return;
        }

        // The loading text replaces the whole profile while the request runs. Every outcome below
        // redraws contentLayout, so the loading text is replaced once the request ends.
        showLoading("加载中...");

        // The network call runs on a new thread because the main thread may not do network I/O;
        // results come back through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The user id goes in the query string and the token in an Authorization bearer
                // header. Both are read from the fields when the thread runs.
                String urlString = API_BASE + "?action=get_user_detail&user_id=" + currentUserId;
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connect and read are each limited to 10 seconds; hitting either limit throws and
                // ends in the generic network error branch below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Authorization", "Bearer " + currentToken);

                // getResponseCode sends the request and blocks until the status line arrives.
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line JSON body is joined into one
                    // line, which JSONObject still parses.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    final String responseStr = response.toString();
                    // Parsing happens on the UI thread, so updateUserData and the redraw touch
                    // fields and views only from the main thread.
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(responseStr);
                            // getBoolean and getString throw when their key is missing. That lands
                            // in the catch, which reports a parse failure and shows the cached
                            // profile.
                            if (json.getBoolean("success")) {
                                JSONObject data = json.getJSONObject("data");
                                updateUserData(data);
                                showUserProfile();
                            } else {
                                String errorMsg = json.getString("message");
                                showCardMessage("获取用户信息失败: " + errorMsg);
                                // A refusal whose message contains one of three substrings, one of
                                // them 'token', is taken as a lost login and clears the stored
                                // credentials. Any other refusal keeps the session and shows the
                                // cached profile.
                                if (errorMsg.contains("需要登录") || errorMsg.contains("token") || errorMsg.contains("认证")) {
                                    clearLoginInfo();
                                    showNotLoggedIn();
                                } else {
                                    showUserProfile();
                                }
                            }
                        } catch (Exception e) {
                            showCardMessage("数据解析失败，请重试");
                            showUserProfile();
                        }
                    });
                } else if (responseCode == 401) {
                    // HTTP 401 always logs out locally, whatever the body says.
                    runOnUiThread(() -> {
                        showCardMessage("登录已过期，请重新登录");
                        clearLoginInfo();
                        showNotLoggedIn();
                    });
                } else {
                    // Any other status keeps the session and shows the last known data.
                    runOnUiThread(() -> {
                        showCardMessage("网络连接失败，请检查网络");
                        showUserProfile();
                    });
                }

            } catch (Exception e) {
                // Catches URL, connection, timeout and read failures; the profile is then redrawn
                // from the fields.
                runOnUiThread(() -> {
                    showCardMessage("网络异常，请重试");
                    showUserProfile();
                });
            } finally {
                // disconnect runs on every path, including after exceptions.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void updateUserData(JSONObject data) {
        try {
            // optString and optInt return the fallback when the key is absent, so each field keeps
            // its old value if the reply omits it. A reply holding only nickname changes just that
            // field.
            currentNickname = data.optString("nickname", currentNickname);
            currentQQ = data.optString("qq", currentQQ);
            currentEmail = data.optString("email", currentEmail);
            currentGroupId = data.optInt("group_id", currentGroupId);
            currentGroupName = data.optString("group_name", currentGroupName);
            currentCreatedAt = data.optString("created_at", currentCreatedAt);

            // Persists nickname, qq, email and group id; group name and registration time stay in
            // memory only.
            saveUserInfo();
        } catch (Exception e) {
            // 忽略
        }
    }

    private void updateNickname(String newNickname) {
        showLoading("修改中...");

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // URL-encoding keeps spaces, '&' and non-ASCII text from breaking the query: 'a
                // b&c' is sent as 'a+b%26c'.
                String encodedNickname = URLEncoder.encode(newNickname, "UTF-8");
                // Only the nickname and the bearer token are sent; no user id is added to the URL.
                String urlString = API_BASE + "?action=update_nickname&nickname=" + encodedNickname;
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Authorization", "Bearer " + currentToken);

                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    final String responseStr = response.toString();
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(responseStr);
                            if (json.getBoolean("success")) {
                                // The field and prefs are first updated from the local value.
                                // loadUserData then refetches, so the screen shows what the server
                                // now returns.
                                currentNickname = newNickname;
                                saveUserInfo();
                                showCardMessage("昵称修改成功");
                                loadUserData();
                            } else {
                                showCardMessage("修改失败: " + json.getString("message"));
                                showUserProfile();
                            }
                        } catch (Exception e) {
                            showCardMessage("操作失败，请重试");
                            showUserProfile();
                        }
                    });
                } else if (responseCode == 401) {
                    runOnUiThread(() -> {
                        showCardMessage("登录已过期，请重新登录");
                        clearLoginInfo();
                        showNotLoggedIn();
                    });
                } else {
                    runOnUiThread(() -> {
                        showCardMessage("网络连接失败，请检查网络");
                        showUserProfile();
                    });
                }

            } catch (Exception e) {
                runOnUiThread(() -> {
                    showCardMessage("网络异常，请重试");
                    showUserProfile();
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void updateQQ(String newQQ) {
        showLoading("修改中...");

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The update_user request carries the user id, the current nickname and the group
                // id alongside the new qq. All are read from the fields when the thread starts.
                String encodedNickname = URLEncoder.encode(currentNickname, "UTF-8");
                String encodedQQ = URLEncoder.encode(newQQ, "UTF-8");
                String urlString = API_BASE + "?action=update_user&user_id=" + currentUserId +
                        "&nickname=" + encodedNickname + "&qq=" + encodedQQ +
                        "&group_id=" + currentGroupId;
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Authorization", "Bearer " + currentToken);

                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    final String responseStr = response.toString();
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(responseStr);
                            if (json.getBoolean("success")) {
                                // Same success path as the nickname edit: store the value locally,
                                // persist it, then reload from the server.
                                currentQQ = newQQ;
                                saveUserInfo();
                                showCardMessage("QQ号修改成功");
                                loadUserData();
                            } else {
                                showCardMessage("修改失败: " + json.getString("message"));
                                showUserProfile();
                            }
                        } catch (Exception e) {
                            showCardMessage("操作失败，请重试");
                            showUserProfile();
                        }
                    });
                } else if (responseCode == 401) {
                    runOnUiThread(() -> {
                        showCardMessage("登录已过期，请重新登录");
                        clearLoginInfo();
                        showNotLoggedIn();
                    });
                } else {
                    runOnUiThread(() -> {
                        showCardMessage("网络连接失败，请检查网络");
                        showUserProfile();
                    });
                }

            } catch (Exception e) {
                runOnUiThread(() -> {
                    showCardMessage("网络异常，请重试");
                    showUserProfile();
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void changePassword(String oldPassword, String newPassword) {
        showLoading("修改中...");

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // Passwords go in a JSON body, not the query string, as
                // {"old_password":…,"new_password":…}. JSONObject escapes any quotes and
                // backslashes in them.
                JSONObject passwords = new JSONObject();
                passwords.put("old_password", oldPassword);
                passwords.put("new_password", newPassword);
                String urlString = API_BASE + "?action=change_password";
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Authorization", "Bearer " + currentToken);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // setDoOutput must come before getOutputStream, and the body must be written
                // before getResponseCode, which sends it.
                connection.setDoOutput(true);
                // Body bytes are UTF-8 to match the charset named in the Content-Type header.
                connection.getOutputStream().write(passwords.toString().getBytes("UTF-8"));

                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    final String responseStr = response.toString();
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(responseStr);
                            if (json.getBoolean("success")) {
                                // A successful change removes the stored credentials, so the user
                                // has to sign in again with the new password.
                                showCardMessage("密码修改成功，请重新登录");
                                clearLoginInfo();
                                showNotLoggedIn();
                            } else {
                                showCardMessage("修改失败: " + json.getString("message"));
                                showUserProfile();
                            }
                        } catch (Exception e) {
                            showCardMessage("操作失败，请重试");
                            showUserProfile();
                        }
                    });
                } else if (responseCode == 401) {
                    runOnUiThread(() -> {
                        showCardMessage("登录已过期，请重新登录");
                        clearLoginInfo();
                        showNotLoggedIn();
                    });
                } else {
                    runOnUiThread(() -> {
                        showCardMessage("网络连接失败，请检查网络");
                        showUserProfile();
                    });
                }

            } catch (Exception e) {
                runOnUiThread(() -> {
                    showCardMessage("网络异常，请重试");
                    showUserProfile();
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // ==================== 数据持久化 ====================

    private void saveUserInfo() {
        // Writes only the four editable profile values; id, username, password and token stay as
        // stored.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_NICKNAME, currentNickname);
        editor.putString(KEY_QQ, currentQQ);
        editor.putString(KEY_EMAIL, currentEmail);
        editor.putInt(KEY_GROUP_ID, currentGroupId);
        // apply updates the in-memory prefs at once and writes to disk in the background, so a
        // following checkLoginStatus already sees the new values.
        editor.apply();
    }

    private void clearLoginInfo() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes all eight keys, so the next checkLoginStatus finds no user id and treats the
        // user as logged out.
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_NICKNAME);
        editor.remove(KEY_PASSWORD);
        editor.remove(KEY_QQ);
        editor.remove(KEY_EMAIL);
        editor.remove(KEY_GROUP_ID);
        editor.remove(KEY_TOKEN);
        editor.apply();
        // In memory only the login flag, id and token are reset. Nickname and the other fields
        // keep their values until checkLoginStatus runs again; showNotLoggedIn shows none of them.
        isLoggedIn = false;
        currentUserId = 0;
        currentToken = "";
    }

    // ==================== 辅助方法 ====================

    private void showLoading(String message) {
        // Replaces all content, header included, with a single centred text.
        contentLayout.removeAllViews();
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        TextView loadingText = new TextView(this);
        loadingText.setText(message);
        loadingText.setTextColor(COLOR_TEXT_PRIMARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        loadingParams.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(loadingParams);
        loadingLayout.addView(loadingText);

        contentLayout.addView(loadingLayout);
    }

    private LinearLayout createCardView() {
        // A vertical container with the rounded, outlined card background; callers set its margins
        // and add its children.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createCardBackground());
        return card;
    }

    private GradientDrawable createCardBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // 12 dp corners, white fill and a 1 dp outline in the divider color.
        background.setCornerRadius(dpToPx(12));
        background.setColor(COLOR_SURFACE);
        background.setStroke(dpToPx(1), COLOR_DIVIDER);
        return background;
    }

    private GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // radius is in dp and converted through dpToPx: the login button's 25 becomes 65 px at
        // density 2.625 after truncation.
        background.setCornerRadius(dpToPx(radius));
        background.setColor(color);
        return background;
    }

    private GradientDrawable createEditTextBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(8));
        background.setStroke(dpToPx(1), COLOR_DIVIDER);
        background.setColor(Color.WHITE);
        return background;
    }

    private GradientDrawable createRippleBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Only a transparent rectangle with a single state, so nothing changes on press.
        background.setColor(Color.TRANSPARENT);
        return background;
    }

    private int dpToPx(int dp) {
        // applyDimension multiplies by the display density and the cast truncates: 16 dp at
        // density 2.625 is 42.0, giving 42 px, while 1 dp becomes 2 px rather than 2.625.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }

    private String formatDate(String dateString) {
        try {
            // The input must start in 'yyyy-MM-dd HH:mm:ss' form. The output keeps date, hour and
            // minute and drops seconds. Both formats use the device's default time zone, so the
            // clock time is not shifted.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            return outputFormat.format(inputFormat.parse(dateString));
        } catch (Exception e) {
            // A string that does not parse, such as one with a 'T' between date and time, is shown
            // unchanged.
            return dateString;
        }
    }

    private void showCardMessage(String message) {
        // Wrapped in runOnUiThread so it can be called from any thread; on the main thread it runs
        // at once.
        runOnUiThread(() -> {
            LinearLayout messageCard = new LinearLayout(this);
            messageCard.setOrientation(LinearLayout.HORIZONTAL);
            messageCard.setBackground(createRoundedBackground(Color.parseColor("#333333"), 12));
            messageCard.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
            messageCard.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Placed at bottom centre, 100 dp above the bottom edge. Several messages in quick
            // succession are drawn on top of each other at that spot.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = dpToPx(100);
            messageCard.setLayoutParams(params);

            TextView messageText = new TextView(this);
            messageText.setText(message);
            messageText.setTextColor(Color.WHITE);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            messageText.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            messageText.setLayoutParams(textParams);
            messageCard.addView(messageText);

            // Added to rootLayout, not contentLayout, so redraws that clear the content leave it
            // in place.
            rootLayout.addView(messageCard);

            // 3秒后自动移除提示
            messageCard.postDelayed(() -> {
                // After 3000 ms the card removes itself if still attached; the parent check skips
                // removal if it was already detached.
                if (messageCard.getParent() != null) {
                    ((ViewGroup) messageCard.getParent()).removeView(messageCard);
                }
            }, 3000);
        });
    }

    // ==================== 静态入口方法 ====================

    public static void startUserProfile(Context context) {
        // Starts this activity from the caller's context with no extras; all state is reloaded
        // from prefs in onCreate.
        Intent intent = new Intent(context, Ziliao.class);
        context.startActivity(intent);
    }
}
