/*
 * Shows one server-side type of notification for the logged-in user as a scrolling list of cards,
 * with the whole layout built in code. onCreate checks the intent extras and the stored login,
 * then builds the header and an empty content area. onResume, which runs right after onCreate,
 * starts loadNotifications: it fetches on a background thread and posts back to the UI thread to
 * draw cards, show a message, or ask the user to log in again. contentLayout is shared state:
 * every display path clears and refills it, and a non-null value means the UI has been built.
 * Tapping an unread card sends a separate mark-as-read request, and the new read state appears
 * when the page resumes.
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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 某一类通知的列表。消息页里点赞、评论、系统以外的通知（如审核结果）点开后来到这里，
 * 带着 filter_type（发给服务器的 type）和 filter_name（标题）。点一条通知与消息页相同：标为已读并打开对应帖子。
 */
public class Fenxiao extends AppCompatActivity {

    private static final String API_BASE = "https://forum.example/api.php";
    /**
     * Each action URL already holds "?action=", so any further query parameters are appended with
     * "&".
     */
    private static final String API_GET_NOTIFICATIONS = API_BASE + "?action=get_notifications";
    private static final String API_MARK_AS_READ = API_BASE + "?action=mark_as_read";

    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#BDBDBD");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    /**
     * Background colour for unread cards, while read cards use COLOR_BACKGROUND and blend into the
     * page.
     */
    private static final int COLOR_UNREAD = Color.parseColor("#E3F2FD");

    private SharedPreferences sharedPreferences;
    /**
     * Set only after the login check in onCreate passes, and read by both background request
     * threads as the Bearer token.
     */
    private String currentToken = "";
    private String filterType = "";
    private String filterName = "";

    /**
     * Stays null until createListUI runs, and onResume checks it; showMessage and
     * showNotifications assume it is set.
     */
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light status bar flag needs API 23, so on older devices the status bar keeps its
        // default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        sharedPreferences = getSharedPreferences("CommunityPrefs", MODE_PRIVATE);

        // getStringExtra can return null, and TextUtils.isEmpty treats null and "" alike, so a
        // missing extra also closes the page.
        filterType = getIntent().getStringExtra("filter_type");
        filterName = getIntent().getStringExtra("filter_name");
        if (TextUtils.isEmpty(filterType)) {
            showToast("通知类型无效");
            finish();
            return;
        }
        if (TextUtils.isEmpty(filterName)) {
            // The default also feeds the empty-list text, which then reads "暂无通知".
            filterName = "通知";
        }

        // 与消息页相同：没有完整的登录信息就去登录并关闭本页
        int userId = sharedPreferences.getInt("user_id", 0);
        // Missing keys fall back to 0 or "", so any absent key fails the check below and opens
        // Yxmlogo.
        String username = sharedPreferences.getString("username", "");
        String token = sharedPreferences.getString("token", "");
        if (userId <= 0 || username.isEmpty() || token.isEmpty()) {
            showToast("请先登录");
            startActivity(new Intent(this, Yxmlogo.class));
            finish();
            return;
        }
        currentToken = token;

