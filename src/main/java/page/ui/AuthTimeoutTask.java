/*
 * Runs when the 15 s delay posted by startAuth ends, and only while the page is open and Shizuku
 * is still unauthorized; it then shows a timeout notice whose button opens the help page.
 */
package page.ui;

import android.content.Intent;
import android.net.Uri;

class AuthTimeoutTask implements Runnable {
    final Shezhi owner;

    public AuthTimeoutTask(Shezhi shezhi) {
        this.owner = shezhi;
    }

    @Override
    public void run() {
        if (!owner.isAuthorized && !owner.isDestroyed) {
            owner.activity.runOnUiThread(() -> {
                owner.showSimpleMessage("授权超时，请重试\n\n可能的原因：\n1. Shizuku授权弹窗未显示\n2. 网络问题\n3. 系统响应缓慢",
                        "查看帮助", v -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/index.php/archives/15.html"));
                    owner.activity.startActivity(intent);
                });
            });
        }
    }
}
