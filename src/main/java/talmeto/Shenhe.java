/*
 * Shows a moderation queue of pending posts to an admin or moderator and lets them approve or
 * reject each one. onCreate reads the stored session from shared preferences, closes the screen
 * when the user has neither role or no login, and otherwise builds the view tree and then fetches
 * the list. Each network call runs on its own background thread and hands its result back through
 * runOnUiThread, where postsContainer is redrawn as a loading, empty, error or card view.
 * Approving or rejecting reloads the list. A server message that looks like an authentication
 * failure instead opens a re-login dialog that clears the stored session.
 */
package talmeto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session fields are read once in onCreate and cleared by clearLoginState. pendingPosts holds the
 * latest fetched page. Views are changed only on the main thread, while HTTP requests run on plain
 * background threads.
 */
public class Shenhe extends AppCompatActivity {
    /**
     * Vertical column that holds the header and the scroll view. It is created in createUI and not
     * changed afterwards.
     */
    private LinearLayout mainLayout;
    /**
     * The scroll view's single child. It adds outer padding around the rounded grey posts wrapper.
     */
    private LinearLayout contentLayout;
    /**
     * The only view rewritten after startup. showLoading, showEmptyState, showError and
     * showPendingPosts each remove all of its children before adding their own, so only one of
     * those states is visible at a time.
     */
    private LinearLayout postsContainer;

    // API配置
    private static final String BASE_URL = "https://bbs.example";
    /**
     * Every request goes to this one endpoint and picks its operation with the action query
     * parameter: get_pending_posts, approve_post or reject_post.
     */
    private static final String API_BASE = BASE_URL + "/api.php";

    // SharedPreferences
    private static final String PREFS_NAME = "CommunityPrefs";
    /**
     * These five keys are read in onCreate and removed together in clearLoginState.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CSRF_TOKEN = "csrf_token";
    private static final String KEY_IS_ADMIN = "is_admin";
    private static final String KEY_IS_MODERATOR = "is_moderator";

    /**
     * Assigned at the start of onCreate, before any read or write, and reused by clearLoginState.
     */
    private SharedPreferences sharedPreferences;

    // 用户状态
    private int currentUserId = 0;
    /**
     * Sent as a Bearer Authorization header on each of the three requests. An empty value makes
     * onCreate finish before any request starts.
     */
    private String currentToken = "";
    /**
     * Put into the JSON body of the approve and reject POSTs only. The GET list request does not
     * carry it.
     */
    private String currentCsrfToken = "";
    /**
     * isAdmin and isModerator are read only by the access check in onCreate. Either one being true
     * is enough to enter.
     */
    private boolean isAdmin = false;
    private boolean isModerator = false;

    // 颜色配置
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_POSTS_BACKGROUND = Color.parseColor("#F5F5F5");
    private static final int COLOR_CARD_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    /**
     * Fill colour of the reject button and text colour of the error message. COLOR_SUCCESS fills
     * the approve button.
     */
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    private static final int COLOR_SUCCESS = Color.parseColor("#4CAF50");
    /**
     * Used for the registration-days line when the post's need_review flag is true.
     */
    private static final int COLOR_WARNING = Color.parseColor("#FF9800");

    // 快捷原因列表
    private static final String[] QUICK_REASONS = {
        "内容包含违规信息",
        "内容涉及广告营销",
        "内容质量低下",
        "内容与版块主题不符",
        "重复发布类似内容",
        "内容不完整或无法理解",
        "包含不实信息或谣言",
        "侵犯他人权益",
        "包含不当语言或攻击性内容",
        "其他原因"
    };

