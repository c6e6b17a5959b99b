/*
 * A new user's post is checked to have status 0, then the admin signs in and approves it from the
 * Shenhe screen. After the 审核通过 toast and the reload, the card must be gone and the status 1.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The review queue, as an admin: a new user's pending post is approved and goes live. */
@RunWith(RobolectricTestRunner.class)
public class ShenheTest {

    @Test
    public void adminApprovesPendingPost() throws Exception {
        Forum.Account author = Forum.newUser();
        String title = "待审核的帖子" + System.nanoTime() % 100000;
        Forum.createPost(author, title, "新用户发的帖子需要管理员审核通过后才会显示。", 4);
        assertEquals(0, Forum.ownPost(author, title).getInt("status"));
        Forum.signIn(Forum.admin());

        Shenhe shenhe = Robolectric.buildActivity(Shenhe.class).setup().get();
        View root = shenhe.getWindow().getDecorView();
        Forum.waitFor(() -> Forum.text(root, title) != null);

        approveButtonOf(Forum.text(root, title)).performClick();
        Forum.waitFor(() -> "审核通过".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Waiting for 加载中... to disappear makes sure the reload has finished before the title's
        // absence is checked, not caught mid-load.
        Forum.waitFor(() -> Forum.text(root, "加载中...") == null);

        assertNull(Forum.text(root, title));
        assertEquals(1, Forum.ownPost(author, title).getInt("status"));
    }

    /** The "通过" button on the same card as the given text. */
    private static View approveButtonOf(View inCard) {
        // Walks up from the title view, searching each ancestor's subtree, so the nearest 通过
        // button is found, which is the one in the same card rather than another card's.
        for (View v = inCard; v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
            TextView button = Forum.text(v, "通过");
            if (button != null) return button;
        }
        throw new AssertionError("no approve button");
    }
}
