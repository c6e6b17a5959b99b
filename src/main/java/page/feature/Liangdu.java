/*
 * Shows a slider for an in-game brightness value from 0 to 1000 and writes the chosen value into
 * the game's Active.sav through a Shizuku shell. When the card is built, a background thread reads
 * the save as base64, parses it with GVASParser and sets the slider to the stored float times 100.
 * The open button first passes a game-running check and a Shizuku authorization check. A worker
 * thread then reads the file again, patches or inserts the ScreenLightness FloatProperty with the
 * slider value divided by 100, and writes the whole file back atomically. selectedBright is the
 * state shared between the slider on the main thread and that writer thread.
 */
package page.feature;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import page.core.Env;
import page.core.GVASParser;
import page.core.PageBase;
import page.core.ShizukuHelper;
import page.jm.Home;

/**
 * Colors and the save path are set in the constructor; the first read only starts once build
 * creates the card, since refreshBrightness is called from there.
 */
public class Liangdu extends PageBase {

    /**
     * Name and type are matched together in findProperty, so a ScreenLightness entry of some other
     * type counts as missing and leads to insertion of a new FloatProperty.
     */
    private static final String TARGET_PROP = "ScreenLightness";
    private static final String TARGET_TYPE = "FloatProperty";
    /**
     * Slider units are hundredths of the stored float: 0..1000 covers 0.0..10.0, and both the read
     * path and the write path clamp to this range.
     */
    private static final int BRIGHT_MIN = 0;
    private static final int BRIGHT_MAX = 1000;
    /**
     * Shown when the save has no matching property; if written back it becomes 100 / 100f = 1.0.
     */
    private static final int DEFAULT_BRIGHT = 100;

    private String activeSavFile;
    private final ShizukuHelper shizukuHelper;
    /**
     * Written on the main thread by the slider listener and by readback posts, and read by the
     * worker in executeBrightOpen; volatile makes the latest UI value visible to that thread.
     */
    private volatile int selectedBright = DEFAULT_BRIGHT;
    private SeekBar brightSeekBar;
    private TextView statusText;
    private TextView brightValueText;
    private int backgroundColor;
    private int outlineColor;
    private int selectedTabBgColor;
    private int textPrimaryColor;
    private int textSecondaryColor;

    public Liangdu(Activity activity) {
        super(activity);
        // Shell reads, the file existence check, the service check and the atomic write all go
        // through this helper.
        shizukuHelper = ShizukuHelper.getInstance(activity);
        initThemeColors();
        initPaths();
    }

    private void initThemeColors() {
        // Night mode is read from the configuration once, here, so the palette stays fixed for
        // this page object even if the system theme changes later.
        boolean isDarkMode = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (isDarkMode) {
            // titleBarColor, onPrimaryColor and cardBgColor are inherited fields; the rest are
            // this page's own.
            titleBarColor = Color.parseColor("#FF2A2A2A");
            selectedTabBgColor = Color.parseColor("#4A6A8A");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#121212");
            cardBgColor = Color.parseColor("#2A2A2A");
            textPrimaryColor = Color.WHITE;
            textSecondaryColor = Color.parseColor("#B0B0B0");
            outlineColor = Color.parseColor("#B0B0B0");
        } else {
            titleBarColor = Color.parseColor("#FF3D5167");
            selectedTabBgColor = Color.parseColor("#FF3D5167");
            onPrimaryColor = Color.WHITE;
            backgroundColor = Color.parseColor("#FAF9FF");
            cardBgColor = Color.parseColor("#FFFFFF");
            textPrimaryColor = Color.parseColor("#1A1A1A");
            textSecondaryColor = Color.parseColor("#757575");
            outlineColor = Color.parseColor("#E0E0E0");
        }
    }

    private void initPaths() {
        // The path is Env.saveGames plus a fixed name with no separator added, so Env.saveGames
        // must return a directory path ending in a separator for this to name a file inside it.
        activeSavFile = Env.saveGames(activity) + "Active.sav";
    }

    private boolean checkShizukuAndAuth() {
        // Returns the helper's verdict; navigateToSetting is passed in as the action the helper
        // can use to open the settings page.
        return shizukuHelper.checkServiceAndAuth(activity, () -> navigateToSetting());
    }

    private void navigateToSetting() {
        Home.openSettings(activity);
    }

