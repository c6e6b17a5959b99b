/*
 * Builds a page that lets a logged-in VIP user override the device's display size with shell
 * commands run through ShizukuHelper, and restore it. The constructor picks a light or dark
 * palette and reads the window size as a fallback. build then lays out a title bar and one card,
 * which showControls fills with width and height inputs prefilled from the parsed output of wm
 * size. Every action first passes requireLogin, and confirm and reset also pass
 * runIfGameNotRunning and the Shizuku check. Shell work runs on a single-thread executor, and
 * results return to the UI through mainHandler, where userSetWidth and userSetHeight decide
 * whether the inputs get overwritten with the live size.
 */
package page.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import vip.VipAccount;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import page.core.Api;
import page.core.Duihuakuang;
import page.core.PageBase;
import page.core.ShizukuHelper;
import page.jm.Home;

public class Bili extends PageBase implements Api.Refreshable {
    private LinearLayout controlsContainer;
    private EditText widthInput, heightInput;
    private int closeColor, helpColor, quickColor;
    /**
     * Single thread, so wm size commands run one at a time, in the order they were submitted, off
     * the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final VipAccount kamiApi;
    private ShizukuHelper shizukuHelper;
    /**
     * Cached by checkLoginStatus and read only right after it runs inside requireLogin.
     */
    private boolean isLoggedIn = false, isVipValid = false;
    // 保存用户自定义的分辨率
    private int userSetWidth = 0, userSetHeight = 0;
    /**
     * Fallback size used when wm size output can't be parsed; getScreenSize overwrites it in the
     * constructor.
     */
    private int screenWidth = 1080, screenHeight = 1920;
    private int backgroundColor, textPrimaryColor, textSecondaryColor;
    private int outlineColor, selectedTabBgColor;
    /**
     * Inclusive bounds checked on confirm: 3000×4400 passes, while 800×4400 or 5200×3000 opens the
     * range dialog instead.
     */
    private static final int MIN_RES = 1000, MAX_RES = 5000;

    /**
     * Order matters: the palette must exist before build creates views, and getScreenSize fills
     * the fallback size that getCurrentResolution starts from.
     */
    public Bili(Activity activity) {
        super(activity);
        kamiApi = VipAccount.getInstance(activity);
        shizukuHelper = ShizukuHelper.getInstance(activity);
        initThemeColors();
        getScreenSize();
    }

    /**
     * Gives the input a thin bar cursor in the accent colour. The intrinsic-size overrides make a
     * ColorDrawable, which has no size of its own, report 2dp (at least 2px) by 22dp.
     * setTextCursorDrawable exists only from Android 10, so older versions keep the system cursor.
     */
    private void applyThemeCursor(EditText editText) {
        int lineWidth = Math.max(2, dpToPx(2));
        int lineHeight = dpToPx(22);
        ColorDrawable cursorDrawable = new ColorDrawable(selectedTabBgColor) {
            @Override
            public int getIntrinsicWidth() {
                return lineWidth;
            }

            @Override
            public int getIntrinsicHeight() {
                return lineHeight;
            }
        };
        cursorDrawable.setBounds(0, 0, lineWidth, lineHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editText.setTextCursorDrawable(cursorDrawable);
        }
    }

    /**
     * Chooses one of two palettes from the night bits of the current configuration, filling both
     * this class's colours and the inherited title, card and on-primary colours.
     */
    private void initThemeColors() {
        int nightModeFlags = activity.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        if (isDarkMode) {
            titleBarColor = Color.parseColor("#FF2A2A2A");
            selectedTabBgColor = Color.parseColor("#4A6A8A");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#121212");
            cardBgColor = Color.parseColor("#2A2A2A");
            textPrimaryColor = Color.WHITE;
            textSecondaryColor = Color.parseColor("#B0B0B0");
            outlineColor = Color.parseColor("#B0B0B0");
            closeColor = Color.parseColor("#EF5350");
            helpColor = Color.parseColor("#42A5F5");
            quickColor = Color.parseColor("#FFA726");
        } else {
            titleBarColor = Color.parseColor("#FF3D5167");
            selectedTabBgColor = Color.parseColor("#FF3D5167");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#FAF9FF");
            cardBgColor = Color.WHITE;
            textPrimaryColor = Color.parseColor("#1A1A1A");
            textSecondaryColor = Color.parseColor("#757575");
            outlineColor = Color.parseColor("#E0E0E0");
            closeColor = Color.parseColor("#F44336");
            helpColor = Color.parseColor("#2196F3");
            quickColor = Color.parseColor("#FF9800");
        }
    }