        // No request starts here, because onResume follows onCreate and does the first load.
        createListUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从帖子返回时刷新已读状态
        if (contentLayout != null) {
            loadNotifications();
        }
    }

    private void createListUI() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56)
        ));
        header.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        ImageView backButton = new ImageView(this);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        backParams.setMargins(0, 0, dpToPx(12), 0);
        backButton.setLayoutParams(backParams);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The drawable is looked up by name at runtime, and getIdentifier returns 0 when there is
        // none, which falls back to a system icon.
        int backIconResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backIconResId != 0) {
            backButton.setImageResource(backIconResId);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        backButton.setOnClickListener(v -> finish());
        header.addView(backButton);

        TextView titleText = new TextView(this);
        titleText.setText(filterName);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(null, Typeface.BOLD);
        header.addView(titleText);

        mainLayout.addView(header);

        View divider = new View(this);
        divider.setBackgroundColor(COLOR_BORDER);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        ));
        mainLayout.addView(divider);

        ScrollView scrollView = new ScrollView(this);
        // A height of 0 with weight 1 lets the scroll view fill all space below the header and the
        // 1dp divider.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        ));
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(16));
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        setContentView(mainLayout);
    }

    private void loadNotifications() {
        // The placeholder replaces whatever is shown, so on every resume the old list disappears
        // until the response arrives.
        showMessage("加载消息中...", COLOR_TEXT_SECONDARY);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // filterType comes from the intent and is URL-encoded. limit=20 caps the list at
                // twenty items, and there is no paging.
                String urlString = API_GET_NOTIFICATIONS + "&type=" + URLEncoder.encode(filterType, "UTF-8") + "&limit=20";
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the lines are joined without them, which the
                    // JSON parser accepts.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(response.toString().trim());
                    // getBoolean throws when "success" is missing or not a boolean, which lands in
                    // the catch and shows "网络错误".
                    boolean success = json.getBoolean("success");
                    String message = json.optString("message", "");
                    if (success) {
                        // optJSONArray returns null when "data" is absent or not an array, and
                        // showNotifications then shows the empty-list text.
                        JSONArray dataArray = json.optJSONArray("data");
                        runOnUiThread(() -> showNotifications(dataArray));
                    } else if (message.contains("token") || message.contains("登录") || message.contains("认证")) {
                        runOnUiThread(this::showTokenExpiredDialog);
                    } else {
                        runOnUiThread(() -> showMessage(message, Color.RED));
                    }
                } else if (responseCode == 401) {
                    runOnUiThread(this::showTokenExpiredDialog);
                } else {
                    runOnUiThread(() -> showMessage("HTTP错误: " + responseCode, Color.RED));
                }
            } catch (Exception e) {
                // Every failure lands here, including bad JSON and I/O errors, so they all share
                // this one message.
                runOnUiThread(() -> showMessage("网络错误", Color.RED));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    private void showNotifications(JSONArray notifications) {
        if (notifications == null || notifications.length() == 0) {
            showMessage("暂无" + filterName, COLOR_TEXT_SECONDARY);
            return;
        }
        try {
            // Cleared before the loop, and if any card throws, the catch swaps in an error
            // message, so a half-built list is never left on screen.
            contentLayout.removeAllViews();
            for (int i = 0; i < notifications.length(); i++) {
                contentLayout.addView(createNotificationCard(notifications.getJSONObject(i)));
            }
        } catch (Exception e) {
            showMessage("通知数据解析错误", Color.RED);
        }
    }

    /**
     * getString throws when "title", "created_at" or "content" is missing, and the exception goes
     * up to showNotifications.
     */
    private LinearLayout createNotificationCard(JSONObject notification) throws Exception {
        boolean isRead = notification.optBoolean("is_read", false);

        LinearLayout cardLayout = new LinearLayout(this);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setBackground(createRoundedBackground(isRead ? COLOR_BACKGROUND : COLOR_UNREAD, 8));
        cardLayout.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, dpToPx(4), 0, dpToPx(4));
        cardLayout.setLayoutParams(cardParams);

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView titleText = new TextView(this);
        titleText.setText(notification.getString("title"));
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (!isRead) {
            titleText.setTypeface(null, Typeface.BOLD);
        }
        // Zero width with weight 1 lets the title take the space left over, which keeps the time
        // text at the right edge.
        titleText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        headerRow.addView(titleText);

        TextView timeText = new TextView(this);
        timeText.setText(formatTime(notification.getString("created_at")));
        timeText.setTextColor(COLOR_TEXT_TERTIARY);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        timeText.setPadding(dpToPx(8), 0, 0, 0);
        headerRow.addView(timeText);

        cardLayout.addView(headerRow);

        TextView contentText = new TextView(this);
        contentText.setText(notification.getString("content"));
        contentText.setTextColor(COLOR_TEXT_SECONDARY);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        contentText.setPadding(0, dpToPx(4), 0, 0);
        cardLayout.addView(contentText);

        if (!isRead) {
            TextView unreadTag = new TextView(this);
            unreadTag.setText("● 未读");
            unreadTag.setTextColor(COLOR_PRIMARY);
            unreadTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            unreadTag.setTypeface(null, Typeface.BOLD);
            unreadTag.setPadding(0, dpToPx(4), 0, 0);
            cardLayout.addView(unreadTag);
        }

        cardLayout.setOnClickListener(v -> {
            // isRead is fixed when the card is built, so each tap on a card still shown as unread
            // sends the request again until the list reloads.
            if (!isRead) {
                // optInt returns 0 when "id" is missing, and a request is still sent with
                // notification_id=0.
                markNotificationAsRead(notification.optInt("id"));
            }
            // A missing or zero post_id shows a toast instead of opening a post.
            int postId = notification.optInt("post_id", 0);
            if (postId > 0) {
                NavigationUtil.startPostDetail(this, postId);
            } else {
                showToast("无法找到对应的帖子");
            }
        });

        return cardLayout;
    }

    /**
     * 只发请求不看结果，列表在回到本页时（onResume）重新加载。
     */
    private void markNotificationAsRead(int notificationId) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The id is an int, so it needs no URL encoding.
                URL url = new URL(API_MARK_AS_READ + "&notification_id=" + notificationId);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);
                // Asking for the response code makes the request actually go out, and the result
                // is thrown away.
                conn.getResponseCode();
            } catch (Exception e) {
                // 标记已读失败不影响主流程，忽略
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * The dialog can't be cancelled, so back or an outside tap won't close it, and both buttons
     * finish the page. The positive button removes all three login keys, so the onCreate check
     * fails until the user logs in again.
     */
    private void showTokenExpiredDialog() {
        new AlertDialog.Builder(this)
                .setTitle("登录已过期")
                .setMessage("您的登录状态已过期，请重新登录")
                .setPositiveButton("重新登录", (dialog, which) -> {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("user_id");
                    editor.remove("username");
                    editor.remove("token");
                    editor.apply();

                    startActivity(new Intent(this, Yxmlogo.class));
                    finish();
                })
                .setNegativeButton("取消", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    private void showMessage(String message, int color) {
        // Every status text goes through here and replaces the whole list, so only one message or
        // one list is ever shown.
        contentLayout.removeAllViews();

        TextView messageText = new TextView(this);
        messageText.setText(message);
        messageText.setTextColor(color);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageText.setGravity(Gravity.CENTER);
        // The 300dp height with centre gravity places the text roughly in the middle of the empty
        // scroll area.
        messageText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(300)
        ));
        contentLayout.addView(messageText);
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into "MM月dd日 HH:mm", dropping the year and seconds. Both formats
     * use the default time zone, so no shift is applied. On parse failure or null input, the raw
     * string is returned as is.
     */
    private String formatTime(String timeStr) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.getDefault());
            Date date = inputFormat.parse(timeStr);
            return outputFormat.format(date);
        } catch (Exception e) {
            return timeStr;
        }
    }

    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // The radius is given in dp and turned into pixels here, so cards keep the same rounding
        // at any screen density.
        background.setCornerRadius(dpToPx(radiusDp));
        background.setColor(color);
        return background;
    }

    private int dpToPx(int dp) {
        // applyDimension returns a float, and the cast cuts off the fraction. For example, 1dp at
        // density 1.5 gives 1.5, which becomes 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
