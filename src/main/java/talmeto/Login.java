/*
 * Builds the login and registration screens entirely in code and drives them with a JSON-over-POST
 * API whose requests run on the inner AsyncTask subclass. onCreate keeps a persistent device id
 * and builds the layout shell. If a token and a user id are already stored, it asks the server
 * whether the device is banned before moving on. Each form submit is checked locally, then goes
 * through a ban check, then the login or register request. Every result handler refills the one
 * content container with a form, or leaves for the next screen. Login state lives in a single
 * SharedPreferences file that saveUserInfo writes, clearUserInfo erases and isLoggedIn reads.
 */
package talmeto;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses two containers: rootLayout stays attached for the activity's lifetime and carries the
 * transient message cards, while contentLayout is cleared and refilled each time the screen
 * switches between login form, register form and loading view.
 */
public class Login extends AppCompatActivity {
    
    /**
     * All keys below live in the preferences file named here. KEY_DEVICE_ID is the only one
     * clearUserInfo leaves in place, so the device id outlives a logout or a ban.
     */
    private static final String PREFS_NAME = "CommunityPrefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_QQ = "qq";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_IS_ADMIN = "is_admin";
    private static final String KEY_IS_MODERATOR = "is_moderator";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LOGIN_TIME = "login_time";
    private static final String KEY_DEVICE_ID = "device_id";
    
    // API基础地址
    private static final String BASE_URL = "https://bbs.community.example";
    /**
     * Every request posts to this address with the action name appended as a query parameter, so a
     * login goes to API_BASE followed by ?action=login.
     */
    private static final String API_BASE = BASE_URL + "/api.php";
    
    // 颜色定义
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    private static final int COLOR_SUCCESS = Color.parseColor("#4CAF50");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#666666");
    
    // 封禁类型颜色
    private static final int COLOR_ACCOUNT_BAN = Color.parseColor("#FF6B6B");
    private static final int COLOR_DEVICE_BAN = Color.parseColor("#FFA726");
    private static final int COLOR_IP_BAN = Color.parseColor("#5C6BC0");
    
    /**
     * Holds the ScrollView plus any message cards from showCardMessage. Cards added here survive
     * contentLayout being cleared.
     */
    private FrameLayout rootLayout;
    /**
     * The single container that showLoginUI, showRegisterUI and showLoading each empty before
     * adding their own views.
     */
    private LinearLayout contentLayout;
    private SharedPreferences sharedPreferences;
    /**
     * Set in initDeviceInfo before any request is built; every ban check, login and register sends
     * it as device_id.
     */
    private String deviceId;
    /**
     * Human-readable platform description sent with login and register, rebuilt on each launch.
     */
    private String deviceInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be assigned before initDeviceInfo and isLoggedIn run, since both read from it.
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        initDeviceInfo();
        
        // 封禁检查需要已创建的布局来显示加载和提示
        createLoginUI();
        
