/*
 * A new user creates a post with two images and signs in, and Tiezi opens that post. The test goes
 * through Tiezi's menu to Bianji, changes the title, removes the first image and saves. It then
 * reads the stored post back through Forum.ownPost and hands Tiezi an OK result, after which Tiezi
 * must show the new title and a success notice. Robolectric does not launch started activities, so
 * each screen is built from the intent the previous one asked for.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Editing a post: from the post screen's menu to the edit screen, saved on the server, and back. */
@RunWith(RobolectricTestRunner.class)
public class BianjiTest {

    private static final String IMAGE_1 = "https://bbs.forum.example/uploads/category_1.png";
    private static final String IMAGE_2 = "https://bbs.forum.example/uploads/category_2.png";

    @Test
    public void editsTitleAndImagesAndThePostScreenReloads() throws Exception {
        Forum.Account author = Forum.newUser();
        int postId = Forum.createPost(author, "编辑前的标题", "这是一篇之后会被作者编辑的帖子正文。", 1, IMAGE_1, IMAGE_2);
        Forum.signIn(author);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), Tiezi.class).putExtra("post_id", postId);
        Tiezi tiezi = Robolectric.buildActivity(Tiezi.class, open).setup().get();
        View post = tiezi.getWindow().getDecorView();
        // The post loads asynchronously, and its menu is only used once the title is on screen.
        Forum.waitFor(() -> Forum.text(post, "编辑前的标题") != null);

        ((ViewGroup) post.findViewWithTag("right_button_container")).getChildAt(0).performClick();
        // The menu is the latest popup window recorded by the application's shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Forum.text(menu.getContentView(), "编辑").performClick();
        // Tiezi starts Bianji for a result, and the same intent is handed back later through
        // receiveResult.
        Intent edit = shadowOf(tiezi).getNextStartedActivityForResult().intent;
        assertEquals(Bianji.class.getName(), edit.getComponent().getClassName());

        Bianji bianji = Robolectric.buildActivity(Bianji.class, edit).setup().get();
        View form = bianji.getWindow().getDecorView();
        EditText title = Forum.views(form, EditText.class).get(0);
        assertEquals("编辑前的标题", title.getText().toString());
        title.setText("编辑后的新标题");
        ViewGroup images = (ViewGroup) Forum.views(form, HorizontalScrollView.class).get(0).getChildAt(0);
        // The scroller's first child holds one item per image, two for this post.
        assertEquals(2, images.getChildCount());
        ((ViewGroup) images.getChildAt(0)).getChildAt(1).performClick(); // the first image's delete badge
        Forum.text(form, "保存").performClick();
        // Waiting for Bianji to finish with RESULT_OK comes before the post is read back from the
        // server.
        Forum.waitFor(bianji::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bianji).getResultCode());

        JSONObject saved = Forum.ownPost(author, "编辑后的新标题");
        // images is stored as one string, so the check looks for each file name inside it.
        assertFalse(saved.getString("images").contains("category_1"));
        assertTrue(saved.getString("images").contains("category_2"));

        // Delivering RESULT_OK for the edit intent is what makes Tiezi load the post again and
        // show the notice.
        shadowOf(tiezi).receiveResult(edit, Activity.RESULT_OK, null);
        Forum.waitFor(() -> Forum.text(post, "编辑后的新标题") != null);
        assertTrue(Forum.allText(post).contains("帖子编辑成功"));
    }
}
