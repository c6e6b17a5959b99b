package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command: runs the app in its host here, Robolectric.
 * <pre>
 *   AppHost [activity] [-e key value] [-ei key number] [seconds] [step ...]
 *   steps: tap TEXT | tap X Y | type TEXT | back | wait SECONDS
 * </pre>
 * It launches the launch activity (or the one named), lets the main looper and background work run,
 * then prints the texts on screen and saves a screenshot; each step is played in order, with the texts
 * and a screenshot after it. A tap is a real touch (down, then up) at the centre of the view showing the
 * text, or at X Y in pixels of the last screenshot, on the window shown. Activities the app starts are
 * followed; back returns from them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppHost {

    public static void main(String[] argv) {
        // the test runs in Robolectric's own class loader: the arguments cross over as a property
        System.setProperty("apphost.args", String.join("\u0001", argv));
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<Activity> stack = new ArrayDeque<>();
    private int shot;

    @Test
    public void run() throws Exception {
        Hosts.start();
        Hosts.shizuku(RuntimeEnvironment.getApplication());
        String given = System.getProperty("apphost.args", "");
        List<String> rest = new ArrayList<>(given.isEmpty() ? List.of() : Arrays.asList(given.split("\u0001")));
        Intent intent;
        if (!rest.isEmpty() && rest.get(0).contains(".")) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), rest.remove(0));
        } else {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        while (rest.size() >= 3 && (rest.get(0).equals("-e") || rest.get(0).equals("-ei"))) {
            String kind = rest.remove(0), key = rest.remove(0), value = rest.remove(0);
            if (kind.equals("-ei")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        double seconds = !rest.isEmpty() && rest.get(0).matches("[0-9.]+") ? Double.parseDouble(rest.remove(0)) : 3;
        launch(intent);
        settle(seconds);
        report("start");
        while (!rest.isEmpty()) {
            String step = rest.remove(0);
            switch (step) {
                case "tap":
                    if (rest.size() > 1 && rest.get(0).matches("[0-9]+") && rest.get(1).matches("[0-9]+")) {
                        touch(screen(), Integer.parseInt(rest.remove(0)), Integer.parseInt(rest.remove(0)));
                    } else {
                        tap(rest.remove(0));
                    }
                    break;
                case "type": type(rest.remove(0)); break;
                case "back": back(); break;
                case "wait": settle(Double.parseDouble(rest.remove(0))); break;
                default: throw new IllegalArgumentException("unknown step: " + step);
            }
            settle(step.equals("wait") ? 0 : 1);
            report(step);
        }
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Runs the main looper and lets background work go on for the given time, following started activities. */
    private void settle(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            follow();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        while (!stack.isEmpty() && stack.peek().isFinishing()) {
            Activity done = stack.pop();
            if (!stack.isEmpty()) {
                shadowOf(stack.peek()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
        }
    }

    private void follow() throws Exception {
        if (stack.isEmpty()) return;
        Intent next = shadowOf(stack.peek()).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return;
        ComponentName component = next.getComponent();
        if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("-> " + component.getClassName());
            launch(next);
        } else {
            System.out.println("-> (outside the app) " + next);
        }
    }

    private View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return stack.peek().getWindow().getDecorView();
    }

    private void tap(String text) {
        View view = null;
        for (int pass = 0; pass < 4 && view == null; pass++) {
            // the shown dialog before the screen under it, a whole text before a part of one
            View root = pass % 2 == 0 ? screen() : stack.peek().getWindow().getDecorView();
            view = find(root, text, pass < 2);
        }
        if (view == null) throw new IllegalStateException("nothing on screen shows: " + text);
        if (view instanceof EditText) {
            view.requestFocus();
            return;
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(view.getRootView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    /** A finger's tap at a point of the window whose root view is given. */
    private static void touch(View root, int x, int y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static View find(View root, String text, boolean whole) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            String shown = tv.getText().toString(), hint = tv.getHint() == null ? "" : tv.getHint().toString();
            if (whole ? shown.equals(text) || hint.equals(text) : shown.contains(text) || hint.contains(text)) return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, whole);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void type(String text) {
        View focus = screen().findFocus();
        if (!(focus instanceof EditText)) focus = firstField(screen());
        if (focus == null) throw new IllegalStateException("no field to type into");
        ((EditText) focus).setText(text);
    }

    private static View firstField(View root) {
        if (root instanceof EditText) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstField(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        else stack.peek().onBackPressed();
    }

    private void report(String step) throws Exception {
        System.out.println("== " + step + (stack.isEmpty() ? " (no screen left)" : ": " + stack.peek().getClass().getName()));
        if (stack.isEmpty()) return;
        View root = screen();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        texts.forEach(t -> System.out.println("  " + t));
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("  [toast] " + toast);
        ShadowToast.reset();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("shots", "target/shots"), String.format("%02d-%s.png", shot++, step));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  [screenshot] " + out.getAbsolutePath());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            texts.add((checked ? "[x] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
