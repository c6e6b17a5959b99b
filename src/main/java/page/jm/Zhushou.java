package page.jm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

import page.core.PageBase;

/**
 * 对局助手: turns MatchHelperService's overlay on and off and sets its four display settings through
 * the service's static setters; a running service applies them at once.
 */
public class Zhushou extends PageBase {

    private int backgroundColor;
    private int textPrimaryColor;
    private int textSecondaryColor;

    public Zhushou(Activity activity) {
        super(activity);
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        titleBarColor = Color.parseColor(dark ? "#FF2A2A2A" : "#FF3D5167");
        backgroundColor = Color.parseColor(dark ? "#121212" : "#FAF9FF");
        cardBgColor = Color.parseColor(dark ? "#2A2A2A" : "#FFFFFF");
        textPrimaryColor = Color.parseColor(dark ? "#FFFFFF" : "#1A1A1A");
        textSecondaryColor = Color.parseColor(dark ? "#B0B0B0" : "#757575");
    }

    public View build(View.OnClickListener onBack) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);
        root.addView(createTitleBar("对局助手", onBack));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        card.setBackground(createRoundRectDrawable(cardBgColor, dpToPx(12)));

        Switch overlay = addSwitch(card, "悬浮窗", "对局中悬浮显示阶段倒计时", MatchHelperService.isRunning());
        overlay.setOnCheckedChangeListener((button, on) -> {
            if (!on) {
                MatchHelperService.stopOverlay(activity);
            } else if (Settings.canDrawOverlays(activity)) {
                MatchHelperService.startOverlay(activity);
            } else {
                // The service stops at once without this permission, so it is asked for first.
                Toast.makeText(activity, "请先允许显示悬浮窗，再开启对局助手", Toast.LENGTH_SHORT).show();
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
                button.setChecked(false);
            }
        });
        Switch warning = addSwitch(card, "缩圈提醒", "刷圈前弹出提醒并震动", MatchHelperService.isCircleWarningEnabled(activity));
        warning.setOnCheckedChangeListener((button, on) -> MatchHelperService.setCircleWarningEnabled(activity, on));
        addSlider(card, "不透明度", "%", 40, 100, MatchHelperService.getAlphaPercent(activity),
                v -> MatchHelperService.setAlphaPercent(activity, v));
        addSlider(card, "顶部距离", "dp", 0, 200, MatchHelperService.getTopOffsetDp(activity),
                v -> MatchHelperService.setTopOffsetDp(activity, v));
        addSlider(card, "水平偏移", "dp", -100, 100, MatchHelperService.getXOffsetDp(activity),
                v -> MatchHelperService.setXOffsetDp(activity, v));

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

    private Switch addSwitch(LinearLayout parent, String title, String subtitle, boolean checked) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dpToPx(10), 0, dpToPx(10));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(title, 16, textPrimaryColor));
        texts.addView(text(subtitle, 12, textSecondaryColor));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch sw = new Switch(activity);
        sw.setChecked(checked);
        row.addView(sw);
        parent.addView(row);
        return sw;
    }

    private void addSlider(LinearLayout parent, String title, String unit, int min, int max, int value, IntConsumer setter) {
        TextView label = text(title + "：" + value + unit, 14, textPrimaryColor);
        label.setPadding(0, dpToPx(10), 0, 0);
        parent.addView(label);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(title + "：" + (min + progress) + unit);
                setter.accept(min + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        parent.addView(bar);
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(activity);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        return tv;
    }
}
