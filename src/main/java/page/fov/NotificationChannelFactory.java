package page.fov;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Channels of the app's foreground services (match_helper, fov_wide_vpn). Callers set badge and
 * sound themselves before handing the channel to NotificationManager.
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
