/*
 * Opens the Tiezi post screen by post_id as someone other than the author. One case writes a post
 * whose hidden part is wrapped in ［回复152364］ markers, expects a locked notice in its place, posts
 * a comment through the comment box, then expects the hidden text shown and the markers gone; the
 * other opens a post with no one signed in and waits for its body.
 */
package talmeto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The post screen, opened by another user than the author. */
@RunWith(RobolectricTestRunner.class)
public class TieziTest {

    @Test
    public void hiddenBlockStaysLockedUntilTheReaderComments() throws Exception {
        String hidden = "下载地址：pan.example/abc\n提取码：1234";
        // The marker string appears before and after the hidden text, so only the text between
        // them is withheld.
        int postId = Forum.createPost(Forum.admin(), "回复可见的帖子",
                "正文部分所有人都能看到。\n\n［回复152364］" + hidden + "［回复152364］", 1);
        Forum.signIn(Forum.newUser());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tiezi.class).putExtra("post_id", postId);
        Tiezi tiezi = Robolectric.buildActivity(Tiezi.class, intent).setup().get();
        View root = tiezi.getWindow().getDecorView();

        Forum.waitFor(() -> Forum.text(root, "立即回复查看") != null);
        String locked = Forum.allText(root);
        assertTrue(locked.contains("正文部分所有人都能看到。"));
        assertTrue(locked.contains("【此内容需要回复后才能查看】"));
        assertFalse(locked.contains("提取码"));

        Forum.text(root, "立即回复查看").performClick();
        EditText comment = commentField(root);
        // Both the field and its parent must be VISIBLE, since clicking 立即回复查看 opens the comment
        // box and the field alone could be visible inside a hidden container.
        Forum.waitFor(() -> comment.getVisibility() == View.VISIBLE && ((View) comment.getParent()).getVisibility() == View.VISIBLE);
        comment.setText("感谢分享！");
        Forum.text(root, "发送").performClick();

        // the post and its comments come back in two replies
        Forum.waitFor(() -> Forum.text(root, hidden) != null && Forum.allText(root).contains("感谢分享！"));
        String open = Forum.allText(root);
        assertFalse(open.contains("立即回复查看"));
        assertFalse(open.contains("［回复152364］"));
        assertTrue(open.contains("感谢分享！"));
    }

    @Test
    public void aReaderWhoIsNotLoggedInReadsTheApprovedPost() throws Exception {
        int postId = Forum.createPost(Forum.admin(), "游客可读的帖子", "没有登录也能看到这段正文。", 1);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tiezi.class).putExtra("post_id", postId);
        View root = Robolectric.buildActivity(Tiezi.class, intent).setup().get().getWindow().getDecorView();

        Forum.waitFor(() -> Forum.text(root, "没有登录也能看到这段正文。") != null);
    }

    /** The comment box (the bottom bar's own field only opens it, and takes no focus). */
    private static EditText commentField(View root) {
        for (EditText e : Forum.views(root, EditText.class)) {
            // Filtering on isFocusable picks the comment box's field over the bottom bar's, which
            // has the same hint.
            if ("写评论...".equals(String.valueOf(e.getHint())) && e.isFocusable()) return e;
        }
        throw new AssertionError("no comment field");
    }
}
