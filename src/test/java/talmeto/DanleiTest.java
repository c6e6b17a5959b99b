package talmeto;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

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
}