    /**
     * Assembles the title bar, a scroll view and the single feature card; building the card also
     * starts the first background read.
     */
    public View build(View.OnClickListener backClickListener) {
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        mainLayout.setBackgroundColor(backgroundColor);
        mainLayout.addView(createTitleBar("游戏亮度", backClickListener));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        scrollView.setBackgroundColor(backgroundColor);

        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));

        createFeatureCard(contentLayout);
        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);
        // Tags the root with this page so code holding only the view can reach the page object.
        mainLayout.setTag(this);
        return mainLayout;
    }

    private void createFeatureCard(LinearLayout parent) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        ((LinearLayout.LayoutParams) card.getLayoutParams()).setMargins(0, dpToPx(8), 0, dpToPx(16));
        // The plain color is replaced on the next line by a rounded drawable that carries the same
        // color.
        card.setBackgroundColor(cardBgColor);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(12)));

        TextView cardTitle = new TextView(activity);
        cardTitle.setText("游戏亮度调节");
        cardTitle.setTextSize(18);
        cardTitle.setTextColor(textPrimaryColor);
        cardTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        card.addView(cardTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        TextView desc = new TextView(activity);
        desc.setText("调节游戏内画面亮度，范围 0~1000，数值越高画面越亮。");
        desc.setTextSize(13);
        desc.setTextColor(textSecondaryColor);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        descParams.setMargins(0, dpToPx(6), 0, 0);
        desc.setLayoutParams(descParams);
        card.addView(desc);

        View line = new View(activity);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        );
        lineParams.setMargins(0, dpToPx(14), 0, dpToPx(14));
        line.setLayoutParams(lineParams);
        line.setBackgroundColor(outlineColor);
        card.addView(line);

        LinearLayout brightRow = new LinearLayout(activity);
        brightRow.setOrientation(LinearLayout.HORIZONTAL);
        brightRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView brightLabel = new TextView(activity);
        brightLabel.setText("当前亮度：");
        brightLabel.setTextSize(14);
        brightLabel.setTextColor(textSecondaryColor);
        brightRow.addView(brightLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Kept as a field so the slider listener and the readback posts can update the number.
        brightValueText = new TextView(activity);
        brightValueText.setText(String.valueOf(selectedBright));
        brightValueText.setTextSize(16);
        brightValueText.setTextColor(selectedTabBgColor);
        brightValueText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        brightRow.addView(brightValueText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        card.addView(brightRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        brightSeekBar = new SeekBar(activity);
        brightSeekBar.setMax(BRIGHT_MAX);
        // Starts at DEFAULT_BRIGHT until refreshBrightness posts the stored value; the minimum
        // stays at SeekBar's default of 0, matching BRIGHT_MIN.
        brightSeekBar.setProgress(selectedBright);
        brightSeekBar.setProgressTintList(ColorStateList.valueOf(selectedTabBgColor));
        brightSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(outlineColor));
        GradientDrawable thumbDrawable = new GradientDrawable();
        thumbDrawable.setShape(GradientDrawable.OVAL);
        thumbDrawable.setColor(selectedTabBgColor);
        thumbDrawable.setStroke(dpToPx(2), Color.WHITE);
        thumbDrawable.setSize(dpToPx(18), dpToPx(18));
        brightSeekBar.setThumb(thumbDrawable);
        brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and also for programmatic setProgress calls that change the
                // value, so selectedBright and the label follow either source.
                selectedBright = progress;
                if (brightValueText != null) {
                    brightValueText.setText(String.valueOf(selectedBright));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        seekParams.setMargins(0, dpToPx(2), 0, 0);
        card.addView(brightSeekBar, seekParams);

        // Starts as a loading message; refreshBrightness replaces it with an authorization,
        // missing-file, success or failure message.
        statusText = new TextView(activity);
        statusText.setText("读取中...");
        statusText.setTextSize(12);
        statusText.setTextColor(textSecondaryColor);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusParams.setMargins(0, dpToPx(2), 0, dpToPx(6));
        statusText.setLayoutParams(statusParams);
        card.addView(statusText);

        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, dpToPx(8), 0, 0);

        View openBtn = createControlButton("开启", selectedTabBgColor);
        // runIfGameNotRunning from PageBase decides whether the block runs; inside it the Shizuku
        // check must pass before executeBrightOpen starts, and a false result just stops here.
        openBtn.setOnClickListener(v -> {
            runIfGameNotRunning(() -> {
                if (!checkShizukuAndAuth()) return;
                executeBrightOpen();
            });
        });
        LinearLayout.LayoutParams openBtnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(40)
        );
        openBtn.setLayoutParams(openBtnParams);
        buttonRow.addView(openBtn);
        card.addView(buttonRow);
        parent.addView(card);

        // Runs after statusText, brightSeekBar and brightValueText exist, so the readback has
        // views to update.
        refreshBrightness();
    }

    private void refreshBrightness() {
        // The path is recomputed before each read; the quick service and permission check runs on
        // the calling thread, so no thread is started when Shizuku is unavailable.
        initPaths();
        if (!shizukuHelper.isServiceRunning() || !shizukuHelper.isPermissionGranted()) {
            if (statusText != null) {
                statusText.setText("请先授权Shizuku");
            }
            return;
        }
        // File reading and parsing run off the main thread; each view change in this thread is
        // posted back through mainHandler.
        new Thread(() -> {
            try {
                byte[] fileBytes = readSavBytes(activeSavFile);
                if (fileBytes == null) {
                    mainHandler.post(() -> {
                        if (statusText != null) statusText.setText("请先进入游戏大厅后重试");
                    });
                    return;
                }
                GVASParser.PropertyDebugInfo info = findProperty(fileBytes, TARGET_PROP, TARGET_TYPE);
                // A save without the property is treated as a normal read showing the default, not
                // as an error.
                if (info == null) {
                    mainHandler.post(() -> {
                        selectedBright = DEFAULT_BRIGHT;
                        if (brightSeekBar != null) brightSeekBar.setProgress(DEFAULT_BRIGHT);
                        if (brightValueText != null) brightValueText.setText(String.valueOf(DEFAULT_BRIGHT));
                        if (statusText != null) statusText.setText("已读取当前游戏亮度");
                    });
                    return;
                }
                // Copied into a final local for the posted lambda; parsing and conversion happen
                // on the main thread, so a bad number is reported from there.
                final String parsedValue = info.parsedValue;
                mainHandler.post(() -> {
                    try {
                        float val = Float.parseFloat(parsedValue.trim());
                        // Stored float times 100, rounded, then clamped: 1.234 gives 123, 12.5
                        // gives 1250 which clamps to 1000, and any negative value clamps to 0.
                        int bright = Math.round(val * 100f);
                        bright = Math.max(BRIGHT_MIN, Math.min(BRIGHT_MAX, bright));
                        selectedBright = bright;
                        // setProgress also fires the slider listener when the value changes, which
                        // sets selectedBright and the label to the same value.
                        if (brightSeekBar != null) brightSeekBar.setProgress(bright);
                        if (brightValueText != null) brightValueText.setText(String.valueOf(bright));
                        if (statusText != null) statusText.setText("已读取当前游戏亮度");
                    } catch (Exception e) {
                        if (statusText != null) statusText.setText("读取失败，请重试");
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (statusText != null) statusText.setText("读取失败，请重试");
                });
            }
        }).start();
    }

    private void executeBrightOpen() {
        initPaths();
        showProgressDialog("开启亮度调节", "正在开启，请稍候...");
        new Thread(() -> {
            try {
                // A trivial command probes the shell; the helper's sentinel strings in its output
                // tell a stopped service from a revoked permission before any file work.
                String testResult = executeShell("echo 'test'");
                if (testResult.contains("SHIZUKU_SERVICE_NOT_RUNNING")) {
                    updateProgress("Shizuku服务未运行", false);
                    return;
                }
                if (testResult.contains("SHIZUKU_PERMISSION_NOT_GRANTED")) {
                    updateProgress("Shizuku授权已失效", false);
                    return;
                }
                // A null read is split by whether the file exists: a missing file goes to
                // repairSavIfEmpty, while an existing but unreadable one is reported as a failure.
                byte[] fileBytes = readSavBytes(activeSavFile);
                if (fileBytes == null) {
                    dismissProgress();
                    if (!shizukuHelper.fileExists(activeSavFile)) {
                        ShizukuHelper.repairSavIfEmpty(activity, activeSavFile);
                    } else {
                        updateProgress("读取存档失败，请重试", false);
                    }
                    return;
                }
                // An existing but empty file decodes to zero bytes and is handed to
                // repairSavIfEmpty instead of being patched.
                if (fileBytes.length == 0) {
                    dismissProgress();
                    ShizukuHelper.repairSavIfEmpty(activity, activeSavFile);
                    return;
                }
                // Clamped again so the written float stays within 0.0..10.0; for example 250
                // becomes 2.5f.
                int bright = Math.max(BRIGHT_MIN, Math.min(BRIGHT_MAX, selectedBright));
                float floatVal = bright / 100f;
                // The file is parsed again here, so the offset used for patching comes from the
                // bytes just read, not from the earlier refresh.
                GVASParser.PropertyDebugInfo info = findProperty(fileBytes, TARGET_PROP, TARGET_TYPE);
                if (info == null) {
                    // Missing property: a new entry is spliced in, growing the array; null means
                    // no terminator was found and is reported as bad game data.
                    byte[] modified = insertMissingFloatValue(fileBytes, TARGET_PROP, floatVal);
                    if (modified == null) {
                        dismissProgress();
                        activity.runOnUiThread(() ->
                                Toast.makeText(activity, "应用失败：游戏数据异常，请重试。\n（若多次失败请联系客服）", Toast.LENGTH_LONG).show());
                        return;
                    }
                    fileBytes = modified;
                } else {
                    // Existing property: the four value bytes are overwritten in place, so the
                    // file length stays the same.
                    boolean modified = modifyFloatValue(fileBytes, info, floatVal);
                    if (!modified) {
                        dismissProgress();
                        activity.runOnUiThread(() ->
                                Toast.makeText(activity, "应用失败：游戏数据异常，请重试。", Toast.LENGTH_LONG).show());
                        return;
                    }
                }
                updateProgress("正在应用亮度 " + bright + " ...", 45);
                // The whole array, patched or grown, replaces the file through the helper's atomic
                // write; a failed result ends with a permission-or-space message.
                ShizukuHelper.PushResult result = writeFileWithShizuku(fileBytes, activeSavFile);
                if (!result.ok()) {
                    updateProgress("应用失败，请检查 Shizuku 权限与存储空间", false);
                    return;
                }
                updateProgress("正在完成最后设置...", 85);
                // On success the dialog is closed on the main thread and a confirmation names the
                // applied value.
                mainHandler.post(() -> {
                    if (progressDialog != null) progressDialog.dismiss();
                    showRoundedDialog("开启成功", "已应用亮度 " + bright + "。\n\n启动游戏即可生效，可进入对局确认效果。",
                            "确定", null, null, null);
                });
            } catch (Exception e) {
                // Any exception from shell, parse or buffer work lands here and is reported as a
                // generic failure.
                updateProgress("操作失败，请重试", false);
            }
        }).start();
    }

    private void showProgressDialog(String title, String message) {
        // All of this runs on the main thread through mainHandler so worker threads can call it; a
        // dialog that is already showing is closed first, so only one is on screen.
        mainHandler.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(activity);
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(selectedTabBgColor);
            titleView.setTextSize(20);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(10));
            progressDialog.setCustomTitle(titleView);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            setDialogRoundedBackground(progressDialog);
            // The message and progress views are looked up only after show, when the dialog has
            // built its content; both lookups tolerate a missing view.
            TextView msgView = (TextView) progressDialog.findViewById(android.R.id.message);
            if (msgView != null) {
                msgView.setTextColor(textPrimaryColor);
            }
            ProgressBar pb = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
            if (pb != null) {
                pb.setProgressTintList(ColorStateList.valueOf(selectedTabBgColor));
                pb.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E0E0E0")));
            }
        });
    }

    private void dismissProgress() {
        // Posted rather than run directly, so a call from the worker runs after an earlier posted
        // showProgressDialog and finds the dialog already created.
        mainHandler.post(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        });
    }

    private String executeShell(String command) {
        return shizukuHelper.executeShell(command);
    }

    // Reads the file through the Shizuku shell as base64 and decodes it.
    private byte[] readSavBytes(String path) {
        // The test -f guard separates a missing file from a read error; any output lacking
        // FILE_OK, including helper error text, gives null.
        String testResult = executeShell("test -f \"" + path + "\" && echo FILE_OK");
        if (testResult == null || !testResult.contains("FILE_OK")) {
            return null;
        }
        // Double quotes keep spaces in the path intact; only base64's stderr is discarded, so an
        // error from cat can still reach the output, where the No such file check catches it.
        String base64 = executeShell("cat \"" + path + "\" | base64 2>/dev/null");
        if (base64 == null || base64.startsWith("SHIZUKU_") || base64.contains("No such file")) {
            return null;
        }
        try {
            // trim drops the trailing newline; an empty file gives empty output, which decodes to
            // a zero-length array that executeBrightOpen routes to repair.
            return android.util.Base64.decode(base64.trim(), android.util.Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    private ShizukuHelper.PushResult writeFileWithShizuku(byte[] data, String targetPath) {
        return shizukuHelper.writeFileAtomic(data, targetPath);
    }

    // Builds a FloatProperty entry and inserts it before the last "None" terminator.
    private byte[] insertMissingFloatValue(byte[] fileBytes, String propName, float floatVal) {
        try {
            // Names are written as length-prefixed, NUL-terminated ASCII whose length counts the
            // NUL: "ScreenLightness\0" is 16 bytes and "FloatProperty\0" is 14.
            byte[] nameBytes = (propName + "\0").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            byte[] typeBytes = ("FloatProperty\0").getBytes(java.nio.charset.StandardCharsets.US_ASCII);

            // The sizes add up to exactly what is written, 4+16+4+14+4+5+4 = 51 bytes for this
            // name, so array() has no unused tail; ints and the float are little-endian.
            java.nio.ByteBuffer buf = java.nio.ByteBuffer
                    .allocate(4 + nameBytes.length + 4 + typeBytes.length + 4 + 5 + 4)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            buf.putInt(nameBytes.length);
            buf.put(nameBytes);
            buf.putInt(typeBytes.length);
            buf.put(typeBytes);
            // The int 4 is followed by five zero bytes and then the four bytes of the float value.
            buf.putInt(4);
            buf.put(new byte[]{0,0,0,0, 0});
            buf.putFloat(floatVal);
            byte[] newProp = buf.array();

            // The pattern is a length of 5 followed by None and a NUL; the scan runs backward from
            // the last start position that fits, so the final occurrence wins.
            byte[] noneBlock = new byte[]{5,0,0,0, 'N','o','n','e',0};
            int insertPos = -1;
            outer:
            for (int i = fileBytes.length - noneBlock.length; i >= 0; i--) {
                for (int j = 0; j < noneBlock.length; j++) {
                    if (fileBytes[i+j] != noneBlock[j]) continue outer;
                }
                insertPos = i;
                break;
            }
            // A file shorter than the pattern leaves insertPos at -1, and a match at offset 0 is
            // rejected as well, so both cases return null.
            if (insertPos <= 0) return null;
            // Bytes before insertPos are copied unchanged, then the new entry, then the terminator
            // and everything after it, shifted by the entry's length.
            byte[] output = new byte[fileBytes.length + newProp.length];
            System.arraycopy(fileBytes, 0, output, 0, insertPos);
            System.arraycopy(newProp, 0, output, insertPos, newProp.length);
            System.arraycopy(fileBytes, insertPos, output,
                    insertPos + newProp.length, fileBytes.length - insertPos);
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new parser reads the whole array on each call; the first entry matching both name and type
     * is returned, and a failed parse or a missing list gives null.
     */
    private GVASParser.PropertyDebugInfo findProperty(byte[] fileBytes, String targetProp, String targetType) {
        GVASParser parser = new GVASParser();
        GVASParser.ParseResult result = parser.parse(fileBytes);
        if (result == null || result.debugInfos == null) return null;
        for (GVASParser.PropertyDebugInfo d : result.debugInfos) {
            if (targetProp.equals(d.name) && targetType.equals(d.type)) {
                return d;
            }
        }
        return null;
    }

    private boolean modifyFloatValue(byte[] fileBytes, GVASParser.PropertyDebugInfo info, float newValue) {
        // Rejects a value slot that would run past the end of the array and returns false, so the
        // caller reports bad data.
        if (info == null || info.dataPos + 4 > fileBytes.length) return false;
        // wrap shares the caller's array and starts at dataPos, so putFloat changes fileBytes in
        // place as four little-endian bytes and nothing else moves.
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(fileBytes, info.dataPos, 4)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.putFloat(newValue);
        return true;
    }
}
