/*
 * Keeps a card-key subscription in shared preferences and works out the current level from it.
 * login and reverify both go through request, which posts the key as JSON on a new thread. On a
 * success reply it stores the level, expiry and verification time, then posts the outcome to the
 * main-thread handler. The getters read only the stored values and the clock, so a login shows in
 * them once the success branch has written them. logout removes all four keys in one edit.
 */
package vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import talmeto.Kami;

/**
 * The card-key (卡密) account that gates the paid features. The key, its level (0 none, 1 普通VIP,
 * 2 超级VIP, 3 至尊VIP), its expiry in Unix seconds (0 or less never expires) and the time of the
 * last online verification (milliseconds) are kept in "KamiPrefs". Login and re-verification ask
 * the licence server; their callbacks always arrive on the main thread.
 */
public class VipAccount {

    private static final String API_BASE = "https://licence.example/card/";
    private static final String PREFS_NAME = "KamiPrefs";

    /**
     * The one shared instance, replaced whenever getInstance is handed a different application
     * context.
     */
    private static VipAccount instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private VipAccount(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads can't each create an instance. Contexts are compared by
     * identity, so a different application context gets an instance bound to its own preferences.
     */
    public static synchronized VipAccount getInstance(Activity activity) {
        Context app = activity.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new VipAccount(app);
        }
        return instance;
    }

    /** 打开卡密管理页（登录 / 查看 / 退出卡密） */
    public static void openLogin(Activity activity) {
        activity.startActivity(new Intent(activity, Kami.class));
    }

    /**
     * Only a non-empty stored key counts, so an expired key still reads as logged in here while
     * getLevel returns 0.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(prefs.getString("card_key", ""));
    }

    public long getExpireTime() {
        return isLoggedIn() ? prefs.getLong("expire_time", 0) : 0;
    }

    /** An expired or logged-out account has level 0. */
    public int getLevel() {
        if (!isLoggedIn()) return 0;
        long expire = getExpireTime();
        // Expiry is in seconds and the clock in milliseconds. For example, with expire 1000 and a
        // clock of 1,000,400 ms, the quotient is 1000, which is >= 1000, so the key is already
        // expired at that exact second.
        if (expire > 0 && System.currentTimeMillis() / 1000L >= expire) return 0;
        return prefs.getInt("level", 0);
    }

    public String getLevelName() {
        // Checked before the switch because getLevel gives 0 both when logged out and when
        // expired. This separates 未登录 from 免费, which also covers level 0 and any stored level
        // outside 1 to 3.
        if (!isLoggedIn()) return "未登录";
        switch (getLevel()) {
            case 3: return "至尊VIP";
            case 2: return "超级VIP";
            case 1: return "普通VIP";
            default: return "免费";
        }
    }

    /**
     * A missing timestamp (after invalidateVerify or logout) reads as not verified. With ms 60000,
     * a verification 59999 ms ago gives true and one 60000 ms ago gives false.
     */
    public boolean isVerifiedWithin(long ms) {
        long verifiedAt = prefs.getLong("verify_time", 0);
        return isLoggedIn() && verifiedAt > 0 && System.currentTimeMillis() - verifiedAt < ms;
    }

    /**
     * Key, level and expiry stay, so only isVerifiedWithin changes, returning false until the next
     * successful request.
     */
    public void invalidateVerify() {
        prefs.edit().remove("verify_time").apply();
    }

    /** 用卡密登录。成功后保存卡密、等级、到期时间和验证时间；失败时原账号不变。 */
    public void login(String cardKey, Runnable onSuccess, Consumer<String> onError) {
        // Calls the login endpoint; request writes the key only in its success branch.
        request("login", cardKey, onSuccess, onError);
    }

    /**
     * 联网重新验证当前卡密。服务器拒绝时卡密作废（退出登录）；网络异常时账号保留，错误信息为空。
     * 未登录时没有可验证的卡密，两个回调都不调用。
     */
    public void reverify(Runnable onSuccess, Consumer<String> onError) {
        if (!isLoggedIn()) return;
        // Sends the stored key again; on success request writes the same key back and refreshes
        // level, expiry and verify time.
        request("verify", prefs.getString("card_key", ""), onSuccess, onError);
    }

    /**
     * apply() updates the in-memory preferences at once, so isLoggedIn is false right after this
     * returns.
     */
    public void logout() {
        prefs.edit()
                .remove("card_key")
                .remove("level")
                .remove("expire_time")
                .remove("verify_time")
                .apply();
    }

    /**
     * Each call starts its own thread, with no ordering or cancelling between calls; the action is
     * appended to the base path. The outcome is onError("") when there is no parsable reply,
     * storage plus onSuccess on success, and otherwise onError with the server message.
     */
    private void request(String action, String cardKey, Runnable onSuccess, Consumer<String> onError) {
        new Thread(() -> {
            JSONObject reply = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(API_BASE + action).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                // Both limits are 15 s, so an unreachable or silent server ends in the error path
                // instead of holding the thread.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                JSONObject body = new JSONObject();
                body.put("card_key", cardKey);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                // Non-200 bodies come from the error stream, so a rejection carrying JSON still
                // reaches the success/message check instead of counting as a network failure.
                InputStream in = conn.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? conn.getInputStream() : conn.getErrorStream();
                // With no body the reply stays null, which is reported like a network error.
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    reply = new JSONObject(sb.toString());
                }
            } catch (Exception e) {
                // Any failure, whether I/O, a timeout or a body that isn't JSON, collapses into
                // the same null reply.
                reply = null;
            } finally {
                // In finally so the connection is released on the exception path too.
                if (conn != null) conn.disconnect();
            }

            if (reply == null) {
                // 网络异常：不改动账号，错误信息留空由调用方提示检查网络
                mainHandler.post(() -> onError.accept(""));
                return;
            }
            // A missing or non-boolean success field counts as a rejection.
            if (reply.optBoolean("success", false)) {
                JSONObject data = reply.optJSONObject("data");
                // A success without data stores level 0 and expiry 0: logged in, with no paid
                // level, never expiring.
                if (data == null) data = new JSONObject();
                // Written before onSuccess is posted, so the callback already sees the new values.
                prefs.edit()
                        .putString("card_key", cardKey)
                        .putInt("level", data.optInt("level", 0))
                        .putLong("expire_time", data.optLong("expire_time", 0))
                        .putLong("verify_time", System.currentTimeMillis())
                        .apply();
                mainHandler.post(onSuccess);
            } else {
                // Only verify revokes the key; a rejected login leaves any stored account as it
                // was. Logout runs before onError is posted, so the callback sees isLoggedIn
                // false.
                if ("verify".equals(action)) logout();
                // An absent message yields "", the same value a network failure passes.
                String message = reply.optString("message", "");
                mainHandler.post(() -> onError.accept(message));
            }
        }).start();
    }
}
