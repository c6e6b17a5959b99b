/*
 * Builds a cache-cleaning page in code: a title bar, a card showing the total size of the app's
 * file and cache directories, and a button that empties them. Size scans and deletions run on one
 * shared background thread, and their results return to the UI thread through mainHandler, so the
 * view fields are changed only on the main thread. build must run before either task, because it
 * creates tvCacheSize and btnClear and then starts the first size scan. Theme colors are chosen
 * once in the constructor from the night-mode flag, and the overridden title bar reuses those
 * inherited color fields.
 */
package page.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import page.core.PageBase;

public class Qingli extends PageBase {

    /**
     * Static and single-threaded, so every scan and clear from any instance of this page runs one
     * at a time in submission order; a clear requested while the first scan is still running waits
     * for that scan to finish.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Created in build; background tasks reach it only through runnables posted to mainHandler.
     */
    private TextView tvCacheSize;
    private Button btnClear;

    private int backgroundColor;
    private int textPrimaryColor;
    private int textSecondaryColor;
    private int selectedTabBgColor;

    public Qingli(Context context) {
        super(context);
        // Colors are picked here so they are set before build reads them for backgrounds and text.
        initThemeColors();
    }

    /**
     * Stacks the title bar above a scroll view holding the size card and the clear button, then
     * starts the size scan; the returned root fills its parent.
     */
    public View build(View.OnClickListener backClickListener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        layout.setBackgroundColor(backgroundColor);

        View titleBar = createTitleBar("缓存清理", backClickListener);
        layout.addView(titleBar);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        scrollView.setBackgroundColor(backgroundColor);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(
            dpToPx(16),
            dpToPx(16),
            dpToPx(16),
            dpToPx(24)
        );
        content.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(20), dpToPx(16), dpToPx(20));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.bottomMargin = dpToPx(16);
        card.setLayoutParams(cardParams);
        card.setBackground(createCardBackground());

        TextView tvTitle = new TextView(context);
        tvTitle.setText("可清理缓存");
        tvTitle.setTextColor(textPrimaryColor);
        tvTitle.setTextSize(16);
        tvTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        card.addView(tvTitle);

        tvCacheSize = new TextView(context);
        // This placeholder stays until the background scan posts a formatted size.
        tvCacheSize.setText("计算中...");
        tvCacheSize.setTextColor(selectedTabBgColor);
        tvCacheSize.setTextSize(32);
        tvCacheSize.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tvCacheSize.setPadding(0, dpToPx(8), 0, dpToPx(4));
        card.addView(tvCacheSize);

        TextView tvHint = new TextView(context);
        tvHint.setText("包括应用文件与临时缓存");
        tvHint.setTextColor(textSecondaryColor);
        tvHint.setTextSize(13);
        card.addView(tvHint);

        content.addView(card);