    /** Build the page interface */
    public View build(View.OnClickListener onBack) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.setBackgroundColor(backgroundColor);
        page.addView(createTitleBar("屏幕比例", onBack));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(backgroundColor);
        LinearLayout scrollContainer = new LinearLayout(activity);
        scrollContainer.setOrientation(LinearLayout.VERTICAL);
        scrollContainer.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));
        createGameSettingsCard(scrollContainer);
        scrollView.addView(scrollContainer);
        page.addView(scrollView);
        // The root is made focusable and focused so its key listener gets volume presses even when
        // no input holds focus.
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        // Volume up or down on key-down restores the default size, gated only by requireLogin; the
        // game and Shizuku checks used by the buttons are not applied here. Returning false
        // otherwise leaves volume and other keys to the system.
        page.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                if (requireLogin()) {
                    restoreScreenResolution();
                    return true;
                }
            }
            return false;
        });
        // Starts an asynchronous reverify whose success path refreshes the inputs from the live
        // size.
        refresh();
        page.setTag(this);
        return page;
    }

    /**
     * controlsContainer is created here and kept in a field so showControls can clear and refill
     * it.
     */
    private void createGameSettingsCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dpToPx(8), 0, dpToPx(16));
        card.setLayoutParams(cardParams);
        card.setBackgroundColor(cardBgColor);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        // The rounded drawable replaces the plain colour background set a few lines above.
        card.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(12)));
        TextView title = new TextView(activity);
        title.setText("屏幕比例调节");
        title.setTextSize(18);
        title.setTextColor(textPrimaryColor);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        controlsContainer = new LinearLayout(activity);
        controlsContainer.setOrientation(LinearLayout.VERTICAL);
        controlsContainer.setPadding(0, dpToPx(12), 0, 0);
        showControls();
        card.addView(controlsContainer);
        parent.addView(card);
    }

    /**
     * The hint both labels the field and, by containing the width or height character, selects
     * which stored user value the watcher updates; showControls passes exactly those two hints.
     */
    private EditText createNumberInput(String hint) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setHintTextColor(textSecondaryColor);
        input.setTextSize(14);
        input.setTextColor(textPrimaryColor);
        input.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dpToPx(8));
        bg.setColor(cardBgColor);
        bg.setStroke(dpToPx(1), outlineColor);
        input.setBackground(bg);
        applyThemeCursor(input);
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilterMinMax()});
        // 监听输入变化，保存用户自定义值
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Fires for programmatic setText as well, so prefilling a field also stores that value
            // as user-set. An empty field resets the stored value to 0, meaning none. A parse
            // failure, such as a digit string beyond int range, is ignored and keeps the previous
            // value.
            @Override public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.isEmpty()) {
                    try {
                        int value = Integer.parseInt(text);
                        if (hint.contains("宽")) {
                            userSetWidth = value;
                        } else if (hint.contains("高")) {
                            userSetHeight = value;
                        }
                    } catch (NumberFormatException ignored) {}
                } else {
                    if (hint.contains("宽")) userSetWidth = 0;
                    else if (hint.contains("高")) userSetHeight = 0;
                }
            }
        });
        // Same volume-key restore as on the page root, needed here because a focused EditText
        // receives the key event first.
        input.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                if (requireLogin()) {
                    restoreScreenResolution();
                    return true;
                }
            }
            return false;
        });
        return input;
    }

    /**
     * Checks only the form of the characters, not the numeric range, which is checked on confirm.
     * It builds the text that the edit would produce and returns "" to reject the edit if that
     * text has a non-digit or a leading zero; null keeps the edit as typed.
     */
    public static class InputFilterMinMax implements InputFilter {
        private InputFilterMinMax() {}

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Example: with dest "30", typing "0" at 2 gives "300" and is accepted; typing "0" at
            // 0 gives "030" and is rejected by the leading-zero rule.
            String newText = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
            // Deleting everything is allowed so the field can be cleared.
            if (newText.isEmpty()) return null;
            for (int i = 0; i < newText.length(); i++) {
                if (!Character.isDigit(newText.charAt(i))) return "";
            }
            if (newText.length() > 1 && newText.charAt(0) == '0') return "";
            return null;
        }
    }

    /**
     * Runs wm size on the calling thread and starts from the window size, replacing it with the
     * parsed size and preferring an Override line over the Physical line. A line like "Override
     * size: 1440x3200" splits on the colon and then on x to give 1440 and 3200. If the split
     * doesn't yield two parts the defaults come back; if parsing throws, the exception is
     * swallowed and whatever was already assigned is returned.
     */
    private ResolutionInfo getCurrentResolution() {
        ResolutionInfo info = new ResolutionInfo();
        info.width = screenWidth;
        info.height = screenHeight;
        try {
            String output = executeShell("wm size");
            // 优先匹配 Override size（手动修改的分辨率）
            if (output.contains("Override size:")) {
                for (String line : output.split("\n")) {
                    if (line.contains("Override size:")) {
                        String[] parts = line.split(":")[1].trim().split("x");
                        if (parts.length == 2) {
                            info.width = Integer.parseInt(parts[0]);
                            info.height = Integer.parseInt(parts[1]);
                            return info;
                        }
                        return info;
                    }
                }
            } else if (output.contains("Physical size:")) {
                for (String line : output.split("\n")) {
                    if (line.contains("Physical size:")) {
                        String[] parts = line.split(":")[1].trim().split("x");
                        if (parts.length == 2) {
                            info.width = Integer.parseInt(parts[0]);
                            info.height = Integer.parseInt(parts[1]);
                            return info;
                        }
                        return info;
                    }
                }
            }
        } catch (Exception ignored) {}
        return info;
    }

    /**
     * Holds a width and height pair in pixels; it can only be constructed from this class.
     */
    public static class ResolutionInfo {
        int width, height;

        private ResolutionInfo() {}
    }

    /**
     * Fills the fallback size from the default display's metrics, and uses 1080×1920 if that
     * throws.
     */
    private void getScreenSize() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception e) {
            screenWidth = 1080;
            screenHeight = 1920;
        }
    }

    /**
     * Rebuilds the input row and the button row. Each input shows the stored user value if it is
     * positive, otherwise the live size. These setText calls fire the watchers, so afterwards both
     * stored values equal what is shown.
     */
    private void showControls() {
        controlsContainer.removeAllViews();
        ResolutionInfo current = getCurrentResolution();
        int width = current.width;
        int height = current.height;

        LinearLayout inputRow = new LinearLayout(activity);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(0, 0, 0, dpToPx(12));

        widthInput = createNumberInput("宽");
        if (userSetWidth > 0) {
            widthInput.setText(String.valueOf(userSetWidth));
        } else {
            widthInput.setText(String.valueOf(width));
        }
        TextView separator = new TextView(activity);
        separator.setText("×");
        separator.setTextSize(14);
        separator.setTextColor(textPrimaryColor);
        separator.setGravity(Gravity.CENTER);
        separator.setPadding(dpToPx(6), 0, dpToPx(6), 0);
        heightInput = createNumberInput("高");
        if (userSetHeight > 0) {
            heightInput.setText(String.valueOf(userSetHeight));
        } else {
            heightInput.setText(String.valueOf(height));
        }
        LinearLayout confirmBtn = createControlButton("开启", selectedTabBgColor);
        // Checks run in order: login, runIfGameNotRunning, Shizuku service and permission,
        // non-empty fields, then range. Only a pair that passes all of them opens the countdown
        // warning, and that dialog is what finally applies the size.
        confirmBtn.setOnClickListener(v -> {
            if (!requireLogin()) return;
            runIfGameNotRunning(() -> {
                if (!checkShizukuAndAuth()) return;
                String widthStr = widthInput.getText().toString();
                String heightStr = heightInput.getText().toString();
                if (widthStr.isEmpty() || heightStr.isEmpty()) {
                    Toast.makeText(activity, "请先输入屏幕比例", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    int w = Integer.parseInt(widthStr);
                    int h = Integer.parseInt(heightStr);
                    if (w < MIN_RES || w > MAX_RES || h < MIN_RES || h > MAX_RES) {
                        showInputRangeDialog();
                        return;
                    }
                    showResolutionWarningDialog(w, h);
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, "请输入有效的数字", Toast.LENGTH_SHORT).show();
                }
            });
        });
        LinearLayout quickBtn = createControlButton("快捷", quickColor);
        // Presets only fill the inputs; the user still has to press confirm.
        quickBtn.setOnClickListener(v -> {
            if (!requireLogin()) return;
            showQuickSettingsDialog();
        });
        LinearLayout resetBtn = createControlButton("关闭", closeColor);
        resetBtn.setOnClickListener(v -> {
            if (!requireLogin()) return;
            // Unlike the volume-key path, this button also requires the game check and Shizuku
            // authorisation before resetting.
            runIfGameNotRunning(() -> {
                if (!checkShizukuAndAuth()) return;
                restoreScreenResolution();
            });
        });
        LinearLayout helpBtn = createControlButton("帮助", helpColor);
        helpBtn.setOnClickListener(v -> {
            if (!requireLogin()) return;
            openUrl("https://docs.example/index.php/28.html");
        });
        // Zero width with weight 1 splits the spare row width equally between the two inputs,
        // while the confirm button keeps a fixed 70dp.
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, dpToPx(38), 1);
        inputParams.setMargins(0, 0, dpToPx(4), 0);
        widthInput.setLayoutParams(inputParams);
        heightInput.setLayoutParams(inputParams);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(dpToPx(70), dpToPx(38));
        confirmParams.setMargins(dpToPx(8), 0, 0, 0);
        confirmBtn.setLayoutParams(confirmParams);
        inputRow.addView(widthInput);
        inputRow.addView(separator);
        inputRow.addView(heightInput);
        inputRow.addView(confirmBtn);
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, dpToPx(8), 0, 0);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, dpToPx(38), 1);
        btnParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        quickBtn.setLayoutParams(btnParams);
        resetBtn.setLayoutParams(btnParams);
        helpBtn.setLayoutParams(btnParams);
        buttonRow.addView(quickBtn);
        buttonRow.addView(resetBtn);
        buttonRow.addView(helpBtn);
        controlsContainer.addView(inputRow);
        controlsContainer.addView(buttonRow);
    }

    private void openUrl(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void showInputRangeDialog() {
        // Builds the message from the same constants that the confirm check uses, so the two stay
        // in step.
        Duihuakuang.show(activity, "输入范围错误", "宽度和高度的数值必须在 " + MIN_RES + "~" + MAX_RES + " 之间", "确定", null, null, null);
    }

    /**
     * Shows a list dialog of three presets. Tapping one copies its width and height into the
     * inputs and closes the dialog; the middle preset, for example, fills 3000 and 4000.
     */
    private void showQuickSettingsDialog() {
        String[] presets = {"超广角(小)", "超广角(中)", "超广角(大)"};
        int[] presetWidth = {3000, 3000, 3000};
        int[] presetHeight = {4400, 4000, 3000};
        LinearLayout dialogLayout = new LinearLayout(activity);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(12));
        TextView title = new TextView(activity);
        title.setText("快捷设置");
        title.setTextColor(selectedTabBgColor);
        title.setTextSize(18);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(0, 0, 0, dpToPx(16));
        dialogLayout.addView(title);
        LinearLayout listLayout = new LinearLayout(activity);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < presets.length; i++) {
            TextView item = new TextView(activity);
            item.setText(presets[i]);
            item.setTextColor(textPrimaryColor);
            item.setTextSize(16);
            item.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
            item.setClickable(true);
            item.setFocusable(true);
            item.setBackground(createRoundRectDrawable(Color.TRANSPARENT, dpToPx(10)));
            // A copy of i is taken because the lambda can capture only an effectively final
            // variable.
            final int index = i;
            item.setOnClickListener(v -> {
                widthInput.setText(String.valueOf(presetWidth[index]));
                heightInput.setText(String.valueOf(presetHeight[index]));
                // The dialog reaches the click handler through the tag, because it doesn't exist
                // yet when the listeners are built.
                if (v.getTag() instanceof AlertDialog) {
                    ((AlertDialog) v.getTag()).dismiss();
                }
            });
            listLayout.addView(item);
        }
        dialogLayout.addView(listLayout);
        LinearLayout btnLayout = new LinearLayout(activity);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.END);
        btnLayout.setPadding(0, dpToPx(16), 0, 0);
        Button cancelBtn = new Button(activity);
        cancelBtn.setText("取消");
        cancelBtn.setTextColor(textSecondaryColor);
        cancelBtn.setBackgroundColor(Color.TRANSPARENT);
        cancelBtn.setOnClickListener(v -> {
            if (v.getTag() instanceof AlertDialog) {
                ((AlertDialog) v.getTag()).dismiss();
            }
        });
        btnLayout.addView(cancelBtn);
        dialogLayout.addView(btnLayout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogLayout)
                .setCancelable(true)
                .create();
        // Tags are set before show so that any click can find the dialog to dismiss.
        cancelBtn.setTag(dialog);
        for (int i = 0; i < listLayout.getChildCount(); i++) {
            listLayout.getChildAt(i).setTag(dialog);
        }
        setDialogRoundedBackground(dialog);
        dialog.show();
        // This dialog defines no buttons, so both lookups return null and the null checks skip
        // them.
        setDialogButtonColors(dialog, selectedTabBgColor, textSecondaryColor);
    }

    /**
     * Asks for confirmation behind a 10-second lockout. The positive button starts disabled with
     * 10 in its label, and a runnable on mainHandler ticks once a second: tick 1 shows 9, tick 9
     * shows 1, and tick 10 reaches 0, relabels the button, enables it and replaces its click
     * handler so it applies the size and dismisses the dialog.
     */
    private void showResolutionWarningDialog(int targetWidth, int targetHeight) {
        TextView titleView = new TextView(activity);
        titleView.setText("温馨提示");
        titleView.setTextColor(selectedTabBgColor);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(titleView)
                .setMessage("修改完成后请勿立即退出本页面\n先测试屏幕是否正常\n如遇问题可按音量键恢复默认分辨率\n\n确定要继续修改吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定修改(10)", null)
                .create();
        setDialogRoundedBackground(dialog);
        dialog.show();
        // getButton returns the button only after show, hence this order.
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);
        final int[] countdown = {10};
        // A one-element array lets the runnable be reached through the same reference that the
        // dismiss listener removes.
        final Runnable[] updateTask = new Runnable[1];
        updateTask[0] = new Runnable() {
            @Override
            public void run() {
                // Stops ticking once the dialog is closed, so a dismissed dialog is never
                // re-enabled.
                if (!dialog.isShowing() || button == null) return;
                countdown[0]--;
                if (countdown[0] > 0) {
                    button.setText("确定修改(" + countdown[0] + ")");
                    mainHandler.postDelayed(this, 1000);
                } else {
                    button.setText("确定修改");
                    button.setEnabled(true);
                    button.setOnClickListener(v -> {
                        changeScreenResolution(targetWidth, targetHeight);
                        dialog.dismiss();
                    });
                }
            }
        };
        mainHandler.postDelayed(updateTask[0], 1000);
        // Dismissing the dialog removes the pending tick, so no callback outlives it.
        dialog.setOnDismissListener(d -> mainHandler.removeCallbacks(updateTask[0]));
        setDialogButtonColors(dialog, selectedTabBgColor, textSecondaryColor);
        TextView messageView = dialog.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setTextColor(textPrimaryColor);
        }
    }

    /**
     * The null checks cover dialogs that lack those buttons; since the buttons exist only after
     * show, callers invoke this after show.
     */
    private void setDialogButtonColors(AlertDialog dialog, int positiveColor, int negativeColor) {
        TextView positive = (TextView) dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextView negative = (TextView) dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positive != null) positive.setTextColor(positiveColor);
        if (negative != null) negative.setTextColor(negativeColor);
    }

    /**
     * Runs "wm size WxH" on the executor and reports on the main thread; 3000 and 4000, for
     * example, run wm size 3000x4000. On success it records the pair as user-set and writes it
     * into the inputs, so later live-size refreshes leave them alone.
     */
    final void changeScreenResolution(int width, int height) {
        executor.execute(() -> {
            String cmd = "wm size " + width + "x" + height;
            String result = executeShell(cmd);
            mainHandler.post(() -> {
                if (ShizukuHelper.shellFailed(result)) {
                    Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "分辨率已修改为 " + width + " × " + height, Toast.LENGTH_SHORT).show();
                    userSetWidth = width;
                    userSetHeight = height;
                    if (widthInput != null) widthInput.setText(String.valueOf(width));
                    if (heightInput != null) heightInput.setText(String.valueOf(height));
                }
            });
        });
    }

    // 恢复默认分辨率同时清除自定义值
    private void restoreScreenResolution() {
        // Hides the soft keyboard of whichever view has focus before the reset is queued.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        executor.execute(() -> {
            // wm size reset drops any override and returns the display to its physical size.
            String result = executeShell("wm size reset");
            mainHandler.post(() -> {
                if (ShizukuHelper.shellFailed(result)) {
                    Toast.makeText(activity, "恢复失败", Toast.LENGTH_SHORT).show();
                } else {
                    // Reads the size again on the main thread so that the toast and the inputs
                    // show the size after the reset.
                    ResolutionInfo now = getCurrentResolution();
                    Toast.makeText(activity, "已恢复默认分辨率: " + now.width + " × " + now.height, Toast.LENGTH_SHORT).show();
                    if (widthInput != null) widthInput.setText(String.valueOf(now.width));
                    if (heightInput != null) heightInput.setText(String.valueOf(now.height));
                    // These are zeroed after the setText calls, which fire the watchers and would
                    // otherwise store the restored size as user-set; 0 lets
                    // refreshResolutionDisplay update the inputs again.
                    userSetWidth = 0;
                    userSetHeight = 0;
                }
            });
        });
    }

    private String executeShell(String cmd) {
        return shizukuHelper.executeShell(cmd);
    }

    /**
     * Gate for every user action. It fails with a login prompt if the user is not logged in or has
     * expired. It fails with a retry dialog, and invalidates the stored verification, if the last
     * verification is older than 30 minutes (30*60*1000 = 1,800,000 ms). Returns true only when
     * both checks pass.
     */
    private boolean requireLogin() {
        checkLoginStatus();
        if (!isLoggedIn || !isVipValid) {
            Duihuakuang.needLogin(activity, this::openKamiPage);
            return false;
        }
        if (!kamiApi.isVerifiedWithin(30 * 60 * 1000L)) {
            showVerifyRetryDialog();
            kamiApi.invalidateVerify();
            return false;
        }
        return true;
    }

    private boolean checkShizukuAndAuth() {
        // Delegates to ShizukuHelper and gives it a route to the settings page.
        return shizukuHelper.checkServiceAndAuth(activity, this::navigateToSetting);
    }

    /**
     * Expiry is held in seconds, so the current time is divided down from milliseconds before
     * comparing. An exp of 0 or less counts as no expiry and stays valid, while an exp already in
     * the past makes the VIP invalid.
     */
    private void checkLoginStatus() {
        isLoggedIn = kamiApi.isLoggedIn();
        if (isLoggedIn) {
            long exp = kamiApi.getExpireTime();
            isVipValid = (exp <= 0 || System.currentTimeMillis() / 1000L < exp);
        } else {
            isVipValid = false;
        }
    }

    private void navigateToSetting() {
        Home.openSettings(activity);
    }

    private void openKamiPage() {
        VipAccount.openLogin(activity);
    }

    @Override
    public void refresh() {
        // Re-verifies the account. On success it reloads the cached status and refreshes the
        // displayed size. On error, posted to the main thread, it shows the expiry prompt if no
        // longer logged in and the retry dialog otherwise, skipping both while the activity is
        // finishing.
        kamiApi.reverify(() -> {
            checkLoginStatus();
            refreshResolutionDisplay();
        }, error -> mainHandler.post(() -> {
            checkLoginStatus();
            if (activity != null && !activity.isFinishing()) {
                if (!kamiApi.isLoggedIn()) {
                    Duihuakuang.expired(activity, this::openKamiPage);
                } else {
                    showVerifyRetryDialog();
                }
            }
        }));
    }

    /**
     * Reads the live size on the executor, then, on the main thread, overwrites each input only
     * while its stored user value is 0, so values the user typed survive.
     */
    private void refreshResolutionDisplay() {
        executor.execute(() -> {
            ResolutionInfo info = getCurrentResolution();
            mainHandler.post(() -> {
                if (controlsContainer != null && widthInput != null && userSetWidth == 0) {
                    widthInput.setText(String.valueOf(info.width));
                }
                if (controlsContainer != null && heightInput != null && userSetHeight == 0) {
                    heightInput.setText(String.valueOf(info.height));
                }
            });
        });
    }

    private void showVerifyRetryDialog() {
        Duihuakuang.verifyFailed(activity, this::retryVerify);
    }

    /**
     * Shows a toast and re-verifies. On success it calls refresh, which verifies once more and
     * updates the display; on failure it shows the returned error text when present, else a
     * generic network hint.
     */
    private void retryVerify() {
        Toast.makeText(activity, "正在重新验证，请稍候", Toast.LENGTH_SHORT).show();
        kamiApi.reverify(() -> {
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, "验证成功，请继续操作", Toast.LENGTH_SHORT).show();
                refresh();
            }
        }, error -> {
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, (error != null && !error.isEmpty()) ? "验证失败：" + error : "验证失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Overrides the base button with a rounded pill: a centred label in the on-primary colour over
     * bgColor with 6dp corners. It is returned as a LinearLayout so callers set its click listener
     * and layout params.
     */
    @Override
    public LinearLayout createControlButton(String text, int bgColor) {
        LinearLayout btn = new LinearLayout(activity);
        btn.setGravity(Gravity.CENTER);
        btn.setOrientation(LinearLayout.HORIZONTAL);
        btn.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
        TextView btnText = new TextView(activity);
        btnText.setText(text);
        btnText.setTextSize(13);
        btnText.setAllCaps(false);
        btnText.setTextColor(onPrimaryColor);
        btnText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        btn.setBackground(createRoundRectDrawable(bgColor, dpToPx(6)));
        btn.addView(btnText);
        return btn;
    }
}
