/*
 * Sets up an approved post by a new author through the API and follows two notifications from the
 * Xiaoxi screen. A like given by another user on Tiezi shows as 收到点赞 and opens that post; the
 * review notice 帖子审核通过 opens Fenxiao, which lists it under its filter_name and opens the post in
 * turn. author and postId are set by approvedPostOfNewUser for each test.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications: a like given on the post screen, and a review decision, reach the author. */
@RunWith(RobolectricTestRunner.class)
public class XiaoxiTest {

    private Forum.Account author;
    private int postId;

    private void approvedPostOfNewUser() throws Exception {
        author = Forum.newUser();
        postId = Forum.createPost(author, "等待点赞的帖子", "一篇新用户发的帖子，审核后大家都能看到。", 3);
        // approve_post is called as admin so the post is live for other readers; the second test
        // relies on the review notice this produces.
        Forum.call("approve_post", Forum.admin().token, new JSONObject().put("post_id", postId));
    }

    @Test
    public void likeOnThePostScreenShowsInTheAuthorsMessages() throws Exception {
        approvedPostOfNewUser();
        Forum.signIn(Forum.newUser());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Tiezi.class).putExtra("post_id", postId);
        Tiezi tiezi = Robolectric.buildActivity(Tiezi.class, open).setup().get();
        View post = tiezi.getWindow().getDecorView();
        Forum.waitFor(() -> Forum.text(post, "等待点赞的帖子") != null);

        // the bottom bar (third child of the screen's frame) holds the input, then the like and comment buttons
        ViewGroup frame = (ViewGroup) ((ViewGroup) tiezi.findViewById(android.R.id.content)).getChildAt(0);
        // Bar child 1 is taken as the group holding the buttons, its first child as the like
        // button, and that button's second child as its count text.
        ViewGroup like = (ViewGroup) ((ViewGroup) ((ViewGroup) frame.getChildAt(2)).getChildAt(1)).getChildAt(0);
        TextView likeCount = (TextView) like.getChildAt(1);
        assertEquals("0", likeCount.getText().toString());
        like.performClick();
        // The count going from 0 to 1 shows the server accepted the like before the author's
        // messages are read.
        Forum.waitFor(() -> likeCount.getText().toString().equals("1"));

        // Switching the prefs to the author makes Xiaoxi load the author's notifications.
        Forum.signIn(author);
        Xiaoxi xiaoxi = Robolectric.buildActivity(Xiaoxi.class).setup().get();
        View messages = xiaoxi.getWindow().getDecorView();
        Forum.waitFor(() -> Forum.text(messages, "收到点赞") != null);
        assertTrue(Forum.allText(messages).contains("赞了你的帖子《等待点赞的帖子》"));

        // Forum.click climbs to the nearest clickable ancestor, since the title text itself may
        // not be the clickable row.
        Forum.click(Forum.text(messages, "收到点赞"));
        Intent next = shadowOf(xiaoxi).getNextStartedActivity();
        assertEquals(Tiezi.class.getName(), next.getComponent().getClassName());
        assertEquals(postId, next.getIntExtra("post_id", 0));
    }

    @Test
    public void reviewDecisionOpensItsOwnTypeList() throws Exception {
        approvedPostOfNewUser();
        Forum.signIn(author);
        Xiaoxi xiaoxi = Robolectric.buildActivity(Xiaoxi.class).setup().get();
        View messages = xiaoxi.getWindow().getDecorView();
        Forum.waitFor(() -> Forum.text(messages, "帖子审核通过") != null);

        Forum.click(Forum.text(messages, "帖子审核通过"));
        Intent typeList = shadowOf(xiaoxi).getNextStartedActivity();
        assertEquals(Fenxiao.class.getName(), typeList.getComponent().getClassName());

        Fenxiao fenxiao = Robolectric.buildActivity(Fenxiao.class, typeList).setup().get();
        View list = fenxiao.getWindow().getDecorView();
        Forum.waitFor(() -> Forum.text(list, "帖子审核通过") != null);
        // The list screen must show the filter name carried by the intent Xiaoxi built.
        assertNotNull(Forum.text(list, typeList.getStringExtra("filter_name")));
        assertTrue(Forum.allText(list).contains("你的帖子《等待点赞的帖子》已通过审核"));

        Forum.click(Forum.text(list, "帖子审核通过"));
        Intent next = shadowOf(fenxiao).getNextStartedActivity();
        assertEquals(Tiezi.class.getName(), next.getComponent().getClassName());
        assertEquals(postId, next.getIntExtra("post_id", 0));
    }
}
