package talmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The download manager over the app's download folder. */
@RunWith(RobolectricTestRunner.class)
public class XiazaiTest {

    @Test
    public void listsOpensAndDeletesDownloadedFiles() throws Exception {
        host.Hosts.forgetFileProviderRoots();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File apk = new File(dir, "update.apk");
        Files.write(apk.toPath(), new byte[2048]);
        File partial = new File(dir, "tool.zip.tmp");
        Files.write(partial.toPath(), new byte[100]);

        Xiazai xiazai = Robolectric.buildActivity(Xiazai.class).setup().get();
        View root = xiazai.getWindow().getDecorView();
        View apkRow = row(root, "update.apk");
        String apkText = Forum.allText(apkRow);
        assertTrue(apkText.contains("已完成") && apkText.contains("2.0 KB"));
        assertTrue(Forum.allText(row(root, "tool.zip.tmp")).contains("下载中"));

        // a finished file opens in another app through the file provider
        apkRow.performClick();
        Intent view = shadowOf(xiazai).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", view.getType());

        Forum.views(apkRow, CheckBox.class).get(0).setChecked(true);
        assertNotNull(Forum.text(root, "已选择 1 项"));
        Forum.text(root, "删除").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Forum.waitFor(() -> !apk.exists());

        assertTrue(partial.exists());
        assertNull(Forum.text(root, "update.apk"));
        assertEquals("已删除 1 个文件", ShadowToast.getTextOfLatestToast());
    }

    /** The list row showing the file name. */
    private static View row(View root, String name) {
        View name_ = Forum.text(root, name);
        return (View) ((ViewGroup) name_.getParent()).getParent();
    }
}
