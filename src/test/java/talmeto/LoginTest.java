/*
 * Exercises the Login activity over the forum API: registering then logging in with a wrong and a
 * right password, logging into a banned account, and logging in when started for a result. Checks
 * read CommunityPrefs, where an empty token means signed out, along with toasts, the latest
 * dialog, and the activity's finish state, result code and next started intent. field fills inputs
 * by hint text, and logIn waits for the login form before filling it.
 */
package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static void field(View root, String hint, String text) {
        for (EditText field : Forum.views(root, EditText.class)) {
            // Every EditText with a matching hint is set, not just the first; String.valueOf makes
            // a missing hint compare as "null".
            if (hint.equals(String.valueOf(field.getHint()))) field.setText(text);
        }
    }

    private static void logIn(View root, String username, String password) throws Exception {
        // The login button is awaited first since it may not be on screen yet when this is called,
        // for example right after registration.
        Forum.waitFor(() -> Forum.text(root, "立即登录") != null);
        field(root, "用户名", username);
        field(root, "输入密码", password);
        Forum.text(root, "立即登录").performClick();
    }

    @Test
    public void registersThenLogsInAndShowsTheServersRefusal() throws Exception {
        host.Hosts.start();
        Login activity = Robolectric.buildActivity(Login.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Rendering nanoTime modulo 100,000,000 in base 36 gives a short suffix of digits and
        // lowercase letters, e.g. 35 becomes "z", so the name stays within letters, digits and
        // underscore.
        String username = "user_" + Long.toString(System.nanoTime() % 100_000_000L, 36);

        Forum.text(root, "创建账号").performClick();
        field(root, "仅支持字母/数字/下划线", username);
        field(root, "填写QQ", "12345678");
        field(root, "输入密码", "secret123");
        Forum.text(root, "注册").performClick();
        Forum.waitFor(() -> Forum.text(root, "注册成功，请登录") != null);

        logIn(root, username, "wrongpass1");
        Forum.waitFor(() -> Forum.text(root, "用户名或密码错误") != null);
        SharedPreferences prefs = activity.getSharedPreferences("CommunityPrefs", 0);
        // After a refused login the token must still be absent; the empty default stands for no
        // token.
        assertEquals("", prefs.getString("token", ""));

        logIn(root, username, "secret123");
        Forum.waitFor(() -> !prefs.getString("token", "").isEmpty());
        assertEquals(username, prefs.getString("username", ""));
        assertTrue(prefs.getInt("user_id", 0) > 0);

        // Advancing the looper clock 600 ms lets any delayed navigation after success run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Yxmlogo.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBannedAccountIsRefusedWithTheBansReason() throws Exception {
        Forum.Account user = Forum.newUser();
        Forum.call("ban_user", Forum.admin().token, new JSONObject().put("user_id", user.id())
                .put("reason", "发布广告").put("ban_until", "2099-01-01 00:00:00"));
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        logIn(login.getWindow().getDecorView(), user.user.getString("username"), "password1");
        Forum.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Advancing 800 ms past the first toast gives the ban detail dialog time to be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        String shown = Forum.allText(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("账号封禁") && shown.contains("发布广告"));
        assertEquals("", login.getSharedPreferences("CommunityPrefs", Context.MODE_PRIVATE).getString("token", ""));
    }

    @Test
    public void loginForResultReturnsToTheCallingHub() throws Exception {
        String name = Forum.newUser().user.getString("username");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Setting a calling activity makes Login appear started for a result, so on success it is
        // expected to finish with RESULT_OK and start nothing.
        shadowOf(login).setCallingActivity(new ComponentName(login, Yxmlogo.class));
        View root = login.getWindow().getDecorView();

        logIn(root, name, "password1");
        Forum.waitFor(() -> Forum.text(root, "登录成功") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(name, login.getSharedPreferences("CommunityPrefs", Context.MODE_PRIVATE).getString("username", ""));
    }
}
