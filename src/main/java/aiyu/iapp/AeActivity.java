/*
 * Builds a dark-themed settings screen in code whose radio groups, seek bar and text field edit
 * "+CVars=key=value" lines of an ini-style file kept in the app's external files folder, or the
 * internal files folder when that is unavailable. On start it creates the file from built-in
 * defaults if absent, reads it line by line while tracking the current [section], hex-decodes
 * XOR-masked lines under [FansCustom], and parses each key/value line into a map that drives the
 * widgets. Saving runs on a worker thread: it gathers the chosen values, rewrites matching lines
 * of the existing file in place, re-masks [FansCustom] lines, writes and syncs the file, reloads
 * the map and closes the screen.
 */
package aiyu.iapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * configViews is filled once by setupUI and currentValues is rebuilt on each load; the widget
 * fields stay null until setupUI has run, so every method that touches them depends on that call
 * having happened.
 */
public class AeActivity extends AppCompatActivity {

    private static final String TAG = "AiConfig";

    /**
     * Joined to the directory chosen in onCreate; the same file is both read at start and fully
     * overwritten on save.
     */
    private static final String CONFIG_FILE_NAME = "EnjoyCJZC.ini";

    /**
     * Each UTF-8 byte of a [FansCustom] line after the prefix is XORed with this key and written
     * as two hex digits; XOR with the same key undoes it, so reading and writing must share this
     * one constant. Example: 'r' is 0x72, and 0x72 ^ 0x79 = 0x0B, written "0B".
     */
    private static final byte XOR_KEY = 0x79; //加密密钥

    // 默认配置内容
    private static final String DEFAULT_CONFIG = "[FansSwitcher]\n" +
            "+CVars=r.PUBGMaxSupportQualityLevel=3\n" +
            "+CVars=r.PUBGLDR=1\n" +
            "+CVars=r.PUBGDeviceFPSDef=8\n" +
            "+CVars=r.PUBGDeviceFPSLow=8\n" +
            "+CVars=r.PUBGDeviceFPSMid=8\n" +
            "+CVars=r.PUBGDeviceFPSHigh=8\n" +
            "+CVars=r.PUBGDeviceFPSHDR=8\n" +
            "+CVars=r.PUBGDeviceFPSUltralHigh=8\n" +
            "+CVars=r.PUBGDeviceFPSUltimateHigh=8\n" +
            "+CVars=r.PUBGMSAASupport=4\n" +
            "\n" +
            "[FansCustom]\n" +
            "+CVars=r.MobileContentScaleFactor=1.00\n" +
            "+CVars=r.UserQualitySetting=0\n" +
            "+CVars=r.MobileHDR=0.0\n" +
            "+CVars=r.UserHDRSetting=1\n" +
            "+CVars=r.UserMSAASetting=1\n" +
            "+CVars=r.DefaultFeature.AntiAliasing=0.0\n" +
            "+CVars=r.MSAACount=0.0\n" +
            "+CVars=r.MobileMSAA=1.0\n" +
            "+CVars=r.UserShadowSwitch=0";


    // 同步帧率的配置项
    private static final String[] SYNC_FPS_KEYS = {
            "r.PUBGDeviceFPSDef",
            "r.PUBGDeviceFPSLow",
            "r.PUBGDeviceFPSMid",
            "r.PUBGDeviceFPSHigh",
            "r.PUBGDeviceFPSHDR",
            "r.PUBGDeviceFPSUltralHigh",
            "r.PUBGDeviceFPSUltimateHigh"
    };

    //配置项信息
    private static class ConfigItem {
        /**
         * Label shown in bold above the option row.
         */
        String title;
        /**
         * Key as it appears after "+CVars=" in the file; also the lookup key for configViews and
         * currentValues.
         */
        String key;
        /**
         * Button labels; each index lines up with values, and setupUI reads values[j] for every
         * options[j], so values must be at least as long.
         */
        String[] options;
        /**
         * Strings written to the file and stored as each button's tag; a file value is matched by
         * exact string equality, so "0" and "0.0" count as different choices.
         */
        String[] values;
        /**
         * Used when the file has no line for the key; if it matches none of values either, the
         * first button is checked.
         */
        String defaultValue;
        /**
         * Shown under the title; an empty string still adds an empty text view with its padding.
         */
        String description;
        /**
         * When true, the chosen value is also written to every key in SYNC_FPS_KEYS on save.
         */
        boolean syncFPS;
        String section;

        ConfigItem(String title, String key, String[] options, String[] values,
                   String defaultValue, String description, boolean syncFPS, String section) {
            this.title = title;
            this.key = key;
            this.options = options;
            this.values = values;
            this.defaultValue = defaultValue;
            this.description = description;
            this.syncFPS = syncFPS;
            this.section = section;
        }
    }