    // 待审核帖子列表
    private List<JSONObject> pendingPosts = new ArrayList<>();
    /**
     * Sent as the page query parameter of the list request. A successful load replaces
     * pendingPosts with that single page rather than appending to it.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 读取用户状态
        currentUserId = sharedPreferences.getInt(KEY_USER_ID, 0);
        // Missing keys fall back to 0, an empty string and false. The two checks below treat those
        // defaults as not allowed.
        currentToken = sharedPreferences.getString(KEY_TOKEN, "");
        currentCsrfToken = sharedPreferences.getString(KEY_CSRF_TOKEN, "");
        isAdmin = sharedPreferences.getBoolean(KEY_IS_ADMIN, false);
        isModerator = sharedPreferences.getBoolean(KEY_IS_MODERATOR, false);

        // 检查权限
        if (!isAdmin && !isModerator) {
            // The role check runs before the login check, so a user with neither role sees the
            // access message even when also logged out.
            Toast.makeText(this, "无权访问审核系统", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A missing token or a non-positive user id closes the screen. The return after finish is
        // needed because finish does not stop this method, and createUI and the load would
        // otherwise still run.
        if (currentToken.isEmpty() || currentUserId <= 0) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // createUI must run first, because loadPendingPosts calls showLoading at once and that
        // writes into postsContainer, which is created there.
        createUI();
        loadPendingPosts();
    }

    /**
     * Builds root FrameLayout, then mainLayout (header followed by the scroll view), then
     * contentLayout, then the rounded postsWrapper, then postsContainer. It stores the three
     * reusable layouts in fields.
     */
    private void createUI() {
        // 主容器
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(COLOR_BACKGROUND);

        // 主布局
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);

        // 创建简洁标题栏
        mainLayout.addView(createHeaderLayout());

        // 滚动视图
        ScrollView scrollView = new ScrollView(this);
        // MATCH_PARENT height inside the vertical mainLayout lets the scroll view take the space
        // left below the 60dp header.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(COLOR_BACKGROUND);

        // 内容布局
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(8), dpToPx(16), dpToPx(8), dpToPx(16));
        contentLayout.setBackgroundColor(COLOR_BACKGROUND);

        // 帖子容器
        LinearLayout postsWrapper = new LinearLayout(this);
        postsWrapper.setOrientation(LinearLayout.VERTICAL);
        postsWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        GradientDrawable postsBackground = new GradientDrawable();
        postsBackground.setColor(COLOR_POSTS_BACKGROUND);
        // The eight values are x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the top two corners get 12dp rounding, and the bottom corners stay
        // square.
        postsBackground.setCornerRadii(new float[]{
                dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12), 0, 0, 0, 0});
        postsWrapper.setBackground(postsBackground);
        postsWrapper.setPadding(0, dpToPx(4), 0, 0);

        postsContainer = new LinearLayout(this);
        postsContainer.setOrientation(LinearLayout.VERTICAL);
        postsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Transparent so the wrapper's grey rounded background shows between and around the white
        // cards.
        postsContainer.setBackgroundColor(Color.TRANSPARENT);

        postsWrapper.addView(postsContainer);
        contentLayout.addView(postsWrapper);

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        rootContainer.addView(mainLayout);
        setContentView(rootContainer);
    }

    // 标题栏
    private LinearLayout createHeaderLayout() {
        // A fixed 60dp-high row with the back icon and the bold title, both vertically centred.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(Color.WHITE);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(60)));
        header.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);

        // 返回按钮
        ImageView btnBack = new ImageView(this);

        // 使用fh作为返回按钮
        int fhResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        // getIdentifier returns 0 when the app package has no drawable named fh. In that case the
        // platform's revert icon is used instead, so the button always has an image.
        if (fhResId != 0) {
            btnBack.setImageResource(fhResId);
        } else {
            btnBack.setImageResource(android.R.drawable.ic_menu_revert);
        }