        btnClear = new Button(context);
        btnClear.setText("立即清理");
        // onPrimaryColor is an inherited field assigned in initThemeColors.
        btnClear.setTextColor(onPrimaryColor);
        btnClear.setTextSize(16);
        btnClear.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        btnClear.setBackground(createRoundRectDrawable(selectedTabBgColor, dpToPx(8)));
        btnClear.setAllCaps(false);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(48)
        );
        btnClear.setLayoutParams(btnParams);
        // Clicking runs startClear, which keeps the button disabled until a reset posted 1.5 s
        // after the result is shown.
        btnClear.setOnClickListener(v -> startClear());
        content.addView(btnClear);

        scrollView.addView(content);
        layout.addView(scrollView);

        // Called last so that tvCacheSize already exists when the scan result is posted.
        calculateCacheSize();

        return layout;
    }

    private Drawable createCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(12));
        drawable.setColor(cardBgColor);
        return drawable;
    }

    private void initThemeColors() {
        // The mask keeps only the night bits of uiMode, so both the "no" and "undefined" night
        // values fall through to the light palette.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = (uiMode == Configuration.UI_MODE_NIGHT_YES);

        if (isDark) {
            titleBarColor = Color.parseColor("#FF2A2A2A");
            backgroundColor = Color.parseColor("#121212");
            cardBgColor = Color.parseColor("#2A2A2A");
            textPrimaryColor = Color.WHITE;
            textSecondaryColor = Color.parseColor("#B0B0B0");
            selectedTabBgColor = Color.parseColor("#4A6A8A");
            onPrimaryColor = Color.WHITE;
        } else {
            titleBarColor = Color.parseColor("#FF3D5167");
            backgroundColor = Color.parseColor("#FAF9FF");
            cardBgColor = Color.parseColor("#FFFFFF");
            textPrimaryColor = Color.parseColor("#1A1A1A");
            textSecondaryColor = Color.parseColor("#757575");
            selectedTabBgColor = Color.parseColor("#FF3D5167");
            onPrimaryColor = Color.WHITE;
        }
    }

    private void calculateCacheSize() {
        // Walks every clean target on the shared executor and sums their sizes before one post to
        // the UI thread.
        EXECUTOR.execute(() -> {
            long totalBytes = 0L;

            for (File dir : getCleanTargets()) {
                totalBytes += getFolderSize(dir);
            }

            long finalTotalBytes = totalBytes;
            // The null check skips the update if the size view has not been set when the result
            // arrives.
            mainHandler.post(() -> {
                if (tvCacheSize != null) {
                    tvCacheSize.setText(formatSizeText(finalTotalBytes));
                }
            });
        });
    }

    private void startClear() {
        btnClear.setEnabled(false);
        btnClear.setText("清理中...");

        EXECUTOR.execute(() -> {
            long clearedBytes = 0L;
            int failedItems = 0;

            for (File dir : getCleanTargets()) {
                // Passing true keeps each target directory itself and removes only what it
                // contains.
                long[] result = clearFolderContents(dir, true);
                clearedBytes += result[0];
                failedItems += (int) result[1];
            }

            // The remaining size is measured again rather than computed as total minus cleared, so
            // files that failed to delete, or anything written in the meantime, show up in the
            // displayed figure.
            long remainingBytes = 0L;
            for (File dir : getCleanTargets()) {
                remainingBytes += getFolderSize(dir);
            }

            long finalClearedBytes = clearedBytes;
            long finalRemainingBytes = remainingBytes;
            int finalFailedItems = failedItems;

            mainHandler.post(() -> {
                tvCacheSize.setText(formatSizeText(finalRemainingBytes));
                // Example: no failures with bytes freed shows the freed size; no failures with
                // nothing freed shows the plain done message; any failure switches to a permission
                // hint, worded by whether some bytes were still freed.
                if (finalFailedItems == 0) {
                    btnClear.setText("清理完成");
                    Toast.makeText(
                        context,
                        finalClearedBytes > 0 ? "已清理 " + formatSizeText(finalClearedBytes) : "缓存已清理",
                        Toast.LENGTH_SHORT
                    ).show();
                } else {
                    btnClear.setText("清理未完成");
                    Toast.makeText(
                        context,
                        finalClearedBytes > 0 ? "部分文件未能清理，请检查权限" : "清理失败，请检查权限",
                        Toast.LENGTH_SHORT
                    ).show();
                }

                // After 1500 ms the button is re-enabled and relabeled, so a second clear cannot
                // start while one is running or its result is on screen.
                mainHandler.postDelayed(() -> {
                    btnClear.setEnabled(true);
                    btnClear.setText("立即清理");
                }, 1500);
            });
        });
    }

    /**
     * Collects up to four roots. The external files and external cache directories are added only
     * when the platform returns them as non-null, while internal files and cache are always
     * included.
     */
    private List<File> getCleanTargets() {
        List<File> dirs = new ArrayList<>();
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            dirs.add(externalFilesDir);
        }
        dirs.add(context.getFilesDir());
        dirs.add(context.getCacheDir());

        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            dirs.add(externalCacheDir);
        }

        return dirs;
    }

    private String formatSizeText(long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /**
     * Sums file lengths recursively. A null or missing path, a plain file, an unreadable directory
     * (listFiles returns null) or an empty directory all count as 0. Example: a folder with a
     * 1000-byte file and a subfolder holding a 24-byte file gives 1024.
     */
    private long getFolderSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0L;
        }

        long size = 0L;
        File[] fileList = dir.listFiles();
        if (fileList == null || fileList.length == 0) {
            return 0L;
        }

        for (File file : fileList) {
            if (file.isDirectory()) {
                size += getFolderSize(file);
            } else {
                size += file.length();
            }
        }

        return size;
    }

    /**
     * Deletes the files beneath dir depth-first and returns {bytes deleted, files that failed to
     * delete}; directories that cannot be removed are not counted as failures.
     */
    private long[] clearFolderContents(File dir, boolean topLevel) {
        if (dir == null || !dir.exists()) {
            return new long[]{0L, 0L};
        }

        long clearedBytes = 0L;
        int failedItems = 0;

        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    long[] subResult = clearFolderContents(file, false);
                    clearedBytes += subResult[0];
                    failedItems += (int) subResult[1];
                } else {
                    // The length is read before delete because a deleted file reports 0.
                    long fileSize = file.length();
                    if (file.delete()) {
                        clearedBytes += fileSize;
                    } else {
                        failedItems++;
                    }
                }
            }
        }

        // Nested folders are removed once they are empty, while the top-level target stays; a
        // folder left non-empty by a failed file is kept. Example: a subfolder with one deletable
        // 512-byte file yields {512, 0} and is then removed itself.
        if (!topLevel && dir.isDirectory()) {
            File[] remaining = dir.listFiles();
            if (remaining == null || remaining.length == 0) {
                dir.delete();
            }
        }

        return new long[]{clearedBytes, failedItems};
    }

    @Override
    public View createTitleBar(String title, View.OnClickListener backClickListener) {
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // The status bar height is added to the top padding so the bar's content sits below the
        // status bar.
        int statusBarHeight = getStatusBarHeight();
        titleBar.setPadding(dpToPx(16), statusBarHeight + dpToPx(12), dpToPx(16), dpToPx(12));
        titleBar.setBackgroundColor(titleBarColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout backBtn = new FrameLayout(context);
        int btnSize = dpToPx(40);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(btnSize, btnSize);
        backBtn.setLayoutParams(backParams);
        backBtn.setOnClickListener(backClickListener);

        ImageView arrowIcon = new ImageView(context);
        arrowIcon.setImageDrawable(new BackArrowDrawable(Color.WHITE));
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(dpToPx(18), dpToPx(18));
        arrowParams.gravity = Gravity.CENTER;
        arrowIcon.setLayoutParams(arrowParams);
        backBtn.addView(arrowIcon);
        titleBar.addView(backBtn);

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(18);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Zero width with weight 1 makes the title take all the space left between the back button
        // and the placeholder.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1
        );
        titleParams.leftMargin = dpToPx(8);
        titleText.setLayoutParams(titleParams);
        titleBar.addView(titleText);

        // An empty slot the same size as the back button, which balances the row on the right.
        View rightPlaceholder = new View(context);
        rightPlaceholder.setLayoutParams(new LinearLayout.LayoutParams(btnSize, btnSize));
        titleBar.addView(rightPlaceholder);

        return titleBar;
    }
}