    // 方案配置项
    private final ConfigItem[] configItems = {
            new ConfigItem("抗锯齿等级", "r.PUBGMSAASupport",
                    new String[]{"关闭", "2x", "4x"},
                    new String[]{"0", "2", "4"},
                    "4", "", false, "FansSwitcher"),

            new ConfigItem("经典模式帧率", "r.PUBGDeviceFPSDef",
                    new String[]{"90", "120", "144", "240", "无限制"},
                    new String[]{"7", "8", "9", "10", "11"},
                    "8", "修改后勿在游戏中更改画质", true, "FansSwitcher"),

            new ConfigItem("画面品质", "r.UserQualitySetting",
                    new String[]{"流畅", "均衡", "高清", "超清", "极清"},
                    new String[]{"0", "1", "2", "3", "4"},
                    "0", "", false, "FansCustom"),

            new ConfigItem("高清画质", "r.MobileHDR",
                    new String[]{"高清", "HDR高清"},
                    new String[]{"0.0", "1.0"},
                    "0.0", "", false, "FansCustom"),

            new ConfigItem("画面风格", "r.UserHDRSetting",
                    new String[]{"经典", "鲜艳", "写实", "柔和", "电影"},
                    new String[]{"1", "2", "3", "4", "6"},
                    "1", "", false, "FansCustom"),

            new ConfigItem("抗锯齿开关", "r.UserMSAASetting",
                    new String[]{"关闭", "开启"},
                    new String[]{"0", "1"},
                    "1", "", false, "FansCustom"),

            new ConfigItem("抗锯齿方法", "r.DefaultFeature.AntiAliasing",
                    new String[]{"关闭", "FXAA", "TAA", "MSAA"},
                    new String[]{"0.0", "1.0", "2.0", "3.0"},
                    "0.0", "", false, "FansCustom"),

            new ConfigItem("人物抗锯齿程度", "r.MSAACount",
                    new String[]{"0", "1", "2", "3", "4"},
                    new String[]{"0.0", "1.0", "2.0", "3.0", "4.0"},
                    "0.0", "", false, "FansCustom"),

            new ConfigItem("抗锯齿倍数", "r.MobileMSAA",
                    new String[]{"1x", "2x", "4x"},
                    new String[]{"1.0", "2.0", "4.0"},
                    "1.0", "", false, "FansCustom"),

            new ConfigItem("阴影开关", "r.UserShadowSwitch",
                    new String[]{"关闭", "开启"},
                    new String[]{"0", "1"},
                    "0", "", false, "FansCustom")
    };

    /**
     * One RadioGroup per ConfigItem key; read when checking buttons to match loaded values and
     * when collecting values to save.
     */
    private final Map<String, RadioGroup> configViews = new HashMap<>();
    /**
     * Values parsed from the file, keyed by CVar name; cleared on every parse so keys removed from
     * the file vanish, and updateResolutionUI also stores the formatted resolution here.
     */
    private final Map<String, String> currentValues = new HashMap<>();
    private Button applyButton;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Set in onCreate before any read or write; every file method dereferences it.
     */
    private File configFile;

    // 分辨率设置相关控件
    private SeekBar resolutionSeekBar;
    /**
     * Shows the resolution with two decimals; the save path parses this label, not the seek bar or
     * the input field, so its text is what reaches the file.
     */
    private TextView resolutionValueText;
    /**
     * Free-text resolution entry; it only takes effect when the apply button next to it is
     * pressed.
     */
    private EditText resolutionInput;

    // 深色主题颜色
    private final int COLOR_BG_DARK = 0xFF121212;
    private final int COLOR_CARD_BG = 0xFF1E1E1E;
    private final int COLOR_ACCENT = 0xFFBB86FC;
    private final int COLOR_HIGHLIGHT = 0xFF03DAC5;
    private final int COLOR_TEXT_MAIN = 0xFFFFFFFF;
    private final int COLOR_TEXT_SECONDARY = 0xFFB0B0B0;
    private final int COLOR_BUTTON_PRIMARY = 0xFF6200EE;
    private final int COLOR_BUTTON_SECONDARY = 0xFF3700B3;
    private final int COLOR_RADIO_BUTTON = 0xFFBB86FC;

