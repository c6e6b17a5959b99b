/*
 * Builds, entirely in code, an Android screen for writing a forum post: a category, a title, a
 * body, up to three images and an optional "reply-visible" text block, which it then sends to a
 * JSON HTTP API. onCreate reads the stored credentials, builds the view tree, fetches the category
 * list on a worker thread and raises the keyboard. Publishing runs in a fixed order: local
 * validation, then a rate-limit GET, then PublishPostTask. That task uploads each image as
 * multipart data and then POSTs the post JSON together with the image records the server returned.
 * The UI callbacks and the background threads share activity fields: the token, the chosen
 * category, the image list, the hidden text and the keyboard flag.
 */
package talmeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fatie extends AppCompatActivity {
    // 服务器配置
    private static final String BASE_URL = "https://bbs.forum.example";
    /**
     * Every request goes to this single endpoint, and the operation is chosen by the action query
     * parameter (check_post_rate_limit, get_categories, upload_image, create_post).
     */
    private static final String API_BASE = BASE_URL + "/api.php";

    // 偏好设置
    private static final String PREFS_NAME = "CommunityPrefs";
    /**
     * checkLoginStatus reads these three keys and clearLoginState removes them. A session counts
     * as valid only when all three are present: a positive id and a non-empty name and token.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_TOKEN = "token";

    // 请求码
    private static final int REQUEST_IMAGE_PICK = 1001;
    /**
     * The two pickers launch the same intent. Only the request code tells onActivityResult whether
     * the chosen picture is scaled down and recompressed at 70, or kept at full size and encoded
     * at 100.
     */
    private static final int REQUEST_ORIGINAL_IMAGE_PICK = 1002;

    // 字数限制常量
    private static final int TITLE_MIN_LENGTH = 5;
    /**
     * validatePostInput applies these bounds to the trimmed text. The length filters on the inputs
     * also use the maximums, so typing stops at 25 and 9000 characters.
     */
    private static final int TITLE_MAX_LENGTH = 25;
    private static final int CONTENT_MIN_LENGTH = 15;
    private static final int CONTENT_MAX_LENGTH = 9000;

    // UI组件
    private EditText titleInput;
    private EditText contentInput;
    private LinearLayout bottomToolbar;
    private TextView titleCharCount;
    private TextView contentCharCount;
    private ScrollView scrollView;
    private TextView categoryTag; // 板块选择器

    // 图片上传相关
    private LinearLayout imageContainer;
    /**
     * selectImage and selectOriginalImage both check MAX_IMAGES. compressImage uses MAX_IMAGE_SIZE
     * as the limit for the longer side of a normal upload.
     */
    private static final int MAX_IMAGES = 3;
    private static final int MAX_IMAGE_SIZE = 800; // 最大图片尺寸（像素）

    // 键盘按钮引用
    private LinearLayout keyboardButton;

    // 板块选择相关
    private int selectedCategoryId = 0;
    /**
     * selectedCategoryId stays 0 until a category is picked, and validatePostInput treats 0 as "no
     * category". The categories list is filled on the UI thread from loadCategories' worker result and read on
     * the UI thread by showCategoryDialog.
     */
    private String selectedCategoryName = "请选择板块";
    private List<JSONObject> categories = new ArrayList<>();

    // 图片列表
    private List<UploadedImage> uploadedImages = new ArrayList<>();

    // 用户信息
    private int currentUserId = 0;
    /**
     * These start empty or zero and are filled only by checkLoginStatus. currentToken is sent as a
     * Bearer header, and clearLoginState resets all four.
     */
    private String currentUsername = "";
    private String currentToken = "";
    private boolean isLoggedIn = false;

    // 加载对话框
    private Dialog loadingDialog;

    // 回复可见内容
    private LinearLayout replyVisibleContainer; // 整个回复可见区域的容器
    /**
     * replyVisibleText is the value that is actually sent. The read-only EditText only mirrors it,
     * and the container is shown or hidden as the text is inserted or removed.
     */
    private EditText replyVisibleContent; // 回复可见内容输入框
    private String replyVisibleText = ""; // 回复可见内容文字

    // 键盘状态
    private boolean isKeyboardVisible = false;

    // 样式常量 - 极简风格
    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    /**
     * These are the shared palette. The count labels use COLOR_ERROR and COLOR_SUCCESS, the
     * category label and edit button use COLOR_PRIMARY, and the code-styled hidden-text box uses
     * the COLOR_CODE values.
     */
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    private static final int COLOR_WARNING = Color.parseColor("#FF9800");
    private static final int COLOR_SUCCESS = Color.parseColor("#4CAF50");
    private static final int COLOR_GRAY = Color.parseColor("#9E9E9E");
    private static final int COLOR_TOOLBAR_BG = Color.parseColor("#F5F5F5");

    private static final int COLOR_CODE_BG = Color.parseColor("#F8F9FA");
    private static final int COLOR_CODE_TEXT = Color.parseColor("#333333");
    private static final int COLOR_CODE_BORDER = Color.parseColor("#E1E4E8");
    private static final int COLOR_PUBLISH_BG = Color.parseColor("#000000");
    private static final int COLOR_PUBLISH_TEXT = Color.parseColor("#FFFFFF");

    // 图片质量压缩参数
    private static final int COMPRESS_QUALITY_NORMAL = 70; // 普通上传70%质量
    /**
     * uploadImageSync chooses the JPEG quality from the image's isOriginal flag. An "original" is
     * still re-encoded as JPEG, at 100.
     */
    private static final int COMPRESS_QUALITY_ORIGINAL = 100; // 原图上传100%质量

    // 禁止空格的InputFilter
    private InputFilter spaceFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The filter sees each inserted chunk. If the chunk contains any space, returning ""
            // drops the whole chunk; returning null keeps it. Pasting "ab cd" therefore inserts
            // nothing, not "abcd".
            if (source.toString().contains(" ")) {
                return "";
            }
            return null;
        }
    };

    /**
     * When no valid login is stored, onCreate does not build the UI; onRestart builds it once a
     * login has been stored. It invokes the static
     * startUserManagement(Context) of a class looked up by name and returns, and if that lookup
     * or call throws, it finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // White status bar with the light flag, so the system draws dark status icons over it.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );

        // Preferences must be opened before checkLoginStatus, because that method reads them at
        // once.
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        checkLoginStatus();

        if (!isLoggedIn) {
            showCardMessage("请先登录");
            try {
                Class<?> loginClass = Class.forName("talmeto.Yxmlogo");
                Method startLogin = loginClass.getMethod("startUserManagement", Context.class);
                startLogin.invoke(null, this);
            } catch (Exception e) {
                finish();
            }
            return;
        }

        // Order matters: showKeyboard and setupKeyboardListener use contentInput, imageContainer
        // and keyboardButton, which only exist after createPostUI.
        createPostUI();
        loadCategories();

        // 自动弹出键盘
        showKeyboard();

        // 设置键盘监听器
        setupKeyboardListener();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the login screen: build the UI now if a login was stored.
        if (contentInput == null) {
            checkLoginStatus();
            if (!isLoggedIn) {
                finish();
                return;
            }
            createPostUI();
            loadCategories();
            showKeyboard();
            setupKeyboardListener();
        }
    }

    /**
     * Detects the soft keyboard from layout changes rather than from an IME callback. On every
     * global layout it measures how much of the root view's height lies below the visible frame.
     * It reacts only when the resulting visible/hidden state flips, which keeps the toolbar icon
     * and the image strip in step with the real keyboard.
     */
    private void setupKeyboardListener() {
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // screenHeight is the full root view height, and r.bottom is where the visible
                // frame ends. The difference is the height the keyboard covers.
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                boolean previousState = isKeyboardVisible;
                // The 15% threshold ignores small insets such as a navigation bar. Example: root
                // 2000 px and r.bottom 1500 gives keypadHeight 500 > 300, so the keyboard counts
                // as visible; r.bottom 1900 gives 100, so hidden.
                isKeyboardVisible = keypadHeight > screenHeight * 0.15;

                // Updating only on a change avoids redoing icon lookup and visibility work on
                // every layout pass.
                if (previousState != isKeyboardVisible) {
                    updateKeyboardButtonIcon();
                    updateImageContainerVisibility();
                }
            }
        });
    }

    /**
     * Fills the current-user fields only when all three stored values are usable. Otherwise it
     * leaves isLoggedIn false and shows a notice. onCreate and onActivityResult decide whether to
     * finish from that flag.
     */
    private void checkLoginStatus() {
        int userId = sharedPreferences.getInt(KEY_USER_ID, 0);
        String username = sharedPreferences.getString(KEY_USERNAME, "");
        String token = sharedPreferences.getString(KEY_TOKEN, "");

        if (userId > 0 && !username.isEmpty() && !token.isEmpty()) {
            currentUserId = userId;
            currentUsername = username;
            currentToken = token;
            isLoggedIn = true;
        } else {
            showCardMessage("未检测到登录信息");
        }
    }

    /**
     * Builds the whole view tree top to bottom inside one vertical LinearLayout: header, category
     * row, title row with counter, weighted scrolling body, image strip, hidden-text box and
     * bottom toolbar. The fields assigned here are used later by the listeners, validation and
     * publishing, so they stay null until this runs.
     */
    private void createPostUI() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // 1. 头部 - 白色背景
        LinearLayout header = createHeader();
        mainLayout.addView(header);

        // 2. 板块选择和标题输入区域 - 白色背景，无外边框，有分割线
        LinearLayout postInfoArea = new LinearLayout(this);
        postInfoArea.setOrientation(LinearLayout.VERTICAL);
        postInfoArea.setBackgroundColor(Color.WHITE);
        postInfoArea.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // 板块选择行
        LinearLayout categoryRow = new LinearLayout(this);
        categoryRow.setOrientation(LinearLayout.HORIZONTAL);
        categoryRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        categoryRow.setGravity(Gravity.CENTER_VERTICAL);
        categoryRow.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        categoryRow.setBackgroundColor(Color.WHITE);

        // "发布到" 图标
        ImageView fabuIcon = new ImageView(this);
        // Drawables are looked up by name at runtime. A result of 0 means the resource is missing,
        // and a stock system icon is used instead.
        int fabuResId = getResources().getIdentifier("fabu", "drawable", getPackageName());
        if (fabuResId != 0) {
            fabuIcon.setImageResource(fabuResId);
        } else {
            fabuIcon.setImageResource(android.R.drawable.ic_menu_add);
        }
        LinearLayout.LayoutParams fabuIconParams = new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16));
        fabuIconParams.setMargins(0, 0, dpToPx(8), 0);
        fabuIcon.setLayoutParams(fabuIconParams);
        categoryRow.addView(fabuIcon);

        // "发布到" 文字
        TextView fabuLabel = new TextView(this);
        fabuLabel.setText("发布到");
        fabuLabel.setTextColor(COLOR_TEXT_SECONDARY);
        fabuLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        fabuLabel.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        categoryRow.addView(fabuLabel);

        // The category label takes the row's remaining width (weight 1, width 0) and is
        // right-aligned. Tapping it opens the category dialog, and the chosen name is written back
        // into it.
        categoryTag = new TextView(this);
        categoryTag.setText(selectedCategoryName);
        categoryTag.setTextColor(COLOR_PRIMARY);
        categoryTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        categoryTag.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        categoryTag.setLayoutParams(categoryParams);
        // The only way to set selectedCategoryId is through this label.
        categoryTag.setOnClickListener(v -> showCategoryDialog());
        categoryRow.addView(categoryTag);

        ImageView arrow = new ImageView(this);
        int youResId = getResources().getIdentifier("you", "drawable", getPackageName());
        if (youResId != 0) {
            arrow.setImageResource(youResId);
        } else {
            arrow.setImageResource(android.R.drawable.ic_media_next);
        }
        arrow.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(14), dpToPx(14)));
        categoryRow.addView(arrow);

        postInfoArea.addView(categoryRow);

        // 分割线
        View divider1 = new View(this);
        divider1.setBackgroundColor(COLOR_BORDER);
        LinearLayout.LayoutParams dividerParams1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)
        );
        dividerParams1.leftMargin = dpToPx(16);
        dividerParams1.rightMargin = dpToPx(16);
        divider1.setLayoutParams(dividerParams1);
        postInfoArea.addView(divider1);

        // 标题输入行
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.VERTICAL);
        titleRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        titleRow.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        titleRow.setBackgroundColor(Color.WHITE);

        // The title field has a transparent background and no padding, so it blends into the white
        // row. Its filters (space filter plus a 25-character cap) hold the title to one word-like
        // run of text.
        titleInput = new EditText(this);
        titleInput.setHint("请输入标题（5-25字）");
        titleInput.setTextColor(COLOR_TEXT_PRIMARY);
        titleInput.setHintTextColor(COLOR_TEXT_TERTIARY);
        titleInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleInput.setBackgroundColor(Color.TRANSPARENT);
        titleInput.setPadding(0, 0, 0, 0);
        // 设置输入过滤器，禁止空格和限制字数
        titleInput.setFilters(new InputFilter[]{spaceFilter, new InputFilter.LengthFilter(TITLE_MAX_LENGTH)});
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleInput.setLayoutParams(titleParams);

        // Recolours the counter after every edit. The count is the untrimmed length, while
        // validatePostInput checks the trimmed text, so the two can differ when there are leading
        // or trailing spaces.
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                updateTitleCharCount(s.length());
            }
        });
        titleRow.addView(titleInput);

        // 标题字数统计
        titleCharCount = new TextView(this);
        titleCharCount.setText("0/" + TITLE_MAX_LENGTH);
        titleCharCount.setTextColor(COLOR_TEXT_TERTIARY);
        titleCharCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleCharCount.setGravity(Gravity.END);
        LinearLayout.LayoutParams titleCountParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleCharCount.setLayoutParams(titleCountParams);
        titleRow.addView(titleCharCount);

        postInfoArea.addView(titleRow);

        // 分割线
        View divider2 = new View(this);
        divider2.setBackgroundColor(COLOR_BORDER);
        LinearLayout.LayoutParams dividerParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)
        );
        dividerParams2.leftMargin = dpToPx(16);
        dividerParams2.rightMargin = dpToPx(16);
        divider2.setLayoutParams(dividerParams2);
        postInfoArea.addView(divider2);

        mainLayout.addView(postInfoArea);

        // 3. 内容输入区域 - 使用ScrollView
        LinearLayout contentArea = new LinearLayout(this);
        // Height 0 with weight 1 makes this area absorb whatever vertical space the fixed-height
        // header, image strip, hidden-text box and toolbar leave free.
        contentArea.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams contentAreaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );
        contentArea.setLayoutParams(contentAreaParams);

        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        scrollView.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollContent.setBackgroundColor(COLOR_BACKGROUND);

        // 内容输入行 - 白色背景，无外边框
        LinearLayout contentRow = new LinearLayout(this);
        contentRow.setOrientation(LinearLayout.VERTICAL);
        contentRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        contentRow.setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(8));
        contentRow.setBackgroundColor(Color.WHITE);

        // The body field is fixed at 400dp inside a ScrollView. The ScrollingMovementMethod lets
        // its own text scroll within that height.
        contentInput = new EditText(this);
        contentInput.setHint("请输入帖子内容（15-9000字）");
        contentInput.setTextColor(COLOR_TEXT_PRIMARY);
        contentInput.setHintTextColor(COLOR_TEXT_TERTIARY);
        contentInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentInput.setBackgroundColor(Color.TRANSPARENT);
        contentInput.setMinLines(10);
        contentInput.setGravity(Gravity.TOP);
        contentInput.setMovementMethod(new ScrollingMovementMethod());
        // Unlike the title, the body has only a length cap and accepts spaces and newlines.
        contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CONTENT_MAX_LENGTH)});

        // 关键设置：启用长按选择和文本选择
        contentInput.setLongClickable(true);
        // Making the text selectable keeps long-press selection and copy working on a field that
        // is also editable.
        contentInput.setTextIsSelectable(true);

        // 设置高度为400dp
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentParams.height = dpToPx(400);

        contentInput.setLayoutParams(contentParams);

        contentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                updateContentCharCount(s.length());
            }
        });
        contentRow.addView(contentInput);

        // 内容字数统计
        contentCharCount = new TextView(this);
        contentCharCount.setText("0/" + CONTENT_MAX_LENGTH);
        contentCharCount.setTextColor(COLOR_TEXT_TERTIARY);
        contentCharCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        contentCharCount.setGravity(Gravity.END);
        LinearLayout.LayoutParams contentCountParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentCharCount.setLayoutParams(contentCountParams);
        contentRow.addView(contentCharCount);

        scrollContent.addView(contentRow);
        scrollView.addView(scrollContent);
        contentArea.addView(scrollView);
        mainLayout.addView(contentArea);

        // 4. 图片容器
        imageContainer = new LinearLayout(this);
        // The strip is hidden at first and shown by updateImageContainerVisibility once at least
        // one image exists and the keyboard is down. addImageToContainer appends 80dp items to it.
        imageContainer.setOrientation(LinearLayout.HORIZONTAL);
        imageContainer.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams imageContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(100)
        );
        imageContainer.setLayoutParams(imageContainerParams);
        imageContainer.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        imageContainer.setVisibility(View.GONE);
        mainLayout.addView(imageContainer);

        // 5. 回复可见内容区域（编辑框的下方）
        replyVisibleContainer = new LinearLayout(this);
        replyVisibleContainer.setOrientation(LinearLayout.VERTICAL);
        replyVisibleContainer.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams replyContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        replyVisibleContainer.setLayoutParams(replyContainerParams);
        replyVisibleContainer.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        // It stays hidden until insertReplyVisible stores non-empty text, and removeReplyVisible
        // hides it again.
        replyVisibleContainer.setVisibility(View.GONE); // 默认隐藏

        // 标题行
        LinearLayout replyTitleRow = new LinearLayout(this);
        replyTitleRow.setOrientation(LinearLayout.HORIZONTAL);
        replyTitleRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        replyTitleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView replyTitle = new TextView(this);
        replyTitle.setText("回复可见内容");
        replyTitle.setTextColor(COLOR_TEXT_PRIMARY);
        replyTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        replyTitle.setTypeface(null, Typeface.BOLD);
        replyTitle.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        replyTitleRow.addView(replyTitle);

        // 编辑和删除按钮
        LinearLayout replyButtons = new LinearLayout(this);
        replyButtons.setOrientation(LinearLayout.HORIZONTAL);
        replyButtons.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView editStyleBtn = new TextView(this);
        editStyleBtn.setText("编辑");
        editStyleBtn.setTextColor(COLOR_PRIMARY);
        editStyleBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        editStyleBtn.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        editStyleBtn.setBackground(createRoundedBackground(Color.TRANSPARENT, 4));
        editStyleBtn.setGravity(Gravity.CENTER);
        editStyleBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // The edit button opens the same edit dialog that the toolbar button reaches once text
        // exists.
        editStyleBtn.setOnClickListener(v -> showEditReplyVisibleDialog());
        replyButtons.addView(editStyleBtn);

        TextView deleteStyleBtn = new TextView(this);
        deleteStyleBtn.setText("删除");
        deleteStyleBtn.setTextColor(COLOR_ERROR);
        deleteStyleBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        deleteStyleBtn.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        deleteStyleBtn.setBackground(createRoundedBackground(Color.TRANSPARENT, 4));
        deleteStyleBtn.setGravity(Gravity.CENTER);
        deleteStyleBtn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Delete asks for confirmation before clearing, so a stray tap does not drop the hidden
        // text.
        deleteStyleBtn.setOnClickListener(v -> removeReplyVisible());
        replyButtons.addView(deleteStyleBtn);

        replyTitleRow.addView(replyButtons);
        replyVisibleContainer.addView(replyTitleRow);

        // Reply Visible内容行
        LinearLayout replyContentRow = new LinearLayout(this);
        replyContentRow.setOrientation(LinearLayout.VERTICAL);
        replyContentRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        replyContentRow.setPadding(0, dpToPx(8), 0, 0);

        // 创建代码风格的背景
        replyContentRow.setBackground(createRoundedBackground(COLOR_CODE_BG, 8));
        // This second setPadding replaces the earlier one on the same row, so the 12dp padding
        // inside the rounded code-style background is what takes effect.
        replyContentRow.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));

        replyVisibleContent = new EditText(this);
        replyVisibleContent.setTextColor(COLOR_CODE_TEXT);
        replyVisibleContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        replyVisibleContent.setLineSpacing(0, 1.2f);
        replyVisibleContent.setBackgroundColor(Color.TRANSPARENT);
        replyVisibleContent.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams replyContentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        replyVisibleContent.setLayoutParams(replyContentParams);
        // Disabled, so the hidden text cannot be typed into here. It changes only through the
        // insert and edit dialogs, which keep replyVisibleText and this view equal.
        replyVisibleContent.setEnabled(false); // 设置为只读
        replyContentRow.addView(replyVisibleContent);

        replyVisibleContainer.addView(replyContentRow);
        mainLayout.addView(replyVisibleContainer);

        // 6. 底部工具栏 - 左侧三个工具 + 右侧键盘按钮
        bottomToolbar = createBottomToolbar();
        // The toolbar has a fixed 60dp height, so the weighted content area keeps its space above
        // it.
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(60)
        );
        bottomToolbar.setLayoutParams(toolbarParams);
        mainLayout.addView(bottomToolbar);

        // The counters are primed to 0 after the tree is attached, so both start red (below
        // minimum) before the user types.
        setContentView(mainLayout);
        updateTitleCharCount(0);
        updateContentCharCount(0);
    }

    /**
     * Formats "length/25" and colours it. Example: 3 shows "3/25" in red, and 5 through 25 show
     * green. The null check covers calls made before createPostUI has assigned the label.
     */
    private void updateTitleCharCount(int length) {
        if (titleCharCount != null) {
            titleCharCount.setText(length + "/" + TITLE_MAX_LENGTH);
            if (length < TITLE_MIN_LENGTH) {
                titleCharCount.setTextColor(COLOR_ERROR);
            } else if (length > TITLE_MAX_LENGTH) {
                titleCharCount.setTextColor(COLOR_ERROR);
            } else {
                titleCharCount.setTextColor(COLOR_SUCCESS);
            }
        }
    }

    /**
     * Same scheme as the title counter with bounds 15 and 9000. Example: 14 is red and 15 is
     * green.
     */
    private void updateContentCharCount(int length) {
        if (contentCharCount != null) {
            contentCharCount.setText(length + "/" + CONTENT_MAX_LENGTH);
            if (length < CONTENT_MIN_LENGTH) {
                contentCharCount.setTextColor(COLOR_ERROR);
            } else if (length > CONTENT_MAX_LENGTH) {
                contentCharCount.setTextColor(COLOR_ERROR);
            } else {
                contentCharCount.setTextColor(COLOR_SUCCESS);
            }
        }
    }

    /**
     * Lays out three tool buttons in a weighted left group (normal image, original image, hidden
     * text) and the keyboard button on the right. keyboardButton is kept as a field so
     * updateKeyboardButtonIcon can swap its icon.
     */
    private LinearLayout createBottomToolbar() {
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setBackgroundColor(COLOR_TOOLBAR_BG);
        toolbar.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        // 左侧三个工具的容器
        LinearLayout leftTools = new LinearLayout(this);
        leftTools.setOrientation(LinearLayout.HORIZONTAL);
        leftTools.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        // 第一个工具：图片（上传）
        LinearLayout imageButton = (LinearLayout) createToolbarButton("tupiansc", v -> selectImage());
        // Right margins of 12dp separate the first two tools. The last left tool keeps its default
        // params.
        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        imageButtonParams.setMargins(0, 0, dpToPx(12), 0);
        imageButton.setLayoutParams(imageButtonParams);
        leftTools.addView(imageButton);

        // 第二个工具：原图
        LinearLayout originalButton = (LinearLayout) createToolbarButton("tupiansc1", v -> selectOriginalImage());
        LinearLayout.LayoutParams originalButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        originalButtonParams.setMargins(0, 0, dpToPx(12), 0);
        originalButton.setLayoutParams(originalButtonParams);
        leftTools.addView(originalButton);

        // 第三个工具：可见（回复可见内容）
        LinearLayout kj = (LinearLayout) createToolbarButton("kejian", v -> insertReplyVisible());
        leftTools.addView(kj);

        toolbar.addView(leftTools);

        // 右侧键盘按钮
        keyboardButton = (LinearLayout) createToolbarButton("jianpan1", v -> toggleKeyboard());
        // Because the left group takes all the spare width, this button is pushed to the right
        // edge.
        LinearLayout.LayoutParams keyboardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        keyboardButton.setLayoutParams(keyboardParams);
        toolbar.addView(keyboardButton);

        return toolbar;
    }

    /**
     * Returns a rounded white LinearLayout holding one 24dp icon, typed as View. Callers cast it
     * back to LinearLayout, and updateKeyboardButtonIcon depends on the icon being child 0.
     */
    private View createToolbarButton(String iconName, View.OnClickListener listener) {
        LinearLayout buttonContainer = new LinearLayout(this);
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER);
        buttonContainer.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        buttonContainer.setBackground(createRoundedBackground(Color.WHITE, 8));
        buttonContainer.setOnClickListener(listener);

        ImageView icon = new ImageView(this);
        // Unknown icon names fall back to the system add icon rather than leaving the button
        // blank.
        int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
        if (resId != 0) {
            icon.setImageResource(resId);
        } else {
            icon.setImageResource(android.R.drawable.ic_menu_add);
        }

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        iconParams.setMargins(0, 0, 0, 0);
        icon.setLayoutParams(iconParams);

        buttonContainer.addView(icon);

        return buttonContainer;
    }

    /**
     * Sets isKeyboardVisible directly instead of waiting for the layout listener, so the icon and
     * image strip change on the tap itself. The listener later confirms or corrects the flag when
     * the layout settles.
     */
    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the input method service there is nothing to show or hide, so the state is left
        // alone.
        if (imm == null) return;

        // Hiding needs a window token, taken from the focused view. With nothing focused, no hide
        // call is made, but the flag and icon still switch to hidden.
        if (isKeyboardVisible) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            isKeyboardVisible = false;
            updateKeyboardButtonIcon();
            // 收起键盘后，延迟更新图片容器显示状态，确保键盘完全收起后再显示图片
            imageContainer.postDelayed(() -> {
                updateImageContainerVisibility();
            }, 100);
        } else {
            // Showing always targets the body field and gives it focus first, because
            // showSoftInput acts on the view that has focus.
            contentInput.requestFocus();
            imm.showSoftInput(contentInput, InputMethodManager.SHOW_IMPLICIT);
            isKeyboardVisible = true;
            updateKeyboardButtonIcon();
            // 开启键盘后，隐藏图片容器
            updateImageContainerVisibility();
        }
    }

    /**
     * Picks the drawable from isKeyboardVisible ("jianpan" when shown, "jianpan1" when hidden). It
     * touches child 0 only after checking that it is an ImageView, so the button layout from
     * createToolbarButton is assumed.
     */
    private void updateKeyboardButtonIcon() {
        if (keyboardButton != null && keyboardButton.getChildCount() > 0) {
            if (keyboardButton.getChildAt(0) instanceof ImageView) {
                ImageView icon = (ImageView) keyboardButton.getChildAt(0);
                int resId;
                if (isKeyboardVisible) {
                    resId = getResources().getIdentifier("jianpan", "drawable", getPackageName());
                } else {
                    resId = getResources().getIdentifier("jianpan1", "drawable", getPackageName());
                }

                // Missing drawables fall back to system close/edit icons so the two states still
                // look different.
                if (resId != 0) {
                    icon.setImageResource(resId);
                } else {
                    icon.setImageResource(isKeyboardVisible ?
                            android.R.drawable.ic_menu_close_clear_cancel :
                            android.R.drawable.ic_menu_edit);
                }
            }
        }
    }

    /**
     * Row of back icon, bold screen title, a weighted spacer and the publish button. The spacer's
     * weight pushes publish to the right edge.
     */
    private LinearLayout createHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(Color.WHITE);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(60)
        ));
        header.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        // 返回按钮
        ImageView backButton = new ImageView(this);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                dpToPx(20),
                dpToPx(20)
        );
        backParams.gravity = Gravity.CENTER_VERTICAL;
        backButton.setLayoutParams(backParams);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // 使用fh.png作为返回按钮图标
        int fhResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        // The fallback icon is a close icon, and the click just finishes the activity without
        // saving a draft.
        if (fhResId != 0) {
            backButton.setImageResource(fhResId);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        backButton.setOnClickListener(v -> finish());
        header.addView(backButton);

        // 标题
        TextView titleText = new TextView(this);
        titleText.setText("发布新帖");
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        titleParams.setMargins(dpToPx(16), 0, 0, 0);
        titleText.setLayoutParams(titleParams);
        header.addView(titleText);

        // 弹性空间
        View spacer = new View(this);
        // Width 0 with weight 1 makes the spacer take all remaining width.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        ));
        header.addView(spacer);

        // 发布按钮
        TextView publishBtn = new TextView(this);
        publishBtn.setText("发布");
        publishBtn.setTextColor(COLOR_PUBLISH_TEXT);
        publishBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        publishBtn.setTypeface(null, Typeface.BOLD);
        publishBtn.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        publishBtn.setBackground(createRoundedBackground(COLOR_PUBLISH_BG, 8));
        // Publishing always begins with the rate-limit check. startPublishProcess is never called
        // directly from the UI.
        publishBtn.setOnClickListener(v -> {
            checkRateLimitAndPublish();
        });
        LinearLayout.LayoutParams publishParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        publishParams.gravity = Gravity.CENTER_VERTICAL;
        publishBtn.setLayoutParams(publishParams);
        header.addView(publishBtn);

        return header;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows one message. Title
     * and body are trimmed first, so "   " counts as empty, and a 4-letter title with padding
     * still fails the 5 minimum. The category check comes last, so a missing category is reported
     * only once the text is valid.
     */
    private boolean validatePostInput() {
        String title = titleInput.getText().toString().trim();
        String content = contentInput.getText().toString().trim();

        if (title.isEmpty()) {
            showCardMessage("请输入帖子标题");
            return false;
        }
        if (title.length() < TITLE_MIN_LENGTH) {
            showCardMessage("标题至少需要" + TITLE_MIN_LENGTH + "个字");
            return false;
        }
        if (title.length() > TITLE_MAX_LENGTH) {
            showCardMessage("标题不能超过" + TITLE_MAX_LENGTH + "个字");
            return false;
        }
        if (content.isEmpty()) {
            showCardMessage("请输入帖子内容");
            return false;
        }
        if (content.length() < CONTENT_MIN_LENGTH) {
            showCardMessage("内容至少需要" + CONTENT_MIN_LENGTH + "个字");
            return false;
        }
        if (content.length() > CONTENT_MAX_LENGTH) {
            showCardMessage("内容不能超过" + CONTENT_MAX_LENGTH + "个字");
            return false;
        }
        // 0 means nothing was picked. A category whose JSON failed to parse also yields id 0 in
        // showCategoryDialog and fails here.
        if (selectedCategoryId == 0) {
            showCardMessage("请选择板块");
            return false;
        }

        return true;
    }

    /**
     * Validates on the UI thread, shows the blocking dialog, then asks the server on a plain
     * thread whether posting is allowed. Every exit path hides the dialog on the UI thread, except
     * the allowed path, which keeps it open and hands over to startPublishProcess.
     */
    private void checkRateLimitAndPublish() {
        // 先验证输入
        if (!validatePostInput()) {
            return;
        }

        // The dialog is not cancelable, so the user cannot start a second publish while this one
        // runs.
        showLoadingDialog();

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE + "?action=check_post_rate_limit");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // The token is always sent here, because onCreate returns before building the UI
                // when not logged in.
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                int responseCode = conn.getResponseCode();

                // Any non-200 status is reported as a network failure without reading the body.
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // Expected shape: success plus data.allowed; when not allowed, data.message
                    // holds the text shown to the user. A missing key throws JSONException, which
                    // ends in the generic error message.
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        boolean allowed = data.getBoolean("allowed");

                        // The return inside the lambda ends the worker thread only; the UI lambda
                        // already queued still runs.
                        if (!allowed) {
                            String message = data.getString("message");
                            runOnUiThread(() -> {
                                hideLoadingDialog();
                                showCardMessage(message);
                            });
                            return;
                        } else {
                            // 速率检查通过，开始发布
                            runOnUiThread(this::startPublishProcess);
                        }
                    } else {
                        runOnUiThread(() -> {
                            hideLoadingDialog();
                            showCardMessage("检查发帖频率失败");
                        });
                    }
                } else {
                    runOnUiThread(() -> {
                        hideLoadingDialog();
                        showCardMessage("网络连接失败");
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    hideLoadingDialog();
                    showCardMessage("检查发帖频率时发生错误");
                });
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Reads the fields again after the network round trip and validates once more, because the
     * user can edit them while the rate check runs. The values passed to the task are what is
     * sent. The loading dialog stays up on success, and PublishPostTask.onPostExecute hides it.
     */
    private void startPublishProcess() {
        String title = titleInput.getText().toString().trim();
        String content = contentInput.getText().toString().trim();

        // The dialog must be hidden here, since no task will run to hide it.
        if (!validatePostInput()) {
            hideLoadingDialog();
            return;
        }

        // 开始发布流程
        new PublishPostTask(title, content).execute();
    }

    // 插入回复可见内容
    private void insertReplyVisible() {
        // With text already stored, the toolbar button edits it instead of adding a second block.
        // At most one hidden block exists at a time.
        if (!replyVisibleText.isEmpty()) {
            // 如果已经插入了回复可见内容，弹出编辑窗口
            showEditReplyVisibleDialog();
            return;
        }

        // 弹出对话框让用户输入回复可见内容
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("回复可见内容");

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        TextView hint = new TextView(this);
        hint.setText("请输入需要回复才能查看的内容：");
        hint.setTextColor(COLOR_TEXT_SECONDARY);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setPadding(0, 0, 0, dpToPx(12));
        container.addView(hint);

        EditText input = new EditText(this);
        input.setHint("请输入内容...");
        input.setTextColor(COLOR_TEXT_PRIMARY);
        input.setHintTextColor(COLOR_TEXT_TERTIARY);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setBackground(createRoundedBackground(Color.WHITE, 8));
        input.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        input.setMinLines(3);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        input.setLayoutParams(inputParams);
        container.addView(input);

        builder.setView(container);

        // The positive button stores the trimmed input and shows the box. Blank input stores
        // nothing and the dialog closes with a notice, so the user must tap the tool again.
        builder.setPositiveButton("插入", (dialog, which) -> {
            String content = input.getText().toString().trim();
            if (!content.isEmpty()) {
                replyVisibleText = content;
                // 更新回复可见内容显示
                replyVisibleContent.setText(replyVisibleText);
                replyVisibleContainer.setVisibility(View.VISIBLE);
                showCardMessage("回复可见内容已插入");
            } else {
                showCardMessage("请输入回复可见内容");
            }
        });

        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // 自动弹出输入框键盘
        input.postDelayed(() -> {
            // The 200 ms delay lets the dialog attach its window first; a showSoftInput call made
            // before that has no effect.
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    // 编辑回复可见内容
    private void showEditReplyVisibleDialog() {
        // Prefills the stored text and overwrites it only when the saved result is non-empty.
        // Blanking it here does not delete; deletion goes through removeReplyVisible.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("编辑回复可见内容");

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

        EditText input = new EditText(this);
        input.setText(replyVisibleText);
        input.setTextColor(COLOR_TEXT_PRIMARY);
        input.setHintTextColor(COLOR_TEXT_TERTIARY);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        input.setBackground(createRoundedBackground(Color.WHITE, 8));
        input.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        input.setMinLines(3);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        input.setLayoutParams(inputParams);
        container.addView(input);

        builder.setView(container);

        builder.setPositiveButton("保存", (dialog, which) -> {
            String content = input.getText().toString().trim();
            if (!content.isEmpty()) {
                replyVisibleText = content;
                replyVisibleContent.setText(replyVisibleText);
                showCardMessage("回复可见内容已更新");
            } else {
                showCardMessage("回复可见内容不能为空");
            }
        });

        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // 聚焦并显示键盘
        input.postDelayed(() -> {
            input.requestFocus();
            // The caret goes to the end so the user appends rather than typing before the existing
            // text.
            input.setSelection(input.getText().length());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    // 移除回复可见内容
    private void removeReplyVisible() {
        // After confirmation, replyVisibleText becomes empty, so buildFinalContent adds nothing
        // and the next toolbar tap opens the insert dialog again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("删除回复可见内容");
        builder.setMessage("确定要删除回复可见内容吗？");

        builder.setPositiveButton("删除", (dialog, which) -> {
            replyVisibleText = "";
            replyVisibleContent.setText("");
            replyVisibleContainer.setVisibility(View.GONE);
            showCardMessage("回复可见内容已删除");
        });

        builder.setNegativeButton("取消", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Delayed by 200 ms so the just-built layout is attached before the body field takes focus.
     * The flag is set at once; the layout listener corrects it if the keyboard does not actually
     * appear.
     */
    private void showKeyboard() {
        contentInput.postDelayed(() -> {
            contentInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(contentInput, InputMethodManager.SHOW_IMPLICIT);
                isKeyboardVisible = true;
                updateKeyboardButtonIcon();
            }
        }, 200);
    }

    private void selectImage() {
        // The limit is checked before opening the picker. processImage does not check again, and
        // the limit holds because only these two pickers add images.
        if (uploadedImages.size() >= MAX_IMAGES) {
            showCardMessage("最多只能添加" + MAX_IMAGES + "张图片");
            return;
        }

        // GET_CONTENT with CATEGORY_OPENABLE asks for content that openInputStream can read, which
        // processImage depends on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_IMAGE_PICK);
    }

    /**
     * Same as selectImage except for the request code, which marks the result as an original.
     */
    private void selectOriginalImage() {
        if (uploadedImages.size() >= MAX_IMAGES) {
            showCardMessage("最多只能添加" + MAX_IMAGES + "张图片");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "选择原图"), REQUEST_ORIGINAL_IMAGE_PICK);
    }

    /**
     * Image results are routed by request code into processImage. Any other successful result,
     * such as a return from the screen started when not logged in, re-reads the stored login and
     * finishes if it is still missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker (not RESULT_OK) or an empty result is ignored silently.
        if ((requestCode == REQUEST_IMAGE_PICK || requestCode == REQUEST_ORIGINAL_IMAGE_PICK) && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                if (requestCode == REQUEST_IMAGE_PICK) {
                    processImage(imageUri, false);
                } else if (requestCode == REQUEST_ORIGINAL_IMAGE_PICK) {
                    processImage(imageUri, true);
                }
            }
        } else if (resultCode == RESULT_OK) {
            checkLoginStatus();
            if (!isLoggedIn) {
                finish();
            }
        }
    }

    /**
     * Decodes the whole picture on the UI thread, scales it unless it is an original, records it,
     * and adds its thumbnail. Any exception, such as an unreadable URI, only shows a failure
     * message and leaves the list unchanged.
     */
    private void processImage(Uri imageUri, boolean isOriginal) {
        try {
            // openInputStream can throw for a missing or unreadable URI. The catch below turns
            // that into a message.
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            // decodeStream returns null for data that is not a decodable image; this branch
            // handles that.
            if (originalBitmap != null) {
                Bitmap bitmapToProcess;
                if (isOriginal) {
                    // 原图：不缩放
                    bitmapToProcess = originalBitmap;
                } else {
                    // 普通：缩放到最大尺寸以内
                    bitmapToProcess = compressImage(originalBitmap);
                }

                // Server-side fields stay empty until uploadImageSync fills them during
                // publishing; only the bitmap and isOriginal are known now.
                UploadedImage uploadedImage = new UploadedImage(null, bitmapToProcess, null, isOriginal);
                uploadedImages.add(uploadedImage);

                addImageToContainer(uploadedImage);
                updateImageContainerVisibility();

                showCardMessage("图片已添加 (" + uploadedImages.size() + "/" + MAX_IMAGES + ")");
            } else {
                showCardMessage("图片加载失败");
            }
        } catch (Exception e) {
            showCardMessage("图片处理失败");
        }
    }

    /**
     * Scales so that the longer side becomes 800 px, keeping the aspect ratio; pictures already
     * within 800x800 are returned as the same object. Example: 1600x1200 gives ratio 1.333, so
     * 800x600. Example: 1000x3000 gives ratio 0.333, so height 800 and width (int)(800*0.333) =
     * 266. A square 1000x1000 takes the else branch and becomes 800x800.
     */
    private Bitmap compressImage(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();

        if (width <= MAX_IMAGE_SIZE && height <= MAX_IMAGE_SIZE) {
            return original;
        }

        // Float division is needed; integer division would give 1 for 1600/1200 and distort the
        // result.
        float ratio = (float) width / height;

        int newWidth, newHeight;
        if (width > height) {
            newWidth = MAX_IMAGE_SIZE;
            newHeight = (int) (newWidth / ratio);
        } else {
            newHeight = MAX_IMAGE_SIZE;
            newWidth = (int) (newHeight * ratio);
        }

        // The filter flag smooths the downscale. The original bitmap is left for the garbage
        // collector, since only the scaled copy is kept.
        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    /**
     * Builds one 80dp thumbnail cell (image plus a red delete badge) and appends it to the strip.
     * The view references are stored back on the UploadedImage, and the delete click removes both
     * the list entry and the cell, so the list and the strip stay in the same order and size.
     */
    private View addImageToContainer(UploadedImage uploadedImage) {
        FrameLayout imageItem = new FrameLayout(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                dpToPx(80),
                dpToPx(80)
        );
        imageParams.setMargins(dpToPx(8), 0, 0, 0);
        imageItem.setLayoutParams(imageParams);
        imageItem.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        imageItem.setBackground(createRoundedBackground(Color.parseColor("#F9F9F9"), 8));

        ImageView imageView = new ImageView(this);
        // The thumbnail uses a further reduced copy (≤200 px) so the strip does not render the
        // full upload bitmap.
        if (uploadedImage.bitmap != null) {
            Bitmap resizedBitmap = resizeBitmapForThumbnail(uploadedImage.bitmap);
            imageView.setImageBitmap(resizedBitmap);
        } else {
            int resId = getResources().getIdentifier("tupiansc", "drawable", getPackageName());
            if (resId != 0) {
                imageView.setImageResource(resId);
            }
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        imageView.setLayoutParams(imgParams);
        // The viewer is given the full bitmap, not the thumbnail, and showLocalImageDialog finds
        // its index by identity.
        imageView.setOnClickListener(v -> {
            showLocalImageDialog(uploadedImage.bitmap);
        });
        imageItem.addView(imageView);

        uploadedImage.thumbnail = imageView;

        // 删除按钮 - 使用gb.png作为XX图标
        ImageView deleteBtn = new ImageView(this);

        // 使用gb.png作为删除按钮图标
        int gbResId = getResources().getIdentifier("gb", "drawable", getPackageName());
        if (gbResId != 0) {
            deleteBtn.setImageResource(gbResId);
        } else {
            // 如果gb.png不存在，使用默认的关闭图标
            deleteBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }

        // A 10dp radius on a 20dp square makes the badge a red circle.
        deleteBtn.setBackground(createRoundedBackground(COLOR_ERROR, 10));
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                dpToPx(20),
                dpToPx(20)
        );
        deleteParams.gravity = Gravity.END | Gravity.TOP;
        // Small negative margins push the badge slightly past the cell's top-right padding toward
        // its corner.
        deleteParams.topMargin = dpToPx(-2);
        deleteParams.rightMargin = dpToPx(-2);
        deleteBtn.setLayoutParams(deleteParams);
        // Removing the entry lowers uploadedImages.size(), so the picker buttons work again below
        // the limit of three.
        deleteBtn.setOnClickListener(v -> {
            uploadedImages.remove(uploadedImage);
            imageContainer.removeView(imageItem);
            updateImageContainerVisibility();
        });
        imageItem.addView(deleteBtn);

        imageContainer.addView(imageItem);
        uploadedImage.imageItemView = imageItem;

        return imageItem;
    }

    /**
     * Same longer-side scaling as compressImage but with a 200 px target, used only for display.
     * Example: 800x600 becomes 200x150, while 150x100 is returned unchanged.
     */
    private Bitmap resizeBitmapForThumbnail(Bitmap original) {
        int targetSize = 200;
        int width = original.getWidth();
        int height = original.getHeight();

        if (width <= targetSize && height <= targetSize) {
            return original;
        }

        float ratio = (float) width / height;
        int newWidth, newHeight;

        if (width > height) {
            newWidth = targetSize;
            newHeight = (int) (newWidth / ratio);
        } else {
            newHeight = targetSize;
            newWidth = (int) (newHeight * ratio);
        }

        return Bitmap.createScaledBitmap(original, newWidth, newHeight, true);
    }

    /**
     * The strip shows only when there is at least one image and the keyboard is down, which gives
     * the editor more room while typing. It is called from processImage, the delete badge,
     * toggleKeyboard and the layout listener.
     */
    private void updateImageContainerVisibility() {
        if (uploadedImages.size() > 0) {
            // 只有在键盘未弹出时才显示图片容器
            if (!isKeyboardVisible) {
                imageContainer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
                if (params != null) {
                    // The 100dp height is set again on each show, so the strip always returns to
                    // its fixed size.
                    params.height = dpToPx(100);
                    imageContainer.setLayoutParams(params);
                }
            } else {
                imageContainer.setVisibility(View.GONE);
            }
        } else {
            imageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Writes every attached bitmap to a cache JPEG, finds the tapped bitmap's index by reference
     * equality, and passes the path list and index to Tupian.startImageBrowser. If the bitmap is
     * not found or no file could be written, it shows the bitmap in a simple dialog instead.
     */
    private void showLocalImageDialog(Bitmap bitmap) {
        ArrayList<String> imagePaths = new ArrayList<>();
        int position = -1;

        // Files are written again on every tap; the timestamp in each name keeps repeated taps
        // from colliding. onDestroy removes them.
        for (int i = 0; i < uploadedImages.size(); i++) {
            UploadedImage img = uploadedImages.get(i);
            if (img.bitmap != null) {
                String path = createTempImageFile(img.bitmap, i);
                if (path != null) {
                    // 使用对象引用比较查找位置
                    // Reference equality fits here because each UploadedImage owns its own bitmap object.
                    // Two images with the same pixels still have different references.
                    if (img.bitmap == bitmap) position = imagePaths.size();
                    imagePaths.add(path);
                }
            }
        }

        // The index counts only the written files, so it points at the tapped image in imagePaths.
        if (position != -1 && !imagePaths.isEmpty()) {
            // 传递位置参数
            Tupian.startImageBrowser(Fatie.this, imagePaths, position);
        } else {
            showSimpleImageDialog(bitmap);
        }
    }

    /**
     * Returns the absolute path of a JPEG (quality 90) written to the cache directory, or null on
     * any I/O failure. The "temp_image_" prefix must stay as it is, because clearTempImageFiles
     * deletes by that prefix.
     */
    private String createTempImageFile(Bitmap bitmap, int index) {
        try {
            File cacheDir = getCacheDir();
            // Example name: temp_image_<millis>_2.jpg for the third image.
            String fileName = "temp_image_" + System.currentTimeMillis() + "_" + index + ".jpg";
            File imageFile = new File(cacheDir, fileName);

            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

            return imageFile.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fallback viewer: the bitmap in an AlertDialog, capped at 400dp high and widened to match the
     * screen width.
     */
    private void showSimpleImageDialog(Bitmap bitmap) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxHeight(dpToPx(400));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // An empty click listener makes taps on the picture do nothing.
        imageView.setOnClickListener(v -> {});

        builder.setView(imageView);
        builder.setPositiveButton("关闭", null);

        AlertDialog dialog = builder.create();

        // The window attributes are changed after create() but before show(), so the full-width
        // layout applies when the dialog opens.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        dialog.show();
    }

    /**
     * Fetches the category list on a plain thread and replaces categories in place, on the UI
     * thread. Nothing is refreshed on screen; showCategoryDialog reads the list the next time it
     * opens. Failures only show a message, except auth-like server errors, which open the
     * login-expired dialog.
     */
    private void loadCategories() {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(API_BASE + "?action=get_categories");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // The token is optional for this call, so the list can load without a login.
                if (isLoggedIn && !currentToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                }

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    try {
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        if (jsonResponse.getBoolean("success")) {
                            JSONArray data = jsonResponse.getJSONArray("data");
                            // Clearing before refilling lets a repeated load, triggered from
                            // showCategoryDialog, replace the list rather than add duplicate
                            // entries.
                            List<JSONObject> loaded = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                loaded.add(data.getJSONObject(i));
                            }
                            runOnUiThread(() -> {
                                categories.clear();
                                categories.addAll(loaded);
                            });
                        } else {
                            String errorMsg = jsonResponse.getString("message");
                            runOnUiThread(() -> {
                                // The server message is matched on substrings ("token", "登录",
                                // "权限") to tell auth failures from other errors. Any message
                                // containing one of them triggers re-login.
                                if (errorMsg.contains("token") || errorMsg.contains("登录") || errorMsg.contains("权限")) {
                                    handleTokenExpired();
                                } else {
                                    showCardMessage("加载板块失败");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        runOnUiThread(() -> showCardMessage("数据解析失败"));
                    }
                } else {
                    runOnUiThread(() -> showCardMessage("网络连接失败"));
                }

            } catch (Exception e) {
                runOnUiThread(() -> showCardMessage("加载失败"));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * An empty list means the load has not finished or has failed, so this starts another load and
     * returns; the user has to tap again. Otherwise it builds parallel name and id arrays by index
     * and shows them as a pick list.
     */
    private void showCategoryDialog() {
        if (categories.isEmpty()) {
            showCardMessage("正在加载板块数据，请稍后...");
            loadCategories();
            return;
        }

        String[] categoryNames = new String[categories.size()];
        int[] categoryIds = new int[categories.size()];

        // A category missing "name" or "id" is logged and skipped, leaving a null name and id 0 at
        // that index. Picking it sets selectedCategoryId to 0, which validation rejects.
        for (int i = 0; i < categories.size(); i++) {
            try {
                JSONObject category = categories.get(i);
                categoryNames[i] = category.getString("name");
                categoryIds[i] = category.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择板块");
        // which indexes both arrays, so the names and ids must stay in the same order as
        // categories.
        builder.setItems(categoryNames, (dialog, which) -> {
            selectedCategoryId = categoryIds[which];
            selectedCategoryName = categoryNames[which];
            categoryTag.setText(selectedCategoryName);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    // 异步发布帖子任务（先上传图片，再提交帖子）
    private class PublishPostTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * title and content are taken as snapshots when the task is created. The category id, the
         * image list and the hidden text are read from the activity when doInBackground runs.
         */
        private String title;
        private String content;
        private JSONObject response;
        private String errorMessage = "";
        /**
         * Collects one JSON record per successfully uploaded image, in list order, for the post's
         * images array.
         */
        private List<JSONObject> uploadedImageObjects = new ArrayList<>();

        public PublishPostTask(String title, String content) {
            this.title = title;
            this.content = content;
        }

        /**
         * Runs the whole publish off the UI thread. It uploads images one at a time, stops on the
         * first failed upload, then POSTs the post JSON and returns the server's success flag. Any
         * exception becomes false with its message in errorMessage, which onPostExecute shows.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // 1. 上传图片（如果有）
                for (UploadedImage img : uploadedImages) {
                    // Every image created by processImage has a bitmap, so each one is uploaded.
                    if (img.bitmap != null) {
                        boolean uploadSuccess = uploadImageSync(img);
                        // Both checks are needed: isUploaded is set only after the response fields
                        // have been read without error.
                        if (uploadSuccess && img.isUploaded) {
                            JSONObject imageObj = new JSONObject();
                            imageObj.put("image_url", img.imageUrl);
                            imageObj.put("filename", img.filename);
                            imageObj.put("file_path", img.filePath);
                            imageObj.put("file_size", img.fileSize);
                            imageObj.put("mime_type", img.mimeType);
                            uploadedImageObjects.add(imageObj);
                        } else {
                            errorMessage = "图片上传失败";
                            return false;
                        }
                    }
                }

                // 2. 构建最终内容（包含回复可见内容）
                String finalContent = buildFinalContent(content);

                // 3. 发布帖子
                JSONObject postData = new JSONObject();
                // Sent body: {"title","content","category_id","images":[{image_url, filename,
                // file_path, file_size, mime_type}...]}. The content already has the hidden block
                // appended.
                postData.put("title", title);
                postData.put("content", finalContent);
                postData.put("category_id", selectedCategoryId);

                // 添加图片信息
                JSONArray imagesArray = new JSONArray();
                for (JSONObject imgObj : uploadedImageObjects) {
                    imagesArray.put(imgObj);
                }
                postData.put("images", imagesArray);

                // The create request is not closed with disconnect(); the connection is left to
                // the library once the response has been read.
                URL url = new URL(API_BASE + "?action=create_post");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // The token header is added only when logged in, and it is empty after
                // clearLoginState.
                if (isLoggedIn && !currentToken.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                }

                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                OutputStream os = conn.getOutputStream();
                os.write(postData.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // A non-200 status reads the error stream, so an error body from the server still
                // supplies "message". A body that is not JSON throws and ends up as errorMessage.
                int responseCode = conn.getResponseCode();
                // 非200时读取错误流，服务器的JSON响应同样会被解析
                InputStream responseStream = responseCode == HttpURLConnection.HTTP_OK ?
                        conn.getInputStream() : conn.getErrorStream();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(responseStream, "UTF-8"));
                StringBuilder responseBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }
                reader.close();
                String responseString = responseBuilder.toString();

                // response is kept for onPostExecute, which reads need_review on success or
                // message on failure.
                response = new JSONObject(responseString);
                return response.getBoolean("success");

            } catch (Exception e) {
                errorMessage = e.getMessage() != null ? e.getMessage() : "";
                return false;
            }
        }

        /**
         * Already runs on the UI thread, so the runOnUiThread wrapper only queues the same work.
         * On success it shows a message that depends on need_review, opens Wdtz with type
         * "my_posts" using CLEAR_TOP|SINGLE_TOP, and finishes. On failure it decides whether the
         * error means an expired login.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            runOnUiThread(() -> {
                hideLoadingDialog();

                if (success && response != null) {
                    try {
                        // optBoolean defaults to false, so a response without need_review counts
                        // as published directly.
                        boolean needReview = response.optBoolean("need_review", false);
                        String message = needReview ?
                                "发帖成功，帖子进入审核队列，审核通过后将会显示" :
                                "发布成功";

                        showCardMessage(message);

                        // The catch below repeats this navigation, so even an unexpected error
                        // while building the message still leaves the screen.
                        Intent intent = new Intent(Fatie.this, Wdtz.class);
                        intent.putExtra("type", "my_posts");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();

                    } catch (Exception e) {
                        showCardMessage("发布成功");
                        Intent intent = new Intent(Fatie.this, Wdtz.class);
                        intent.putExtra("type", "my_posts");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    try {
                        // Message priority: the server's "message" if a response was parsed, then
                        // the exception text, then a generic failure. A parsed response without
                        // "message" throws JSONException and falls to the catch, which adds
                        // errorMessage (often empty).
                        String errorMsg = response != null ? response.getString("message") : (errorMessage.isEmpty() ? "发布失败" : errorMessage);
                        if (errorMsg.contains("token") || errorMsg.contains("登录")) {
                            handleTokenExpired();
                        } else {
                            showCardMessage(errorMsg);
                        }
                    } catch (JSONException e) {
                        showCardMessage("发布失败: " + errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Sends one bitmap as multipart/form-data under field "image" and, on a 200 response with
     * success true, copies the server's file details into the UploadedImage and marks it uploaded.
     * Every other outcome, including exceptions, returns false and leaves isUploaded false. It
     * blocks, so it must run off the UI thread.
     */
    private boolean uploadImageSync(UploadedImage uploadedImage) {
        HttpURLConnection conn = null;
        try {
            // The timestamp suffix makes the boundary unlikely to appear inside the JPEG bytes,
            // which would break multipart parsing.
            String boundary = "----WebKitFormBoundary" + System.currentTimeMillis();
            URL url = new URL(API_BASE + "?action=upload_image");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + currentToken);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            OutputStream os = conn.getOutputStream();

            // 根据是否为原图选择压缩质量
            int compressQuality = uploadedImage.isOriginal ?
                    COMPRESS_QUALITY_ORIGINAL : COMPRESS_QUALITY_NORMAL;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole JPEG is built in memory before writing. At quality 100, a large original
            // can take several megabytes here.
            uploadedImage.bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
            byte[] imageData = baos.toByteArray();

            StringBuilder sb = new StringBuilder();
            // Body layout: "--boundary" CRLF, the part headers, a blank line, the raw JPEG bytes,
            // CRLF, then the closing "--boundary--" CRLF. Dropping the final "--" would leave the
            // multipart body unterminated.
            sb.append("--").append(boundary).append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\n");
            sb.append("Content-Type: image/jpeg\r\n\r\n");

            os.write(sb.toString().getBytes());
            os.write(imageData);
            // The CRLF before the closing boundary separates it from the binary data; without it
            // the boundary would not be recognised.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes());
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject jsonObject = new JSONObject(response.toString());
                // image_url and file_path are required: a missing one throws and the upload counts
                // as failed. filename, file_size and mime_type fall back to defaults.
                if (jsonObject.getBoolean("success")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    uploadedImage.imageUrl = data.getString("image_url");
                    uploadedImage.filename = data.optString("filename", "image.jpg");
                    uploadedImage.filePath = data.getString("file_path");
                    uploadedImage.fileSize = data.optInt("file_size", 0);
                    uploadedImage.mimeType = data.optString("mime_type", "image/jpeg");
                    uploadedImage.isUploaded = true;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Returns the body unchanged when there is no hidden text. Otherwise it appends a blank line
     * and the hidden text wrapped in the same marker string before and after. Example: body
     * "hello" and hidden "abc" give "hello\n\n" + marker + "abc" + marker.
     */
    private String buildFinalContent(String originalContent) {
        StringBuilder finalContent = new StringBuilder(originalContent);

        // 如果有回复可见内容，就添加上
        if (!replyVisibleText.isEmpty()) {
            // 格式：［回复152364］内容［回复152364］
            finalContent.append("\n\n［回复152364］").append(replyVisibleText).append("［回复152364］");
        }

        return finalContent.toString();
    }

    /**
     * Safe to call from either thread, because it posts itself to the UI thread. "Re-login" clears
     * the stored credentials first, then reflectively starts the same entry point used in
     * onCreate, finishing if that fails. "Cancel" just finishes.
     */
    private void handleTokenExpired() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle("登录过期")
                    .setMessage("您的登录已过期，请重新登录")
                    .setPositiveButton("重新登录", (dialog, which) -> {
                        // Credentials are cleared before the external call, so a later
                        // checkLoginStatus in onActivityResult cannot accept the expired token.
                        clearLoginState();
                        try {
                            Class<?> loginClass = Class.forName("talmeto.Yxmlogo");
                            Method startLogin = loginClass.getMethod("startUserManagement", Context.class);
                            startLogin.invoke(null, Fatie.this);
                        } catch (Exception e) {
                            finish();
                        }
                    })
                    .setNegativeButton("取消", (dialog, which) -> finish())
                    .show();
        });
    }

    /**
     * Removes the three preference keys and resets the in-memory fields. apply() writes
     * asynchronously, but the in-memory reset takes effect at once.
     */
    private void clearLoginState() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_TOKEN);
        editor.apply();

        isLoggedIn = false;
        currentToken = "";
        currentUserId = 0;
        currentUsername = "";
    }

    /**
     * Keeps at most one loading dialog, since any previous one is dismissed first. The GIF is
     * loaded after show(), because findViewById on a Dialog searches the installed content, and
     * the icon view only exists there once setContentView has run.
     */
    private void showLoadingDialog() {
        hideLoadingDialog();

        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back-press cannot hide the dialog while a request is still running.
        loadingDialog.setCancelable(false);

        View loadingView = createLoadingView();
        loadingDialog.setContentView(loadingView);

        Window window = loadingDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        loadingDialog.show();

        // 使用Glide加载GIF
        ImageView gifImageView = loadingDialog.findViewById(android.R.id.icon);
        // The view was given android.R.id.icon in createLoadingView precisely so it can be found
        // here. A missing "jiazai" drawable falls back to a static system icon.
        if (gifImageView != null) {
            int gifResId = getResources().getIdentifier("jiazai", "drawable", getPackageName());
            if (gifResId != 0) {
                Glide.with(this)
                        .asGif()
                        .load(gifResId)
                        .into(gifImageView);
            } else {
                gifImageView.setImageResource(android.R.drawable.ic_popup_sync);
            }
        }
    }

    /**
     * Builds a translucent black rounded card with an 80dp image slot and the "publishing" label.
     * The image gets a fixed id so showLoadingDialog can find it and fill it with the GIF.
     */
    private View createLoadingView() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setPadding(dpToPx(40), dpToPx(40), dpToPx(40), dpToPx(40));
        contentLayout.setBackground(createRoundedBackground(Color.parseColor("#CC000000"), 16));
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // GIF ImageView
        ImageView gifImageView = new ImageView(this);
        // This id must match the lookup in showLoadingDialog; changing one without the other
        // leaves the GIF unset.
        gifImageView.setId(android.R.id.icon);

        // 设置固定大小，让GIF正常显示
        LinearLayout.LayoutParams gifParams = new LinearLayout.LayoutParams(
                dpToPx(80),
                dpToPx(80)
        );
        gifParams.gravity = Gravity.CENTER_HORIZONTAL;
        gifImageView.setLayoutParams(gifParams);
        gifImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        contentLayout.addView(gifImageView);

        TextView loadingText = new TextView(this);
        loadingText.setText("发布中...");
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        textParams.topMargin = dpToPx(16);
        loadingText.setLayoutParams(textParams);
        contentLayout.addView(loadingText);

        mainLayout.addView(contentLayout);

        return mainLayout;
    }

    /**
     * Nulls the field after dismissing, so repeated calls from different exit paths and from
     * onDestroy are harmless.
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * A replacement for Toast: a dark rounded card overlaid on the content root, 100dp above the
     * bottom, removed after 3000 ms. It posts to the UI thread, so worker threads can call it
     * directly. Messages shown in quick succession overlap at the same position.
     */
    private void showCardMessage(String message) {
        runOnUiThread(() -> {
            LinearLayout cardLayout = new LinearLayout(this);
            cardLayout.setOrientation(LinearLayout.HORIZONTAL);
            cardLayout.setBackground(createRoundedBackground(Color.parseColor("#333333"), 12));
            cardLayout.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
            cardLayout.setGravity(Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            cardParams.bottomMargin = dpToPx(100);
            cardLayout.setLayoutParams(cardParams);

            TextView messageText = new TextView(this);
            messageText.setText(message);
            messageText.setTextColor(Color.WHITE);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            messageText.setGravity(Gravity.CENTER);
            messageText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            cardLayout.addView(messageText);

            // The FrameLayout params set above assume that the content root arranges children like
            // a FrameLayout, so the card floats over the screen instead of being placed below it.
            View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
            if (contentView instanceof ViewGroup) {
                ((ViewGroup) contentView).addView(cardLayout);
            }

            // The parent is checked before removal, in case the card has already been detached
            // when the timer fires.
            cardLayout.postDelayed(() -> {
                if (cardLayout.getParent() != null) {
                    ((ViewGroup) cardLayout.getParent()).removeView(cardLayout);
                }
            }, 3000);
        });
    }

    /**
     * Plain rounded rectangle filled with one colour; the radius is given in dp and converted to
     * px.
     */
    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Converts dp using the display density and truncates toward zero. Example: at density 2.75,
     * 16dp gives 44.0, so 44 px, and 1dp gives 2.75, so 2 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Temp files and the dialog are cleaned up here, because the activity can be destroyed while
     * the loading dialog is still showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The viewer copies are no longer needed once this screen is gone.
        clearTempImageFiles();
        hideLoadingDialog();
    }

    private void clearTempImageFiles() {
        try {
            File cacheDir = getCacheDir();
            // Deletes by name prefix, which matches files from earlier sessions as well; delete
            // results are ignored.
            File[] files = cacheDir.listFiles((dir, name) -> name.startsWith("temp_image_"));
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in onCreate before anything reads it. checkLoginStatus and clearLoginState both
     * depend on it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * One attached image. processImage sets bitmap and isOriginal. uploadImageSync fills imageUrl,
     * filename, filePath, fileSize and mimeType and sets isUploaded. addImageToContainer keeps the
     * thumbnail and cell views.
     */
    private static class UploadedImage {
        String imageUrl;
        Bitmap bitmap;
        String localPath;
        ImageView thumbnail;
        View imageItemView;
        /**
         * Becomes true only after a successful upload response has been fully read;
         * PublishPostTask checks it before using the server fields.
         */
        boolean isUploaded = false;
        String filename;
        String filePath;
        int fileSize;
        String mimeType;
        /**
         * Chooses between no scaling with quality 100 and scaling with quality 70.
         */
        boolean isOriginal = false; // 是否是原图

        /**
         * This constructor leaves isOriginal false, so an image created with it is uploaded as a
         * normal image.
         */
        UploadedImage(String imageUrl, Bitmap bitmap, String localPath) {
            this.imageUrl = imageUrl;
            this.bitmap = bitmap;
            this.localPath = localPath;
        }

        /**
         * processImage uses this constructor and passes null for imageUrl and localPath.
         */
        UploadedImage(String imageUrl, Bitmap bitmap, String localPath, boolean isOriginal) {
            this.imageUrl = imageUrl;
            this.bitmap = bitmap;
            this.localPath = localPath;
            this.isOriginal = isOriginal;
        }
    }

    // 在外部启动帖子创建（静态方法）
    public static void startPostCreation(Activity activity) {
        // Plain start with no extras; the screen reads everything it needs from preferences.
        Intent intent = new Intent(activity, Fatie.class);
        activity.startActivity(intent);
    }

    // 在外部启动帖子创建并处理结果
    public static void startPostCreationForResult(Activity activity, int requestCode) {
        // Starts the screen for a result. Nothing in the screen itself sets a result code.
        Intent intent = new Intent(activity, Fatie.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
