/*
 * Shows one forum post and its comments on a screen built entirely in code, and lets the signed-in
 * user like, comment on, edit, delete or share the post. onCreate reads the post id and the stored
 * login record, builds a fixed view tree, and then loadPostDetail fetches the post, renders it and
 * chains loadPostComments to append the comment list below it. API calls run on background threads
 * through sendGetRequest or sendPostRequest and report back on the UI thread, where the handlers
 * rebuild the affected views. User actions pass through shared gates in a set order: a tap
 * debounce, per-action cooldown timestamps, the login flag and a server-side ban check before any
 * request is sent.
 */
package talmeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tiezi extends AppCompatActivity {

    private static final String BASE_URL = "https://bbs.forum.example";
    /**
     * Every API call adds an action query parameter to this endpoint, for example
     * action=get_post_detail&post_id=42. The handlers read a boolean success field and, for reads,
     * a data object.
     */
    private static final String API_BASE = "https://bbs.forum.example/api.php";

    /**
     * Keys of the login record. initData reads them and clearLoginState removes them together. A
     * user counts as signed in only when user_id is positive and both username and token are
     * non-empty.
     */
    private static final String PREFS_NAME = "CommunityPrefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_QQ = "qq";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_IS_ADMIN = "is_admin";
    private static final String KEY_IS_MODERATOR = "is_moderator";
    private static final String KEY_TOKEN = "token";

    /**
     * Cooldowns in milliseconds, passed to checkCooldown. Each action's timestamp field starts at
     * 0, so the first like, comment, sort or edit always passes.
     */
    private static final long SORT_COOLDOWN = 5000;
    private static final long COMMENT_COOLDOWN = 10000;
    private static final long LIKE_COOLDOWN = 10000;
    private static final long EDIT_COOLDOWN = 60000;

    private SharedPreferences sharedPreferences;
    private FrameLayout rootLayout;
    private LinearLayout contentLayout;
    private TextView categoryNameText;
    private LinearLayout bottomInputLayout;
    private LinearLayout bottomCommentLayout;
    /**
     * Taken from the post_id intent extra. A value of 0 means the extra was missing, and onCreate
     * then finishes before any UI is built.
     */
    private int postId;
    private int currentUserId = 0;
    /**
     * Author id copied from the loaded post in loadPostDetail. The comment delete check reads the
     * author from currentPost instead.
     */
    private int postAuthorId = 0;
    private String currentUsername = "";
    private String currentQQ = "";
    private String currentNickname = "";
    private String currentToken = "";
    private boolean isLoggedIn = false;
    /**
     * Holds either desc or asc. With desc the array returned by the server is reversed before
     * display, and toggleCommentSort flips between the two values.
     */
    private String currentCommentOrder = "desc";
    private EditText bottomCommentInput;
    private ImageView bottomUserAvatar;
    private TextView bottomLikeCount;
    private TextView bottomCommentButton;
    private ImageView bottomLikeButton;
    private EditText commentEditText;
    private TextView commentSendButton;
    private ImageView commentSortButton;
    /**
     * Last post object returned by get_post_detail. Comment rendering reads comment_count and
     * user_id from it, so it must be set before the loadPostComments response arrives.
     */
    private JSONObject currentPost;
    /**
     * Stays null if cache initialisation throws in onCreate. The image loaders then fall back to
     * loadImageDirectly.
     */
    private ImageCacheUtil imageCache;
    /**
     * Reassigned each time the menu opens. The item click listeners dismiss it, which works
     * because a click can only happen after the assignment.
     */
    private PopupWindow menuPopup;
    /**
     * These defaults match the values that clearLoginState restores: group 1, with neither the
     * admin nor the moderator flag set.
     */
    private int currentGroupId = 1;
    private boolean currentIsAdmin = false;
    private boolean currentIsModerator = false;


    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#666666");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    private static final int COLOR_LIKE = Color.parseColor("#E91E63");
    private static final int COLOR_LINK = Color.parseColor("#2196F3");
    private static final int COLOR_COMMENT_TEXT = Color.parseColor("#666666");

    /**
     * Wall-clock times of the last accepted action, compared against the cooldown constants by
     * checkCooldown. Callers write these fields; checkCooldown only reads them.
     */
    private long lastLikeTime = 0;
    private long lastSortTime = 0;
    private long lastEditTime = 0;
    private long lastCommentTime = 0;

    /**
     * Shared by every control guarded by checkClickCooldown. A tap on one such control blocks a
     * tap on any other for 500 ms.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 23 and later the status bar is painted white and the light-status-bar flag is
        // set, so its icons turn dark and stay visible against the white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);

            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        }

        // A failure here is swallowed and leaves imageCache null. Avatars and post images are then
        // loaded through loadImageDirectly instead of the cache.
        try {
            ImageCacheUtil.initialize(getApplicationContext().getCacheDir());
            imageCache = ImageCacheUtil.getInstance();
        } catch (Exception e) {
        }

        // initData must run before createPostDetailUI. The bottom bar reads isLoggedIn and
        // currentQQ while it is built, to choose the hint text and whether to show the avatar.
        initData();

        // A missing post_id extra gives 0. rootLayout is still null at this point, so
        // showCardMessage falls back to a Toast before the activity finishes.
        if (postId == 0) {
            showCardMessage("帖子ID无效");
            finish();
            return;
        }

        createPostDetailUI();
        loadPostDetail();
    }

    private void initData() {
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Intent intent = getIntent();
        postId = intent.getIntExtra("post_id", 0);

        int userId = sharedPreferences.getInt(KEY_USER_ID, 0);
        String username = sharedPreferences.getString(KEY_USERNAME, "");
        String qq = sharedPreferences.getString(KEY_QQ, "");
        currentToken = sharedPreferences.getString(KEY_TOKEN, "");

        // A positive id, a non-empty username and a non-empty token are all required. If any one
        // is missing, every current* field keeps its logged-out default, even when other keys such
        // as qq are stored.
        if (userId > 0 && !username.isEmpty() && !currentToken.isEmpty()) {
            currentUserId = userId;
            currentUsername = username;
            currentQQ = qq;
            currentNickname = sharedPreferences.getString(KEY_NICKNAME, "");
            currentGroupId = sharedPreferences.getInt(KEY_GROUP_ID, 1);
            currentIsAdmin = sharedPreferences.getBoolean(KEY_IS_ADMIN, false);
            currentIsModerator = sharedPreferences.getBoolean(KEY_IS_MODERATOR, false);
            isLoggedIn = true;
        }
    }

    private void createPostDetailUI() {
        // Children are stacked in the FrameLayout in this order: the header at index 0, the scroll
        // view, the bottom input bar, then the hidden composer. updateRightButton and showPostMenu
        // find the header with getChildAt(0), so it must remain the first child.
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout header = createHeader();
        rootLayout.addView(header);

        ScrollView contentScrollView = createContentScrollView();
        rootLayout.addView(contentScrollView);

        // These locals shadow the fields of the same name. The create methods assign the fields
        // themselves, so the locals and fields refer to the same views.
        LinearLayout bottomInputLayout = createBottomInputLayout();
        rootLayout.addView(bottomInputLayout);

        LinearLayout bottomCommentLayout = createBottomCommentLayout();
        rootLayout.addView(bottomCommentLayout);

        setContentView(rootLayout);
    }

    private ScrollView createContentScrollView() {
        ScrollView scrollView = new ScrollView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The 60 dp top and bottom margins keep the scrolling content clear of the 60 dp header
        // and the 60 dp bottom bar, which overlay it in the FrameLayout.
        params.topMargin = dpToPx(60);
        params.bottomMargin = dpToPx(60);
        scrollView.setLayoutParams(params);
        scrollView.setBackgroundColor(COLOR_BACKGROUND);

        // contentLayout is the single container that showLoading, showErrorContent,
        // showPostDetailContent and the comment section all rewrite. The post block and every
        // comment view are its direct children.
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        contentLayout.setBackgroundColor(COLOR_BACKGROUND);

        scrollView.addView(contentLayout);
        return scrollView;
    }

    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(Color.WHITE);
        header.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(60)
        ));
        header.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the back button and category text all the space left
        // after the right-hand container takes its width.
        leftLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        ));

        ImageView backButton = createBackButton();
        leftLayout.addView(backButton);

        categoryNameText = createCategoryNameText();
        leftLayout.addView(categoryNameText);

        header.addView(leftLayout);

        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        rightParams.gravity = Gravity.END;
        rightLayout.setLayoutParams(rightParams);
        // updateRightButton and showPostMenu use this tag to find the container again. The menu
        // button is only inserted once the post data has loaded.
        rightLayout.setTag("right_button_container");

        header.addView(rightLayout);

        return header;
    }

    private ImageView createBackButton() {
        ImageView backButton = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(24),
                dpToPx(24)
        );
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(0, 0, dpToPx(12), 0);
        backButton.setLayoutParams(params);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // getIdentifier returns 0 when the app has no drawable with that name, and a platform icon
        // is used instead.
        int backIconResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backIconResId != 0) {
            backButton.setImageResource(backIconResId);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }

        backButton.setOnClickListener(v -> finish());

        return backButton;
    }

    private TextView createCategoryNameText() {
        TextView categoryName = new TextView(this);
        categoryName.setText("加载中...");
        categoryName.setTextColor(Color.BLACK);
        categoryName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        categoryName.setTypeface(null, android.graphics.Typeface.BOLD);
        categoryName.setGravity(Gravity.CENTER_VERTICAL);
        return categoryName;
    }

    private LinearLayout createBottomInputLayout() {
        bottomInputLayout = new LinearLayout(this);
        bottomInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomInputLayout.setBackgroundColor(Color.WHITE);
        bottomInputLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(60)
        );
        params.gravity = Gravity.BOTTOM;
        bottomInputLayout.setLayoutParams(params);
        bottomInputLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout inputContainer = createInputContainer();
        bottomInputLayout.addView(inputContainer);

        LinearLayout actionContainer = createActionContainer();
        bottomInputLayout.addView(actionContainer);

        // When logged out, the avatar is hidden entirely, even though createUserAvatar has already
        // given it a default icon.
        if (!isLoggedIn) {
            bottomUserAvatar.setVisibility(View.GONE);
        }

        return bottomInputLayout;
    }

    private LinearLayout createInputContainer() {
        LinearLayout inputContainer = new LinearLayout(this);
        inputContainer.setOrientation(LinearLayout.HORIZONTAL);
        inputContainer.setBackground(createRoundedBackground(COLOR_BORDER, 22));
        inputContainer.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        inputContainer.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(44),
                1.0f
        );
        inputParams.setMargins(0, 0, dpToPx(12), 0);
        inputContainer.setLayoutParams(inputParams);

        bottomUserAvatar = createUserAvatar();
        inputContainer.addView(bottomUserAvatar);

        bottomCommentInput = createCommentInput();
        inputContainer.addView(bottomCommentInput);

        return inputContainer;
    }

    private ImageView createUserAvatar() {
        ImageView userAvatar = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(28),
                dpToPx(28)
        );
        params.setMargins(0, 0, dpToPx(8), 0);
        userAvatar.setLayoutParams(params);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(COLOR_BORDER);
        userAvatar.setBackground(circle);
        userAvatar.setClipToOutline(true);
        userAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The avatar is fetched only for a logged-in user who has a stored qq value. Otherwise a
        // platform default icon is shown.
        if (isLoggedIn && !currentQQ.isEmpty()) {
            loadQQAvatar(currentQQ, userAvatar);
        } else {
            userAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        return userAvatar;
    }

    private EditText createCommentInput() {
        EditText commentInput = new EditText(this);
        commentInput.setHint(isLoggedIn ? "写评论..." : "登录后评论");
        commentInput.setTextColor(COLOR_TEXT_PRIMARY);
        commentInput.setHintTextColor(COLOR_TEXT_TERTIARY);
        commentInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        commentInput.setBackground(null);
        commentInput.setPadding(0, 0, 0, 0);
        commentInput.setSingleLine(true);
        commentInput.setGravity(Gravity.CENTER_VERTICAL);
        commentInput.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        ));

        commentInput.setOnClickListener(v -> showCommentLayout());

        // The field is not focusable, so it never opens a keyboard itself. A tap goes to
        // showCommentLayout, which runs the login, ban and cooldown checks before revealing the
        // real editor.
        commentInput.setFocusable(false);
        commentInput.setClickable(true);

        return commentInput;
    }

    private LinearLayout createActionContainer() {
        LinearLayout actionContainer = new LinearLayout(this);
        actionContainer.setOrientation(LinearLayout.HORIZONTAL);
        actionContainer.setGravity(Gravity.CENTER_VERTICAL);
        actionContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(44)
        ));

        LinearLayout likeContainer = createLikeContainer();
        actionContainer.addView(likeContainer);

        LinearLayout commentContainer = createCommentContainer();
        actionContainer.addView(commentContainer);

        return actionContainer;
    }

    private LinearLayout createLikeContainer() {
        LinearLayout likeContainer = new LinearLayout(this);
        likeContainer.setOrientation(LinearLayout.HORIZONTAL);
        likeContainer.setGravity(Gravity.CENTER);
        likeContainer.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        likeContainer.setBackground(createRoundedBackground(COLOR_BORDER, 22));

        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(44)
        );
        likeParams.setMargins(0, 0, dpToPx(8), 0);
        likeContainer.setLayoutParams(likeParams);

        // Reads the postId field, which stays fixed for the activity's lifetime once initData has
        // run.
        likeContainer.setOnClickListener(v -> likePost(postId));

        bottomLikeButton = createActionIcon("dz1", 20);
        likeContainer.addView(bottomLikeButton);

        bottomLikeCount = createActionText("0");
        likeContainer.addView(bottomLikeCount);

        return likeContainer;
    }

    private LinearLayout createCommentContainer() {
        LinearLayout commentContainer = new LinearLayout(this);
        commentContainer.setOrientation(LinearLayout.HORIZONTAL);
        commentContainer.setGravity(Gravity.CENTER);
        commentContainer.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        commentContainer.setBackground(createRoundedBackground(COLOR_BORDER, 22));
        commentContainer.setOnClickListener(v -> showCommentLayout());
        commentContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(44)
        ));

        ImageView commentIcon = createActionIcon("pl", 20);
        commentContainer.addView(commentIcon);

        bottomCommentButton = createActionText("0");
        commentContainer.addView(bottomCommentButton);

        return commentContainer;
    }

    private ImageView createActionIcon(String iconName, int sizeDp) {
        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(sizeDp),
                dpToPx(sizeDp)
        );
        params.setMargins(0, 0, dpToPx(6), 0);
        params.gravity = Gravity.CENTER;
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // A missing drawable leaves the ImageView empty instead of failing. Its fixed size still
        // reserves the space.
        int iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        }

        return icon;
    }

    private TextView createActionText(String initialText) {
        TextView text = new TextView(this);
        text.setText(initialText);
        text.setTextColor(COLOR_TEXT_SECONDARY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setGravity(Gravity.CENTER);
        return text;
    }

    private LinearLayout createBottomCommentLayout() {
        bottomCommentLayout = new LinearLayout(this);
        bottomCommentLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomCommentLayout.setBackgroundColor(Color.WHITE);
        bottomCommentLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.BOTTOM;
        // The 60 dp bottom margin places the composer directly above the 60 dp input bar instead
        // of covering it. It starts GONE and only showCommentLayout makes it visible.
        params.setMargins(0, 0, 0, dpToPx(60));
        bottomCommentLayout.setLayoutParams(params);
        bottomCommentLayout.setVisibility(View.GONE);

        commentEditText = createCommentEditText();
        bottomCommentLayout.addView(commentEditText);

        commentSendButton = createSendButton();
        bottomCommentLayout.addView(commentSendButton);

        return bottomCommentLayout;
    }

    private EditText createCommentEditText() {
        EditText commentEditText = new EditText(this);
        commentEditText.setHint("写评论...");
        commentEditText.setTextColor(COLOR_TEXT_PRIMARY);
        commentEditText.setHintTextColor(COLOR_TEXT_TERTIARY);
        commentEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        commentEditText.setBackground(createEditTextBackground());
        commentEditText.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        commentEditText.setMinHeight(dpToPx(40));
        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        etParams.setMargins(0, 0, dpToPx(8), 0);
        commentEditText.setLayoutParams(etParams);
        commentEditText.setMaxLines(3);
        return commentEditText;
    }

    private TextView createSendButton() {
        TextView sendButton = new TextView(this);
        sendButton.setText("发送");
        sendButton.setTextColor(Color.WHITE);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sendButton.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        sendButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(60),
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        ((LinearLayout.LayoutParams) sendButton.getLayoutParams()).setMargins(0, 0, 0, 0);

        // submitComment reads commentEditText, not the placeholder field in the bottom bar.
        sendButton.setOnClickListener(v -> submitComment());
        return sendButton;
    }

    private GradientDrawable createEditTextBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(8));
        drawable.setStroke(dpToPx(1), COLOR_BORDER);
        drawable.setColor(Color.WHITE);
        return drawable;
    }

    private void loadPostDetail() {
        // Clears contentLayout first. Every reload, including those after a like, a comment or an
        // edit, therefore rebuilds the whole post and comment section from scratch.
        showLoading();

        String url = API_BASE + "?action=get_post_detail&post_id=" + postId;
        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject post = data.getJSONObject("post");
                            // currentPost must be set before showPostDetailContent runs, because
                            // that call starts loadPostComments. When the comments arrive, the
                            // delete buttons and the comment count header read currentPost.
                            currentPost = post;

                            postAuthorId = post.getInt("user_id");
                            showPostDetailContent(post);
                            updateRightButton(post);
                            updateCategoryName(post);
                            updateBottomButtons(post);
                        } else {
                            String errorMsg = response.optString("message", "未知错误");
                            // A failure whose message contains token or 登录 is treated as an
                            // expired session and opens the dialog that closes the activity. Any
                            // other message goes to the error panel, which has a retry button.
                            if (errorMsg.contains("token") || errorMsg.contains("登录")) {
                                handleTokenExpired();
                            } else {
                                showErrorContent("获取帖子详情失败: " + errorMsg);
                            }
                        }
                    } catch (JSONException e) {
                        showErrorContent("数据解析错误: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showErrorContent("网络错误: " + error));
            }
        });
    }

    private void updateRightButton(JSONObject post) {
        // Index 0 is the header because createPostDetailUI adds it first. Reordering the root
        // children would break this cast.
        LinearLayout contentLayout = (LinearLayout) rootLayout.getChildAt(0);
        LinearLayout rightButtonContainer = contentLayout.findViewWithTag("right_button_container");
        if (rightButtonContainer == null) return;

        // Clearing first stops repeated loads from stacking several menu buttons.
        rightButtonContainer.removeAllViews();

        ImageView menuButton = createIconButton("cd", 24, v -> {
            showPostMenu(post);
        });
        rightButtonContainer.addView(menuButton);
    }

    private ImageView createIconButton(String iconName, int sizeDp, View.OnClickListener listener) {
        ImageView button = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dpToPx(sizeDp),
                dpToPx(sizeDp)
        );
        params.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        int iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());
        if (iconResId != 0) {
            button.setImageResource(iconResId);
        }

        button.setOnClickListener(listener);
        return button;
    }

    private void showPostMenu(JSONObject post) {
        try {
            String[] menuItems;
            // Edit and delete appear only for the post's author or an account with the admin flag.
            // The moderator flag plays no part in choosing the items.
            boolean isOwner = isLoggedIn && post.getInt("user_id") == currentUserId;
            boolean isAdminOrOwner = isOwner || currentIsAdmin;

            if (isAdminOrOwner) {
                menuItems = new String[]{"编辑", "删除", "举报", "分享"};
            } else {
                menuItems = new String[]{"举报", "分享"};
            }

            LinearLayout popupLayout = new LinearLayout(this);
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            popupLayout.setBackgroundColor(Color.WHITE);
            popupLayout.setElevation(dpToPx(8));

            for (int i = 0; i < menuItems.length; i++) {
                TextView menuItem = createMenuItem(menuItems[i]);
                final int index = i;
                // menuPopup is assigned further down, before any item can be clicked, so this
                // listener dismisses the popup that is currently open.
                menuItem.setOnClickListener(v -> {
                    handleMenuSelection(menuItems[index], post);
                    menuPopup.dismiss();
                });
                popupLayout.addView(menuItem);

                if (i < menuItems.length - 1) {
                    View divider = new View(this);
                    divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dpToPx(1)
                    ));
                    popupLayout.addView(divider);
                }
            }

            LinearLayout contentLayout = (LinearLayout) rootLayout.getChildAt(0);
            LinearLayout rightButtonContainer = contentLayout.findViewWithTag("right_button_container");
            if (rightButtonContainer == null) return;

            // The menu button is the container's only child, added by updateRightButton.
            ImageView menuButton = (ImageView) rightButtonContainer.getChildAt(0);

            // The popup width is fixed at 140 dp and its height wraps the item rows. The last
            // argument makes the popup focusable.
            menuPopup = new PopupWindow(
                    popupLayout,
                    dpToPx(140),
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    true
            );

            menuPopup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
            menuPopup.setOutsideTouchable(true);

            // Worked example: the button is at screen x 1000 and is 66 px wide, and the popup is
            // 385 px wide (140 dp at density 2.75). Then x = 1000 + 66 − 385 = 681, and y is the
            // button's top plus its height.
            int[] location = new int[2];
            menuButton.getLocationOnScreen(location);

            // Align the popup's right edge with the menu button, just below it
            int x = location[0] + menuButton.getWidth() - menuPopup.getWidth();
            int y = location[1] + menuButton.getHeight();

            menuPopup.showAtLocation(menuButton, Gravity.NO_GRAVITY, x, y);

        } catch (Exception e) {
        }
    }

    private TextView createMenuItem(String text) {
        TextView menuItem = new TextView(this);
        menuItem.setText(text);
        menuItem.setTextColor(Color.BLACK);
        menuItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        menuItem.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        menuItem.setGravity(Gravity.CENTER_VERTICAL);
        menuItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(48)
        ));

        GradientDrawable selector = new GradientDrawable();
        selector.setColor(Color.TRANSPARENT);
        menuItem.setBackground(selector);

        return menuItem;
    }

    private void handleMenuSelection(String menuText, JSONObject post) {
        switch (menuText) {
            case "编辑":
                // The edit timestamp is set as soon as the cooldown passes, before the editor
                // opens. Cancelling the editor therefore still blocks another edit for 60 seconds.
                if (checkCooldown("edit", lastEditTime, EDIT_COOLDOWN)) {
                    lastEditTime = System.currentTimeMillis();
                    editPost(post);
                }
                break;
            case "删除":
                // Permission is checked again when the item is selected, using the same
                // owner-or-admin rule that decided whether the item was offered.
                if (isLoggedIn && (post.optInt("user_id") == currentUserId || currentIsAdmin)) {
                    deletePost(post);
                } else {
                    showCardMessage("无权删除此帖子");
                }
                break;
            case "举报":
                showCardMessage("举报功能暂未开放");
                break;
            case "分享":
                sharePost();
                break;
        }
    }

    private void updateCategoryName(JSONObject post) {
        try {
            // A missing category_name throws, and the header keeps showing its loading text.
            String categoryName = post.getString("category_name");
            if (categoryNameText != null) {
                categoryNameText.setText(categoryName);
            }
        } catch (Exception e) {
        }
    }

    private void updateBottomButtons(JSONObject post) {
        try {
            // All three keys are read before any view changes. If one is missing, the read throws
            // and both counts and the like tint stay as they were.
            int likeCount = post.getInt("like_count");
            int commentCount = post.getInt("comment_count");
            boolean isLiked = post.getBoolean("is_liked");

            if (bottomLikeCount != null) {
                bottomLikeCount.setText(String.valueOf(likeCount));
            }
            if (bottomCommentButton != null) {
                bottomCommentButton.setText(String.valueOf(commentCount));
            }

            updateLikeButtonState(isLiked);
        } catch (Exception e) {
        }
    }

    private void showPostDetailContent(JSONObject post) {
        try {
            // Wiping contentLayout here also removes the loading panel added by showLoading.
            contentLayout.removeAllViews();

            LinearLayout mainContent = new LinearLayout(this);
            mainContent.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            mainParams.setMargins(0, 0, 0, dpToPx(20));
            mainContent.setLayoutParams(mainParams);

            LinearLayout userLayout = createUserInfoLayout(post);
            mainContent.addView(userLayout);

            TextView title = createPostTitle(post);
            mainContent.addView(title);

            String content = post.getString("content");
            // parsePostContent returns the text with its markers removed, plus any reply-only text
            // found between reply markers.
            ContentParseResult parseResult = parsePostContent(content);

            if (!parseResult.plainText.isEmpty()) {
                TextView contentView = createPostContent(parseResult.plainText);
                mainContent.addView(contentView);
            }

            if (!parseResult.replyVisibleText.isEmpty()) {
                // The reply-only text is shown in full when the viewer has replied, is the author,
                // or parsing did not find the placeholder. Only when all three conditions fail is
                // the placeholder box with a reply button shown.
                boolean showReplyContent = false;

                boolean hasReplied = post.optBoolean("has_replied", false);
                boolean isOwnPost = isLoggedIn && post.getInt("user_id") == currentUserId;

                if (hasReplied || isOwnPost) {
                    showReplyContent = true;
                }

                if (!showReplyContent && !parseResult.hasReplyPermission) {
                    LinearLayout replyVisibleLayout = createReplyVisibleLayout("【此内容需要回复后才能查看】", true);
                    mainContent.addView(replyVisibleLayout);
                } else {
                    LinearLayout replyVisibleLayout = createReplyVisibleLayout(parseResult.replyVisibleText, false);
                    mainContent.addView(replyVisibleLayout);
                }
            }

            // The image strip is built only from the images_data array. If the array exists but no
            // entry has an image_url, no strip is added.
            if (post.has("images_data")) {
                JSONArray imagesData = post.getJSONArray("images_data");
                if (imagesData.length() > 0) {
                    ArrayList<String> imageUrls = extractImageUrlsFromImagesData(imagesData);
                    if (!imageUrls.isEmpty()) {
                        LinearLayout imagesLayout = createPostImagesLayout(imageUrls);
                        mainContent.addView(imagesLayout);
                    }
                }
            }

            View divider = createDivider();
            mainContent.addView(divider);

            contentLayout.addView(mainContent);
            // Comments are fetched only after the post block is in place, so their views are
            // appended below it in contentLayout.
            loadPostComments();

        } catch (Exception e) {
            // A missing required key such as content, title, user_id or created_at ends up here,
            // and the error panel replaces whatever was partly built.
            showErrorContent("帖子数据解析错误: " + e.getMessage());
        }
    }

    private ArrayList<String> extractImageUrlsFromImagesData(JSONArray imagesData) throws JSONException {
        ArrayList<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < imagesData.length(); i++) {
            JSONObject imageObj = imagesData.getJSONObject(i);
            String imageUrl = imageObj.optString("image_url", "");
            if (!imageUrl.isEmpty()) {
                // A path that does not start with http is treated as relative to the forum host;
                // this test also covers https. A value such as uploads/a.jpg gets the host prefix
                // prepended. Entries with an empty or absent image_url are skipped.
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "http://bbs.forum.example/" + imageUrl;
                }
                imageUrls.add(imageUrl);
            }
        }
        return imageUrls;
    }

    private ContentParseResult parsePostContent(String content) {
        ContentParseResult result = new ContentParseResult();

        // Null or empty content returns the defaults: empty text, no reply text, and reply
        // permission true.
        if (content == null || content.isEmpty()) {
            return result;
        }

        // Reply-only sections and inline images are wrapped in fullwidth-bracket markers
        boolean replyVisible = content.contains("【此内容需要回复后才能查看】");
        String processedContent = content;

        // When the placeholder appears, replyVisibleText becomes the placeholder. Every reply
        // marker pair, with the text between its markers, is then cut out using a non-greedy
        // DOTALL regex, so the hidden text never reaches the result.
        if (replyVisible) {
            result.hasReplyPermission = false;
            result.replyVisibleText = "【此内容需要回复后才能查看】";
            processedContent = content.replaceAll("(?s)［回复152364］.*?［回复152364］", "");
        }

        // Each reply marker pair is removed from the text. Its trimmed inner text becomes
        // replyVisibleText unless it is empty or equals the placeholder, so with several pairs the
        // last qualifying one wins. Example: Hi［回复152364］secret［回复152364］bye gives the text Hibye
        // and the reply text secret.
        String replyPattern = "［回复152364］(.*?)［回复152364］";
        Pattern pattern = Pattern.compile(replyPattern, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(processedContent);
        // The gaps between matches are copied by index rather than with appendReplacement. This
        // keeps characters such as $ and \ in the content literal.
        StringBuffer sb = new StringBuffer();
        int lastEnd = 0;

        while (matcher.find()) {
            sb.append(processedContent.substring(lastEnd, matcher.start()));
            String replyText = matcher.group(1).trim();
            if (!replyText.isEmpty() && !replyText.equals("【此内容需要回复后才能查看】")) {
                result.replyVisibleText = replyText;
            }
            lastEnd = matcher.end();
        }

        // Appends the tail after the last match, or the whole string when nothing matched.
        if (lastEnd < processedContent.length()) {
            sb.append(processedContent.substring(lastEnd));
        }

        processedContent = sb.toString();

        String imagePattern = "［图片152364］(.*?)［图片152364］";
        // The pattern is compiled without DOTALL, so an image marker pair whose URL spans a line
        // break does not match and stays in the text.
        pattern = Pattern.compile(imagePattern);
        matcher = pattern.matcher(processedContent);
        sb = new StringBuffer();
        lastEnd = 0;

        while (matcher.find()) {
            sb.append(processedContent.substring(lastEnd, matcher.start()));
            String imageUrl = matcher.group(1).trim();
            if (!imageUrl.isEmpty()) {
                // Relative image paths get the same host prefix as in
                // extractImageUrlsFromImagesData.
                if (!imageUrl.startsWith("http")) {
                    imageUrl = "http://bbs.forum.example/" + imageUrl;
                }
                result.imageUrls.add(imageUrl);
            }
            lastEnd = matcher.end();
        }

        if (lastEnd < processedContent.length()) {
            sb.append(processedContent.substring(lastEnd));
        }

        // Because of the trim, content made only of markers and whitespace gives an empty
        // plainText, and showPostDetailContent then adds no text view.
        result.plainText = sb.toString().trim();
        return result;
    }

    private TextView createPostTitle(JSONObject post) throws JSONException {
        TextView title = new TextView(this);
        title.setText(post.getString("title"));
        title.setTextColor(COLOR_TEXT_PRIMARY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        title.setLayoutParams(titleParams);
        return title;
    }

    private TextView createPostContent(String plainText) {
        TextView content = new TextView(this);
        content.setText(plainText);
        content.setTextColor(COLOR_TEXT_SECONDARY);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        content.setLineSpacing(dpToPx(4), 1);
        // Link detection must run after setText, because it rebuilds the text from whatever the
        // view currently holds.
        setupLinkDetection(content);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentParams.setMargins(0, 0, 0, dpToPx(20));
        content.setLayoutParams(contentParams);
        return content;
    }

    private LinearLayout createPostImagesLayout(ArrayList<String> imageUrls) {
        LinearLayout imagesLayout = new LinearLayout(this);
        imagesLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams imagesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        imagesParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        imagesLayout.setLayoutParams(imagesParams);

        // With a null or empty list, the returned layout is empty but still carries its 16 dp
        // margins.
        if (imageUrls != null && !imageUrls.isEmpty()) {
            HorizontalScrollView scrollView = new HorizontalScrollView(this);
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(100)
            );
            scrollView.setLayoutParams(scrollParams);
            scrollView.setHorizontalScrollBarEnabled(false);

            LinearLayout imageRow = new LinearLayout(this);
            imageRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            imageRow.setLayoutParams(rowParams);
            imageRow.setPadding(0, 0, dpToPx(8), 0);

            for (int i = 0; i < imageUrls.size(); i++) {
                String imageUrl = imageUrls.get(i);
                View imageView = createPostImageItem(imageUrl, i);
                imageRow.addView(imageView);
            }

            scrollView.addView(imageRow);
            imagesLayout.addView(scrollView);
        }
        return imagesLayout;
    }

    private View createPostImageItem(String imageUrl, int index) {
        FrameLayout imageContainer = new FrameLayout(this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                dpToPx(100),
                dpToPx(100)
        );
        // Only the first image has no left margin. This gives 8 dp gaps between the 100 dp tiles
        // without a leading gap.
        if (index == 0) {
            containerParams.setMargins(0, 0, 0, 0);
        } else {
            containerParams.setMargins(dpToPx(8), 0, 0, 0);
        }
        imageContainer.setLayoutParams(containerParams);
        imageContainer.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        imageContainer.setBackground(createRoundedBackground(Color.parseColor("#F0F0F0"), 8));

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        imageView.setLayoutParams(imageParams);
        loadPostImage(imageUrl, imageView);
        imageView.setOnClickListener(v -> {
            // The index passed is the tile's position in this strip. It is used as a fallback when
            // the URL cannot be found in the rebuilt list.
            openImageBrowser(imageUrl, index);
        });
        imageContainer.addView(imageView);
        return imageContainer;
    }

    private void openImageBrowser(String currentImageUrl, int currentPosition) {
        try {
            if (currentPost != null && currentPost.has("images_data")) {
                JSONArray imagesData = currentPost.getJSONArray("images_data");
                // The list is rebuilt from currentPost with the same extraction used for the
                // strip, so the tapped URL is normally found and the browser opens at its
                // position. If it is not found, the tile index is used instead.
                ArrayList<String> imageList = extractImageUrlsFromImagesData(imagesData);

                if (!imageList.isEmpty()) {
                    int currentIndex = imageList.indexOf(currentImageUrl);
                    if (currentIndex == -1) {
                        currentIndex = currentPosition;
                    }
                    Tupian.startImageBrowser(this, imageList, currentIndex);
                }
            }
        } catch (JSONException e) {
            showCardMessage("打开图片失败");
        }
    }

    private LinearLayout createReplyVisibleLayout(String text, boolean isHiddenContent) {
        LinearLayout replyVisibleLayout = new LinearLayout(this);
        replyVisibleLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams replyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        replyParams.setMargins(0, dpToPx(16), 0, dpToPx(16));
        replyVisibleLayout.setLayoutParams(replyParams);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Hidden mode shows the placeholder text plus a button that opens the composer through
        // showCommentLayout, with all of that method's checks. Visible mode shows the reply text
        // with clickable links.
        if (isHiddenContent) {
            contentLayout.setBackground(createRoundedBackground(Color.parseColor("#FFF5F5F5"), 8));
            contentLayout.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

            TextView replyText = new TextView(this);
            replyText.setText(text);
            replyText.setTextColor(COLOR_TEXT_SECONDARY);
            replyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            replyText.setLineSpacing(dpToPx(4), 1);
            replyText.setGravity(Gravity.CENTER);

            replyText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            contentLayout.addView(replyText);

            TextView replyButton = new TextView(this);
            replyButton.setText("立即回复查看");
            replyButton.setTextColor(Color.WHITE);
            replyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            replyButton.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
            replyButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
            replyButton.setGravity(Gravity.CENTER);

            replyButton.setOnClickListener(v -> {
                showCommentLayout();
            });

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            buttonParams.setMargins(0, dpToPx(12), 0, 0);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            replyButton.setLayoutParams(buttonParams);

            contentLayout.addView(replyButton);

        } else {
            contentLayout.setBackground(createRoundedBackground(Color.parseColor("#FFF9F9F9"), 8));
            contentLayout.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

            TextView replyDetailText = new TextView(this);
            replyDetailText.setText(text);
            replyDetailText.setTextColor(COLOR_TEXT_SECONDARY);
            replyDetailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            replyDetailText.setLineSpacing(dpToPx(4), 1);
            setupLinkDetection(replyDetailText);

            replyDetailText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            contentLayout.addView(replyDetailText);
        }

        replyVisibleLayout.addView(contentLayout);
        return replyVisibleLayout;
    }

    private View createDivider() {
        View divider = new View(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        );
        dividerParams.setMargins(0, dpToPx(20), 0, dpToPx(20));
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(COLOR_BORDER);
        return divider;
    }

    private LinearLayout createUserInfoLayout(JSONObject post) throws JSONException {
        LinearLayout userLayout = new LinearLayout(this);
        userLayout.setOrientation(LinearLayout.HORIZONTAL);
        userLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        userLayout.setGravity(Gravity.CENTER_VERTICAL);

        String qq = post.optString("qq", "");
        // Without a qq value no avatar is created, and the name block starts at the left edge.
        if (!qq.isEmpty()) {
            // createAvatar receives a size that is already in pixels and uses it as-is. The layout
            // params are replaced right after with the 48 dp square and a right margin.
            ImageView userAvatar = createAvatar(qq, dpToPx(48));
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dpToPx(48),
                    dpToPx(48)
            );
            avatarParams.setMargins(0, 0, dpToPx(12), 0);
            userAvatar.setLayoutParams(avatarParams);

            int postUserId = post.getInt("user_id");
            userAvatar.setOnClickListener(v -> {
                // Tapping your own avatar opens Yxmlogo.startUserManagement; tapping anyone else's
                // opens Tazy.startUserProfile with that user's id. Names and comment avatars
                // repeat the same rule.
                if (postUserId == currentUserId) {
                    Yxmlogo.startUserManagement(this);
                } else {
                    Tazy.startUserProfile(this, postUserId);
                }
            });

            userLayout.addView(userAvatar);
        }

        LinearLayout userTextLayout = createUserTextLayout(post);
        userLayout.addView(userTextLayout);

        return userLayout;
    }

    private ImageView createAvatar(String qq, int sizeDp) {
        ImageView avatar = new ImageView(this);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(sizeDp, sizeDp));

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(COLOR_BORDER);
        avatar.setBackground(circle);
        // setClipToOutline clips the image to the outline of the oval background, so square avatar
        // bitmaps appear round.
        avatar.setClipToOutline(true);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);

        loadQQAvatar(qq, avatar);
        return avatar;
    }

    private LinearLayout createUserTextLayout(JSONObject post) throws JSONException {
        LinearLayout userTextLayout = new LinearLayout(this);
        userTextLayout.setOrientation(LinearLayout.VERTICAL);
        userTextLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        LinearLayout topLayout = createUserTopLayout(post);
        userTextLayout.addView(topLayout);

        TextView postTime = createPostTime(post);
        userTextLayout.addView(postTime);

        return userTextLayout;
    }

    private LinearLayout createUserTopLayout(JSONObject post) throws JSONException {
        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setGravity(Gravity.CENTER_VERTICAL);
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView postUsername = createUserName(post);
        topLayout.addView(postUsername);

        String groupName = post.optString("group_name", "");
        if (!groupName.isEmpty()) {
            TextView groupTag = createGroupTag(groupName);
            topLayout.addView(groupTag);
        }

        // Only is_top equal to 2 adds the site-wide pin tag. Any other value, such as 1, shows no
        // tag here.
        int isTop = post.optInt("is_top", 0);
        boolean isQuality = post.optBoolean("is_quality", false);

        if (isTop == 2) {
            TextView topTag = createTextTag("全站置顶", Color.parseColor("#FF5722"));
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            topParams.setMargins(dpToPx(6), 0, 0, 0);
            topTag.setLayoutParams(topParams);
            topLayout.addView(topTag);
        }

        if (isQuality) {
            TextView qualityTag = createTextTag("优质", Color.parseColor("#FFC107"));
            LinearLayout.LayoutParams qualityParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            qualityParams.setMargins(dpToPx(6), 0, 0, 0);
            qualityTag.setLayoutParams(qualityParams);
            topLayout.addView(qualityTag);
        }

        return topLayout;
    }

    private TextView createTextTag(String text, int color) {
        TextView tagView = new TextView(this);
        tagView.setText(text);
        tagView.setTextColor(Color.WHITE);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tagView.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        tagView.setBackground(createRoundedBackground(color, 6));
        tagView.setTypeface(null, android.graphics.Typeface.BOLD);
        tagView.setMaxLines(1);
        return tagView;
    }

    private TextView createUserName(JSONObject post) throws JSONException {
        TextView username = new TextView(this);
        String nickname = post.optString("nickname", "");
        // An empty or absent nickname falls back to username. username is required, and the read
        // throws if it is missing.
        username.setText(nickname.isEmpty() ? post.getString("username") : nickname);
        username.setTextColor(COLOR_TEXT_PRIMARY);
        username.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        username.setTypeface(null, android.graphics.Typeface.BOLD);
        username.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        int userId = post.getInt("user_id");
        username.setOnClickListener(v -> {
            if (userId == currentUserId) {
                Yxmlogo.startUserManagement(this);
            } else {
                Tazy.startUserProfile(this, userId);
            }
        });
        username.setClickable(true);

        return username;
    }

    private TextView createGroupTag(String groupName) {
        TextView groupTag = new TextView(this);
        groupTag.setText(groupName);
        groupTag.setTextColor(Color.WHITE);
        groupTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        groupTag.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        groupTag.setBackground(createRoundedBackground(getGroupColor(groupName), 6));
        groupTag.setMaxLines(1);
        groupTag.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        groupParams.setMargins(dpToPx(6), 0, 0, 0);
        groupTag.setLayoutParams(groupParams);

        return groupTag;
    }

    private TextView createPostTime(JSONObject post) throws JSONException {
        TextView postTime = new TextView(this);
        postTime.setText(formatTime(post.getString("created_at")));
        postTime.setTextColor(COLOR_TEXT_TERTIARY);
        postTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return postTime;
    }

    private void loadPostComments() {
        // All comments are requested at once with limit 1000, and only page 1 is ever requested.
        String url = API_BASE + "?action=get_post_comments&post_id=" + postId + "&limit=1000&page=1";

        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray comments = data.getJSONArray("comments");

                            // Ordering is done on the client. With desc the server array is
                            // reversed, so [A, B, C] is shown as C, B, A; with asc it is kept as
                            // received.
                            JSONArray sortedComments = comments;
                            if (currentCommentOrder.equals("desc")) {
                                sortedComments = reverseArray(comments);
                            }

                            showCommentsSection(sortedComments);
                        } else {
                            String errorMsg = response.optString("message", "加载评论失败");
                            // A comment failure only shows a card message. The post block already
                            // on screen is left as it is.
                            showCardMessage(errorMsg);
                        }
                    } catch (JSONException e) {
                        showCardMessage("评论数据解析错误");
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showCardMessage("加载评论失败: " + error));
            }
        });
    }

    private JSONArray reverseArray(JSONArray array) throws JSONException {
        JSONArray reversed = new JSONArray();
        // Builds a new array instead of reordering in place, so the array that was passed in is
        // left untouched.
        for (int i = array.length() - 1; i >= 0; i--) {
            reversed.put(array.get(i));
        }
        return reversed;
    }

    private void showCommentsSection(JSONArray comments) throws JSONException {
        // Existing comment views are removed first. A reload or a sort change then replaces the
        // section instead of appending a second copy below the post.
        removeOldComments();

        if (comments.length() > 0) {
            // The header count comes from the post's comment_count, not from the array length, so
            // it reflects the last post load.
            int totalComments = getTotalCommentCount();
            LinearLayout commentsHeader = createCommentsHeader(totalComments);
            contentLayout.addView(commentsHeader);
        }

        if (comments.length() == 0) {
            TextView noComments = createNoCommentsText();
            contentLayout.addView(noComments);
        } else {
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                LinearLayout commentLayout = createCommentLayout(comment, i);
                contentLayout.addView(commentLayout);

                // Dividers go only between comments, so n comments get n−1 dividers. Each divider
                // is tagged with its index so that removeOldComments can find it.
                if (i < comments.length() - 1) {
                    View divider = createCommentDivider(i);
                    contentLayout.addView(divider);
                }
            }
        }
    }

    private int getTotalCommentCount() {
        try {
            if (currentPost != null) {
                // Returns 0 when the post is not loaded or has no comment_count.
                return currentPost.getInt("comment_count");
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    private LinearLayout createCommentsHeader(int totalComments) {
        LinearLayout commentsHeader = new LinearLayout(this);
        commentsHeader.setOrientation(LinearLayout.HORIZONTAL);
        commentsHeader.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        headerParams.setMargins(0, 0, 0, dpToPx(16));
        commentsHeader.setLayoutParams(headerParams);
        // removeOldComments matches on this tag and on the tags of comment layouts, dividers and
        // the empty text. Changing any of these tags requires changing that method too.
        commentsHeader.setTag("comments_header");

        TextView commentsTitle = new TextView(this);
        commentsTitle.setText("评论 (" + totalComments + ")");
        commentsTitle.setTextColor(COLOR_TEXT_PRIMARY);
        commentsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        commentsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        commentsTitle.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        commentsHeader.addView(commentsTitle);

        LinearLayout sortLayout = new LinearLayout(this);
        sortLayout.setOrientation(LinearLayout.HORIZONTAL);
        sortLayout.setGravity(Gravity.CENTER_VERTICAL);
        sortLayout.setBackground(createRoundedBackground(COLOR_BORDER, 16));
        sortLayout.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        sortLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        sortLayout.setOnClickListener(v -> toggleCommentSort());

        // The field points at the icon in the most recently built header. toggleCommentSort
        // updates this icon before the reload replaces the header.
        commentSortButton = new ImageView(this);
        LinearLayout.LayoutParams sortButtonParams = new LinearLayout.LayoutParams(
                dpToPx(16),
                dpToPx(16)
        );
        sortButtonParams.setMargins(0, 0, dpToPx(4), 0);
        commentSortButton.setLayoutParams(sortButtonParams);
        commentSortButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        updateSortButtonIcon();
        sortLayout.addView(commentSortButton);

        TextView sortText = new TextView(this);
        sortText.setText(currentCommentOrder.equals("desc") ? "最新在前" : "最早在前");
        sortText.setTextColor(COLOR_TEXT_SECONDARY);
        sortText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sortLayout.addView(sortText);

        commentsHeader.addView(sortLayout);
        return commentsHeader;
    }

    private TextView createNoCommentsText() {
        TextView noComments = new TextView(this);
        noComments.setText("暂无评论");
        noComments.setTextColor(COLOR_TEXT_TERTIARY);
        noComments.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        noComments.setGravity(Gravity.CENTER);
        noComments.setPadding(0, dpToPx(20), 0, dpToPx(20));
        noComments.setTag("no_comments_text");
        return noComments;
    }

    private LinearLayout createCommentLayout(JSONObject comment, int index) {
        LinearLayout commentLayout = new LinearLayout(this);
        commentLayout.setOrientation(LinearLayout.VERTICAL);
        commentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        commentLayout.setTag("comment_layout_" + index);

        // A missing key in the comment throws out of this block, and the partly built layout is
        // kept, for example with a top bar but no text.
        try {
            LinearLayout topBar = createCommentTopBar(comment);
            commentLayout.addView(topBar);

            TextView commentText = createCommentText(comment);
            commentLayout.addView(commentText);
        } catch (JSONException e) {
        }

        return commentLayout;
    }

    private LinearLayout createCommentTopBar(JSONObject comment) throws JSONException {
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        String qq = comment.optString("qq", "");
        if (!qq.isEmpty()) {
            ImageView commentAvatar = createAvatar(qq, dpToPx(36));
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    dpToPx(36),
                    dpToPx(36)
            );
            avatarParams.setMargins(0, 0, dpToPx(8), 0);
            commentAvatar.setLayoutParams(avatarParams);

            int commentUserId = comment.getInt("user_id");
            commentAvatar.setOnClickListener(v -> {
                if (commentUserId == currentUserId) {
                    Yxmlogo.startUserManagement(this);
                } else {
                    Tazy.startUserProfile(this, commentUserId);
                }
            });

            topBar.addView(commentAvatar);
        }

        LinearLayout commentUserInfo = createCommentUserInfo(comment);
        topBar.addView(commentUserInfo);

        // currentPost must already be loaded here. The button is added only when
        // createCommentDeleteButton returns non-null.
        ImageView deleteButton = createCommentDeleteButton(comment, currentPost);
        if (deleteButton != null) {
            topBar.addView(deleteButton);
        }

        return topBar;
    }

    private ImageView createCommentDeleteButton(JSONObject comment, JSONObject post) {
        try {
            int commentId = comment.getInt("id");
            int commentUserId = comment.getInt("user_id");
            int postAuthorId = post.getInt("user_id");

            // Deleting is offered only while logged in, and only to the comment's author, the
            // post's author or an admin. A missing id or user_id on either object returns null,
            // and no button is shown.
            boolean canDelete = isLoggedIn && (
                    commentUserId == currentUserId ||
                            postAuthorId == currentUserId ||
                            currentIsAdmin
            );

            if (canDelete) {
                ImageView deleteButton = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        dpToPx(20),
                        dpToPx(20)
                );
                deleteButton.setLayoutParams(params);
                deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                int deleteIconResId = getResources().getIdentifier("sc", "drawable", getPackageName());
                deleteButton.setImageResource(deleteIconResId);

                deleteButton.setOnClickListener(v -> {
                    showCommentActionDialog(commentId);
                });

                return deleteButton;
            }
        } catch (JSONException e) {
        }
        return null;
    }

    private LinearLayout createCommentUserInfo(JSONObject comment) throws JSONException {
        LinearLayout commentUserInfo = new LinearLayout(this);
        commentUserInfo.setOrientation(LinearLayout.VERTICAL);
        commentUserInfo.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        LinearLayout userTopLayout = createCommentUserTopLayout(comment);
        commentUserInfo.addView(userTopLayout);

        TextView commentTime = createCommentTime(comment);
        commentUserInfo.addView(commentTime);

        return commentUserInfo;
    }

    private LinearLayout createCommentUserTopLayout(JSONObject comment) throws JSONException {
        LinearLayout userTopLayout = new LinearLayout(this);
        userTopLayout.setOrientation(LinearLayout.HORIZONTAL);
        userTopLayout.setGravity(Gravity.CENTER_VERTICAL);
        userTopLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView commentUsername = createCommentUserName(comment);
        userTopLayout.addView(commentUsername);

        String groupName = comment.optString("group_name", "");
        if (!groupName.isEmpty()) {
            TextView groupTag = createGroupTag(groupName);
            userTopLayout.addView(groupTag);
        }

        return userTopLayout;
    }

    private TextView createCommentUserName(JSONObject comment) throws JSONException {
        TextView commentUsername = new TextView(this);
        String nickname = comment.optString("nickname", "");
        commentUsername.setText(nickname.isEmpty() ? comment.getString("username") : nickname);
        commentUsername.setTextColor(COLOR_TEXT_PRIMARY);
        commentUsername.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        commentUsername.setTypeface(null, android.graphics.Typeface.BOLD);
        commentUsername.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        int commentUserId = comment.getInt("user_id");
        commentUsername.setOnClickListener(v -> {
            if (commentUserId == currentUserId) {
                Yxmlogo.startUserManagement(this);
            } else {
                Tazy.startUserProfile(this, commentUserId);
            }
        });
        commentUsername.setClickable(true);

        return commentUsername;
    }

    private TextView createCommentTime(JSONObject comment) throws JSONException {
        TextView commentTime = new TextView(this);
        commentTime.setText(formatTime(comment.getString("created_at")));
        commentTime.setTextColor(COLOR_TEXT_TERTIARY);
        commentTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return commentTime;
    }

    private void showCommentActionDialog(int commentId) {
        // Deletion waits for confirmation; the cancel button dismisses the dialog and does nothing
        // else.
        new AlertDialog.Builder(this)
                .setTitle("删除评论")
                .setMessage("确定要删除这条评论吗？")
                .setPositiveButton("删除", (dialog, which) -> {
                    deleteComment(commentId);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private TextView createCommentText(JSONObject comment) throws JSONException {
        TextView commentText = new TextView(this);
        commentText.setText(comment.getString("content"));
        commentText.setTextColor(COLOR_COMMENT_TEXT);
        commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        commentText.setLineSpacing(dpToPx(4), 1);
        setupLinkDetection(commentText);
        LinearLayout.LayoutParams commentTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The 44 dp left margin equals the 36 dp avatar plus its 8 dp gap, so the text lines up
        // under the name.
        commentTextParams.setMargins(dpToPx(44), dpToPx(8), 0, 0);
        commentText.setLayoutParams(commentTextParams);
        return commentText;
    }

    private View createCommentDivider(int index) {
        View divider = new View(this);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        );
        dividerParams.setMargins(0, dpToPx(12), 0, dpToPx(12));
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(COLOR_BORDER);
        divider.setTag("comment_divider_" + index);
        return divider;
    }

    private void showCommentLayout() {
        // The checks run in this order: the 500 ms tap debounce, the login flag, a network ban
        // check, then the comment cooldown. The cooldown is only read here; lastCommentTime is set
        // when a comment is actually sent.
        if (!checkClickCooldown()) {
            return;
        }

        if (!isLoggedIn) {
            showCardMessage("请先登录");
            return;
        }

        checkUserBanStatus(new BanCheckCallback() {
            @Override
            public void onNotBanned() {
                runOnUiThread(() -> {
                    if (checkCooldown("comment", lastCommentTime, COMMENT_COOLDOWN)) {
                        bottomCommentLayout.setVisibility(View.VISIBLE);
                        commentEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Focus is requested first so that the keyboard attaches to
                        // commentEditText. SHOW_IMPLICIT marks this as an implicit request.
                        imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }

            @Override
            public void onBanned(String errorMessage) {
                runOnUiThread(() -> showCardMessage(errorMessage));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showCardMessage("检查用户状态失败"));
            }
        });
    }

    private void hideCommentLayout() {
        bottomCommentLayout.setVisibility(View.GONE);
        // Clearing the text means any unsent draft is lost, including when onPause hides the
        // composer.
        commentEditText.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
    }

    private void toggleCommentSort() {
        // Passes the tap debounce and the 5 s sort cooldown, then switches between desc and asc
        // and fetches all comments again.
        if (!checkClickCooldown()) return;

        if (checkCooldown("sort", lastSortTime, SORT_COOLDOWN)) {
            lastSortTime = System.currentTimeMillis();
            currentCommentOrder = currentCommentOrder.equals("desc") ? "asc" : "desc";
            updateSortButtonIcon();
            loadPostComments();
        }
    }

    private boolean checkClickCooldown() {
        long currentTime = System.currentTimeMillis();
        // A tap within 500 ms of the last accepted one returns false without moving lastClickTime.
        // A rapid burst is therefore measured from its first accepted tap.
        if (currentTime - lastClickTime < 500) {
            return false;
        }
        lastClickTime = currentTime;
        return true;
    }

    private boolean checkCooldown(String action, long lastTime, long cooldown) {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastTime;

        if (timeDiff < cooldown) {
            // Integer division truncates. With a 10000 ms cooldown and 3500 ms elapsed, 6500 /
            // 1000 gives 6, so the message asks the user to wait 6 seconds. This method never
            // writes the timestamp; callers set it themselves.
            long remainingTime = (cooldown - timeDiff) / 1000;
            String actionName = getActionName(action);
            showCardMessage("请等待" + remainingTime + "秒后再" + actionName);
            return false;
        }
        return true;
    }

    private String getActionName(String action) {
        // Unknown keys get the generic word, so the cooldown message still reads as a sentence.
        switch (action) {
            case "like": return "点赞";
            case "comment": return "评论";
            case "sort": return "切换排序";
            case "edit": return "编辑";
            default: return "操作";
        }
    }

    private boolean checkLogin() {
        // Requires both the login flag and a non-empty token, and shows the login prompt
        // otherwise.
        if (!isLoggedIn || currentToken.isEmpty()) {
            showCardMessage("请先登录");
            return false;
        }
        return true;
    }

    private void updateSortButtonIcon() {
        if (commentSortButton != null) {
            boolean isDesc = currentCommentOrder.equals("desc");
            if (isDesc) {
                // The icon follows currentCommentOrder. The header's text label is only set when a
                // header is built.
                int iconResId = getResources().getIdentifier("px", "drawable", getPackageName());
                commentSortButton.setImageResource(iconResId);
            } else {
                int iconResId = getResources().getIdentifier("px1", "drawable", getPackageName());
                commentSortButton.setImageResource(iconResId);
            }
        }
    }

    private void updateLikeButtonState(boolean isLiked) {
        if (bottomLikeButton != null) {
            if (isLiked) {
                // SRC_IN keeps the icon's shape and paints it in the like colour. Clearing the
                // filter restores the drawable's own colours.
                PorterDuffColorFilter filter = new PorterDuffColorFilter(
                        COLOR_LIKE,
                        PorterDuff.Mode.SRC_IN
                );
                bottomLikeButton.setColorFilter(filter);
            } else {
                bottomLikeButton.clearColorFilter();
            }
        }
    }

    // Removes the comment section views (by tag) while keeping the post content
    private void removeOldComments() {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View child = contentLayout.getChildAt(i);
            if (child.getTag() != null) {
                String tag = child.getTag().toString();
                if (tag.equals("comments_header") ||
                        tag.startsWith("comment_layout_") ||
                        tag.startsWith("comment_divider_") ||
                        tag.equals("no_comments_text")) {
                    contentLayout.removeView(child);
                    // Removing a child shifts the following children down one place, so i is
                    // decremented to examine the same index again.
                    i--;
                }
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                // Untagged TextViews whose text is the empty-list message are also removed,
                // matched by their content rather than by a tag.
                if ("暂无评论".equals(textView.getText().toString())) {
                    contentLayout.removeView(child);
                    i--;
                }
            }
        }
    }

    private void editPost(JSONObject post) {
        try {
            Intent intent = new Intent(this, Bianji.class);
            intent.putExtra("post_id", post.getInt("id"));
            intent.putExtra("title", post.getString("title"));
            // The raw content is passed to the editor, still containing any reply and image
            // markers, rather than the parsed text.
            intent.putExtra("content", post.getString("content"));
            intent.putExtra("category_id", post.getInt("category_id"));
            intent.putExtra("category_name", post.getString("category_name"));

            // Image paths are passed exactly as stored, without the host prefix that is added for
            // display.
            ArrayList<String> imageUrls = new ArrayList<>();
            if (post.has("images_data")) {
                JSONArray imagesData = post.getJSONArray("images_data");
                for (int i = 0; i < imagesData.length(); i++) {
                    JSONObject imageObj = imagesData.getJSONObject(i);
                    String imageUrl = imageObj.optString("image_url", "");
                    if (!imageUrl.isEmpty()) {
                        imageUrls.add(imageUrl);
                    }
                }
            }
            intent.putStringArrayListExtra("image_urls", imageUrls);

            // Request code 1001 is the one onActivityResult checks before reloading the post after
            // a successful edit.
            startActivityForResult(intent, 1001);

        } catch (JSONException e) {
            showCardMessage("编辑帖子失败");
        }
    }

    private void deleteComment(int commentId) {
        String url = API_BASE + "?action=delete_comment&comment_id=" + commentId;

        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        if (response.getBoolean("success")) {
                            showCardMessage("评论删除成功");
                            // On success both loads are started. The comment reload refreshes the
                            // list, and the detail reload refreshes the post, its counts and,
                            // through showPostDetailContent, the comment list.
                            loadPostComments();
                            loadPostDetail();
                        } else {
                            String errorMsg = response.optString("message", "删除失败");
                            showCardMessage(errorMsg);
                        }
                    } catch (JSONException e) {
                        showCardMessage("删除失败");
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showCardMessage("删除失败: " + error));
            }
        });
    }

    private void deletePost(JSONObject post) {
        try {
            // The id is read from the post object; this local shadows the postId field.
            int postId = post.getInt("id");

            new AlertDialog.Builder(this)
                    .setTitle("删除帖子")
                    .setMessage("确定要删除这个帖子吗？此操作不可恢复。")
                    .setPositiveButton("删除", (dialog, which) -> {
                        performDeletePost(postId);
                    })
                    .setNegativeButton("取消", null)
                    .show();

        } catch (JSONException e) {
            showCardMessage("删除失败");
        }
    }

    private void performDeletePost(int postId) {
        String url = API_BASE + "?action=delete_post&post_id=" + postId;

        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        if (response.getBoolean("success")) {
                            showCardMessage("帖子删除成功");
                            // On success the activity closes. No result code is set before
                            // finishing.
                            finish();
                        } else {
                            String errorMsg = response.optString("message", "删除失败");
                            showCardMessage(errorMsg);
                        }
                    } catch (JSONException e) {
                        showCardMessage("删除失败");
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showCardMessage("删除失败: " + error));
            }
        });
    }

    private void sharePost() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The shared text is fixed and does not include this post's id or title. It is copied to
        // the clipboard and also offered through a send chooser.
        String shareText = "示例社区，游戏玩家的圣地，免费文件聚集地https://www.forum.example";
        ClipData clip = ClipData.newPlainText("分享内容", shareText);
        clipboard.setPrimaryClip(clip);
        showCardMessage("分享内容已复制到剪贴板");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, "分享帖子"));
    }

    private void loadPostImage(String imageUrl, ImageView imageView) {
        // Without a cache instance the image is fetched directly. Both cache callback paths post
        // back to the UI thread before touching the view.
        if (imageCache == null) {
            loadImageDirectly(imageUrl, imageView);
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
                    // On failure the app's tupiansc drawable is shown when it exists, otherwise a
                    // platform gallery icon.
                    int defaultImageId = getResources().getIdentifier("tupiansc", "drawable", getPackageName());
                    if (defaultImageId != 0) {
                        imageView.setImageResource(defaultImageId);
                    } else {
                        imageView.setImageResource(android.R.drawable.ic_menu_gallery);
                    }
                });
            }
        });
    }

    private void setupLinkDetection(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        String text = textView.getText().toString();
        SpannableString spannableString = new SpannableString(text);

        // The pattern matches http or https, then a host made of ASCII letters, digits, dots and
        // hyphens that ends in a dot and at least two letters, then an optional path up to the
        // next whitespace. Within a path, trailing punctuation such as a full stop is included in
        // the link.
        String urlPattern = "(https?://[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}(?:/[^\\s]*)?)";
        Pattern pattern = Pattern.compile(urlPattern);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            String url = matcher.group();
            // A match whose host fails isValidDomain stays plain text, so only hosts with a listed
            // suffix become links.
            if (isValidDomain(url)) {
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openUrl(url);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(COLOR_LINK);
                        // Links take the link colour and are drawn without an underline.
                        ds.setUnderlineText(false);
                    }
                }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Setting the spannable as the text is what activates the spans. The LinkMovementMethod
        // set above routes taps to their onClick.
        textView.setText(spannableString);
    }

    private boolean isValidDomain(String url) {
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            if (host == null) return false;

            String[] domainSuffixes = {
                    "com", "cn", "net", "org", "edu", "gov", "mil", "io", "co", "me",
                    "info", "biz", "name", "mobi", "cc", "tv", "pro", "travel", "asia",
                    "app", "dev", "xyz", "top", "wang", "vip", "shop", "site", "club",
                    "fun", "online", "tech", "store", "work", "ltd", "link", "ink",
                    "space", "news", "pub", "blog", "live", "wiki", "design", "art",
                    "love", "center", "group", "plus", "social", "studio", "email",
                    "cloud", "world", "today", "city", "company"
            };

            for (String suffix : domainSuffixes) {
                // The host must end with a dot followed by a listed suffix. A host ending in .com
                // passes, while a bare suffix with no dot or an unlisted ending fails. A malformed
                // URL throws, is caught, and returns false.
                if (host.endsWith("." + suffix)) return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void openUrl(String url) {
        try {
            // Any exception from Liulan.startBrowser becomes a card message instead of a crash.
            Liulan.startBrowser(this, url);
        } catch (Exception e) {
            showCardMessage("无法打开链接");
        }
    }

    private void handleTokenExpired() {
        // Both buttons close the activity, but only the re-login choice also wipes the stored
        // login record. The dialog is shown on the UI thread even when this is called from a
        // background callback.
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle("登录过期")
                    .setMessage("您的登录已过期，请重新登录")
                    .setPositiveButton("重新登录", (dialog, which) -> {
                        clearLoginState();
                        finish();
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        finish();
                    })
                    .show();
        });
    }

    private void clearLoginState() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_NICKNAME);
        editor.remove(KEY_QQ);
        editor.remove(KEY_GROUP_ID);
        editor.remove(KEY_IS_ADMIN);
        editor.remove(KEY_IS_MODERATOR);
        editor.remove(KEY_TOKEN);
        // apply writes the removals asynchronously. The in-memory fields below are reset at once,
        // so later requests from this activity go out without a token.
        editor.apply();

        isLoggedIn = false;
        currentToken = "";
        currentUserId = 0;
        currentUsername = "";
        currentNickname = "";
        currentQQ = "";
        currentGroupId = 1;
        currentIsAdmin = false;
        currentIsModerator = false;
    }

    private void checkUserBanStatus(BanCheckCallback callback) {
        // When logged out, the result is reported through onError straight away, without sending a
        // request.
        if (!isLoggedIn) {
            callback.onError("用户未登录");
            return;
        }

        String url = API_BASE + "?action=check_ban_status";

        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only a success response with a data.is_banned boolean decides the outcome. A
                    // missing field or success false goes to onError, and the caller then shows a
                    // generic failure message.
                    if (response.getBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");
                        boolean isBanned = data.getBoolean("is_banned");
                        if (isBanned) {
                            String banMessage = data.optString("ban_message", "该用户已被封禁");
                            callback.onBanned(banMessage);
                        } else {
                            callback.onNotBanned();
                        }
                    } else {
                        callback.onError("检查封禁状态失败");
                    }
                } catch (JSONException e) {
                    callback.onError("数据解析错误");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError("网络错误: " + error);
            }
        });
    }

    private void sendGetRequest(String urlString, NetworkCallback callback) {
        // Each request runs on its own new thread. Every callback is posted to the UI thread, so
        // handlers may touch views directly.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                // The bearer token is added only while logged in, so logged-out requests go
                // without an Authorization header.
                if (isLoggedIn && !currentToken.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + currentToken);
                }

                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "Android-App");

                int responseCode = connection.getResponseCode();
                // Only HTTP 200 counts as a reply. Any other status, including other 2xx codes,
                // becomes onError with the numeric code, and the body is not read.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8")
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so the JSON is parsed from the lines joined
                    // with no separator; JSON's whitespace rules allow this.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String jsonString = response.toString().trim();
                    // A body that is not a JSON object throws here and is reported through the
                    // catch below as a network error.
                    JSONObject jsonResponse = new JSONObject(jsonString);

                    runOnUiThread(() -> callback.onSuccess(jsonResponse));
                } else {
                    runOnUiThread(() -> callback.onError("HTTP错误: " + responseCode));
                }

            } catch (Exception e) {
                runOnUiThread(() -> callback.onError("网络错误: " + e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void sendPostRequest(String urlString, JSONObject jsonBody, NetworkCallback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                if (isLoggedIn && !currentToken.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + currentToken);
                }

                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "Android-App");

                String jsonString = jsonBody.toString();
                // The body is written as UTF-8 bytes. The getResponseCode call that follows
                // completes the exchange and reads the status.
                connection.getOutputStream().write(jsonString.getBytes("UTF-8"));

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8")
                    );
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String jsonResponse = response.toString().trim();
                    JSONObject jsonResponseObj = new JSONObject(jsonResponse);

                    runOnUiThread(() -> callback.onSuccess(jsonResponseObj));
                } else {
                    runOnUiThread(() -> callback.onError("HTTP错误: " + responseCode));
                }
            } catch (Exception e) {
                runOnUiThread(() -> callback.onError("网络错误: " + e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    private void loadQQAvatar(String qq, ImageView imageView) {
        // The avatar URL is built from the qq value with a size parameter of 100.
        String avatarUrl = "https://q1.qlogo.cn/g?b=qq&nk=" + qq + "&s=100";

        if (imageCache == null) {
            loadImageDirectly(avatarUrl, imageView);
            return;
        }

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
                runOnUiThread(() -> {
                    // On failure the platform default icon is shown.
                    imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                });
            }
        });
    }

    private void loadImageDirectly(String imageUrl, ImageView imageView) {
        new Thread(() -> {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoInput(true);
                    // Uses the same 15 s connect and read timeouts as the API helpers.
                    connection.connect();

                    // A non-200 status leaves the view unchanged; only an exception switches it to
                    // the fallback image.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        Bitmap bitmap;
                        try {
                            // BitmapFactory.decodeStream returns null for data it cannot decode,
                            // and that null is then set on the view.
                            bitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }

                        runOnUiThread(() -> {
                            if (imageView != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (imageView != null) {
                        // The fallback is the app's logo drawable if it exists, otherwise a
                        // platform icon.
                        int logoResId = getResources().getIdentifier("logo", "drawable", getPackageName());
                        if (logoResId != 0) {
                            imageView.setImageResource(logoResId);
                        } else {
                            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
                        }
                    }
                });
            }
        }).start();
    }

    private void showCardMessage(String message) {
        runOnUiThread(() -> {
            // The UI may not exist yet (e.g. invalid post id in onCreate)
            if (rootLayout == null) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return;
            }

            // Each call adds a new card as the last child of rootLayout, so it is drawn above the
            // content and both bars. Several calls in quick succession stack at the same spot.
            LinearLayout cardView = new LinearLayout(this);
            cardView.setOrientation(LinearLayout.HORIZONTAL);
            cardView.setBackground(createRoundedBackground(Color.parseColor("#333333"), 12));
            cardView.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
            cardView.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            cardParams.bottomMargin = dpToPx(100);
            cardView.setLayoutParams(cardParams);

            TextView messageView = new TextView(this);
            messageView.setText(message);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            messageView.setGravity(Gravity.CENTER);
            messageView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            cardView.addView(messageView);
            rootLayout.addView(cardView);

            // The card removes itself after 3000 ms. The parent check skips the removal if the
            // card was already detached.
            cardView.postDelayed(() -> {
                if (cardView.getParent() != null) {
                    ((ViewGroup) cardView.getParent()).removeView(cardView);
                }
            }, 3000);
        });
    }

    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The radius is given in dp and converted here, so callers pass dp values.
        drawable.setCornerRadius(dpToPx(radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    private int dpToPx(int dp) {
        // The cast truncates. At density 2.75, 60 dp becomes 165 px, and 1 dp becomes 2 px rather
        // than 2.75.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Result of checkUserBanStatus. Each check calls exactly one of these methods.
     */
    private interface BanCheckCallback {
        void onNotBanned();
        void onBanned(String errorMessage);
        void onError(String error);
    }

    private void showLoading() {
        // Replaces whatever contentLayout holds with a 200 dp loading panel. The header and the
        // bottom bars are not touched.
        contentLayout.removeAllViews();

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(200)
        ));

        TextView loadingText = new TextView(this);
        loadingText.setText("加载中...");
        loadingText.setTextColor(COLOR_TEXT_SECONDARY);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.setMargins(0, dpToPx(16), 0, 0);
        loadingText.setLayoutParams(textParams);

        loadingLayout.addView(loadingText);
        contentLayout.addView(loadingLayout);
    }

    private void showErrorContent(String errorMessage) {
        contentLayout.removeAllViews();

        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(300)
        ));

        TextView errorText = new TextView(this);
        errorText.setText(errorMessage);
        errorText.setTextColor(COLOR_ERROR);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        errorText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        errorLayout.addView(errorText);

        TextView retryButton = new TextView(this);
        retryButton.setText("重试");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        retryButton.setBackground(createRoundedBackground(COLOR_PRIMARY, 20));
        // Retry runs the whole of loadPostDetail again, which shows the loading panel first.
        retryButton.setOnClickListener(v -> loadPostDetail());

        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        retryParams.setMargins(0, dpToPx(16), 0, 0);
        retryButton.setLayoutParams(retryParams);

        errorLayout.addView(retryButton);
        contentLayout.addView(errorLayout);
    }

    /**
     * The defaults describe content without markers: no text, no reply text, and reply permission
     * true. parsePostContent sets hasReplyPermission to false only when the placeholder appears in
     * the raw content.
     */
    private static class ContentParseResult {
        String plainText = "";
        ArrayList<String> imageUrls = new ArrayList<>();
        String replyVisibleText = "";
        boolean hasReplyPermission = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes back to the foreground, including the first start.
        checkTokenValidity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the composer on pause also clears its draft and closes the keyboard.
        hideCommentLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (imageCache != null) {
            // The cache instance came from ImageCacheUtil.getInstance, and destroy is called on it
            // here.
            imageCache.destroy();
        }

        // An open menu popup is dismissed so that it does not outlive the activity's window.
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
    }

    private void checkTokenValidity() {
        // Clears the login state when the login flag is set but the token is empty, and asks the
        // user to sign in again.
        if (isLoggedIn && currentToken.isEmpty()) {
            clearLoginState();
            showCardMessage("登录信息已失效，请重新登录");
        }
    }

    private void likePost(int postId) {
        // The like cooldown is checked before login and the ban check, but lastLikeTime is set
        // only in performLikePost. A refused login or ban check therefore does not start the 10 s
        // wait.
        if (!checkCooldown("like", lastLikeTime, LIKE_COOLDOWN)) {
            return;
        }

        if (!isLoggedIn) {
            showCardMessage("请先登录");
            return;
        }

        checkUserBanStatus(new BanCheckCallback() {
            @Override
            public void onNotBanned() {
                // This runs on the UI thread, because checkUserBanStatus callbacks arrive through
                // sendGetRequest.
                performLikePost(postId);
            }

            @Override
            public void onBanned(String errorMessage) {
                runOnUiThread(() -> showCardMessage(errorMessage));
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showCardMessage("检查用户状态失败"));
            }
        });
    }

    private void performLikePost(int postId) {
        // The timestamp is set before the request, so a like that fails on the network still
        // counts toward the cooldown.
        lastLikeTime = System.currentTimeMillis();

        String url = API_BASE + "?action=like_post&post_id=" + postId;

        sendGetRequest(url, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        if (response.getBoolean("success")) {
                            // The whole post is reloaded to refresh like_count and the is_liked
                            // tint, instead of updating the views directly.
                            loadPostDetail();
                            showCardMessage("操作成功");
                        } else {
                            String errorMsg = response.optString("message", "操作失败");
                            if (errorMsg.contains("token") || errorMsg.contains("登录")) {
                                handleTokenExpired();
                            } else {
                                showCardMessage(errorMsg);
                            }
                        }
                    } catch (JSONException e) {
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> showCardMessage("操作失败: " + error));
            }
        });
    }

    private void submitComment() {
        String content = commentEditText.getText().toString().trim();

        // The checks run in this order: non-empty trimmed text, the comment cooldown, login, then
        // the server ban check. Each refusal leaves the draft in the editor.
        if (content.isEmpty()) {
            showCardMessage("请输入评论内容");
            return;
        }

        if (!checkCooldown("comment", lastCommentTime, COMMENT_COOLDOWN)) {
            return;
        }

        if (!isLoggedIn) {
            showCardMessage("请先登录");
            // Resets the send button to its normal look, so a refused attempt never leaves it
            // disabled.
            setSendButtonState(true, "发送", COLOR_PRIMARY);
            return;
        }

        checkUserBanStatus(new BanCheckCallback() {
            @Override
            public void onNotBanned() {
                performSubmitComment(content);
            }

            @Override
            public void onBanned(String errorMessage) {
                runOnUiThread(() -> {
                    showCardMessage(errorMessage);
                    setSendButtonState(true, "发送", COLOR_PRIMARY);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    showCardMessage("检查用户状态失败");
                    setSendButtonState(true, "发送", COLOR_PRIMARY);
                });
            }
        });
    }

    private void performSubmitComment(String content) {
        // The cooldown starts when the request is sent, not when it succeeds.
        lastCommentTime = System.currentTimeMillis();

        // The button is disabled and greyed out until a callback enables it again.
        setSendButtonState(false, "发送中...", COLOR_TEXT_TERTIARY);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("post_id", postId);
            jsonBody.put("content", content);
        } catch (JSONException e) {
            return;
        }

        sendPostRequest(API_BASE + "?action=comment_post", jsonBody, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        if (response.getBoolean("success")) {
                            showCardMessage("评论成功");
                            // The editor is cleared only after the server accepts the comment.
                            // Both the comment list and the post with its counts are then
                            // reloaded.
                            hideCommentLayout();
                            loadPostComments();
                            loadPostDetail();
                        } else {
                            String errorMsg = response.optString("message", "评论失败");
                            if (errorMsg.contains("token") || errorMsg.contains("登录")) {
                                handleTokenExpired();
                            } else {
                                showCardMessage(errorMsg);
                            }
                        }
                    } catch (JSONException e) {
                        showCardMessage("评论失败: 数据解析错误");
                    }
                    // The button is enabled again after every outcome of reading the response,
                    // whether success, refusal or a parse error.
                    setSendButtonState(true, "发送", COLOR_PRIMARY);
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    showCardMessage("评论失败: " + error);
                    setSendButtonState(true, "发送", COLOR_PRIMARY);
                });
            }
        });
    }

    private void setSendButtonState(boolean enabled, String text, int backgroundColor) {
        // A new rounded drawable replaces the background on each call, so its colour matches the
        // enabled or disabled state.
        if (commentSendButton != null) {
            commentSendButton.setEnabled(enabled);
            commentSendButton.setText(text);
            commentSendButton.setBackground(createRoundedBackground(backgroundColor, 20));
        }
    }

    /**
     * Callbacks for sendGetRequest and sendPostRequest, always delivered on the UI thread. onError
     * receives a message that already carries a prefix for display.
     */
    public interface NetworkCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open composer and discards its draft. Only the next back press
        // leaves the screen.
        if (bottomCommentLayout != null && bottomCommentLayout.getVisibility() == View.VISIBLE) {
            hideCommentLayout();
            return;
        }

        super.onBackPressed();
    }

    private String formatTime(String timeStr) {
        try {
            // Expects a date and time with seconds. The output keeps month, day, hour and minute
            // and drops the year and seconds. Any parse failure returns the input unchanged, so
            // unexpected server formats still display.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(timeStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return timeStr;
        }
    }

    private int getGroupColor(String groupName) {
        if (groupName == null) return Color.parseColor("#757575");

        // Known group names get fixed colours; null or any other name gets grey.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the editor started by editPost reloads the post. A
        // cancelled edit changes nothing, although its edit cooldown has already started.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            loadPostDetail();
            showCardMessage("帖子编辑成功");
        }
    }

    /**
     * Opens a post; the id travels in the post_id extra that initData reads.
     */
    public static void startPostDetail(Context context, int postId) {
        Intent intent = new Intent(context, Tiezi.class);
        intent.putExtra("post_id", postId);
        context.startActivity(intent);
    }

    /**
     * Same as startPostDetail, but the caller receives a result under the request code it
     * supplies.
     */
    public static void startPostDetailForResult(Activity activity, int postId, int requestCode) {
        Intent intent = new Intent(activity, Tiezi.class);
        intent.putExtra("post_id", postId);
        activity.startActivityForResult(intent, requestCode);
    }
}
