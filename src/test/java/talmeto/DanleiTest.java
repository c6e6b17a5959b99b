/*
 * Runs Danlei for one category id and checks its lists against posts created through Forum. The
 * first test waits for a new post's title and body to appear. The second creates two posts in one
 * category, replies to the older one, and compares the order of the two titles on each ViewPager2
 * tab. page finds a tab's view among the pager's RecyclerView children, and olderFirst reduces
 * that view's text to TRUE, FALSE or null.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The category screen lists the approved posts of its category from the forum. */
@RunWith(RobolectricTestRunner.class)
public class DanleiTest {

    @Test
    public void listsApprovedPostOfItsCategory() throws Exception {
        Forum.Account admin = Forum.admin();
        // The nanoTime suffix makes the title unlikely to match a post left on the server by
        // earlier tests or runs.
        String title = "分类列表帖" + System.nanoTime() % 100000;
        Forum.createPost(admin, title, "这是一篇放在技术交流板块里的帖子正文。", 2);
        Forum.signIn(Forum.newUser());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Danlei.class)
                .putExtra("category_id", 2).putExtra("category_name", "技术交流");
        Danlei danlei = Robolectric.buildActivity(Danlei.class, intent).setup().get();
        View root = danlei.getWindow().getDecorView();

        Forum.waitFor(() -> Forum.text(root, title) != null);
        assertTrue(Forum.allText(root).contains("这是一篇放在技术交流板块里的帖子正文。"));
    }

    @Test
    public void eachTabKeepsItsOwnList() throws Exception {
        Forum.Account admin = Forum.admin();
        String older = "先发的帖" + System.nanoTime() % 100000;
        String newer = "后发的帖" + System.nanoTime() % 100000;
        int olderId = Forum.createPost(admin, older, "这是一篇先发布、后来又有人回复的帖子。", 4);
        // The pauses give both posts and the reply distinct times: the older post is older by
        // creation but newer by last reply.
        Thread.sleep(20);
        Forum.createPost(admin, newer, "这是一篇后发布、还没有人回复的帖子正文。", 4);
        Thread.sleep(20);
        Forum.call("comment_post", admin.token, new JSONObject().put("post_id", olderId).put("content", "顶一下这个帖子"));
        Forum.signIn(Forum.newUser());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Danlei.class)
                .putExtra("category_id", 4).putExtra("category_name", "意见反馈");
        Danlei danlei = Robolectric.buildActivity(Danlei.class, intent).setup().get();
        View root = danlei.getWindow().getDecorView();
        ViewPager2 pager = Forum.views(root, ViewPager2.class).get(0);
        // Tab 0 is expected to order by last reply, so the replied older post comes first;
        // comparing with == Boolean.TRUE also handles null without unboxing.
        Forum.waitFor(() -> olderFirst(page(pager, 0), older, newer) == Boolean.TRUE);

        Forum.click(Forum.text(root, "最新发布"));
        // On the 最新发布 tab the newer post must come first, so olderFirst is FALSE there.
        Forum.waitFor(() -> olderFirst(page(pager, 1), older, newer) == Boolean.FALSE);

        // dragging back towards the first tab shows its own list, sorted by last reply
        pager.beginFakeDrag();
        // Dragging a third of the width without ending the drag brings page 0 back into the
        // pager's RecyclerView, where page(pager, 0) can find it before endFakeDrag.
        pager.fakeDragBy(pager.getWidth() / 3f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, olderFirst(page(pager, 0), older, newer));
        pager.endFakeDrag();
    }

    /** The tab page at position, if it is on screen. */
    private static View page(ViewPager2 pager, int position) {
        // ViewPager2's first child is its internal RecyclerView, and only attached pages are
        // children, so a tab that is off screen yields null.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) == position) return list.getChildAt(i);
        }
        return null;
    }

    /** Whether the page lists the older post above the newer one; null if it lacks either. */
    private static Boolean olderFirst(View page, String older, String newer) {
        String text = page == null ? "" : Forum.allText(page);
        if (!text.contains(older) || !text.contains(newer)) return null;
        // For text "…older…newer…", older's index is lower, giving true.
        return text.indexOf(older) < text.indexOf(newer);
    }
}
