/*
 * Pins an admin's new post through set_top with is_top 2, opens Fenlei, and checks that the post's
 * title shows up while the empty-list text "暂无置顶帖子" does not.
 */
package talmeto;

import static org.junit.Assert.assertNull;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The categories screen's pinned block lists the posts pinned site-wide. */
@RunWith(RobolectricTestRunner.class)
public class FenleiTest {

    @Test
    public void showsThePostPinnedSiteWide() throws Exception {
        Forum.Account admin = Forum.admin();
        // The nanoTime suffix keeps this title apart from posts made by earlier runs, so the text
        // lookup finds this one.
        String title = "全站置顶帖" + System.nanoTime() % 100000;
        int postId = Forum.createPost(admin, title, "这篇帖子由管理员置顶到全站。", 1);
        Forum.call("set_top", admin.token, new JSONObject().put("post_id", postId).put("is_top", 2));

        View root = Robolectric.buildActivity(Fenlei.class).setup().get().getWindow().getDecorView();

        Forum.waitFor(() -> Forum.text(root, title) != null);
        assertNull(Forum.text(root, "暂无置顶帖子"));
    }
}
