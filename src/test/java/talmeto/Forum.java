package talmeto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Setup for the forum tests: accounts and posts made on the forum stand-in over HTTP (for the jobs that
 * are not under test), the signed-in user written to CommunityPrefs as Login writes it, and view lookups.
 */
final class Forum {

    static final String API = "https://bbs.forum.example/api.php?action=";
    private static final AtomicInteger SEQ = new AtomicInteger();

    private Forum() {
    }

    /** One signed-in account: its token and the user object login returned. */
    static final class Account {
        final String token;
        final JSONObject user;

        Account(String token, JSONObject user) {
            this.token = token;
            this.user = user;
        }

        int id() {
            return user.optInt("user_id");
        }
    }

    static Account admin() throws Exception {
        host.Hosts.start();
        return login("admin", "admin123");
    }

    /** A new account (so its posts wait for review), logged in. */
    static Account newUser() throws Exception {
        host.Hosts.start();
        String name = "user" + System.nanoTime() % 100000000L + "_" + SEQ.incrementAndGet();
        JSONObject reply = call("register", null, new JSONObject().put("username", name)
                .put("nickname", "昵称" + SEQ.get()).put("qq", "12345678").put("password", "password1"));
        if (!reply.getBoolean("success")) throw new IllegalStateException(reply.toString());
        return login(name, "password1");
    }

    private static Account login(String name, String password) throws Exception {
        JSONObject reply = call("login", null, new JSONObject().put("username", name).put("password", password));
        JSONObject data = reply.getJSONObject("data");
        return new Account(data.getString("token"), data.getJSONObject("user"));
    }

    /** Writes the session into CommunityPrefs under the keys Login writes. */
    static void signIn(Account account) {
        JSONObject u = account.user;
        RuntimeEnvironment.getApplication().getSharedPreferences("CommunityPrefs", Context.MODE_PRIVATE).edit()
                .clear()
                .putInt("user_id", u.optInt("user_id"))
                .putString("username", u.optString("username"))
                .putString("nickname", u.optString("nickname"))
                .putString("qq", u.optString("qq"))
                .putInt("group_id", u.optInt("group_id"))
                .putBoolean("is_admin", u.optBoolean("is_admin"))
                .putBoolean("is_moderator", u.optBoolean("is_moderator"))
                .putString("token", account.token)
                .commit();
    }

    /** Creates a post directly on the server and returns its id. */
    static int createPost(Account account, String title, String content, int categoryId, String... imageUrls) throws Exception {
        JSONArray images = new JSONArray();
        for (String url : imageUrls) images.put(new JSONObject().put("image_url", url));
        JSONObject reply = call("create_post", account.token, new JSONObject().put("title", title)
                .put("content", content).put("category_id", categoryId).put("images", images));
        return reply.getJSONObject("data").getInt("post_id");
    }

    /** The post as its author sees it in get_user_posts_with_status. */
    static JSONObject ownPost(Account author, String title) throws Exception {
        JSONArray posts = call("get_user_posts_with_status&page=1&limit=50", author.token, null)
                .getJSONObject("data").getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("title").equals(title)) return posts.getJSONObject(i);
        }
        return null;
    }

    static JSONObject call(String action, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(API + action).openConnection();
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        try (InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper while the app's workers run, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The first TextView under root whose text equals the given text. */
    static TextView text(View root, String text) {
        for (TextView tv : textViews(root)) {
            if (tv.getText().toString().equals(text)) return tv;
        }
        return null;
    }

    /** All the texts under root, joined by newlines. */
    static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : textViews(root)) sb.append(tv.getText()).append('\n');
        return sb.toString();
    }

    static List<TextView> textViews(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, TextView.class, out);
        return out;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, out);
        }
    }

    /** Clicks the view, or the nearest clickable ancestor. */
    static void click(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }
}