        // Only a stored non-empty token together with a positive user id triggers the startup ban
        // check; otherwise the login form built just above stays on screen.
        if (isLoggedIn()) {
            // 检查是否封禁
            checkBanStatusBeforeLogin();
        }
    }
    
    /**
     * Reuses the stored device id when there is one, so the same value is sent across launches,
     * and builds the descriptive deviceInfo string fresh every time.
     */
    private void initDeviceInfo() {
        deviceId = sharedPreferences.getString(KEY_DEVICE_ID, "");
        // The empty default means nothing was stored yet. The id is generated once and saved right
        // away, so later launches skip this branch.
        if (deviceId.isEmpty()) {
            deviceId = generateDeviceId();
            sharedPreferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        
        // Produces text shaped like "Android <release> | <manufacturer> <model> | SDK: <level>"
        // from the Build fields.
        deviceInfo = "Android " + Build.VERSION.RELEASE + " | " +
                    Build.MANUFACTURER + " " + Build.MODEL + " | " +
                    "SDK: " + Build.VERSION.SDK_INT;
    }
    
    /**
     * Returns "android_" plus ANDROID_ID when that value is present, non-empty and not the one
     * excluded constant. It falls back to "uuid_" plus a random UUID when the lookup yields
     * nothing usable or throws. The two prefixes keep ids from the two sources distinct.
     */
    private String generateDeviceId() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), 
                    Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty() && 
                !androidId.equals("9774d56d682e549c")) {
                return "android_" + androidId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return "uuid_" + UUID.randomUUID().toString();
    }
    
    /**
     * Both parts are required: a stored token with user id 0 (the default when the key is absent)
     * counts as logged out. After clearUserInfo both keys are gone, so this returns false.
     */
    private boolean isLoggedIn() {
        String token = sharedPreferences.getString(KEY_TOKEN, "");
        int userId = sharedPreferences.getInt(KEY_USER_ID, 0);
        return !token.isEmpty() && userId > 0;
    }
    
    /**
     * Sends only device_id. Only a successful response whose data says is_banned blocks entry: it
     * clears the stored login, shows the account-ban notice and falls back to the login form.
     * Every other outcome lets the stored login through to the next screen, including a network
     * failure, a success=false reply or missing JSON fields.
     */
    private void checkBanStatusBeforeLogin() {
        showLoading("检查账号状态...");
        
        new NoAuthApiTask("check_ban_status", new JSONObject() {{
            try {
                put("device_id", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }}, false) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                
                // A null result covers connection errors, a non-200 reply without an error body,
                // an empty body and unparsable JSON. All of these show the network card but still
                // continue.
                if (result == null) {
                    showCardMessage("网络连接失败，请检查网络");
                    goToMainActivity();
                    return;
                }
                
                if (success && response != null) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        boolean isBanned = data.getBoolean("is_banned");
                        
                        if (isBanned) {
                            String banMessage = data.getString("ban_message");
                            // Clearing before the form is shown means isLoggedIn returns false on
                            // the next launch, so the startup check is not repeated for this
                            // banned login.
                            clearUserInfo();
                            showBanNotification("账号状态异常", banMessage, COLOR_ACCOUNT_BAN);
                            showLoginUI();
                        } else {
                            goToMainActivity();
                        }
                    } catch (JSONException e) {
                        goToMainActivity();
                    }
                } else {
                    goToMainActivity();
                }
            }
        }.execute();
    }
    
    private void goToMainActivity() {
        // Started for a result (Yxmlogo), the caller is already there and re-reads the login itself
        setResult(RESULT_OK);
        if (getCallingActivity() == null) {
            Intent intent = new Intent(Login.this, Yxmlogo.class);
            startActivity(intent);
        }
        // Finishing removes this screen in both branches, so going back from the next screen does
        // not return to the login form.
        finish();
    }
    
    /**
     * Runs once from onCreate to build root FrameLayout, then ScrollView, then contentLayout.
     * Later screen switches only refill contentLayout.
     */
    private void createLoginUI() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);
        
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(COLOR_BACKGROUND);
        
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(20), dpToPx(40), dpToPx(20), dpToPx(40));
        contentLayout.setBackgroundColor(COLOR_BACKGROUND);
        
        showLoginUI();
        
        scrollView.addView(contentLayout);
        rootLayout.addView(scrollView);
        setContentView(rootLayout);
    }
    
    /**
     * Rebuilds the login form from scratch. The edit texts are local views, so any text typed
     * before a loading screen or an error is gone after the rebuild.
     */
    private void showLoginUI() {
        contentLayout.removeAllViews();
        
        // 顶部栏（返回按钮）
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        topBar.setPadding(0, 0, 0, dpToPx(20));
        
        // 返回按钮
        ImageView ivBack = new ImageView(this);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
            dpToPx(19), dpToPx(19));
        backParams.gravity = Gravity.CENTER_VERTICAL;
        ivBack.setLayoutParams(backParams);
        ivBack.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        // getIdentifier returns 0 when no drawable with that name exists. The back icon then falls
        // back to a platform icon, while the field icons below are simply left empty.
        int backIconRes = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backIconRes != 0) {
            ivBack.setImageResource(backIconRes);
        } else {
            ivBack.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        
        // On this screen the back icon leaves the activity; on the register screen the same icon
        // only returns to this form.
        ivBack.setOnClickListener(v -> onBackPressed());
        topBar.addView(ivBack);
        contentLayout.addView(topBar);
        
        // 标题
        TextView titleTextView = new TextView(this);
        titleTextView.setText("登录");
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, dpToPx(20), 0, dpToPx(32));
        titleTextView.setLayoutParams(titleParams);
        contentLayout.addView(titleTextView);
        
        // 用户名输入框
        LinearLayout usernameLayout = new LinearLayout(this);
        usernameLayout.setOrientation(LinearLayout.HORIZONTAL);
        usernameLayout.setGravity(Gravity.CENTER_VERTICAL);
        usernameLayout.setBackground(createEditTextBackground());
        usernameLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        LinearLayout.LayoutParams usernameLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        usernameLayoutParams.setMargins(0, 0, 0, dpToPx(16));
        usernameLayout.setLayoutParams(usernameLayoutParams);
        
        // 用户名图标
        ImageView usernameIcon = new ImageView(this);
        // This one LayoutParams instance is shared by the username icon and the lock icon below,
        // so changing its size or margins changes both.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            dpToPx(20), dpToPx(20));
        iconParams.setMargins(0, 0, dpToPx(12), 0);
        usernameIcon.setLayoutParams(iconParams);
        
        int usernameIconRes = getResources().getIdentifier("yhm", "drawable", getPackageName());
        if (usernameIconRes != 0) {
            usernameIcon.setImageResource(usernameIconRes);
        }
        usernameLayout.addView(usernameIcon);
        
        // 用户名输入框
        EditText usernameEditText = new EditText(this);
        usernameEditText.setHint("用户名");
        usernameEditText.setTextColor(Color.BLACK);
        usernameEditText.setHintTextColor(COLOR_TEXT_SECONDARY);
        usernameEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        usernameEditText.setBackground(null);
        usernameEditText.setPadding(0, 0, 0, 0);
        // A width of 0 with weight 1 makes the field take whatever horizontal space the icon (and,
        // for the password, the toggle) leave over.
        LinearLayout.LayoutParams usernameEditParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        usernameEditText.setLayoutParams(usernameEditParams);
        usernameLayout.addView(usernameEditText);
        
        contentLayout.addView(usernameLayout);
        
        // 密码输入组
        LinearLayout passwordLayout = new LinearLayout(this);
        passwordLayout.setOrientation(LinearLayout.HORIZONTAL);
        passwordLayout.setGravity(Gravity.CENTER_VERTICAL);
        passwordLayout.setBackground(createEditTextBackground());
        passwordLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordLayoutParams.setMargins(0, 0, 0, dpToPx(16));
        passwordLayout.setLayoutParams(passwordLayoutParams);
        
        // 密码图标
        ImageView lockIcon = new ImageView(this);
        lockIcon.setLayoutParams(iconParams);
        
        int lockIconRes = getResources().getIdentifier("mima", "drawable", getPackageName());
        if (lockIconRes != 0) {
            lockIcon.setImageResource(lockIconRes);
        }
        passwordLayout.addView(lockIcon);
        
        // 密码输入框
        EditText passwordEditText = new EditText(this);
        passwordEditText.setHint("输入密码");
        passwordEditText.setTextColor(Color.BLACK);
        passwordEditText.setHintTextColor(COLOR_TEXT_SECONDARY);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        passwordEditText.setBackground(null);
        passwordEditText.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams passwordEditParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        passwordEditText.setLayoutParams(passwordEditParams);
        passwordLayout.addView(passwordEditText);
        
        // 密码显示/隐藏按钮
        ImageView toggleVisibility = new ImageView(this);
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
            dpToPx(20), dpToPx(20));
        toggleParams.setMargins(dpToPx(8), 0, 0, 0);
        toggleVisibility.setLayoutParams(toggleParams);
        
        int ycangRes = getResources().getIdentifier("ycang", "drawable", getPackageName());
        if (ycangRes != 0) {
            toggleVisibility.setImageResource(ycangRes);
        }
        
        // Compares against the exact hidden-password type: if they match, it switches to visible
        // text and the "ycang1" icon; any other type switches back to hidden and "ycang". The
        // cursor position read first is restored afterwards, because changing the input type moves
        // the selection.
        toggleVisibility.setOnClickListener(v -> {
            int cursorPosition = passwordEditText.getSelectionEnd();
            if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                int ycang1Res = getResources().getIdentifier("ycang1", "drawable", getPackageName());
                if (ycang1Res != 0) {
                    toggleVisibility.setImageResource(ycang1Res);
                }
            } else {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                if (ycangRes != 0) {
                    toggleVisibility.setImageResource(ycangRes);
                }
            }
            passwordEditText.setSelection(cursorPosition);
        });
        passwordLayout.addView(toggleVisibility);
        
        contentLayout.addView(passwordLayout);
        
        // 密码提示和创建账号
        LinearLayout passwordTipsLayout = new LinearLayout(this);
        passwordTipsLayout.setOrientation(LinearLayout.HORIZONTAL);
        passwordTipsLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        
        TextView passwordTip = new TextView(this);
        passwordTip.setText("密码长度8-50位，建议包含字母和数字");
        passwordTip.setTextColor(COLOR_TEXT_SECONDARY);
        passwordTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        passwordTip.setLayoutParams(tipParams);
        passwordTipsLayout.addView(passwordTip);
        
        TextView createAccount = new TextView(this);
        createAccount.setText("创建账号");
        createAccount.setTextColor(COLOR_PRIMARY);
        createAccount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        createAccount.setOnClickListener(v -> showRegisterUI());
        passwordTipsLayout.addView(createAccount);
        
        LinearLayout.LayoutParams tipsLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        tipsLayoutParams.setMargins(0, 0, 0, dpToPx(24));
        passwordTipsLayout.setLayoutParams(tipsLayoutParams);
        contentLayout.addView(passwordTipsLayout);
        
        // 登录按钮
        TextView loginButton = new TextView(this);
        loginButton.setText("立即登录");
        loginButton.setTextColor(Color.WHITE);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setPadding(0, dpToPx(16), 0, dpToPx(16));
        loginButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 8));
        // The checks run in order and only the first failure is reported. For example, username
        // "a" stops at the 2-20 length rule, and "user-1" passes the length rule but fails the
        // character rule. Only input that passes all of them reaches the ban check.
        loginButton.setOnClickListener(v -> {
            String username = usernameEditText.getText().toString().trim();
            // The password is trimmed like the username, so leading or trailing spaces do not
            // count toward the 8-50 limit and are not sent.
            String password = passwordEditText.getText().toString().trim();
            
            if (username.isEmpty() || password.isEmpty()) {
                showCardMessage("请输入用户名和密码");
                return;
            }
            
            if (username.length() < 2 || username.length() > 20) {
                showCardMessage("用户名长度应为2-20位");
                return;
            }
            
            // Allows only ASCII letters, digits and underscore, so Chinese or other letters are
            // rejected here even though nicknames accept them.
            if (!username.matches("^[a-zA-Z0-9_]+$")) {
                showCardMessage("用户名只能包含字母、数字和下划线");
                return;
            }
            
            if (password.length() < 8 || password.length() > 50) {
                showCardMessage("密码长度应为8-50位");
                return;
            }
            
            checkBanStatusBeforeAction(username, password);
        });
        
        LinearLayout.LayoutParams loginBtnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        loginButton.setLayoutParams(loginBtnParams);
        contentLayout.addView(loginButton);
    }
    
    /**
     * Runs before every login attempt. A network failure returns to the form instead of
     * continuing, and a reported ban shows the device-ban notice. A success=false reply or missing
     * fields still go on to login. The credentials are captured as finals so the callback can
     * forward them.
     */
    private void checkBanStatusBeforeAction(final String username, final String password) {
        showLoading("检查设备状态...");
        
        new NoAuthApiTask("check_ban_status", new JSONObject() {{
            try {
                put("device_id", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }}, false) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                
                if (result == null) {
                    showCardMessage("网络连接失败，请检查网络");
                    showLoginUI();
                    return;
                }
                
                if (success && response != null) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        boolean isBanned = data.getBoolean("is_banned");
                        
                        if (isBanned) {
                            String banMessage = data.getString("ban_message");
                            showBanNotification("设备状态异常", banMessage, COLOR_DEVICE_BAN);
                            showLoginUI();
                        } else {
                            login(username, password);
                        }
                    } catch (JSONException e) {
                        login(username, password);
                    }
                } else {
                    login(username, password);
                }
            }
        }.execute();
    }
    
    /**
     * Rebuilds the register form. Its back icon returns to the login form instead of leaving the
     * activity. The nickname is prefilled with a fresh random value on every rebuild, including
     * after a failed registration.
     */
    private void showRegisterUI() {
        contentLayout.removeAllViews();
        
        // 顶部栏（返回按钮）
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        topBar.setPadding(0, 0, 0, dpToPx(20));
        
        // 返回按钮
        ImageView ivBack = new ImageView(this);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
            dpToPx(19), dpToPx(19));
        backParams.gravity = Gravity.CENTER_VERTICAL;
        ivBack.setLayoutParams(backParams);
        ivBack.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        int backIconRes = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backIconRes != 0) {
            ivBack.setImageResource(backIconRes);
        } else {
            ivBack.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        
        ivBack.setOnClickListener(v -> showLoginUI());
        topBar.addView(ivBack);
        contentLayout.addView(topBar);
        
        // 标题
        TextView titleTextView = new TextView(this);
        titleTextView.setText("注册账号");
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, dpToPx(20), 0, dpToPx(32));
        titleTextView.setLayoutParams(titleParams);
        contentLayout.addView(titleTextView);
        
        // 昵称输入框
        LinearLayout nicknameLayout = new LinearLayout(this);
        nicknameLayout.setOrientation(LinearLayout.HORIZONTAL);
        nicknameLayout.setGravity(Gravity.CENTER_VERTICAL);
        nicknameLayout.setBackground(createEditTextBackground());
        nicknameLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        // Reused below by the username, QQ and password rows, which gives all four rows the same
        // 16dp bottom gap. Editing it affects every one of them.
        LinearLayout.LayoutParams nicknameLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        nicknameLayoutParams.setMargins(0, 0, 0, dpToPx(16));
        nicknameLayout.setLayoutParams(nicknameLayoutParams);
        
        // 昵称图标
        ImageView nicknameIcon = new ImageView(this);
        // Shared by all four row icons on this form, just as iconParams is shared on the login
        // form.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            dpToPx(20), dpToPx(20));
        iconParams.setMargins(0, 0, dpToPx(12), 0);
        nicknameIcon.setLayoutParams(iconParams);
        
        int nicknameIconRes = getResources().getIdentifier("nicheng", "drawable", getPackageName());
        if (nicknameIconRes != 0) {
            nicknameIcon.setImageResource(nicknameIconRes);
        }
        nicknameLayout.addView(nicknameIcon);
        
        // 昵称输入框
        EditText nicknameEditText = new EditText(this);
        nicknameEditText.setText(generateRandomNickname());
        nicknameEditText.setTextColor(Color.BLACK);
        nicknameEditText.setHintTextColor(COLOR_TEXT_SECONDARY);
        nicknameEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nicknameEditText.setBackground(null);
        nicknameEditText.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams nicknameEditParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nicknameEditText.setLayoutParams(nicknameEditParams);
        nicknameLayout.addView(nicknameEditText);
        
        contentLayout.addView(nicknameLayout);
        
        // 用户名输入框
        LinearLayout usernameLayout = new LinearLayout(this);
        usernameLayout.setOrientation(LinearLayout.HORIZONTAL);
        usernameLayout.setGravity(Gravity.CENTER_VERTICAL);
        usernameLayout.setBackground(createEditTextBackground());
        usernameLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        usernameLayout.setLayoutParams(nicknameLayoutParams);
        
        // 用户名图标
        ImageView usernameIcon = new ImageView(this);
        usernameIcon.setLayoutParams(iconParams);
        
        int usernameIconRes = getResources().getIdentifier("yhm", "drawable", getPackageName());
        if (usernameIconRes != 0) {
            usernameIcon.setImageResource(usernameIconRes);
        }
        usernameLayout.addView(usernameIcon);
        
        // 用户名输入框
        EditText usernameEditText = new EditText(this);
        usernameEditText.setHint("仅支持字母/数字/下划线");
        usernameEditText.setTextColor(Color.BLACK);
        usernameEditText.setHintTextColor(COLOR_TEXT_SECONDARY);
        usernameEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        usernameEditText.setBackground(null);
        usernameEditText.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams usernameEditParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        usernameEditText.setLayoutParams(usernameEditParams);
        usernameLayout.addView(usernameEditText);
        
        contentLayout.addView(usernameLayout);
        
        // QQ输入框
        LinearLayout qqLayout = new LinearLayout(this);
        qqLayout.setOrientation(LinearLayout.HORIZONTAL);
        qqLayout.setGravity(Gravity.CENTER_VERTICAL);
        qqLayout.setBackground(createEditTextBackground());
        qqLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        qqLayout.setLayoutParams(nicknameLayoutParams);
        
        // QQ图标
        ImageView qqIcon = new ImageView(this);
        qqIcon.setLayoutParams(iconParams);
        
        int qqIconRes = getResources().getIdentifier("qqh", "drawable", getPackageName());
        if (qqIconRes != 0) {
            qqIcon.setImageResource(qqIconRes);
        }
        qqLayout.addView(qqIcon);
        
        // QQ输入框
        EditText qqEditText = new EditText(this);
        qqEditText.setHint("填写QQ");
        qqEditText.setTextColor(Color.BLACK);
        qqEditText.setHintTextColor(COLOR_TEXT_SECONDARY);
        // The number input type only selects the keyboard. The click handler still checks that the
        // value is digits only.
        qqEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        qqEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        qqEditText.setBackground(null);
        qqEditText.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams qqEditParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        qqEditText.setLayoutParams(qqEditParams);
        qqLayout.addView(qqEditText);
        
        contentLayout.addView(qqLayout);
        
        // 密码输入框
        LinearLayout passwordLayout = new LinearLayout(this);
        passwordLayout.setOrientation(LinearLayout.HORIZONTAL);
        passwordLayout.setGravity(Gravity.CENTER_VERTICAL);
        passwordLayout.setBackground(createEditTextBackground());
        passwordLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        passwordLayout.setLayoutParams(nicknameLayoutParams);
        
        // 密码图标
        ImageView lockIcon = new ImageView(this);
        lockIcon.setLayoutParams(iconParams);
        
        int lockIconRes = getResources().getIdentifier("mima", "drawable", getPackageName());
        if (lockIconRes != 0) {
            lockIcon.setImageResource(lockIconRes);
        }
        passwordLayout.addView(lockIcon);
        
        // 密码输入框
        EditText passwordEditText = new EditText(this);
        passwordEditText.setHint("输入密码");
        passwordEditText.setTextColor(Color.BLACK);
        passwordEditText.setHintTextColor(COLOR_TEXT_SECONDARY);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        passwordEditText.setBackground(null);
        passwordEditText.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams passwordEditParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        passwordEditText.setLayoutParams(passwordEditParams);
        passwordLayout.addView(passwordEditText);
        
        // 密码显示/隐藏按钮
        ImageView toggleVisibility = new ImageView(this);
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
            dpToPx(20), dpToPx(20));
        toggleParams.setMargins(dpToPx(8), 0, 0, 0);
        toggleVisibility.setLayoutParams(toggleParams);
        
        int ycangRes = getResources().getIdentifier("ycang", "drawable", getPackageName());
        if (ycangRes != 0) {
            toggleVisibility.setImageResource(ycangRes);
        }
        
        toggleVisibility.setOnClickListener(v -> {
            int cursorPosition = passwordEditText.getSelectionEnd();
            if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                int ycang1Res = getResources().getIdentifier("ycang1", "drawable", getPackageName());
                if (ycang1Res != 0) {
                    toggleVisibility.setImageResource(ycang1Res);
                }
            } else {
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                if (ycangRes != 0) {
                    toggleVisibility.setImageResource(ycangRes);
                }
            }
            passwordEditText.setSelection(cursorPosition);
        });
        passwordLayout.addView(toggleVisibility);
        
        contentLayout.addView(passwordLayout);
        
        // 密码提示
        TextView passwordTip = new TextView(this);
        passwordTip.setText("密码长度8-50位，建议包含字母和数字");
        passwordTip.setTextColor(COLOR_TEXT_SECONDARY);
        passwordTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        tipParams.setMargins(0, 0, 0, dpToPx(32));
        passwordTip.setLayoutParams(tipParams);
        contentLayout.addView(passwordTip);
        
        // 注册按钮
        TextView registerButton = new TextView(this);
        registerButton.setText("注册");
        registerButton.setTextColor(Color.WHITE);
        registerButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        registerButton.setTypeface(null, Typeface.BOLD);
        registerButton.setGravity(Gravity.CENTER);
        registerButton.setPadding(0, dpToPx(16), 0, dpToPx(16));
        registerButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 8));
        // Checks run in this order and stop at the first failure: all four fields non-empty,
        // nickname 2-20 characters, nickname character set, username 5-20, username characters, QQ
        // 6-15 characters, QQ digits, password 8-50. Registration requires at least 5 username
        // characters, while login accepts 2.
        registerButton.setOnClickListener(v -> {
            String nickname = nicknameEditText.getText().toString().trim();
            String username = usernameEditText.getText().toString().trim();
            String qq = qqEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString().trim();
            
            if (nickname.isEmpty() || username.isEmpty() || qq.isEmpty() || password.isEmpty()) {
                showCardMessage("请填写完整信息");
                return;
            }
            
            if (nickname.length() < 2 || nickname.length() > 20) {
                showCardMessage("昵称长度应为2-20位");
                return;
            }
            
            if (!nickname.matches("^[\\u4e00-\\u9fa5a-zA-Z0-9_]+$")) {
                showCardMessage("昵称只能包含中文、字母、数字和下划线");
                return;
            }
            
            if (username.length() < 5 || username.length() > 20) {
                showCardMessage("用户名长度应为5-20位");
                return;
            }
            
            if (!username.matches("^[a-zA-Z0-9_]+$")) {
                showCardMessage("用户名只能包含字母、数字和下划线");
                return;
            }
            
            // Length is tested before the digit rule, so "12345" gets the length message and
            // "12a456" gets the digits-only message.
            if (qq.length() < 6 || qq.length() > 15) {
                showCardMessage("QQ号长度应为6-15位数字");
                return;
            }
            
            if (!qq.matches("^[0-9]+$")) {
                showCardMessage("QQ号只能包含数字");
                return;
            }
            
            if (password.length() < 8 || password.length() > 50) {
                showCardMessage("密码长度应为8-50位");
                return;
            }
            
            checkBanStatusBeforeRegister(nickname, username, qq, password);
        });
        
        LinearLayout.LayoutParams registerBtnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        registerButton.setLayoutParams(registerBtnParams);
        contentLayout.addView(registerButton);
    }
    
    /**
     * Same server check as before a login, but every blocking path rebuilds the register form
     * instead of the login form. The four validated values are passed through unchanged to
     * register.
     */
    private void checkBanStatusBeforeRegister(final String nickname, final String username,
                                             final String qq, final String password) {
        showLoading("检查设备状态...");
        
        new NoAuthApiTask("check_ban_status", new JSONObject() {{
            try {
                put("device_id", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }}, false) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                
                if (result == null) {
                    showCardMessage("网络连接失败，请检查网络");
                    showRegisterUI();
                    return;
                }
                
                if (success && response != null) {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        boolean isBanned = data.getBoolean("is_banned");
                        
                        if (isBanned) {
                            String banMessage = data.getString("ban_message");
                            showBanNotification("设备状态异常", banMessage, COLOR_DEVICE_BAN);
                            showRegisterUI();
                        } else {
                            register(nickname, username, qq, password);
                        }
                    } catch (JSONException e) {
                        register(nickname, username, qq, password);
                    }
                } else {
                    register(nickname, username, qq, password);
                }
            }
        }.execute();
    }
    
    /**
     * Draws 5 characters with replacement from a 62-character alphabet, giving 62^5 = 916,132,832
     * possible suffixes after the fixed two-character prefix. A new Random is created on every
     * call.
     */
    private String generateRandomNickname() {
        Random random = new Random();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return "鱼仔" + sb.toString();
    }
    
    /**
     * Sends the typed credentials plus device_info and device_id. Success requires, in order, a
     * data object, a non-empty token, a user object and a positive user_id. The first one missing
     * goes to handleLoginError, which shows the generic "登录失败，请重试" card and rebuilds the form.
     */
    private void login(final String username, final String password) {
        showLoading("正在登录，请稍候");
        
        new NoAuthApiTask("login", new JSONObject() {{
            try {
                put("username", username);
                put("password", password);
                put("device_info", deviceInfo);
                put("device_id", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }}, false) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                
                // Uses the network-worded message so handleLoginError picks the network card for
                // this case.
                if (result == null) {
                    handleLoginError(new Exception("网络请求失败"), "登录");
                    return;
                }
                
                if (response == null) {
                    handleLoginError(new Exception("服务器响应格式错误"), "登录");
                    return;
                }
                
                if (success) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        if (data == null) {
                            handleLoginError(new Exception("服务器返回数据格式错误"), "登录");
                            return;
                        }
                        
                        String token = data.optString("token", "");
                        if (token.isEmpty()) {
                            handleLoginError(new Exception("未获取到token"), "登录");
                            return;
                        }
                        
                        JSONObject userInfo = data.optJSONObject("user");
                        if (userInfo == null) {
                            handleLoginError(new Exception("未获取到用户信息"), "登录");
                            return;
                        }
                        
                        // 解析用户信息
                        final int userId = userInfo.optInt("user_id", 0);
                        // These locals shadow the method parameter, so the stored username is the
                        // server's value. The password saved below is still the trimmed one the
                        // user typed.
                        final String username = userInfo.optString("username", "");
                        final String nickname = userInfo.optString("nickname", "");
                        final String qq = userInfo.optString("qq", "");
                        final int groupId = userInfo.optInt("group_id", 1);
                        final boolean isAdmin = userInfo.optBoolean("is_admin", false);
                        final boolean isModerator = userInfo.optBoolean("is_moderator", false);
                        
                        if (userId <= 0) {
                            handleLoginError(new Exception("用户ID无效"), "登录");
                            return;
                        }
                        
                        // Saved before the delayed navigation so that the next screen can read the
                        // token and user id as soon as it opens.
                        saveUserInfo(userId, username, nickname, password, qq, 
                                    groupId, isAdmin, isModerator, token);
                        
                        // 刷新用户权限数据
                        refreshUserPermissionsAfterLogin(userInfo);
                        
                        showCardMessage("登录成功");
                        
                        // The activity stays on the loading view for 500 ms with the success card
                        // over it, then goToMainActivity sets the result and finishes.
                        new Handler().postDelayed(() -> {
                            goToMainActivity();
                        }, 500);
                        
                    } catch (Exception e) {
                        handleLoginError(e, "登录信息解析");
                    }
                } else {
                    // On failure the server's message is shown, or "登录失败" when it has none. The
                    // ban branch is chosen purely by substrings of that text.
                    String message = response.optString("message", "登录失败");
                    
                    // The device wording is tested before the IP wording. A message containing 封禁
                    // and 设备 gets the device style, one with 封禁 and IP (but not 设备) gets the IP
                    // style, and any other 封禁 message gets the account style.
                    if (message.contains("封禁")) {
                        // A ban at login also removes any login state stored earlier, so the
                        // startup check is not repeated for this login on the next launch.
                        clearUserInfo();
                        
                        if (message.contains("设备")) {
                            showBanNotification("设备封禁", message, COLOR_DEVICE_BAN);
                        } else if (message.contains("IP")) {
                            showBanNotification("IP封禁", message, COLOR_IP_BAN);
                        } else {
                            showBanNotification("账号封禁", message, COLOR_ACCOUNT_BAN);
                        }
                    } else {
                        showCardMessage(message);
                    }
                    
                    showLoginUI();
                }
            }
        }.execute();
    }
    
    /**
     * Sends six fields, including device id and info. On success the login form is shown empty, so
     * the user retypes the new credentials. On failure, including a network failure where response
     * is null and the default "注册失败" is used, the register form is rebuilt with a new random
     * nickname and empty other fields.
     */
    private void register(final String nickname, final String username, 
                         final String qq, final String password) {
        showLoading("正在注册，请稍候");
        
        new NoAuthApiTask("register", new JSONObject() {{
            try {
                put("username", username);
                put("nickname", nickname);
                put("qq", qq);
                put("password", password);
                put("device_id", deviceId);
                put("device_info", deviceInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }}, false) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                
                if (success) {
                    showCardMessage("注册成功，请登录");
                    showLoginUI();
                } else {
                    String message = response != null ? response.optString("message", "注册失败") : "注册失败";
                    showCardMessage(message);
                    showRegisterUI();
                }
            }
        }.execute();
    }
    
    /**
     * Chooses the card text from the exception message: "网络请求失败" contains 网络 and gives the network
     * card, while "未获取到token" with operation "登录" gives "登录失败，请重试". Every path then rebuilds the
     * login form, replacing the loading view.
     */
    private void handleLoginError(Exception e, String operation) {
        runOnUiThread(() -> {
            if (e.getMessage() != null && e.getMessage().contains("网络")) {
                showCardMessage("网络连接失败，请检查网络");
            } else {
                showCardMessage(operation + "失败，请重试");
            }
            showLoginUI();
        });
    }
    
    /**
     * Any exception here is swallowed, so a problem writing these three preferences never
     * interrupts the login flow. apply() writes asynchronously.
     */
    private void refreshUserPermissionsAfterLogin(final JSONObject userInfo) {
        try {
            boolean isAdmin = userInfo.optBoolean("is_admin", false);
            boolean isModerator = userInfo.optBoolean("is_moderator", false);
            int groupId = userInfo.optInt("group_id", 1);
            
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KEY_IS_ADMIN, isAdmin);
            editor.putBoolean(KEY_IS_MODERATOR, isModerator);
            editor.putInt(KEY_GROUP_ID, groupId);
            editor.apply();
            
        } catch (Exception e) {
        }
    }
    
    /**
     * Shows the coloured toast right away and the detail dialog 800 ms later. The Handler binds to
     * the calling thread's looper, which is the UI thread for every caller here.
     */
    private void showBanNotification(String title, String message, final int color) {
        showBanToast(title, color);
        
        new Handler().postDelayed(() -> {
            showBanDetailDialog(title, message, color);
        }, 800);
    }
    
    /**
     * Uses a custom-view Toast with the ban colour as background, a white alert icon and the
     * title, shown near the top with a 100dp offset, so each ban type looks different at a glance.
     */
    private void showBanToast(String title, int color) {
        LinearLayout toastLayout = new LinearLayout(this);
        toastLayout.setOrientation(LinearLayout.HORIZONTAL);
        toastLayout.setBackground(createRoundedBackground(color, 12));
        toastLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        toastLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        ImageView icon = new ImageView(this);
        icon.setImageResource(android.R.drawable.ic_dialog_alert);
        icon.setColorFilter(Color.WHITE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            dpToPx(20), dpToPx(20));
        iconParams.setMargins(0, 0, dpToPx(8), 0);
        icon.setLayoutParams(iconParams);
        toastLayout.addView(icon);
        
        TextView textView = new TextView(this);
        textView.setText(title);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTypeface(null, Typeface.BOLD);
        toastLayout.addView(textView);
        
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dpToPx(100));
        toast.show();
    }
    
    /**
     * The dialog heading is always "封禁详情". The ban-specific title appears in the ban colour above
     * a divider, followed by the server's message text.
     */
    private void showBanDetailDialog(String title, String message, final int color) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("封禁详情");
        
        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(10));
        
        TextView titleTextView = new TextView(this);
        titleTextView.setText(title);
        titleTextView.setTextColor(color);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, dpToPx(16));
        titleTextView.setLayoutParams(titleParams);
        dialogLayout.addView(titleTextView);
        
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        dividerParams.setMargins(0, 0, 0, dpToPx(16));
        divider.setLayoutParams(dividerParams);
        dialogLayout.addView(divider);
        
        TextView messageTextView = new TextView(this);
        messageTextView.setText(message);
        messageTextView.setTextColor(Color.BLACK);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageTextView.setLineSpacing(dpToPx(4), 1.0f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, 0, 0, dpToPx(20));
        messageTextView.setLayoutParams(messageParams);
        dialogLayout.addView(messageTextView);
        
        builder.setView(dialogLayout);
        
        builder.setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // The positive button exists only once the dialog is shown, so it is tinted after show().
        // The null check skips the styling if the button is absent.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(color);
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }
    
    /**
     * Builds the card inside runOnUiThread so it can be called from any thread. Because it is
     * attached to rootLayout, a card outlives the contentLayout swaps that usually follow it.
     * Cards added close together share the same bottom-centre spot and overlap.
     */
    private void showCardMessage(final String message) {
        runOnUiThread(() -> {
            LinearLayout cardLayout = new LinearLayout(this);
            cardLayout.setOrientation(LinearLayout.HORIZONTAL);
            cardLayout.setBackground(createRoundedBackground(Color.parseColor("#333333"), 12));
            cardLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
            cardLayout.setGravity(Gravity.CENTER_VERTICAL);

            // 底部居中显示
            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            cardParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            cardParams.bottomMargin = dpToPx(100);
            cardLayout.setLayoutParams(cardParams);

            TextView textView = new TextView(this);
            textView.setText(message);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(textParams);
            cardLayout.addView(textView);

            rootLayout.addView(cardLayout);

            // 延迟自动移除
            cardLayout.postDelayed(() -> {
                if (cardLayout.getParent() != null) {
                    ((ViewGroup) cardLayout.getParent()).removeView(cardLayout);
                }
            }, 3000);
        });
    }
    
    /**
     * Writes every login field plus the current time in milliseconds as login_time, in one batch.
     * apply() commits the batch asynchronously.
     */
    private void saveUserInfo(int userId, String username, String nickname, 
                            String password, String qq, int groupId,
                            boolean isAdmin, boolean isModerator, String token) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_USER_ID, userId);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_NICKNAME, nickname);
        editor.putString(KEY_PASSWORD, password);
        editor.putString(KEY_QQ, qq);
        editor.putInt(KEY_GROUP_ID, groupId);
        editor.putBoolean(KEY_IS_ADMIN, isAdmin);
        editor.putBoolean(KEY_IS_MODERATOR, isModerator);
        editor.putString(KEY_TOKEN, token);
        editor.putLong(KEY_LOGIN_TIME, System.currentTimeMillis());
        editor.apply();
    }
    
    /**
     * Removes every key saveUserInfo writes and keeps device_id, so the same device id is still
     * sent after a logout or ban.
     */
    private void clearUserInfo() {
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
     * Replaces the current form with an 80dp spinner and text. The request callback that follows
     * must replace this view again, since nothing else restores the form.
     */
    private void showLoading(String message) {
        contentLayout.removeAllViews();
        
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        
        ImageView loadingGif = new ImageView(this);
        LinearLayout.LayoutParams gifParams = new LinearLayout.LayoutParams(
            dpToPx(80), dpToPx(80));
        gifParams.gravity = Gravity.CENTER;
        loadingGif.setLayoutParams(gifParams);
        
        // With a "jiazai" drawable, Glide plays it as an animated GIF; without one, a static
        // platform icon is shown.
        int gifResId = getResources().getIdentifier("jiazai", "drawable", getPackageName());
        if (gifResId != 0) {
            Glide.with(Login.this)
                .asGif()
                .load(gifResId)
                .into(loadingGif);
        } else {
            loadingGif.setImageResource(android.R.drawable.ic_popup_sync);
        }
        
        loadingLayout.addView(loadingGif);
        
        // 加载文字
        TextView loadingText = new TextView(this);
        loadingText.setText(message);
        loadingText.setTextColor(Color.BLACK);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(textParams);
        loadingLayout.addView(loadingText);
        
        contentLayout.addView(loadingLayout);
    }
    
    /**
     * Takes the corner radius in dp and converts it, so createRoundedBackground(color, 8) gives
     * the same physical rounding on every screen density.
     */
    private GradientDrawable createRoundedBackground(int color, int cornerRadiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(cornerRadiusDp));
        drawable.setColor(color);
        return drawable;
    }
    
    /**
     * Gives each input row the same 8dp rounded, 1dp grey-outlined white box. The edit texts
     * inside drop their own backgrounds so only this outline shows.
     */
    private GradientDrawable createEditTextBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(8));
        drawable.setStroke(dpToPx(1), Color.parseColor("#DDDDDD"));
        drawable.setColor(Color.WHITE);
        return drawable;
    }
    
    /**
     * The cast truncates instead of rounding. For example, at density 2.625, 19dp is 49.875 px and
     * becomes 49.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, getResources().getDisplayMetrics());
    }
    
    /**
     * Both the system back key and the back icon on the login form end here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    /**
     * Posts JSON to one API action without any token. Each subclass overrides onPostExecute and
     * calls super first, then reads response and success. Those fields are written in
     * doInBackground and read on the UI thread, and AsyncTask runs the two in that order. Each
     * instance is executed once.
     */
    private abstract class NoAuthApiTask extends AsyncTask<Void, Void, String> {
        protected String action;
        protected JSONObject postData;
        protected boolean showErrorToast;
        protected JSONObject response;
        protected boolean success = false;
        
        public NoAuthApiTask(String action, JSONObject postData, boolean showErrorToast) {
            this.action = action;
            this.postData = postData;
            this.showErrorToast = showErrorToast;
        }
        
        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection conn = null;
            try {
                // The action goes into the query string while the parameters go in the JSON body,
                // e.g. action "login" with a body holding username, password, device_info and
                // device_id.
                String urlString = API_BASE + "?action=" + action;
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                // The connect and read timeouts are 15 seconds each, so an unreachable server ends
                // in the null-result path after roughly that long per phase.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                
                String jsonData = postData.toString();
                OutputStream os = conn.getOutputStream();
                os.write(jsonData.getBytes("UTF-8"));
                os.flush();
                os.close();
                
                // A non-200 reply still has its error body read and parsed, so a server that
                // returns an error status with a JSON message still gives the callbacks success
                // and message.
                int responseCode = conn.getResponseCode();
                InputStream inputStream;
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                    if (inputStream == null) {
                        return null;
                    }
                }
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                // readLine drops line breaks and the lines are joined with nothing between them,
                // which leaves JSON content intact apart from newlines inside string values.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                
                String responseStr = responseBuilder.toString();
                if (responseStr.isEmpty()) {
                    return null;
                }
                
                // If parsing throws, response stays null and the catch below returns null. A
                // non-null return therefore always comes with a parsed response.
                response = new JSONObject(responseStr);
                // Success is true only when the body holds boolean success=true. A missing or
                // non-boolean value counts as failure.
                success = response.optBoolean("success", false);
                
                return responseStr;
                
            } catch (Exception e) {
                // Every exception, from I/O or from JSON parsing, becomes a null result, and
                // callers treat null as a network failure.
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            // The server message, or "操作失败", is shown only when the flag is on, the call failed
            // and a parsed response exists. Null results are left for the subclass to report.
            if (showErrorToast && !success && response != null) {
                try {
                    String message = response.optString("message", "操作失败");
                    showCardMessage(message);
                } catch (Exception e) {
                    showCardMessage("操作失败");
                }
            }
        }
    }
}