// 设置固定大小，不进行缩放
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                dpToPx(20), dpToPx(20)); // 固定20dp
        // The 16dp right margin is the only gap between the 20dp icon and the title.
        backParams.setMargins(0, 0, dpToPx(16), 0);
        btnBack.setLayoutParams(backParams);

        // Back simply finishes the activity. No state is saved, because a new launch reloads
        // everything.
        btnBack.setOnClickListener(v -> finish());
        header.addView(btnBack);

        // 标题
        TextView title = new TextView(this);
        title.setText("审核系统");
        title.setTextColor(COLOR_TEXT_PRIMARY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // 固定18sp
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleParams);
        header.addView(title);

        return header;
    }

    // 加载待审核帖子列表
    private void loadPendingPosts() {
        // Runs on the main thread. It shows the loading text right away, then does the fetch of
        // page currentPage on a new thread.
        showLoading("加载中...");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE + "?action=get_pending_posts&page=" + currentPage);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect and read timeouts are 15 seconds each. A timeout throws an I/O exception
                // and ends in the generic catch below.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                conn.setRequestProperty("Content-Type", "application/json");

                int responseCode = conn.getResponseCode();

                // Only HTTP 200 bodies are read. Any other status shows the numeric code in the
                // error view together with a retry button, e.g. a 500 reply shows 500.
                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    // readLine drops the line breaks, so the body is joined into one string. JSON
                    // parsing does not need those breaks.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    try {
                        JSONObject jsonResponse = new JSONObject(response.toString());

                        // Expects success plus data.posts on success, or success false plus
                        // message. getBoolean, getJSONObject, getJSONArray and getString throw
                        // JSONException when a key is missing, and that leads to the parse-error
                        // view.
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONArray postsArray = data.getJSONArray("posts");

                            // Posts are first collected into a local list so that the shared
                            // pendingPosts list is only cleared and filled on the main thread,
                            // right before it is drawn.
                            List<JSONObject> loaded = new ArrayList<>();
                            for (int i = 0; i < postsArray.length(); i++) {
                                loaded.add(postsArray.getJSONObject(i));
                            }

                            runOnUiThread(() -> {
                                pendingPosts.clear();
                                pendingPosts.addAll(loaded);
                                showPendingPosts();
                            });
                        } else {
                            String message = jsonResponse.getString("message");
                            runOnUiThread(() -> {
                                // A failure message containing "token" or the Chinese words for
                                // login or permission counts as an expired session and opens the
                                // re-login dialog. Any other message goes to the error view.
                                if (message.contains("token") || message.contains("登录") || message.contains("权限")) {
                                    handleTokenExpired();
                                } else {
                                    showError("加载失败: " + message);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> showError("数据解析失败"));
                    }
                } else {
                    runOnUiThread(() -> showError("网络连接失败: " + responseCode));
                }
            } catch (Exception e) {
                // Covers a bad URL, I/O errors and timeouts with one generic error. The finally
                // block disconnects on every path, including after a successful read.
                runOnUiThread(() -> showError("加载失败"));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    // 显示待审核帖子列表
    private void showPendingPosts() {
        // Clears first, so calling this again never duplicates cards. An empty list shows the
        // empty-state block instead of cards.
        postsContainer.removeAllViews();

        if (pendingPosts.isEmpty()) {
            showEmptyState();
            return;
        }

        // Each post becomes one card in list order. A post missing a required field throws
        // JSONException, is left out, and the rest still render.
        for (int i = 0; i < pendingPosts.size(); i++) {
            try {
                JSONObject post = pendingPosts.get(i);
                FrameLayout postCard = createPostCard(post, i);
                postsContainer.addView(postCard);
            } catch (JSONException e) {
                // 跳过格式错误的帖子
            }
        }
    }

    // 创建帖子卡片
    private FrameLayout createPostCard(JSONObject post, int index) throws JSONException {
        // The card is a FrameLayout so the approve/reject row can sit over the bottom-right corner
        // of the content column instead of taking a row of its own.
        FrameLayout postContainer = new FrameLayout(this);
        LinearLayout.LayoutParams postParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        postParams.setMargins(dpToPx(4), 0, dpToPx(4), dpToPx(12));
        postContainer.setLayoutParams(postParams);
        postContainer.setBackgroundColor(COLOR_CARD_BACKGROUND);
        postContainer.setPadding(0, 0, 0, 0);

        // setBackground replaces the plain colour set above with a 12dp-rounded drawable of the
        // same white.
        postContainer.setBackground(createRoundedBackground(COLOR_CARD_BACKGROUND, 12));

        // 帖子内容布局
        LinearLayout postContent = new LinearLayout(this);
        postContent.setOrientation(LinearLayout.VERTICAL);
        postContent.setLayoutParams(new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        postContent.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // Tapping the text area starts Tiezi with the post's id as the int extra post_id. The
        // review buttons are siblings drawn on top of this column, so their taps are handled by
        // the buttons themselves.
        postContent.setOnClickListener(v -> {
            try {
                int postId = post.getInt("id");
                Intent intent = new Intent(this, Tiezi.class);
                intent.putExtra("post_id", postId);
                startActivity(intent);
            } catch (JSONException e) {
                Toast.makeText(this, "跳转失败", Toast.LENGTH_SHORT).show();
            }
        });

        // 帖子标题
        TextView postTitle = new TextView(this);
        // title, content, category_name and created_at use getString, so each of them is required.
        // The missing-field case is handled by the caller skipping the whole card.
        postTitle.setText(post.getString("title"));
        postTitle.setTextColor(COLOR_TEXT_PRIMARY);
        postTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        postTitle.setTypeface(null, Typeface.BOLD);
        postTitle.setMaxLines(2);
        postTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, dpToPx(8));
        postTitle.setLayoutParams(titleParams);
        postContent.addView(postTitle);

        // 帖子内容预览
        TextView postPreview = new TextView(this);
        String content = post.getString("content");
        // Cuts the body at 100 UTF-16 chars and appends "...". For example, a 250-char body shows
        // its first 100 chars plus the dots. maxLines 3 with an end ellipsis can shorten it
        // further on narrow screens.
        String previewText = content.length() > 100 ? content.substring(0, 100) + "..." : content;
        postPreview.setText(previewText);
        postPreview.setTextColor(COLOR_TEXT_SECONDARY);
        postPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        postPreview.setMaxLines(3);
        postPreview.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        previewParams.setMargins(0, 0, 0, dpToPx(12));
        postPreview.setLayoutParams(previewParams);
        postContent.addView(postPreview);

        // 帖子元信息
        LinearLayout postMeta = new LinearLayout(this);
        postMeta.setOrientation(LinearLayout.HORIZONTAL);
        postMeta.setGravity(Gravity.CENTER_VERTICAL);

        TextView postAuthor = new TextView(this);
        String nickname = post.optString("nickname", "");
        // A non-empty nickname is shown first. optString gives "" for a missing key, so username
        // is required only when the nickname is absent or empty.
        String authorName = nickname.isEmpty() ? post.getString("username") : nickname;
        postAuthor.setText("发布者: " + authorName);
        postAuthor.setTextColor(COLOR_TEXT_SECONDARY);
        postAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams authorParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        postAuthor.setLayoutParams(authorParams);
        postMeta.addView(postAuthor);

        TextView postCategory = new TextView(this);
        postCategory.setText(post.getString("category_name"));
        postCategory.setTextColor(COLOR_PRIMARY);
        postCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        postCategory.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        postCategory.setBackground(createRoundedBackground(Color.parseColor("#E3F2FD"), 6));
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        postCategory.setLayoutParams(categoryParams);
        postMeta.addView(postCategory);

        postContent.addView(postMeta);

        // 发布时间和注册天数
        TextView postTime = new TextView(this);
        // Keeps the first 16 characters, so a value shaped yyyy-MM-dd HH:mm:ss loses its seconds.
        // A shorter string would throw from substring.
        String timeStr = post.getString("created_at").substring(0, 16);
        postTime.setText(timeStr);
        postTime.setTextColor(COLOR_TEXT_TERTIARY);
        postTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        timeParams.setMargins(0, dpToPx(4), 0, dpToPx(12));
        postTime.setLayoutParams(timeParams);
        postContent.addView(postTime);

        // 显示用户注册天数
        int userRegisteredDays = post.optInt("user_registered_days", 0);
        boolean needReview = post.optBoolean("need_review", false);
        // This line is added only when the server sends a positive day count. Missing or zero
        // hides it. need_review then picks the warning colour and appends the needs-review suffix.
        if (userRegisteredDays > 0) {
            TextView registeredTime = new TextView(this);
            String regText = "用户注册天数: " + userRegisteredDays + "天";
            if (needReview) {
                regText += " (需审核)";
                registeredTime.setTextColor(COLOR_WARNING);
            } else {
                registeredTime.setTextColor(COLOR_TEXT_SECONDARY);
            }
            registeredTime.setText(regText);
            registeredTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            LinearLayout.LayoutParams regParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            regParams.setMargins(0, 0, 0, dpToPx(8));
            registeredTime.setLayoutParams(regParams);
            postContent.addView(registeredTime);
        }

        postContainer.addView(postContent);

        // 审核按钮
        LinearLayout reviewButtons = new LinearLayout(this);
        reviewButtons.setOrientation(LinearLayout.HORIZONTAL);
        reviewButtons.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams reviewParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Bottom-end gravity with 16dp margins lines the buttons up with the content column's 16dp
        // padding.
        reviewParams.gravity = Gravity.BOTTOM | Gravity.END;
        reviewParams.setMargins(0, 0, dpToPx(16), dpToPx(16));
        reviewButtons.setLayoutParams(reviewParams);

        TextView btnApprove = createActionButton("通过", COLOR_SUCCESS);
        btnApprove.setOnClickListener(v -> {
            // optInt returns 0 when id is missing, so the request is still sent, with post_id 0.
            approvePost(post.optInt("id"));
        });
        LinearLayout.LayoutParams approveParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        approveParams.setMargins(0, 0, dpToPx(8), 0);
        btnApprove.setLayoutParams(approveParams);
        reviewButtons.addView(btnApprove);

        TextView btnReject = createActionButton("不通过", COLOR_ERROR);
        btnReject.setOnClickListener(v -> {
            // Reject only opens the reason dialog. No request is made until the moderator confirms
            // a non-empty reason.
            showRejectDialog(post.optInt("id"));
        });
        LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnReject.setLayoutParams(rejectParams);
        reviewButtons.addView(btnReject);

        postContainer.addView(reviewButtons);

        return postContainer;
    }

    // 创建操作按钮
    private TextView createActionButton(String text, int color) {
        // White bold label on a 6dp-rounded fill of the given colour, at least 60dp wide, so the
        // short two- and three-character labels still get a usable tap target.
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6));
        button.setBackground(createRoundedBackground(color, 6));
        button.setMinWidth(dpToPx(60));

        return button;
    }

    // 审核通过
    private void approvePost(int postId) {
        // Replaces the cards with a processing message, then posts the post id and CSRF token as
        // JSON. Every outcome except a detected auth failure then calls loadPendingPosts, which
        // redraws the list and removes the message.
        showLoading("处理中...");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE + "?action=approve_post");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                // setDoOutput must be true before getOutputStream, or the request body cannot be
                // written.
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject jsonInput = new JSONObject();
                jsonInput.put("post_id", postId);
                jsonInput.put("csrf_token", currentCsrfToken);

                OutputStream os = conn.getOutputStream();
                byte[] input = jsonInput.toString().getBytes("UTF-8");
                os.write(input, 0, input.length);
                os.flush();
                // The body is written and the stream closed before getResponseCode.
                // getResponseCode sends the request and waits for the status.
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    try {
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        // success and message are both required. A reply without message throws
                        // and takes the parse-error path, even when success is true.
                        boolean success = jsonResponse.getBoolean("success");
                        String message = jsonResponse.getString("message");

                        runOnUiThread(() -> {
                            if (success) {
                                Toast.makeText(this, "审核通过", Toast.LENGTH_SHORT).show();
                                loadPendingPosts();
                            } else {
                                // Unlike the list request, "CSRF" in the message also counts as an
                                // auth failure, since these POSTs carry the CSRF token.
                                if (message.contains("token") || message.contains("登录") || message.contains("权限") || message.contains("CSRF")) {
                                    handleTokenExpired();
                                } else {
                                    Toast.makeText(this, "操作失败: " + message, Toast.LENGTH_SHORT).show();
                                    loadPendingPosts();
                                }
                            }
                        });

                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
                            loadPendingPosts();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "网络连接失败: " + responseCode, Toast.LENGTH_SHORT).show();
                        loadPendingPosts();
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
                    loadPendingPosts();
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    // 显示拒绝原因对话框（带快捷选择）
    private void showRejectDialog(int postId) {
        // Builds the dialog content in code: a label, one button per QUICK_REASONS entry, a second
        // label, and an EditText tagged reason_input. Only the text in that field at confirm time
        // is sent.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("审核不通过");
        builder.setMessage("请选择或输入审核不通过的原因：");

        // 创建对话框布局
        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        // 快捷原因外部标题
        TextView labelQuick = new TextView(this);
        labelQuick.setText("快捷原因:");
        labelQuick.setTextColor(COLOR_TEXT_PRIMARY);
        labelQuick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelQuick.setTypeface(null, Typeface.BOLD);
        labelQuick.setPadding(0, 0, 0, dpToPx(8));
        dialogLayout.addView(labelQuick);

        // 快捷原因按钮容器
        LinearLayout quickReasonsContainer = new LinearLayout(this);
        quickReasonsContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams quickContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        quickContainerParams.setMargins(0, 0, 0, dpToPx(16));
        quickReasonsContainer.setLayoutParams(quickContainerParams);

        // 添加快捷原因按钮
        for (String reason : QUICK_REASONS) {
            TextView btnReason = createQuickReasonButton(reason);
            btnReason.setOnClickListener(v -> {
                // Finds the input by its tag at click time. It is added to dialogLayout after this
                // loop, but it exists before the dialog can be tapped.
                EditText etReason = dialogLayout.findViewWithTag("reason_input");
                if (etReason != null) {
                    etReason.setText(reason);
                    // For the last entry the field is cleared again and the hint reset, so the
                    // moderator has to type the reason instead of sending that label.
                    if (reason.equals("其他原因")) {
                        etReason.setText("");
                        etReason.setHint("请输入具体原因...");
                    }
                }
            });
            quickReasonsContainer.addView(btnReason);
        }

        dialogLayout.addView(quickReasonsContainer);

        // 自定义原因外部标题
        TextView labelCustom = new TextView(this);
        labelCustom.setText("自定义原因:");
        labelCustom.setTextColor(COLOR_TEXT_PRIMARY);
        labelCustom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelCustom.setTypeface(null, Typeface.BOLD);
        labelCustom.setPadding(0, 0, 0, dpToPx(8));
        dialogLayout.addView(labelCustom);

        // 自定义输入框
        EditText etCustomReason = new EditText(this);
        etCustomReason.setTag("reason_input");
        etCustomReason.setHint("请输入具体原因...");
        etCustomReason.setTextColor(COLOR_TEXT_PRIMARY);
        etCustomReason.setHintTextColor(COLOR_TEXT_SECONDARY);
        etCustomReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        etCustomReason.setBackground(createEditTextBackground());
        etCustomReason.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.setMargins(0, 0, 0, dpToPx(16));
        etCustomReason.setLayoutParams(inputParams);
        dialogLayout.addView(etCustomReason);

        builder.setView(dialogLayout);

        builder.setPositiveButton("确认", (dialog, which) -> {
            // The trimmed text is what rejectPost receives. Leading and trailing spaces never
            // reach the server.
            String reason = etCustomReason.getText().toString().trim();
            // Empty or whitespace-only input shows a toast and sends nothing. The dialog still
            // closes, as AlertDialog buttons do, so the moderator starts again from the card.
            if (reason.isEmpty()) {
                Toast.makeText(this, "请输入原因", Toast.LENGTH_SHORT).show();
                return;
            }
            rejectPost(postId, reason);
        });
        // A null listener makes cancel just close the dialog with nothing sent.
        builder.setNegativeButton("取消", null);

        builder.show();
    }

    // 创建快捷原因按钮
    private TextView createQuickReasonButton(String reason) {
        // Full-width, left-aligned row with primary-colour text on an outlined background, spaced
        // 6dp from the next row.
        TextView button = new TextView(this);
        button.setText(reason);
        button.setTextColor(COLOR_PRIMARY);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        button.setBackground(createQuickReasonBackground());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dpToPx(6));
        button.setLayoutParams(params);

        return button;
    }

    // 创建快捷原因按钮背景
    private GradientDrawable createQuickReasonBackground() {
        // Transparent fill with a 1dp border and 6dp corners, so each reason looks like an
        // outlined choice.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(6));
        background.setStroke(dpToPx(1), COLOR_BORDER);
        background.setColor(Color.TRANSPARENT);
        return background;
    }

    // 拒绝审核
    private void rejectPost(int postId, String reason) {
        // Same flow as approvePost, but with the trimmed reason added to the body. Success shows
        // the rejected toast and reloads. Auth-like failures open the re-login dialog without
        // reloading.
        showLoading("处理中...");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE + "?action=reject_post");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject jsonInput = new JSONObject();
                jsonInput.put("post_id", postId);
                jsonInput.put("reason", reason);
                jsonInput.put("csrf_token", currentCsrfToken);

                OutputStream os = conn.getOutputStream();
                // Encoding as UTF-8 keeps Chinese reason text intact in the JSON body.
                byte[] input = jsonInput.toString().getBytes("UTF-8");
                os.write(input, 0, input.length);
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    try {
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        boolean success = jsonResponse.getBoolean("success");
                        String message = jsonResponse.getString("message");

                        runOnUiThread(() -> {
                            if (success) {
                                Toast.makeText(this, "审核不通过", Toast.LENGTH_SHORT).show();
                                loadPendingPosts();
                            } else {
                                if (message.contains("token") || message.contains("登录") || message.contains("权限") || message.contains("CSRF")) {
                                    handleTokenExpired();
                                } else {
                                    Toast.makeText(this, "操作失败: " + message, Toast.LENGTH_SHORT).show();
                                    loadPendingPosts();
                                }
                            }
                        });

                    } catch (JSONException e) {
                        runOnUiThread(() -> {
                            Toast.makeText(this, "数据解析失败", Toast.LENGTH_SHORT).show();
                            loadPendingPosts();
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "网络连接失败: " + responseCode, Toast.LENGTH_SHORT).show();
                        loadPendingPosts();
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
                    loadPendingPosts();
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    // 显示加载状态
    private void showLoading(String message) {
        // Used before the first load and while approve or reject run, so the cards disappear until
        // the follow-up loadPendingPosts draws the new list.
        postsContainer.removeAllViews();
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(200)));

        TextView loadingText = new TextView(this);
        loadingText.setText(message);
        loadingText.setTextColor(COLOR_TEXT_PRIMARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(textParams);

        loadingLayout.addView(loadingText);
        postsContainer.addView(loadingLayout);
    }

    // 显示空状态
    private void showEmptyState() {
        // A fixed 200dp-high centred block. It is shown only when a successful load returns zero
        // posts.
        postsContainer.removeAllViews();
        LinearLayout emptyLayout = new LinearLayout(this);
        emptyLayout.setOrientation(LinearLayout.VERTICAL);
        emptyLayout.setGravity(Gravity.CENTER);
        emptyLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(200)));

        TextView emptyText = new TextView(this);
        emptyText.setText("📭 暂无待审核内容");
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyText.setGravity(Gravity.CENTER);
        emptyLayout.addView(emptyText);

        postsContainer.addView(emptyLayout);
    }

    // 显示错误
    private void showError(String message) {
        // Error block with a retry button. Retry calls loadPendingPosts again with the same
        // currentPage.
        postsContainer.removeAllViews();
        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(200)));

        TextView errorText = new TextView(this);
        errorText.setText("❌ " + message);
        errorText.setTextColor(COLOR_ERROR);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorText.setGravity(Gravity.CENTER);
        errorLayout.addView(errorText);

        TextView retryButton = new TextView(this);
        retryButton.setText("🔄 重试");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryButton.setTypeface(null, Typeface.BOLD);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        retryButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, dpToPx(16), 0, 0);
        retryButton.setLayoutParams(buttonParams);
        // Retry goes through loadPendingPosts, so this error view is replaced by the loading text
        // at once.
        retryButton.setOnClickListener(v -> loadPendingPosts());
        errorLayout.addView(retryButton);

        postsContainer.addView(errorLayout);
    }

    // 处理令牌过期
    private void handleTokenExpired() {
        // runOnUiThread runs the block immediately when already on the main thread, so this works
        // from either thread. Every caller shown here already calls it from the main thread.
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle("登录过期")
                    .setMessage("您的登录已过期，请重新登录")
                    .setPositiveButton("重新登录", (dialog, which) -> {
                        // The stored session is cleared before leaving, so a later launch of this
                        // screen fails the onCreate checks instead of reusing the old token.
                        clearLoginState();
                        try {
                            // Login is loaded by class name. If loading or starting it throws, the
                            // activity still finishes, so the expired screen never stays open.
                            Class<?> loginClass = Class.forName("talmeto.Login");
                            Intent intent = new Intent(this, loginClass);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            finish();
                        }
                    })
                    .setNegativeButton("取消", (dialog, which) -> finish())
                    .show();
        });
    }

    // 清除登录状态
    private void clearLoginState() {
        // Removes the same five keys that onCreate reads and resets the matching fields. apply
        // writes to disk in the background, while later reads of these preferences already see the
        // removal.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_CSRF_TOKEN);
        editor.remove(KEY_IS_ADMIN);
        editor.remove(KEY_IS_MODERATOR);
        editor.apply();

        currentToken = "";
        currentCsrfToken = "";
        currentUserId = 0;
        isAdmin = false;
        isModerator = false;
    }

    // 创建圆角背景
    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        // Takes the radius in dp and converts it with dpToPx, so callers pass design values such
        // as 6 or 12.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(radiusDp));
        background.setColor(color);
        return background;
    }

    // 创建输入框背景
    private GradientDrawable createEditTextBackground() {
        // White fill, 1dp border and 8dp corners, matching the outlined look of the quick-reason
        // rows.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(8));
        background.setStroke(dpToPx(1), COLOR_BORDER);
        background.setColor(Color.WHITE);
        return background;
    }

    /**
     * Multiplies by the display density and truncates to int. For example, 12dp at density 2.75
     * gives 33px, while 1dp at 2.75 gives 2px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
