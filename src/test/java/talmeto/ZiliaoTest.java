package talmeto;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The profile page against the forum stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZiliaoTest {

    @Test
    public void aRefusedPasswordChangeShowsTheProfileAgainAndTheRightOneChangesIt() throws Exception {
        Forum.signIn(Forum.newUser());
        // the profile counts a login only with the password Login stores
        RuntimeEnvironment.getApplication().getSharedPreferences("CommunityPrefs", 0).edit()
                .putString("password", "password1").commit();
        Ziliao ziliao = Robolectric.buildActivity(Ziliao.class).setup().get();
        View root = ziliao.getWindow().getDecorView();
        Forum.waitFor(() -> Forum.text(root, "修改密码") != null);

        changePassword(root, "wrongpass1");
        Forum.waitFor(() -> Forum.allText(root).contains("修改失败: 原密码错误"));
        assertNotNull(Forum.text(root, "修改密码"));

        // succeeds only if the server finds the old password in the request's body
        changePassword(root, "password1");
        Forum.waitFor(() -> Forum.allText(root).contains("密码修改成功，请重新登录"));
    }

    private static void changePassword(View root, String oldPassword) {
        Forum.click(Forum.text(root, "修改密码"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = Forum.views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(oldPassword);
        fields.get(1).setText("newpass123");
        fields.get(2).setText("newpass123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