    /**
     * Order matters: configFile must be set before ensureConfigFileExists uses it, and setupUI
     * must create the views before updateUIWithCurrentValues reads them, or the resolution widgets
     * would still be null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 申请存储权限 (only up to API 28: later the app's own external folder needs none)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one onRequestPermissionsResult checks; the answer arrives
            // later, so onCreate goes on loading without waiting for it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // getExternalFilesDir returns null when shared storage is unavailable; the fallback keeps
        // the same file name inside the internal files directory.
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir != null) {
            configFile = new File(externalFilesDir, CONFIG_FILE_NAME);
        } else {
            configFile = new File(getFilesDir(), CONFIG_FILE_NAME);
            Log.w(TAG, "使用内部存储: " + configFile.getAbsolutePath());
        }

        // 确保文件存在
        ensureConfigFileExists();

        setupUI();
        loadCurrentConfigValues();
        updateUIWithCurrentValues();
    }

    /**
     * Acts only when the file is missing and writes DEFAULT_CONFIG in plain text; those plain
     * [FansCustom] lines still load because decryptConfigLine returns any line it cannot
     * hex-decode unchanged. Failures are logged and toasted rather than thrown, so onCreate
     * continues and loading falls back to the in-memory defaults.
     */
    private void ensureConfigFileExists() {
        if (!configFile.exists()) {
            try {
                File parentDir = configFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        Log.e(TAG, "无法创建目录: " + parentDir.getAbsolutePath());
                    }
                }

                writeToFile(configFile, DEFAULT_CONFIG);
                Log.i(TAG, "已创建默认配置文件");
                // Called from onCreate on the UI thread, so runOnUiThread runs the toast right
                // away.
                runOnUiThread(() -> Toast.makeText(this, "已创建默认配置文件", Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                Log.e(TAG, "创建配置文件失败", e);
                runOnUiThread(() -> Toast.makeText(this, "创建配置文件失败: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }
    }

    /**
     * Masks everything after the prefix, key included, so "+CVars=r.X=1" becomes "+CVars="
     * followed by twice as many hex digits as "r.X=1" has UTF-8 bytes. The section argument must
     * keep its brackets because it is compared with "[FansCustom]".
     */
    private String encryptConfigLine(String line, String section) {
        // 只加密以 "+CVars=" 开头的配置项
        if (!line.startsWith("+CVars=")) {
            return line;
        }

        // 只加密[FansCustom]部分的配置项
        if (!"[FansCustom]".equals(section)) {
            return line;
        }

        // 提取CVars=后面的内容
        String content = line.substring(7);
        // UTF-8 lets non-ASCII text survive the round trip; each byte, including the parts of a
        // multibyte character, becomes exactly two hex digits.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

        // 异或加密：每个字节与key异或后输出为两位十六进制
        StringBuilder hexBuilder = new StringBuilder();
        // A byte with its high bit set is negative in Java, but %02X on a Byte prints its unsigned
        // form, e.g. -1 becomes "FF", so every byte stays two characters wide.
        for (byte b : bytes) {
            // 异或加密
            byte encryptedByte = (byte) (b ^ XOR_KEY);
            // 转换为双位16进制字符串
            hexBuilder.append(String.format("%02X", encryptedByte));
        }

        return "+CVars=" + hexBuilder.toString();
    }

    // 解密函数：根据section判断是否需要解密
    private String decryptConfigLine(String line, String section) {
        // 只解密以 "+CVars=" 开头的配置项
        if (!line.startsWith("+CVars=")) {
            return line;
        }

        // 只解密[FansCustom]部分的配置项
        if (!"[FansCustom]".equals(section)) {
            return line;
        }

        // Everything after the seven-character "+CVars=" prefix is treated as hex pairs.
        String hexContent = line.substring(7);
        // Hex pairs need an even, non-zero length; an odd-length plain line such as
        // "r.MobileHDR=0.0" (15 characters) is returned here as is.
        if (hexContent.isEmpty() || hexContent.length() % 2 != 0) {
            Log.w(TAG, "无效的加密字符串: " + hexContent);
            return line;
        }

        // A plain line of even length reaches this block, and parseInt throws on its first non-hex
        // pair such as "r.", so the catch returns the line unchanged; plain and masked files
        // therefore both load.
        try {
            byte[] bytes = new byte[hexContent.length() / 2];
            for (int i = 0; i < hexContent.length(); i += 2) {
                String hexByte = hexContent.substring(i, i + 2);
                // parseInt yields 0 to 255 and the cast keeps the low eight bits, so "FF" becomes
                // byte -1, matching what the encoder wrote.
                bytes[i / 2] = (byte) Integer.parseInt(hexByte, 16);
            }

            // Same XOR as the encoder, since (b ^ k) ^ k == b: the pair "0B" gives 0x0B ^ 0x79 =
            // 0x72, which is 'r'.
            for (int i = 0; i < bytes.length; i++) {
                // 异或解密：源文=key^密文
                bytes[i] = (byte) (bytes[i] ^ XOR_KEY);
            }

            // Bytes that are not valid UTF-8 after unmasking are replaced by the String decoder
            // rather than raising an error.
            return "+CVars=" + new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "解密失败: " + hexContent, e);
            return line;
        }
    }

    // 辅助方法：写入文件
    private void writeToFile(File file, String content) throws IOException {
        // Creates missing parent directories first and throws an IOException naming the directory
        // if that fails.
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new IOException("无法创建目录: " + parentDir.getAbsolutePath());
            }
        }

        // FileOutputStream truncates the file, so content replaces it entirely; try-with-resources
        // closes both streams when the block ends, including on error.
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            osw.write(content);
            osw.flush();
            // flush moves the writer's buffer into fos first; sync then asks the OS to commit the
            // bytes to storage before close, narrowing the window in which a crash could lose the
            // save.
            fos.getFD().sync();
            Log.d(TAG, "文件写入成功: " + file.getAbsolutePath());
        }
    }

