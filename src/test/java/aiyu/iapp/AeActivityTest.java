/*
 * Robolectric tests for AeActivity. The first test checks that setup writes EnjoyCJZC.ini under
 * the external files directory. It then clicks three options and the save button, waits for the
 * activity to finish, and checks the saved lines, including one kept in encoded form. Finally it
 * checks that a fresh instance shows the saved choice as checked. The second test checks that a
 * non-numeric resolution is refused with exactly one toast and the text left in place.
 */
package aiyu.iapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AeActivityTest {

    /**
     * Depth-first search returning the first view of the type whose text equals the given text, or
     * the first of that type when text is null. A non-null text casts to TextView, so the type
     * must be a TextView kind.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Read as UTF-8 so the comparisons see the file's exact text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesItsIniAndSavesTheChosenValues() throws Exception {
        ActivityController<AeActivity> controller = Robolectric.buildActivity(AeActivity.class).setup();
        AeActivity activity = controller.get();
        File ini = new File(activity.getExternalFilesDir(null), "EnjoyCJZC.ini");
        assertTrue(ini.exists());
        // The value before any click, so the later assertion shows the click changed it.
        assertTrue(read(ini).contains("+CVars=r.PUBGMSAASupport=4"));

        View root = activity.getWindow().getDecorView();
        find(root, RadioButton.class, "2x").performClick();      // 抗锯齿等级
        find(root, RadioButton.class, "144").performClick();     // 经典模式帧率, synced to every FPS key
        find(root, RadioButton.class, "超清").performClick();     // 画面品质, a [FansCustom] line
        find(root, TextView.class, "保存全部").performClick();

        // Drains posted main-thread work and sleeps so work on other threads can progress, for at
        // most 10 s. The assertion below fails if the activity has not finished by then.
        long end = System.currentTimeMillis() + 10_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        String saved = read(ini);
        // The trailing newline makes the match cover the whole value, so a longer value that
        // starts with 2 would not pass.
        assertTrue(saved.contains("+CVars=r.PUBGMSAASupport=2\n"));
        assertTrue(saved.contains("+CVars=r.PUBGDeviceFPSUltimateHigh=9\n"));
        // [FansCustom] lines stay in their encoded form: XOR 0x79, two hex digits a byte
        assertFalse(saved.contains("r.UserQualitySetting"));
        // %02X gives uppercase hex, so the expected line must match the file's case exactly.
        StringBuilder hex = new StringBuilder();
        for (byte b : "r.UserQualitySetting=3".getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b ^ 0x79));
        }
        assertTrue(saved.contains("+CVars=" + hex + "\n"));

        // the screen reads the encoded file back: a new one shows the saved choice
        AeActivity reopened = Robolectric.buildActivity(AeActivity.class).setup().get();
        // A new instance must rebuild the checked state by decoding the saved file.
        assertTrue(find(reopened.getWindow().getDecorView(), RadioButton.class, "超清").isChecked());
    }

    @Test
    public void resolutionFieldRefusesAValueThatIsNotANumber() {
        AeActivity activity = Robolectric.buildActivity(AeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // A null text picks the first EditText in the tree, taken here as the resolution field.
        EditText input = find(root, EditText.class, null);
        input.setText("abc");
        // Cleared after setup so the count below covers only toasts caused by the click.
        ShadowToast.reset();
        find(root, TextView.class, "应用").performClick();
        assertEquals("请输入有效的分辨率数值 (0.75-3.0)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // Refusal leaves the bad input in the field instead of clearing it.
        assertEquals("abc", input.getText().toString());
    }
}
