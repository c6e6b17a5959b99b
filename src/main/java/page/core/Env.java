package page.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Settings every page shares: the day/night mode, saved in prefs and applied through
 * AppCompatDelegate, and the game's folders for the Android user chosen in the settings page
 * (Api.getCurrentUserId, "0" for the owner). The game keeps its data under
 * /storage/emulated/&lt;user&gt;/Android/data/&lt;package&gt;/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/.
 */
public class Env {

    // 游戏包名
    public static final String GAME_PACKAGE = "com.tencent.tmgp.pubgmhd";
    private static final String SAVED = "/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/";

    private static final String PREFS = "env_prefs";
    private static final String KEY_MODE = "night_mode";

    private Env() {
    }

    // ==================== 深色模式 ====================

    /** Call before super.onCreate, so the window is made in the saved mode. */
    public static void applyTheme(Activity activity) {
        AppCompatDelegate.setDefaultNightMode(nightMode(getSavedMode(activity)));
    }

    /** 1 light, 2 dark, anything else (-1 until chosen) follows the system. */
    public static int getSavedMode(Context context) {
        return prefs(context).getInt(KEY_MODE, -1);
    }

    public static String getModeDescription(Context context) {
        int mode = getSavedMode(context);
        if (mode == 1) return "浅色模式";
        if (mode == 2) return "深色模式";
        return "跟随系统";
    }

    /**
     * Saves and applies the mode; AppCompat activities then recreate themselves in it.
     * onApplied, when given, runs afterwards.
     */
    public static void setMode(Activity activity, int mode, Runnable onApplied) {
        prefs(activity).edit().putInt(KEY_MODE, mode).apply();
        AppCompatDelegate.setDefaultNightMode(nightMode(mode));
        if (onApplied != null) onApplied.run();
    }

    private static int nightMode(int mode) {
        if (mode == 1) return AppCompatDelegate.MODE_NIGHT_NO;
        if (mode == 2) return AppCompatDelegate.MODE_NIGHT_YES;
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ==================== 游戏路径（当前所选用户） ====================

    /** The user's shared storage, e.g. /storage/emulated/0; a server's relative folder is joined onto it. */
    public static String userRoot(Context context) {
        return "/storage/emulated/" + Api.getInstance(context).getCurrentUserId();
    }

    /** The game's own folder; every folder the app writes in the game lies under it. */
    public static String gameBase(Context context) {
        return userRoot(context) + "/Android/data/" + GAME_PACKAGE;
    }

    /** Ends in '/', so a file name can be appended. */
    public static String saveGames(Context context) {
        return gameBase(context) + SAVED + "SaveGames/";
    }

    public static String paks(Context context) {
        return gameBase(context) + SAVED + "Paks";
    }

    public static String getLogPath(Context context) {
        return gameBase(context) + SAVED + "Logs/ShadowTrackerExtra.log";
    }
}
