package page.core;

import android.util.Log;

/**
 * Notes why a cloud-drive download stopped (ShichangDetail gives the reason as it gives up). It
 * only logs and never throws.
 */
public class DownloadStopLog {

    private DownloadStopLog() {
    }

    public static void note(String reason) {
        Log.w("Shichang", reason);
    }
}
