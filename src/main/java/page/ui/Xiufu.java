package page.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import page.core.Duihuakuang;
import page.core.Env;
import page.core.PageBase;
import page.core.ShizukuHelper;
import page.jm.Home;

/**
 * 资源修复: the pages send the user here when a game folder they write to is missing or not
 * writable. It checks the save and Paks folders, makes the ones that fail through Shizuku and says
 * what came of each.
 */
public class Xiufu extends PageBase {

    private final ShizukuHelper shizukuHelper;
    private TextView statusText;
    private int backgroundColor;
    private int textPrimaryColor;
    private int textSecondaryColor;
    private int primaryColor;

    public Xiufu(Activity activity) {
        super(activity);
        shizukuHelper = ShizukuHelper.getInstance(activity);
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        titleBarColor = Color.parseColor(dark ? "#FF2A2A2A" : "#FF3D5167");
        primaryColor = Color.parseColor(dark ? "#4A6A8A" : "#FF3D5167");
        onPrimaryColor = Color.WHITE;
        backgroundColor = Color.parseColor(dark ? "#121212" : "#FAF9FF");
        cardBgColor = Color.parseColor(dark ? "#2A2A2A" : "#FFFFFF");
        textPrimaryColor = Color.parseColor(dark ? "#FFFFFF" : "#1A1A1A");
        textSecondaryColor = Color.parseColor(dark ? "#B0B0B0" : "#757575");
    }

    public View build(View.OnClickListener onBack) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);
        root.addView(createTitleBar("资源修复", onBack));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        card.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(12)));

        TextView title = new TextView(activity);
        title.setText("游戏目录修复");
        title.setTextSize(18);
        title.setTextColor(textPrimaryColor);
        card.addView(title);
        TextView desc = new TextView(activity);
        desc.setText("检查游戏的存档目录与资源目录，缺失或无法写入时通过 Shizuku 重新创建。");
        desc.setTextSize(13);
        desc.setTextColor(textSecondaryColor);
        desc.setPadding(0, dpToPx(6), 0, dpToPx(10));
        card.addView(desc);
        statusText = new TextView(activity);
        statusText.setText("点击下方按钮开始修复");
        statusText.setTextSize(14);
        statusText.setTextColor(textPrimaryColor);
        statusText.setPadding(0, 0, 0, dpToPx(12));
        card.addView(statusText);

        View repairBtn = createControlButton("开始修复", primaryColor);
        repairBtn.setOnClickListener(v -> {
            if (!shizukuHelper.checkServiceAndAuth(activity, () -> Home.openSettings(activity))) return;
            repair();
        });
        card.addView(repairBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40)));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(24));
        content.addView(card);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.setTag(this);
        return root;
    }

    private void repair() {
        statusText.setText("正在修复...");
        new Thread(() -> {
            // Folders are made below the game's own; without it the game is not installed for
            // this user and there is nothing to repair.
            if (shizukuHelper.dirState(Env.gameBase(activity)) == 0) {
                mainHandler.post(() -> {
                    statusText.setText("未检测到游戏目录");
                    Duihuakuang.gameNotInstalled(activity);
                });
                return;
            }
            String[][] folders = {{"存档目录", Env.saveGames(activity)}, {"资源目录", Env.paks(activity)}};
            StringBuilder report = new StringBuilder();
            boolean ok = true;
            for (String[] folder : folders) {
                String result;
                if (shizukuHelper.probeWrite(folder[1]) == 1) {
                    result = "正常";
                } else {
                    shizukuHelper.executeShell("mkdir -p " + ShizukuHelper.shellQuote(folder[1]));
                    if (shizukuHelper.probeWrite(folder[1]) == 1) {
                        result = "已修复";
                    } else {
                        result = "修复失败（无法写入）";
                        ok = false;
                    }
                }
                report.append(folder[0]).append("：").append(result).append('\n');
            }
            String text = report.toString().trim();
            mainHandler.post(() -> statusText.setText(text));
            updateProgress(ok ? "资源修复完成。\n\n" + text
                    : text + "\n\n请完全退出游戏后重试；若仍失败，请检查多用户设置。", ok);
        }, "resource-repair").start();
    }
}
