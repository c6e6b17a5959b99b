package talmeto;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 下载管理：列出应用下载目录（getExternalFilesDir(DIRECTORY_DOWNLOADS)，软件更新等下载都存到这里）里的文件，
 * 每项显示名称、大小、时间和状态；点一项用系统应用打开，勾选后可批量删除。
 * 仍在写入的下载以 ".tmp" 结尾，显示为"下载中"，不能打开。
 */
public class Xiazai extends AppCompatActivity {

    private static final String PARTIAL_SUFFIX = ".tmp";

    private static final int COLOR_PRIMARY = Color.parseColor("#2196F3");
    private static final int COLOR_BACKGROUND = Color.parseColor("#FFFFFF");
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#757575");
    private static final int COLOR_BORDER = Color.parseColor("#EEEEEE");
    private static final int COLOR_ERROR = Color.parseColor("#F44336");
    private static final int COLOR_SUCCESS = Color.parseColor("#4CAF50");
    private static final int COLOR_WARNING = Color.parseColor("#FF9800");

    private final List<File> files = new ArrayList<>();
    private final Set<File> selectedFiles = new HashSet<>();

    private LinearLayout listLayout;
    private TextView emptyText;
    private LinearLayout selectionBar;
    private TextView selectionTitle;
    private TextView selectAllButton;
    private LinearLayout bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        createDownloadUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到本页时重新扫描目录，下载进度和外部删除都能反映出来
        loadFiles();
    }

    private File getDownloadDir() {
        return getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private void createDownloadUI() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(COLOR_BACKGROUND);

        // 顶部栏
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(Color.WHITE);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56)
        ));
        topBar.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        ImageView backButton = new ImageView(this);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24));
        backParams.setMargins(0, 0, dpToPx(12), 0);
        backButton.setLayoutParams(backParams);
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int backIconResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backIconResId != 0) {
            backButton.setImageResource(backIconResId);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        backButton.setOnClickListener(v -> finish());
        topBar.addView(backButton);

        TextView titleText = new TextView(this);
        titleText.setText("下载管理");
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(null, Typeface.BOLD);
        topBar.addView(titleText);

        mainLayout.addView(topBar);

        // 选择栏：有勾选时显示已选数量和全选
        selectionBar = new LinearLayout(this);
        selectionBar.setOrientation(LinearLayout.HORIZONTAL);
        selectionBar.setGravity(Gravity.CENTER_VERTICAL);
        selectionBar.setBackgroundColor(Color.parseColor("#E3F2FD"));
        selectionBar.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        selectionBar.setVisibility(View.GONE);

        selectionTitle = new TextView(this);
        selectionTitle.setTextColor(COLOR_PRIMARY);
        selectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        selectionTitle.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        selectionBar.addView(selectionTitle);

        selectAllButton = new TextView(this);
        selectAllButton.setTextColor(COLOR_PRIMARY);
        selectAllButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        selectAllButton.setTypeface(null, Typeface.BOLD);
        selectAllButton.setOnClickListener(v -> toggleSelectAll());
        selectionBar.addView(selectAllButton);

        mainLayout.addView(selectionBar);

        View divider = new View(this);
        divider.setBackgroundColor(COLOR_BORDER);
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        ));
        mainLayout.addView(divider);

        // 文件列表
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        ));
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);

        emptyText = new TextView(this);
        emptyText.setText("暂无下载文件");
        emptyText.setTextColor(COLOR_TEXT_SECONDARY);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(300)
        ));
        emptyText.setVisibility(View.GONE);
        scrollContent.addView(emptyText);

        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollContent.addView(listLayout);

        scrollView.addView(scrollContent);
        mainLayout.addView(scrollView);

        // 底部栏：删除所选
        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setBackgroundColor(Color.parseColor("#F5F5F5"));
        bottomBar.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        bottomBar.setVisibility(View.GONE);

        TextView deleteButton = new TextView(this);
        deleteButton.setText("删除");
        deleteButton.setTextColor(Color.WHITE);
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10));
        deleteButton.setBackground(createRoundedBackground(COLOR_ERROR, 8));
        deleteButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        deleteButton.setOnClickListener(v -> confirmDeleteSelected());
        bottomBar.addView(deleteButton);

        mainLayout.addView(bottomBar);

        setContentView(mainLayout);
    }

    private void loadFiles() {
        files.clear();
        File dir = getDownloadDir();
        File[] listed = dir != null ? dir.listFiles(File::isFile) : null;
        if (listed != null) {
            // 新下载的排在前面
            Arrays.sort(listed, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            files.addAll(Arrays.asList(listed));
        }
        // 已不存在的文件不再算作已选
        selectedFiles.retainAll(files);

        listLayout.removeAllViews();
        emptyText.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        for (File file : files) {
            listLayout.addView(createFileItem(file));
        }
        updateSelectionViews();
    }

    private View createFileItem(File file) {
        boolean downloading = file.getName().endsWith(PARTIAL_SUFFIX);

        LinearLayout itemView = new LinearLayout(this);
        itemView.setOrientation(LinearLayout.HORIZONTAL);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        itemView.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));

        // 文件类型图标：扩展名写在色块上
        TextView icon = new TextView(this);
        String name = file.getName();
        String extension = getExtension(downloading ? name.substring(0, name.length() - PARTIAL_SUFFIX.length()) : name);
        icon.setText(extension.isEmpty() ? "?" : extension.toUpperCase(Locale.ROOT));
        icon.setTextColor(Color.WHITE);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        icon.setTypeface(null, Typeface.BOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setSingleLine(true);
        icon.setBackground(createRoundedBackground(getTypeColor(extension), 8));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44));
        iconParams.setMargins(0, 0, dpToPx(12), 0);
        icon.setLayoutParams(iconParams);
        itemView.addView(icon);

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));

        TextView nameText = new TextView(this);
        nameText.setText(file.getName());
        nameText.setTextColor(COLOR_TEXT_PRIMARY);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameText.setSingleLine(true);
        nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        infoLayout.addView(nameText);

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setPadding(0, dpToPx(4), 0, 0);

        TextView stateText = new TextView(this);
        stateText.setText(downloading ? "下载中" : "已完成");
        stateText.setTextColor(downloading ? COLOR_WARNING : COLOR_SUCCESS);
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        stateText.setPadding(0, 0, dpToPx(8), 0);
        statusRow.addView(stateText);

        TextView sizeText = new TextView(this);
        sizeText.setText(formatSize(file.length()));
        sizeText.setTextColor(COLOR_TEXT_SECONDARY);
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sizeText.setPadding(0, 0, dpToPx(8), 0);
        statusRow.addView(sizeText);

        TextView timeText = new TextView(this);
        timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(file.lastModified())));
        timeText.setTextColor(COLOR_TEXT_SECONDARY);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusRow.addView(timeText);

        infoLayout.addView(statusRow);

        if (downloading) {
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(4)
            ));
            infoLayout.addView(progressBar);
        }

        itemView.addView(infoLayout);

        CheckBox selectBox = new CheckBox(this);
        selectBox.setChecked(selectedFiles.contains(file));
        selectBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedFiles.add(file);
            } else {
                selectedFiles.remove(file);
            }
            updateSelectionViews();
        });
        itemView.addView(selectBox);

        itemView.setOnClickListener(v -> openFile(file, downloading));

        return itemView;
    }

    private void updateSelectionViews() {
        boolean anySelected = !selectedFiles.isEmpty();
        selectionBar.setVisibility(anySelected ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(anySelected ? View.VISIBLE : View.GONE);
        selectionTitle.setText("已选择 " + selectedFiles.size() + " 项");
        selectAllButton.setText(selectedFiles.size() == files.size() ? "取消全选" : "全选");
    }

    private void toggleSelectAll() {
        if (selectedFiles.size() == files.size()) {
            selectedFiles.clear();
        } else {
            selectedFiles.addAll(files);
        }
        // 重建列表让每项的勾选框跟上
        loadFiles();
    }

    private void openFile(File file, boolean downloading) {
        if (downloading) {
            showToast("文件正在下载中");
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("没有可以打开此文件的应用");
        } catch (Exception e) {
            showToast("打开文件失败");
        }
    }

    private void confirmDeleteSelected() {
        if (selectedFiles.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("删除文件")
                .setMessage("确定要删除选中的 " + selectedFiles.size() + " 个文件吗？")
                .setPositiveButton("删除", (dialog, which) -> deleteSelected())
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteSelected() {
        int deleted = 0;
        for (File file : selectedFiles) {
            if (file.delete()) {
                deleted++;
            }
        }
        selectedFiles.clear();
        loadFiles();
        showToast("已删除 " + deleted + " 个文件");
    }

    private String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    private int getTypeColor(String extension) {
        switch (extension) {
            case "apk":
                return Color.parseColor("#4CAF50");
            case "zip":
            case "rar":
            case "7z":
                return Color.parseColor("#FF9800");
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
                return Color.parseColor("#E91E63");
            case "mp3":
            case "mp4":
                return Color.parseColor("#9C27B0");
            case "txt":
            case "json":
            case "xml":
                return Color.parseColor("#2196F3");
            default:
                return Color.parseColor("#9E9E9E");
        }
    }

    /**
     * 1024 进制，保留一位小数，例如 1536 显示为 1.5 KB。
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.getDefault(), "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radiusDp));
        drawable.setColor(color);
        return drawable;
    }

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
}
