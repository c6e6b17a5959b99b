package talmeto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * 图片浏览器：左右滑动翻看一组图片，从传入的那一张开始。
 * 列表里可以是本地文件路径（发帖页的待上传图片），也可以是网络地址（帖子里的图片，经 ImageCacheUtil 加载）。
 * 启动方式：startImageBrowser，或带 image_urls 与 current_index 的 Intent。
 */
public class Tupian extends AppCompatActivity {

    private static final int COLOR_BACKGROUND = Color.parseColor("#000000");
    private static final int COLOR_BAR = Color.parseColor("#99000000");

    private ArrayList<String> imageUrls;
    private int currentIndex;
    private TextView indexText;
    private ImageCacheUtil imageCache;

    public static void startImageBrowser(Context context, ArrayList<String> imageUrls, int currentIndex) {
        Intent intent = new Intent(context, Tupian.class);
        intent.putStringArrayListExtra("image_urls", imageUrls);
        intent.putExtra("current_index", currentIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(COLOR_BACKGROUND);
        getWindow().setNavigationBarColor(COLOR_BACKGROUND);

        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        if (imageUrls == null || imageUrls.isEmpty()) {
            finish();
            return;
        }
        currentIndex = getIntent().getIntExtra("current_index", 0);
        // 越界的下标按第一张处理
        if (currentIndex < 0 || currentIndex >= imageUrls.size()) {
            currentIndex = 0;
        }

        imageCache = ImageCacheUtil.getInstance();

        createBrowserUI();
    }

    private void createBrowserUI() {
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(COLOR_BACKGROUND);

        ViewPager viewPager = new ViewPager(this);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setCurrentItem(currentIndex, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateIndexText();
            }
        });
        rootLayout.addView(viewPager);

        // 顶部栏：返回按钮和页码
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(COLOR_BAR);
        topBar.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56)
        );
        topParams.gravity = Gravity.TOP;
        topBar.setLayoutParams(topParams);

        ImageView backButton = new ImageView(this);
        backButton.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int backIconResId = getResources().getIdentifier("fh", "drawable", getPackageName());
        if (backIconResId != 0) {
            backButton.setImageResource(backIconResId);
        } else {
            backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        }
        backButton.setOnClickListener(v -> finish());
        topBar.addView(backButton);

        indexText = new TextView(this);
        indexText.setTextColor(Color.WHITE);
        indexText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        indexText.setTypeface(null, Typeface.BOLD);
        indexText.setGravity(Gravity.CENTER);
        indexText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        ));
        topBar.addView(indexText);

        // 右侧留出与返回按钮同宽的空白，使页码居中
        View spacer = new View(this);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        topBar.addView(spacer);

        rootLayout.addView(topBar);

        setContentView(rootLayout);
        updateIndexText();
    }

    private void updateIndexText() {
        indexText.setText((currentIndex + 1) + "/" + imageUrls.size());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            FrameLayout page = new FrameLayout(Tupian.this);

            TextView stateText = new TextView(Tupian.this);
            stateText.setText("加载中...");
            stateText.setTextColor(Color.parseColor("#BDBDBD"));
            stateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            stateParams.gravity = Gravity.CENTER;
            stateText.setLayoutParams(stateParams);
            page.addView(stateText);

            ImageView imageView = new ImageView(Tupian.this);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 单击图片关闭浏览器
            imageView.setOnClickListener(v -> finish());
            page.addView(imageView);

            loadImage(imageUrls.get(position), imageView, stateText);

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 网络地址交给 ImageCacheUtil；其余按本地文件路径在后台线程解码。结果都回到主线程显示。
     */
    private void loadImage(String path, ImageView imageView, TextView stateText) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            imageCache.loadPostContentImage(path, new ImageCacheUtil.ImageLoadCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    runOnUiThread(() -> showBitmap(bitmap, imageView, stateText));
                }

                @Override
                public void onImageLoadFailed() {
                    runOnUiThread(() -> showBitmap(null, imageView, stateText));
                }
            });
        } else {
            new Thread(() -> {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                runOnUiThread(() -> showBitmap(bitmap, imageView, stateText));
            }).start();
        }
    }

    private void showBitmap(Bitmap bitmap, ImageView imageView, TextView stateText) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            stateText.setVisibility(View.GONE);
        } else {
            stateText.setText("图片加载失败");
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }
}
