/*
 * Each test starts with a fresh user signed in and Fatie built. The tests choose a category from a
 * dialog, fill fields found by hint and use bottom-toolbar buttons found by position. The first
 * test publishes with a hidden block and a picked image, then reads the saved post back to check
 * status, category, content and images. The second checks that an empty title is refused and
 * nothing is stored. The third clears the saved login so that Fatie starts Yxmlogo, then signs in
 * and brings Fatie back.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** Publishing through the post screen against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FatieTest {

    /**
     * The hidden block's text must end the post content wrapped between two copies of this marker.
     */
    private static final String MARK = "［回复152364］";

    private Forum.Account author;
    private Fatie fatie;
    private View root;

    @Before
    public void setUp() throws Exception {
        author = Forum.newUser();
        Forum.signIn(author);
        fatie = Robolectric.buildActivity(Fatie.class).setup().get();
        root = fatie.getWindow().getDecorView();
    }

    @Test
    public void publishesPostWithImageAndHiddenBlock() throws Exception {
        // The modulo keeps the title within the 5-25 characters the hint asks for: 7 characters
        // plus at most 3 digits gives 10.
        String title = "带图片的新帖子" + System.nanoTime() % 1000;
        chooseCategory("技术交流");
        field("请输入标题（5-25字）").setText(title);
        field("请输入帖子内容（15-9000字）").setText("这是帖子的正文内容，介绍一下这个工具的用法。");

        // the hidden block, over two lines, through the "可见" tool and its dialog
        toolbarButton(2).performClick();
        // The hidden-text dialog's first EditText takes the text, two lines joined by \n, and the
        // positive button inserts it.
        AlertDialog hiddenDialog = ShadowAlertDialog.getLatestAlertDialog();
        Forum.views(hiddenDialog.getWindow().getDecorView(), EditText.class).get(0).setText("下载地址：pan.example/abc\n提取码：1234");
        hiddenDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // an image, picked through the picker the image tool starts
        toolbarButton(0).performClick();
        // Robolectric does not run the picker, so a file copied into the cache dir is returned as
        // its answer through a file Uri.
        Intent picker = shadowOf(fatie).getNextStartedActivityForResult().intent;
        File picked = new File(fatie.getCacheDir(), "picked.png");
        // The relative path resolves against the test run's working directory.
        Files.copy(Paths.get("src/main/res/drawable/fh.png"), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(fatie).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Forum.text(root, "发布").performClick();
        Forum.waitFor(fatie::isFinishing);

        // After a successful publish, Fatie starts Wdtz and finishes.
        assertEquals(Wdtz.class.getName(), shadowOf(fatie).getNextStartedActivity().getComponent().getClassName());
        JSONObject post = Forum.ownPost(author, title);
        assertNotNull(post);
        assertEquals(0, post.getInt("status")); // a new user's post waits for review
        assertEquals(2, post.getInt("category_id"));
        assertTrue(post.getString("content").endsWith(MARK + "下载地址：pan.example/abc\n提取码：1234" + MARK));
        // The uploaded image is recorded by a server path containing /uploads/img_.
        assertTrue(post.getString("images").contains("/uploads/img_"));
    }

    @Test
    public void refusesEmptyTitle() throws Exception {
        chooseCategory("综合讨论");
        field("请输入帖子内容（15-9000字）").setText("只有正文没有标题的帖子内容，应当被拒绝。");

        Forum.text(root, "发布").performClick();
        Forum.waitFor(() -> Forum.text(root, "请输入帖子标题") != null);

        assertFalse(fatie.isFinishing());
        // A total of 0 posts for this user shows the refusal happened before anything was sent to
        // the server.
        assertEquals(0, Forum.call("get_user_posts_with_status&page=1&limit=10", author.token, null)
                .getJSONObject("data").getInt("total"));
    }

    @Test
    public void loggedOutOpensTheLoginHubAndWritesOnceLoggedIn() {
        // The preferences are cleared before a second Fatie is built, so that Fatie finds no login
        // and starts Yxmlogo.
        fatie.getSharedPreferences("CommunityPrefs", 0).edit().clear().commit();
        ActivityController<Fatie> controller = Robolectric.buildActivity(Fatie.class).setup();
        Fatie loggedOut = controller.get();

        assertEquals(Yxmlogo.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        // back from the login hub, logged in: the post screen is built
        Forum.signIn(author);
        // This lifecycle walk acts as a return from the login screen, and the form must be built
        // then: 发布 shows and the activity is not finishing.
        controller.pause().stop().restart().start().resume();
        assertFalse(loggedOut.isFinishing());
        assertNotNull(Forum.text(loggedOut.getWindow().getDecorView(), "发布"));
    }

    /** Opens the category picker once the categories have loaded, and picks one by name. */
    private void chooseCategory(String name) throws Exception {
        // The click is repeated inside the poll because the dialog only lists items once the
        // categories have loaded.
        Forum.waitFor(() -> {
            Forum.text(root, "请选择板块").performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getItems() != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item index is found by matching the name against the dialog's item labels.
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(name);
        shadowOf(dialog).clickOnItem(index);
        // After a pick, no view still shows the 请选择板块 prompt.
        assertNull(Forum.text(root, "请选择板块"));
    }

    private EditText field(String hint) {
        for (EditText e : Forum.views(root, EditText.class)) {
            // String.valueOf turns a null hint into "null", so a field without a hint never
            // matches.
            if (hint.equals(String.valueOf(e.getHint()))) return e;
        }
        throw new AssertionError("no field " + hint);
    }

    /** The image, original-image and hidden-text tools, in the bottom toolbar's left group. */
    private View toolbarButton(int index) {
        // The path runs from the content frame's first child, the main layout, to its last child,
        // the bottom toolbar, and then to that toolbar's first child, the tool group.
        ViewGroup main = (ViewGroup) ((ViewGroup) fatie.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup toolbar = (ViewGroup) main.getChildAt(main.getChildCount() - 1);
        return ((ViewGroup) toolbar.getChildAt(0)).getChildAt(index);
    }
}
