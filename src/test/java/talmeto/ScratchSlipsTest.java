package talmeto;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** scratch (slips) - prints only */
@RunWith(RobolectricTestRunner.class)
public class ScratchSlipsTest {

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    void dump(Danlei d, String label) throws Exception {
        ScrollView[] s = (ScrollView[]) field(d, "tabScrollViews");
        System.out.println("== " + label + " currentTab=" + field(d, "currentTab"));
        for (int i = 0; i < 2; i++) {
            System.out.println("  tab" + i + ": " + (s[i] == null ? "null" : Forum.allText(s[i]).replace('\n', '|')));
        }
        androidx.viewpager2.widget.ViewPager2 vp = (androidx.viewpager2.widget.ViewPager2) field(d, "viewPager");
        System.out.println("  vp " + vp.getWidth() + "x" + vp.getHeight() + " item=" + vp.getCurrentItem() + " s0=" + (s[0]==null?"":s[0].getWidth()+"x"+s[0].getHeight()+" att="+s[0].isAttachedToWindow()) + " s1=" + (s[1]==null?"":s[1].getWidth()+"x"+s[1].getHeight()+" att="+s[1].isAttachedToWindow()));
        System.out.println("  postsContainer is tab0? " + (s[0] != null && field(d, "postsContainer") == s[0].getChildAt(0)));
    }

    @Test
    public void danleiTabs() throws Exception {
        Forum.Account admin = Forum.admin();
        String old = "旧帖" + System.nanoTime() % 100000;
        String fresh = "新帖" + System.nanoTime() % 100000;
        int oldId = Forum.createPost(admin, old, "这是一篇较早发布的帖子正文内容。", 4);
        Thread.sleep(1100);
        Forum.createPost(admin, fresh, "这是一篇较晚发布的帖子正文内容。", 4);
        Thread.sleep(1100);
        Forum.call("comment_post", admin.token, new org.json.JSONObject().put("post_id", oldId).put("content", "顶一下这个帖子"));
        Forum.signIn(Forum.newUser());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Danlei.class)
                .putExtra("category_id", 4).putExtra("category_name", "x");
        Danlei danlei = Robolectric.buildActivity(Danlei.class, intent).setup().get();
        View root = danlei.getWindow().getDecorView();
        Forum.waitFor(() -> Forum.text(root, old) != null);
        dump(danlei, "start");
        Forum.click(Forum.text(root, "最新发布"));
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); }
        dump(danlei, "after tab1");
        Forum.click(Forum.text(root, "最新回复"));
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); }
        dump(danlei, "after tab0");
        Forum.click(Forum.text(root, "最新发布"));
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); }
        dump(danlei, "after tab1 again");
    }
}
