/*
 * Creates two admin posts, only one of whose titles holds a fresh keyword, launches Sousuo from
 * the intent NavigationUtil.startSearchActivity produces, and checks that only the matching post
 * is listed. A second case passes an empty keyword and checks that the 暂无搜索记录 text and each of its
 * ancestors are visible.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search started the way the forum's other screens start it, through NavigationUtil. */
@RunWith(RobolectricTestRunner.class)
public class SousuoTest {

    @Test
    public void findsPostByKeywordPassedFromNavigation() throws Exception {
        String keyword = "关键字" + System.nanoTime() % 100000;
        Forum.createPost(Forum.admin(), "能搜到的帖子" + keyword, "这篇帖子的标题里带着要搜索的关键字。", 3);
        Forum.createPost(Forum.admin(), "另一篇无关的帖子", "这篇帖子和搜索的关键字没有任何关系。", 3);

        Activity caller = Robolectric.setupActivity(Activity.class);
        NavigationUtil.startSearchActivity(caller, keyword);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(Sousuo.class.getName(), intent.getComponent().getClassName());

        Sousuo sousuo = Robolectric.buildActivity(Sousuo.class, intent).setup().get();
        View root = sousuo.getWindow().getDecorView();
        // The matching title is awaited first so the absence check below runs after results
        // arrive, not before.
        Forum.waitFor(() -> Forum.text(root, "能搜到的帖子" + keyword) != null);
        assertNull(Forum.text(root, "另一篇无关的帖子"));
    }

    @Test
    public void emptyKeywordShowsSearchHistory() throws Exception {
        Activity caller = Robolectric.setupActivity(Activity.class);
        NavigationUtil.startSearchActivity(caller, "");
        Sousuo sousuo = Robolectric.buildActivity(Sousuo.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        TextView history = Forum.text(sousuo.getWindow().getDecorView(), "暂无搜索记录");
        // A view is shown only when it and every ancestor are VISIBLE, so the loop climbs parents
        // until one is not a View.
        for (View v = history; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertEquals(View.VISIBLE, v.getVisibility());
        }
    }
}
