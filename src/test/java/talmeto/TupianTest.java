/*
 * Opens Tupian through startImageBrowser with three URLs at index 1, reads the position label,
 * waits for the pages around it to load, then moves to the last page. The first two URLs load from
 * the server and the third fails, so two bitmaps and one failure text are expected.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The image browser on a list of image URLs, opened at the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class TupianTest {

    @Test
    public void pagesThroughUrlListFromTheTappedImage() throws Exception {
        host.Hosts.start();
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(
                "https://bbs.forum.example/uploads/category_1.png",
                "https://bbs.forum.example/uploads/banner_2.png",
                "https://bbs.forum.example/uploads/missing.png"));
        Activity caller = Robolectric.setupActivity(Activity.class);
        Tupian.startImageBrowser(caller, urls, 1);
        Tupian tupian = Robolectric.buildActivity(Tupian.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        View root = tupian.getWindow().getDecorView();

        // Index 1 is shown 1-based over the list size, hence 2/3.
        assertNotNull(Forum.text(root, "2/3"));
        // the tapped page and its neighbours load: both images from the server, and the missing one fails
        ViewPager pager = Forum.views(root, ViewPager.class).get(0);
        Forum.waitFor(() -> loadedSizes(pager).size() == 2 && Forum.text(pager, "图片加载失败") != null);
        // Sorted as strings, "320x120" comes before "64x64" because '3' sorts before '6'.
        assertEquals(Arrays.asList("320x120", "64x64"), loadedSizes(pager));

        // Passing false switches the page without a smooth scroll, so the label can be checked
        // right away without idling the looper.
        pager.setCurrentItem(2, false);
        assertNotNull(Forum.text(root, "3/3"));
    }

    private static List<String> loadedSizes(View pager) {
        List<String> sizes = new ArrayList<>();
        for (ImageView image : Forum.views(pager, ImageView.class)) {
            if (image.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                if (bitmap != null) sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }
        // Sorting makes the comparison independent of which image finished first and of the order
        // of the pager's children.
        Collections.sort(sizes);
        return sizes;
    }
}
