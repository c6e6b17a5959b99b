package page.fov;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * A Notification.Builder posting on the given channel; the channel must exist already
 * (NotificationChannelFactory).
 */
@RequiresApi(Build.VERSION_CODES.O)
public final class NotificationBuilderFactory {

    private NotificationBuilderFactory() {
    }

    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
