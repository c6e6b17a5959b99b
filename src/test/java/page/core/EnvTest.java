package page.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvTest {

    @Test
    public void gamePathsFollowTheSelectedUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String saved = "/Android/data/com.tencent.tmgp.pubgmhd/files/UE4Game/ShadowTrackerExtra/ShadowTrackerExtra/Saved/";

        Api.getInstance(activity).setCurrentUserId("0");
        assertEquals("/storage/emulated/0", Env.userRoot(activity));
        assertEquals("/storage/emulated/0" + saved + "SaveGames/", Env.saveGames(activity));

        Api.getInstance(activity).setCurrentUserId("10");
        assertEquals("/storage/emulated/10/Android/data/com.tencent.tmgp.pubgmhd", Env.gameBase(activity));
        assertEquals("/storage/emulated/10" + saved + "Paks", Env.paks(activity));
        assertEquals("/storage/emulated/10" + saved + "Logs/ShadowTrackerExtra.log", Env.getLogPath(activity));
        // a server folder under the user root stays under the game base (Pbgj, ShichangDetail)
        String target = Api.resolveTargetDir("Android/data/com.tencent.tmgp.pubgmhd/files/x", Env.userRoot(activity));
        assertEquals(Env.gameBase(activity) + "/files/x", target);
    }

    @Test
    public void modeIsSavedAndApplied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("跟随系统", Env.getModeDescription(activity));

        Env.setMode(activity, 2, null);
        assertEquals(2, Env.getSavedMode(activity));
        assertEquals("深色模式", Env.getModeDescription(activity));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        Env.setMode(activity, -1, null);
        Env.applyTheme(activity);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }
}
