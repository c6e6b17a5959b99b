package page.core;

import android.util.Log;

/**
 * Notes why a cloud-drive download stopped (ShichangDetail gives the reason as it gives up). It
 * only logs and never throws.
 */
public class u1_2 {

    private u1_2() {
    }

    public static void a(String reason) {
        Log.w("Shichang", reason);
    }
}
