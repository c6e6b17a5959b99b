/*
 * Builds a screen header and a carousel-plus-tools block entirely in code, with no XML layouts.
 * The two public builders, createTitleBar and createCarouselAndToolbar, put their views together
 * from private helpers that convert dp to pixels and make rounded backgrounds. On tablets the
 * carousel sits beside a vertical list of four tools, and after the first layout pass both are
 * sized to a 16:9 height. On phones the carousel sits above a horizontal row of the same four
 * tools. The carousel advances by itself every three seconds through a Handler. Its current
 * Runnable is kept in a one-slot array that the scroll listener and the attach listener share.
 */
package talmeto;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class Syui {
    /**
     * Shared colours for the tool list: primary text for titles, light grey for the arrow tint,
     * and the divider colour between rows.
     */
    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#212121");
    private static final int COLOR_TEXT_LIGHT = Color.parseColor("#BDBDBD");
    private static final int COLOR_DIVIDER = Color.parseColor("#EEEEEE");

    /**
     * Converts dp to pixels with the screen density, and the cast drops any fraction. For example,
     * 16 dp at a density of 2.0 gives 32 px, and 20 dp at 1.5 gives 30 px.
     */
    private static int dpToPx(Context c, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * Reads the current configuration each time it is called, so the answer follows the
     * orientation at the moment the view is built.
     */
    private static boolean isLandscape(Context c) {
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Each call returns a new drawable, so containers never share one background instance. The
     * radius is given in dp and converted here.
     */
    private static GradientDrawable createRoundedBackground(int color, int radiusDp, Context context) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dpToPx(context, radiusDp));
        gd.setColor(color);
        return gd;
    }

    // ========== 创建标题栏 ==========
    public static View createTitleBar(Activity activity, boolean isTablet, int statusBarHeight) {
        // The total height is 60 dp for the bar plus the status bar height supplied by the caller.
        // The transparent placeholder below fills that extra space, which pushes the visible row
        // under the system status bar.
        LinearLayout titleBar = new LinearLayout(activity);
        FrameLayout.LayoutParams titleBarParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(activity, 60) + statusBarHeight
        );
        titleBar.setLayoutParams(titleBarParams);
        titleBar.setOrientation(LinearLayout.VERTICAL);
        titleBar.setBackgroundColor(Color.WHITE);

        // 状态栏占位
        View statusBarPlaceholder = new View(activity);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                statusBarHeight
        );
        statusBarPlaceholder.setLayoutParams(statusParams);
        statusBarPlaceholder.setBackgroundColor(Color.TRANSPARENT);
        titleBar.addView(statusBarPlaceholder);

        // 主内容区域
        LinearLayout mainContent = new LinearLayout(activity);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(activity, 60)
        );
        mainContent.setLayoutParams(contentParams);
        mainContent.setOrientation(LinearLayout.HORIZONTAL);
        mainContent.setGravity(Gravity.CENTER_VERTICAL);

        // Tablets get slightly tighter side padding (12 dp) than phones (16 dp).
        int padding = isTablet ? dpToPx(activity, 12) : dpToPx(activity, 16);
        mainContent.setPadding(padding, 0, padding, 0);

        // 标题
        TextView titleText = new TextView(activity);
        // Uses the label from the application info as the title. If loading it throws, the fixed
        // fallback text is shown instead.
        try {
            ApplicationInfo appInfo = activity.getApplicationInfo();
            String appName = appInfo.loadLabel(activity.getPackageManager()).toString();
            titleText.setText(appName);
        } catch (Exception e) {
            titleText.setText("鱼小蔓");
        }
        titleText.setTextColor(Color.parseColor("#212121"));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setTypeface(null, Typeface.BOLD);

        mainContent.addView(titleText);

        // 搜索框
        LinearLayout searchContainer = new LinearLayout(activity);
        searchContainer.setOrientation(LinearLayout.HORIZONTAL);
        searchContainer.setBackground(createRoundedBackground(Color.parseColor("#EEEEEE"), 20, activity));
        // Width 0 with weight 1 makes the search pill fill all the width the title leaves over.
        // The 16 dp left margin keeps it apart from the title.
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                0, dpToPx(activity, 36), 1
        );
        searchParams.setMargins(dpToPx(activity, 16), 0, 0, 0);
        searchContainer.setLayoutParams(searchParams);
        searchContainer.setPadding(dpToPx(activity, 12), 0, 0, 0);
        searchContainer.setGravity(Gravity.CENTER_VERTICAL);

        EditText searchEditText = new EditText(activity);
        searchEditText.setHint("点击搜索帖子...");
        searchEditText.setTextColor(Color.parseColor("#212121"));
        searchEditText.setHintTextColor(Color.parseColor("#BDBDBD"));
        searchEditText.setBackgroundColor(Color.TRANSPARENT);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchEditText.setSingleLine(true);
        // Because the field is not focusable but is clickable, a tap does not raise the keyboard.
        // It only runs the click listener, which opens the search screen with an empty query, so
        // the field acts as a button that looks like an input.
        searchEditText.setFocusable(false);
        searchEditText.setClickable(true);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1
        );
        searchEditText.setLayoutParams(editParams);
        searchEditText.setOnClickListener(v -> {
            NavigationUtil.startSearchActivity(activity, "");
        });
        searchContainer.addView(searchEditText);

        ImageView searchIcon = new ImageView(activity);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(activity, 20), dpToPx(activity, 20)
        );
        iconParams.setMargins(dpToPx(activity, 8), 0, dpToPx(activity, 12), 0);
        searchIcon.setLayoutParams(iconParams);
        searchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // getIdentifier returns 0 when no drawable has this name. In that case the icon stays
        // empty, but it still takes its 20 dp slot and still opens search when tapped.
        int searchEssResId = activity.getResources().getIdentifier("sss", "drawable", activity.getPackageName());
        if (searchEssResId != 0) {
            searchIcon.setImageResource(searchEssResId);
        }

        searchIcon.setOnClickListener(v -> {
            NavigationUtil.startSearchActivity(activity, "");
        });

        searchContainer.addView(searchIcon);
        mainContent.addView(searchContainer);

        titleBar.addView(mainContent);
        return titleBar;
    }

    // ========== 创建轮播图和工具栏 ==========
    public static View createCarouselAndToolbar(Activity activity, boolean isTablet,
                                                List<CarouselItem> carouselItems,
                                                String[] toolIcons, String[] toolTitles) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Tablet branch: carousel and tool list share one row, each with weight 1. The 4 dp
        // margins on their facing sides add up to an 8 dp gap between them.
        if (isTablet) {
            // 平板布局：轮播图和工具栏在同一行
            LinearLayout topRow = new LinearLayout(activity);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            topRowParams.setMargins(0, 0, 0, dpToPx(activity, 12));
            topRow.setLayoutParams(topRowParams);

            // 轮播图区域
            View carouselView = createCarouselView(activity, carouselItems, true);
            LinearLayout.LayoutParams carouselParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
            );
            carouselParams.setMargins(0, 0, dpToPx(activity, 4), 0);
            carouselView.setLayoutParams(carouselParams);
            topRow.addView(carouselView);

            // 工具栏区域
            View toolbarView = createToolbarGrid(activity, toolIcons, toolTitles);
            LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
            );
            toolbarParams.setMargins(dpToPx(activity, 4), 0, 0, 0);
            toolbarView.setLayoutParams(toolbarParams);
            topRow.addView(toolbarView);

            // 按轮播图宽度设置 16:9 高度，工具栏高度与之一致
            carouselView.post(() -> {
                int height = carouselView.getWidth();
                if (height > 0) {
                    int aspectHeight = (int) (height * 9f / 16f);
                    ViewGroup.LayoutParams carouselLp = carouselView.getLayoutParams();
                    if (carouselLp.height != aspectHeight) {
                        carouselLp.height = aspectHeight;
                        carouselView.setLayoutParams(carouselLp);

                        ViewGroup.LayoutParams toolbarLp = toolbarView.getLayoutParams();
                        if (toolbarLp.height != aspectHeight) {
                            toolbarLp.height = aspectHeight;
                            toolbarView.setLayoutParams(toolbarLp);
                        }
                    }
                }
            });

            container.addView(topRow);
        } else {
            // 手机布局：轮播图在上，工具栏在下
            View carouselView = createCarouselView(activity, carouselItems, false);
            container.addView(carouselView);

            View toolbarView = createHorizontalToolbar(activity, toolIcons, toolTitles);
            container.addView(toolbarView);
        }

        return container;
    }

    private static View createCarouselView(Activity activity, List<CarouselItem> carouselItems, boolean isTablet) {
        CardView carouselCard = new CardView(activity);
        // On tablets the card starts at WRAP_CONTENT, because the 16:9 post in
        // createCarouselAndToolbar sets its real height later. On phones it is fixed at 160 dp.
        int cardHeight = isTablet ? LinearLayout.LayoutParams.WRAP_CONTENT : dpToPx(activity, 160);
        LinearLayout.LayoutParams carouselParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, cardHeight
        );
        carouselParams.setMargins(0, 0, 0, dpToPx(activity, 8));
        carouselCard.setLayoutParams(carouselParams);
        carouselCard.setCardElevation(dpToPx(activity, 2));
        carouselCard.setRadius(dpToPx(activity, 8));
        carouselCard.setCardBackgroundColor(Color.WHITE);
        // Compat padding reserves room inside the card for its shadow, so the elevation draws the
        // same way across platform versions.
        carouselCard.setUseCompatPadding(true);

        RelativeLayout carouselContainer = new RelativeLayout(activity);
        carouselContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        ViewPager carouselViewPager = new ViewPager(activity);
        RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        if (isTablet) {
            int padding = dpToPx(activity, 16);
            viewPagerParams.setMargins(padding, 0, padding, 0);
        }
        carouselViewPager.setLayoutParams(viewPagerParams);

        // A null or empty list skips the pager and indicators and shows a text placeholder. The
        // pager is then never added to the card, and no auto-scroll is started.
        if (carouselItems != null && !carouselItems.isEmpty()) {
            CarouselAdapter adapter = new CarouselAdapter(activity, carouselItems);
            carouselViewPager.setAdapter(adapter);

            // The page transformer dims and shrinks pages as they move away from the centre. At
            // position 0.5 the alpha is 1 − 0.5 × 0.3 = 0.85 and the scale is 1 − 0.5 × 0.1 =
            // 0.95. A page fully off to one side (±1) ends up at alpha 0.7 and scale 0.9.
            carouselViewPager.setPageTransformer(true, (page, position) -> {
                page.setAlpha(1 - Math.abs(position) * 0.3f);
                float scale = 1 - Math.abs(position) * 0.1f;
                page.setScaleX(scale);
                page.setScaleY(scale);
            });

            LinearLayout indicatorLayout = new LinearLayout(activity);
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            indicatorParams.setMargins(0, 0, 0, dpToPx(activity, 8));
            indicatorLayout.setLayoutParams(indicatorParams);
            indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            indicatorLayout.setGravity(Gravity.CENTER);

            // One dot is created per item, so child index i of indicatorLayout lines up with page
            // position i. Dot 0 starts in the selected blue because the pager opens on page 0.
            // Each dot gets its own GradientDrawable, which updateIndicators later recolours in
            // place.
            for (int i = 0; i < carouselItems.size(); i++) {
                ImageView indicator = new ImageView(activity);
                LinearLayout.LayoutParams indicatorParamsItem = new LinearLayout.LayoutParams(
                        dpToPx(activity, 6), dpToPx(activity, 6)
                );
                indicatorParamsItem.setMargins(dpToPx(activity, 2), 0, dpToPx(activity, 2), 0);
                indicator.setLayoutParams(indicatorParamsItem);

                GradientDrawable indicatorDrawable = new GradientDrawable();
                indicatorDrawable.setShape(GradientDrawable.OVAL);
                indicatorDrawable.setColor(Color.parseColor(i == 0 ? "#2196F3" : "#80BDBDBD"));
                indicator.setBackground(indicatorDrawable);
                indicatorLayout.addView(indicator);
            }

            // The indicators are added to the RelativeLayout before the pager. Children added
            // later draw on top, so the order matters for how they overlap.
            carouselContainer.addView(indicatorLayout);

            // Handler created with no Looper argument, so it uses the Looper of the thread
            // building the view. runnable[0] is the one-slot holder that lets start, stop, the
            // listener and the attach callbacks all reach the Runnable that is currently
            // scheduled.
            final Handler carouselHandler = new Handler();
            final Runnable[] carouselRunnable = new Runnable[1];

            carouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    updateIndicators(indicatorLayout, position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Auto-scroll pauses while the user drags and restarts once the pager is idle
                    // again. As a result the three-second countdown starts over after every manual
                    // swipe, and after every automatic page change as well.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        stopCarouselAutoScroll(carouselHandler, carouselRunnable[0]);
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        startCarouselAutoScroll(carouselHandler, carouselRunnable, carouselViewPager, carouselItems.size());
                    }
                }
            });

            // Scrolling is started here and again on attach. Because startCarouselAutoScroll
            // cancels the previous Runnable first, these repeated starts never leave two timers
            // running. Detaching from the window stops it, so no callbacks are posted for a card
            // that is off screen.
            startCarouselAutoScroll(carouselHandler, carouselRunnable, carouselViewPager, carouselItems.size());

            carouselCard.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    startCarouselAutoScroll(carouselHandler, carouselRunnable, carouselViewPager, carouselItems.size());
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopCarouselAutoScroll(carouselHandler, carouselRunnable[0]);
                }
            });

            carouselContainer.addView(carouselViewPager);
        } else {
            TextView placeholder = new TextView(activity);
            placeholder.setText("暂无轮播图");
            placeholder.setGravity(Gravity.CENTER);
            carouselContainer.addView(placeholder);
        }

        carouselCard.addView(carouselContainer);
        return carouselCard;
    }

    /**
     * Recolours every dot: the one at currentPosition turns blue and the others turn
     * semi-transparent grey. Any child that has no GradientDrawable background is skipped.
     */
    private static void updateIndicators(LinearLayout indicatorLayout, int currentPosition) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            View view = indicatorLayout.getChildAt(i);
            if (view != null && view.getBackground() instanceof GradientDrawable) {
                GradientDrawable drawable = (GradientDrawable) view.getBackground();
                drawable.setColor(Color.parseColor(i == currentPosition ? "#2196F3" : "#80BDBDBD"));
            }
        }
    }

    /**
     * With 0 or 1 items there is nothing to rotate, so no timer is set. Otherwise the old Runnable
     * is cancelled and a new one is stored in runnable[0]. The new one reposts itself every 3000
     * ms, advancing one page and wrapping around. With 3 items on page 2, (2 + 1) % 3 = 0, so it
     * returns to the first page.
     */
    private static void startCarouselAutoScroll(Handler handler, Runnable[] runnable, ViewPager viewPager, int itemCount) {
        if (itemCount <= 1) return;
        stopCarouselAutoScroll(handler, runnable[0]);
        runnable[0] = new Runnable() {
            @Override
            public void run() {
                int currentItem = viewPager.getCurrentItem();
                int nextItem = (currentItem + 1) % itemCount;
                viewPager.setCurrentItem(nextItem, true);
                handler.postDelayed(this, 3000);
            }
        };
        handler.postDelayed(runnable[0], 3000);
    }

    /**
     * Does nothing when either argument is null, for example before the first start has stored a
     * Runnable.
     */
    private static void stopCarouselAutoScroll(Handler handler, Runnable runnable) {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Tablet tool list: a vertical column of four weighted rows with a 1 dp divider between each
     * pair, three dividers in all. The loop reads indices 0 to 3, so toolIcons and toolTitles each
     * need at least four entries, or an ArrayIndexOutOfBoundsException is thrown. The tag matches
     * the one on the phone toolbar, so either layout can be found under the same tag.
     */
    private static View createToolbarGrid(Activity activity, String[] toolIcons, String[] toolTitles) {
        LinearLayout toolbarContainer = new LinearLayout(activity);
        toolbarContainer.setOrientation(LinearLayout.VERTICAL);
        toolbarContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        toolbarContainer.setBackground(createRoundedBackground(Color.parseColor("#FFFFFF"), 12, activity));
        toolbarContainer.setPadding(0, dpToPx(activity, 4), 0, dpToPx(activity, 4));
        toolbarContainer.setTag("toolbar_layout");

        for (int i = 0; i < 4; i++) {
            LinearLayout listItem = createToolbarListItem(activity, toolIcons[i], toolTitles[i], i);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1
            );
            listItem.setLayoutParams(itemParams);
            toolbarContainer.addView(listItem);

            if (i < 3) {
                View divider = new View(activity);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(activity, 1)
                );
                // The 48 dp left inset equals the row's 16 dp padding plus the 20 dp icon plus its
                // 12 dp margin. Each divider therefore starts under the title text rather than
                // under the icon.
                dividerParams.setMargins(dpToPx(activity, 48), 0, 0, 0);
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(COLOR_DIVIDER);
                toolbarContainer.addView(divider);
            }
        }
        return toolbarContainer;
    }

    /**
     * One row of the tablet list: icon, weighted title, trailing arrow. The index picks both the
     * tag and the click action, so the order of toolIcons and toolTitles must match these four
     * cases.
     */
    private static LinearLayout createToolbarListItem(Activity activity, String iconName, String title, int index) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dpToPx(activity, 16), dpToPx(activity, 12), dpToPx(activity, 16), dpToPx(activity, 12));

        switch (index) {
            case 0: item.setTag("service_button"); break;
            case 1: item.setTag("announcement_button"); break;
            case 2: item.setTag("shop_button"); break;
            case 3: item.setTag("tool_button"); break;
        }

        ImageView iconView = new ImageView(activity);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(activity, 20), dpToPx(activity, 20)
        );
        iconParams.setMargins(0, 0, dpToPx(activity, 12), 0);
        iconView.setLayoutParams(iconParams);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // A drawable name that cannot be found falls back to the system help icon, so the row
        // never shows an empty gap.
        int iconResId = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
        } else {
            iconView.setImageResource(android.R.drawable.ic_menu_help);
        }
        item.addView(iconView);

        TextView titleText = new TextView(activity);
        titleText.setText(title);
        titleText.setTextColor(COLOR_TEXT_PRIMARY);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );
        titleText.setLayoutParams(textParams);
        item.addView(titleText);

        ImageView arrowIcon = new ImageView(activity);
        // The arrow uses a named app drawable when there is one, and otherwise a system media
        // icon. Either one is tinted light grey by the colour filter.
        int arrowResId = activity.getResources().getIdentifier("you", "drawable", activity.getPackageName());
        if (arrowResId != 0) {
            arrowIcon.setImageResource(arrowResId);
        } else {
            arrowIcon.setImageResource(android.R.drawable.ic_media_next);
        }
        arrowIcon.setColorFilter(COLOR_TEXT_LIGHT);
        arrowIcon.setLayoutParams(new LinearLayout.LayoutParams(
                dpToPx(activity, 16), dpToPx(activity, 16)
        ));
        item.addView(arrowIcon);

        // Indices 0 and 2 open fixed pages through Liulan.startBrowser. Indices 1 and 3 call
        // methods that exist only on AiActivity, so under any other Activity those rows do
        // nothing.
        item.setOnClickListener(v -> {
            switch (index) {
                case 0:
                    Liulan.startBrowser(activity, "https://site.example/index.php/archives/7.html");
                    break;
                case 1:
                    if (activity instanceof AiActivity) {
                        ((AiActivity) activity).fetchAnnouncementAndShow();
                    }
                    break;
                case 2:
                    Liulan.startBrowser(activity, "https://shop.example/shop/home");
                    break;
                case 3:
                    if (activity instanceof AiActivity) {
                        ((AiActivity) activity).showToolsDialog();
                    }
                    break;
            }
        });
        return item;
    }

    private static View createHorizontalToolbar(Activity activity, String[] toolIcons, String[] toolTitles) {
        LinearLayout toolbarContainer = new LinearLayout(activity);
        toolbarContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The row is 70 dp tall in landscape and 90 dp otherwise. The orientation is read once,
        // when the view is built.
        int toolbarHeight = dpToPx(activity, isLandscape(activity) ? 70 : 90);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, toolbarHeight
        );
        containerParams.setMargins(0, 0, 0, dpToPx(activity, 12));
        toolbarContainer.setLayoutParams(containerParams);
        toolbarContainer.setBackground(createRoundedBackground(Color.parseColor("#FFFFFF"), 12, activity));
        toolbarContainer.setPadding(0, dpToPx(activity, 12), 0, dpToPx(activity, 12));
        toolbarContainer.setTag("toolbar_layout");

        // Phone tool row: four items side by side. It reads toolIcons and toolTitles at indices 0
        // to 3, so, like the tablet list, it needs at least four entries in each.
        for (int i = 0; i < 4; i++) {
            LinearLayout toolItem = createToolItem(activity, toolIcons[i], toolTitles[i], i);
            toolbarContainer.addView(toolItem);
        }
        return toolbarContainer;
    }

    /**
     * A phone tool cell: a 40 dp icon above a single-line caption. Width 0 with weight 1 gives the
     * four cells equal widths. Tags and click actions follow the same index mapping as
     * createToolbarListItem.
     */
    private static LinearLayout createToolItem(Activity activity, String iconName, String title, int index) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1
        ));

        switch (index) {
            case 0: item.setTag("service_button"); break;
            case 1: item.setTag("announcement_button"); break;
            case 2: item.setTag("shop_button"); break;
            case 3: item.setTag("tool_button"); break;
        }

        ImageView iconView = new ImageView(activity);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dpToPx(activity, 40), dpToPx(activity, 40)
        );
        iconParams.setMargins(0, 0, 0, dpToPx(activity, 4));
        iconView.setLayoutParams(iconParams);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Unlike the tablet row, there is no fallback icon here. A name that cannot be found
        // leaves the ImageView empty, but its 40 dp space is still kept.
        int resId = activity.getResources().getIdentifier(iconName, "drawable", activity.getPackageName());
        if (resId != 0) {
            iconView.setImageResource(resId);
        }
        item.addView(iconView);

        TextView titleText = new TextView(activity);
        titleText.setText(title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleText.setTextColor(Color.parseColor("#757575"));
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        item.addView(titleText);

        item.setOnClickListener(v -> {
            switch (index) {
                case 0:
                    Liulan.startBrowser(activity, "https://site.example/index.php/archives/7.html");
                    break;
                case 1:
                    if (activity instanceof AiActivity) {
                        ((AiActivity) activity).fetchAnnouncementAndShow();
                    }
                    break;
                case 2:
                    Liulan.startBrowser(activity, "https://shop.example/shop/home");
                    break;
                case 3:
                    if (activity instanceof AiActivity) {
                        ((AiActivity) activity).showToolsDialog();
                    }
                    break;
            }
        });
        return item;
    }

    // ========== 辅助类 ==========
    public static class CarouselItem {
        public String imageUrl;
        public String linkUrl;

        public CarouselItem(String imageUrl, String linkUrl) {
            this.imageUrl = imageUrl;
            this.linkUrl = linkUrl;
        }
    }

    /**
     * Pager adapter that builds one ImageView per item when the pager asks for it. Because the
     * ImageView is itself the key object returned by instantiateItem, isViewFromObject compares by
     * identity. The adapter keeps the list it was given rather than a copy.
     */
    private static class CarouselAdapter extends PagerAdapter {
        private List<CarouselItem> items;
        private Activity activity;

        CarouselAdapter(Activity activity, List<CarouselItem> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public boolean isViewFromObject(View view, Object object) { return view == object; }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CarouselItem item = items.get(position);
            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The image loads through ImageCacheUtil. Both callbacks switch to the UI thread
            // before touching the ImageView, whatever thread they arrive on. A null bitmap leaves
            // the view as it is, and a failure shows the "logo" drawable if one exists.
            ImageCacheUtil cacheUtil = ImageCacheUtil.getInstance();
            if (cacheUtil != null) {
                cacheUtil.loadCarouselImage(item.imageUrl,
                        new ImageCacheUtil.ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(final Bitmap bitmap) {
                                activity.runOnUiThread(() -> {
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    }
                                });
                            }

                            @Override
                            public void onImageLoadFailed() {
                                activity.runOnUiThread(() -> {
                                    int placeholderResId = activity.getResources()
                                            .getIdentifier("logo", "drawable", activity.getPackageName());
                                    if (placeholderResId != 0) {
                                        imageView.setImageResource(placeholderResId);
                                    }
                                });
                            }
                        });
            } else {
                int placeholderResId = activity.getResources()
                        .getIdentifier("logo", "drawable", activity.getPackageName());
                if (placeholderResId != 0) {
                    imageView.setImageResource(placeholderResId);
                }
            }

            // The item is captured by the click listener, so each slide opens its own linkUrl.
            imageView.setOnClickListener(v -> {
                Liulan.startBrowser(activity, item.linkUrl);
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added for this position, so pages the
            // pager drops are taken out of the container.
            container.removeView((View) object);
        }
    }
}