    // 加载当前配置文件的值
    private void loadCurrentConfigValues() {
        // Falls back to DEFAULT_CONFIG for a missing file, for a file that reads as empty, and,
        // inside readFileContent, for a read error; in each case currentValues is rebuilt from
        // scratch.
        if (!configFile.exists()) {
            Log.w(TAG, "配置文件不存在，使用默认配置");
            parseConfigContent(DEFAULT_CONFIG);
            return;
        }

        // The returned text is already unmasked, so parseConfigContent sees plain key=value pairs.
        String content = readFileContent(configFile);
        if (TextUtils.isEmpty(content)) {
            parseConfigContent(DEFAULT_CONFIG);
            return;
        }

        parseConfigContent(content);
    }

    /**
     * readLine strips "\n", "\r" or "\r\n", and each line is re-joined with "\n", so the returned
     * text has uniform line endings whatever the file used.
     */
    private String readFileContent(File file) {
        if (!file.exists()) {
            return "";
        }

        StringBuilder content = new StringBuilder();
        // Empty until the first header, so any "+CVars=" line above all headers is left exactly as
        // read.
        String currentSection = "";

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 跟踪当前所在的配置段
                if (line.startsWith("[")) {
                    // Any line starting with "[" becomes the section, trimmed but with brackets
                    // kept, which is the form decryptConfigLine compares against.
                    currentSection = line.trim();
                }

                // 解密配置项（只有在[FansCustom]部分才会解密）
                if (line.startsWith("+CVars=")) {
                    line = decryptConfigLine(line, currentSection);
                }
                content.append(line).append("\n");
            }
            Log.d(TAG, "配置文件加载成功");
            return content.toString();
        } catch (Exception e) {
            // On a read error the plain defaults are returned instead of the partial text built so
            // far.
            Log.e(TAG, "加载配置文件失败，使用默认配置", e);
            return DEFAULT_CONFIG;
        }
    }

    // 解析配置内容
    private void parseConfigContent(String content) {
        // Clearing first means a key absent from the new content falls back to its ConfigItem
        // default instead of keeping a stale value.
        currentValues.clear();
        String[] lines = content.split("\n");

        for (String line : lines) {
            if (line.startsWith("+CVars=")) {
                // Limit 2 splits only at the first "=", so "+CVars=r.A=b=c" gives key "r.A" and
                // value "b=c"; a line with no second "=" is skipped. Headers are ignored here, so
                // a key present in two sections keeps the later value.
                String[] parts = line.substring(7).split("=", 2);
                if (parts.length == 2) {
                    String key = parts[0];
                    String value = parts[1];
                    currentValues.put(key, value);
                    Log.v(TAG, "解析配置: " + key + "=" + value);
                }
            }
        }
    }

    /**
     * Compares each key's string value with item.values by exact equality and checks the button at
     * the same index, which relies on setupUI adding buttons in values order; an unmatched value,
     * e.g. "2.0" where only "2" is listed, checks the first button.
     */
    private void updateUIWithCurrentValues() {
        for (ConfigItem item : configItems) {
            RadioGroup radioGroup = configViews.get(item.key);
            if (radioGroup != null) {
                String currentValue = currentValues.getOrDefault(item.key, item.defaultValue);
                boolean found = false;

                for (int i = 0; i < item.values.length; i++) {
                    if (item.values[i].equals(currentValue)) {
                        // The cast holds because setupUI adds only RadioButtons to each group.
                        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                        radioButton.setChecked(true);
                        found = true;
                        break;
                    }
                }

                if (!found && radioGroup.getChildCount() > 0) {
                    RadioButton defaultButton = (RadioButton) radioGroup.getChildAt(0);
                    defaultButton.setChecked(true);
                }
            }
        }

        // Resolution has no ConfigItem; a missing key defaults to "1.00" and an unparsable value
        // falls back to 1.0.
        String currentResolution = currentValues.getOrDefault("r.MobileContentScaleFactor", "1.00");
        try {
            float resolution = Float.parseFloat(currentResolution);
            updateResolutionUI(resolution);
        } catch (NumberFormatException e) {
            Log.w(TAG, "分辨率值无效: " + currentResolution);
            updateResolutionUI(1.0f);
        }
    }

    // 更新分辨率UI
    private void updateResolutionUI(float resolution) {
        // Clamps to 0.75 to 3.0, the seek bar's range. Progress is (v - 0.75) * 100 truncated by
        // the cast: 1.00 gives 25, 3.0 gives 225, and 1.257 gives about 50.7, which becomes 50.
        float clampedValue = Math.max(0.75f, Math.min(resolution, 3.0f));
        int progress = (int) ((clampedValue - 0.75f) * 100);
        // When the progress changes, the listener writes the bar's own value (1.25 for progress
        // 50) into both texts; the lines below run after it and overwrite them with the clamped
        // value ("1.26" for 1.257), so the label keeps the requested value rather than the
        // truncated one.
        resolutionSeekBar.setProgress(progress);

        // Locale.US keeps a dot as decimal separator, so Float.parseFloat on save can read the
        // label back.
        String formattedValue = String.format(Locale.US, "%.2f", clampedValue);
        resolutionValueText.setText(formattedValue);
        resolutionInput.setText(formattedValue);
        currentValues.put("r.MobileContentScaleFactor", formattedValue);
    }

    // 创建圆角背景的Drawable
    private GradientDrawable createRoundRectBackground(int color, int strokeColor) {
        // Radius 24 and stroke width 2 are raw pixels, not dp; a strokeColor of 0 skips the
        // border.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(24); // 圆角半径

        if (strokeColor != 0) {
            drawable.setStroke(2, strokeColor); // 边框宽度和颜色
        }

        return drawable;
    }


    /**
     * Builds the view tree: a fixed title card, a weighted ScrollView with one card per ConfigItem
     * plus the resolution card, and a fixed status card with the save button. It fills configViews
     * and the status, progress and button fields that applyConfiguration uses, so it must run
     * before updateUIWithCurrentValues.
     */
    private void setupUI() {
        // 主容器
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(COLOR_BG_DARK);
        mainLayout.setPadding(16, 16, 16, 16);


        // 标题卡片
        LinearLayout titleCard = new LinearLayout(this);
        titleCard.setOrientation(LinearLayout.VERTICAL);
        titleCard.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titleCard.setBackground(createRoundRectBackground(COLOR_CARD_BG, 0));
        titleCard.setPadding(24, 24, 24, 24);
        titleCard.setElevation(4);

        TextView title = new TextView(this);
        title.setText("和平精英画质配置");
        title.setTextColor(COLOR_ACCENT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titleCard.addView(title);

        TextView author = new TextView(this);
        author.setText("示例作者");
        author.setTextColor(COLOR_TEXT_SECONDARY);
        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        author.setGravity(Gravity.CENTER);
        author.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        author.setPadding(0, 8, 0, 16);
        titleCard.addView(author);

        // 警告提示
        TextView warningText = new TextView(this);
        warningText.setText("修改后勿在游戏中更改画质，否则帧率修改可能失效");
        warningText.setTextColor(0xFFFF5252);
        warningText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        warningText.setGravity(Gravity.CENTER);
        warningText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        warningText.setPadding(0, 8, 0, 0);
        titleCard.addView(warningText);

        mainLayout.addView(titleCard);

        View spacer1 = new View(this);
        spacer1.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 16));
        mainLayout.addView(spacer1);

        // 创建滚动视图
        ScrollView scrollView = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll area take the space the title and status cards
        // leave, keeping the save button on screen.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1.0f));
        scrollView.setFillViewport(true);

        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setPadding(0, 0, 0, 16);

        // 添加配置项
        for (ConfigItem item : configItems) {
            // 配置项卡片
            LinearLayout itemCard = new LinearLayout(this);
            itemCard.setOrientation(LinearLayout.VERTICAL);
            itemCard.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            itemCard.setBackground(createRoundRectBackground(COLOR_CARD_BG, 0));
            itemCard.setPadding(16, 16, 16, 16);
            itemCard.setElevation(2);

            // 配置项标题
            TextView titleView = new TextView(this);
            titleView.setText(item.title);
            titleView.setTextColor(COLOR_ACCENT);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(null, android.graphics.Typeface.BOLD);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setPadding(0, 0, 0, 8);
            itemCard.addView(titleView);

            // 配置项描述
            TextView descView = new TextView(this);
            descView.setText(item.description);
            descView.setTextColor(COLOR_TEXT_SECONDARY);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            descView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            descView.setPadding(0, 0, 0, 12);
            itemCard.addView(descView);

            // 选项按钮组
            RadioGroup radioGroup = new RadioGroup(this);
            radioGroup.setOrientation(LinearLayout.HORIZONTAL);
            radioGroup.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // 添加单选按钮
            for (int j = 0; j < item.options.length; j++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(item.options[j]);
                radioButton.setTextColor(COLOR_TEXT_MAIN);
                // The tag carries the file value behind this label; applyConfiguration reads it
                // back from whichever button is checked.
                radioButton.setTag(item.values[j]);
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                radioButton.setButtonTintList(android.content.res.ColorStateList.valueOf(COLOR_RADIO_BUTTON));

                // 设置按钮样式
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f);
                // Zero width with weight 1 splits the row evenly among the options.
                params.setMargins(4, 4, 4, 4);
                radioButton.setLayoutParams(params);
                radioButton.setBackground(createRoundRectBackground(0x20FFFFFF, 0));
                radioButton.setPadding(8, 8, 8, 8);
                radioButton.setGravity(Gravity.CENTER);

                // The button has no explicit id; RadioGroup assigns one as it is added, and that
                // id is what getCheckedRadioButtonId returns when saving.
                radioGroup.addView(radioButton);
            }

            configViews.put(item.key, radioGroup);
            itemCard.addView(radioGroup);
            contentLayout.addView(itemCard);

            View itemSpacer = new View(this);
            itemSpacer.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 16));
            contentLayout.addView(itemSpacer);
        }

        // 添加分辨率设置
        addResolutionSetting(contentLayout);

        scrollView.addView(contentLayout);
        mainLayout.addView(scrollView);

        View spacer2 = new View(this);
        spacer2.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 16));
        mainLayout.addView(spacer2);

        // 底部状态卡片
        LinearLayout statusCard = new LinearLayout(this);
        statusCard.setOrientation(LinearLayout.VERTICAL);
        statusCard.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        statusCard.setBackground(createRoundRectBackground(COLOR_CARD_BG, 0));
        statusCard.setPadding(16, 16, 16, 16);
        statusCard.setElevation(4);

        statusText = new TextView(this);
        statusText.setText("等待操作...");
        statusText.setTextColor(COLOR_TEXT_MAIN);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        statusText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        statusText.setPadding(0, 0, 0, 8);
        statusText.setGravity(Gravity.CENTER);
        statusCard.addView(statusText);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 16));
        // Hidden until a save starts.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(COLOR_HIGHLIGHT));
        statusCard.addView(progressBar);

        applyButton = new Button(this);
        applyButton.setText("保存全部");
        applyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        applyButton.setBackground(createRoundRectBackground(COLOR_BUTTON_SECONDARY, 0));
        applyButton.setTextColor(COLOR_TEXT_MAIN);
        applyButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // applyConfiguration disables this button until its worker thread reports back, so a
        // second save cannot start meanwhile.
        applyButton.setOnClickListener(v -> applyConfiguration());
        statusCard.addView(applyButton);

        mainLayout.addView(statusCard);

        setContentView(mainLayout);
    }

    /**
     * Creates the resolution card and assigns resolutionValueText, resolutionInput and
     * resolutionSeekBar, which updateResolutionUI and the save path dereference.
     */
    private void addResolutionSetting(LinearLayout contentLayout) {
        LinearLayout resolutionCard = new LinearLayout(this);
        resolutionCard.setOrientation(LinearLayout.VERTICAL);
        resolutionCard.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        resolutionCard.setBackground(createRoundRectBackground(COLOR_CARD_BG, 0));
        resolutionCard.setPadding(16, 16, 16, 16);
        resolutionCard.setElevation(2);

        // 分辨率标题
        TextView resolutionTitle = new TextView(this);
        resolutionTitle.setText("分辨率");
        resolutionTitle.setTextColor(COLOR_ACCENT);
        resolutionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        resolutionTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        resolutionTitle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        resolutionTitle.setPadding(0, 0, 0, 8);
        resolutionCard.addView(resolutionTitle);

        // 分辨率描述
        TextView resolutionDesc = new TextView(this);
        resolutionDesc.setText("范围: 0.75-3.0 (手机建议1.25-1.48，平板建议1.48-2)");
        resolutionDesc.setTextColor(COLOR_TEXT_SECONDARY);
        resolutionDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        resolutionDesc.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        resolutionDesc.setPadding(0, 0, 0, 16);
        resolutionCard.addView(resolutionDesc);

        // 当前值显示
        LinearLayout currentValueLayout = new LinearLayout(this);
        currentValueLayout.setOrientation(LinearLayout.HORIZONTAL);
        currentValueLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        currentValueLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView currentLabel = new TextView(this);
        currentLabel.setText("当前值: ");
        currentLabel.setTextColor(COLOR_TEXT_MAIN);
        currentLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        currentValueLayout.addView(currentLabel);

        resolutionValueText = new TextView(this);
        resolutionValueText.setText("1.00");
        resolutionValueText.setTextColor(COLOR_HIGHLIGHT);
        resolutionValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        resolutionValueText.setTypeface(null, android.graphics.Typeface.BOLD);
        currentValueLayout.addView(resolutionValueText);

        resolutionCard.addView(currentValueLayout);

        // 输入框和应用按钮
        LinearLayout inputLayout = new LinearLayout(this);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        inputLayout.setGravity(Gravity.CENTER_VERTICAL);
        inputLayout.setPadding(0, 16, 0, 16);

        // 输入框
        resolutionInput = new EditText(this);
        resolutionInput.setText("1.00");
        resolutionInput.setTextColor(COLOR_TEXT_MAIN);
        resolutionInput.setHint("输入分辨率值");
        resolutionInput.setHintTextColor(0xFF888888);
        // The number-with-decimal type lets the keyboard offer digits and a point; the value is
        // still parsed and range-checked in applyResolutionFromInput.
        resolutionInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        resolutionInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        resolutionInput.setBackground(createRoundRectBackground(0x20FFFFFF, 0));
        resolutionInput.setPadding(16, 12, 16, 12);

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        inputParams.setMargins(0, 0, 8, 0);
        resolutionInput.setLayoutParams(inputParams);
        inputLayout.addView(resolutionInput);

        // 应用按钮
        Button applyResolutionBtn = new Button(this);
        applyResolutionBtn.setText("应用");
        applyResolutionBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        applyResolutionBtn.setBackground(createRoundRectBackground(COLOR_BUTTON_PRIMARY, 0));
        applyResolutionBtn.setTextColor(COLOR_TEXT_MAIN);
        applyResolutionBtn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Typed text reaches the label only through this button; save reads the label, so an edit
        // that was never applied is not saved.
        applyResolutionBtn.setOnClickListener(v -> {
            applyResolutionFromInput();
        });
        inputLayout.addView(applyResolutionBtn);

        resolutionCard.addView(inputLayout);

        // SeekBar
        resolutionSeekBar = new SeekBar(this);
        // 225 steps of 0.01 cover 0.75 to 3.00.
        resolutionSeekBar.setMax(225); // (3.0 - 0.75) * 100 = 225
        resolutionSeekBar.setProgress(25); // (1.00 - 0.75) * 100 = 25
        resolutionSeekBar.setPadding(0, 0, 0, 16);
        resolutionSeekBar.setProgressTintList(android.content.res.ColorStateList.valueOf(COLOR_HIGHLIGHT));
        resolutionSeekBar.setThumbTintList(android.content.res.ColorStateList.valueOf(COLOR_HIGHLIGHT));

        // Fires for user drags and for programmatic setProgress calls alike, since fromUser is not
        // checked.
        resolutionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 73 gives 0.75 + 0.73 = 1.48. Only the texts change here, not
                // currentValues, but save reads the label, so dragging alone is enough to change
                // what is saved.
                float value = 0.75f + (progress / 100f);
                resolutionValueText.setText(String.format(Locale.US, "%.2f", value));
                resolutionInput.setText(String.format(Locale.US, "%.2f", value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        resolutionCard.addView(resolutionSeekBar);

        // 建议值提示
        TextView recommendValues = new TextView(this);
        recommendValues.setText("480p:0.75  720p:1.0  1080p:1.25  伪2k:1.48  2k:2.0  4k:3.0");
        recommendValues.setTextColor(COLOR_TEXT_SECONDARY);
        recommendValues.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        recommendValues.setGravity(Gravity.CENTER);
        recommendValues.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        resolutionCard.addView(recommendValues);

        contentLayout.addView(resolutionCard);
    }

    /**
     * Parses the typed text, clamps it (5 becomes 3.00, 0.5 becomes 0.75) and hands it to
     * updateResolutionUI, which clamps again; text Float.parseFloat rejects, including an empty
     * field, shows a hint toast and changes nothing.
     */
    private void applyResolutionFromInput() {
        try {
            String inputValue = resolutionInput.getText().toString();
            float value = Float.parseFloat(inputValue);
            float clampedValue = Math.max(0.75f, Math.min(value, 3.0f));
            updateResolutionUI(clampedValue);
            Toast.makeText(this, "分辨率值已更新", Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入有效的分辨率数值 (0.75-3.0)", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The busy state is set on the UI thread before the worker starts; both the success and
     * failure paths hide the bar and re-enable the button through runOnUiThread.
     */
    private void applyConfiguration() {
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("正在应用配置...");
        applyButton.setEnabled(false);

        new Thread(() -> {
            try {
                Map<String, String> valuesToSave = new HashMap<>();

                // 从UI收集所有配置值
                for (ConfigItem item : configItems) {
                    // A group with nothing checked is skipped, so its line keeps the value already
                    // in the file.
                    RadioGroup radioGroup = configViews.get(item.key);
                    if (radioGroup != null) {
                        int selectedId = radioGroup.getCheckedRadioButtonId();
                        if (selectedId != -1) {
                            RadioButton selectedButton = radioGroup.findViewById(selectedId);
                            // The tag is the value string setupUI stored on this button.
                            String value = (String) selectedButton.getTag();
                            valuesToSave.put(item.key, value);

                            // 如果需要同步帧率
                            if (item.syncFPS) {
                                // Choosing value "9" for the syncing item sets all seven
                                // SYNC_FPS_KEYS to "9"; the list includes that item's own key, so
                                // the earlier put is repeated with the same value.
                                for (String syncKey : SYNC_FPS_KEYS) {
                                    valuesToSave.put(syncKey, value);
                                }
                            }
                        }
                    }
                }

                // 添加分辨率值
                float resolution = Float.parseFloat(resolutionValueText.getText().toString());
                // Formatting again with Locale.US normalizes to two decimals with a dot, e.g.
                // "1.5" becomes "1.50"; a parse failure throws into the catch below and is shown
                // as an error.
                valuesToSave.put("r.MobileContentScaleFactor", String.format(Locale.US, "%.2f", resolution));

                // 构建新的配置文件内容
                String newContent = generateConfigContent(valuesToSave);

                // 写入配置文件
                writeToFile(configFile, newContent);

                // 重新加载配置
                loadCurrentConfigValues();

                // finish runs only here, after the write succeeded; on failure the screen stays
                // open with the error message.
                runOnUiThread(() -> {
                    statusText.setText("配置应用成功！");
                    Toast.makeText(this, "画质配置已保存", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    applyButton.setEnabled(true);

                    // 返回上一页
                    finish();
                });

            } catch (Exception e) {
                // Catches everything from collection through reload, so any failure leaves the
                // screen usable for another attempt.
                Log.e(TAG, "配置应用失败", e);
                runOnUiThread(() -> {
                    statusText.setText("错误: " + e.getMessage());
                    progressBar.setVisibility(View.GONE);
                    applyButton.setEnabled(true);
                    Toast.makeText(this, "配置应用失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    // 生成配置文件内容（保留原始结构和section）
    private String generateConfigContent(Map<String, String> valuesToSave) {
        // Only keys that already have a line are rewritten; a value for a key with no line in the
        // file is not added.
        StringBuilder newContent = new StringBuilder();

        // 读取原始文件内容
        String originalContent = readFileContent(configFile);

        // 如果文件内容为空，使用默认配置作为基础
        if (TextUtils.isEmpty(originalContent)) {
            // readFileContent already returns DEFAULT_CONFIG on a read error; this covers an empty
            // file, so there is always a layout to rewrite.
            originalContent = DEFAULT_CONFIG;
        }

        // 解析原始文件，保留section结构
        String[] lines = originalContent.split("\n");
        // Starts empty, so CVar lines above the first header are passed to the encoder with "" and
        // stay unmasked.
        String currentSection = "";

        for (String line : lines) {
            // 检查是否是section行
            if (line.startsWith("[")) {
                // Trimmed with brackets kept so encryptConfigLine's "[FansCustom]" comparison
                // matches.
                currentSection = line.trim();
                newContent.append(line).append("\n");
                continue;
            }

            // 检查是否是配置项
            if (line.startsWith("+CVars=")) {
                String[] parts = line.substring(7).split("=", 2);
                // A line without a second "=" keeps its text but is still passed on to be masked
                // if it sits under [FansCustom].
                if (parts.length == 2) {
                    String key = parts[0];
                    // 如果用户修改了这个配置，使用新值
                    if (valuesToSave.containsKey(key)) {
                        // The line is rebuilt from the parsed key and the new value, so the whole
                        // old value, including any "=" inside it, is replaced.
                        line = "+CVars=" + key + "=" + valuesToSave.get(key);
                    }
                }
                // 加密这个配置行（只有在[FansCustom]部分才会真正加密）
                line = encryptConfigLine(line, currentSection);
            }

            // Each line gets "\n", and split dropped trailing empty strings, so the file ends with
            // one newline and repeated saves add no blank lines at the end.
            newContent.append(line).append("\n");
        }

        return newContent.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 matches the request made in onCreate; on grant the file is re-read and the
        // widgets re-synced, on denial only a toast is shown and the screen keeps what it loaded.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadCurrentConfigValues();
                updateUIWithCurrentValues();
            } else {
                Toast.makeText(this, "存储权限被拒绝，无法保存配置", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static entry point taking any Context; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
     * Activity, such as an application context, start this screen.
     */
    public static void iAppJump(Context context) {
        Intent intent = new Intent(context, AeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
