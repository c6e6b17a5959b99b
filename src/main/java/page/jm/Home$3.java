package page.jm;

import android.net.ConnectivityManager;
import android.net.Network;

/** 网络恢复时重试失败的首页数据并刷新当前功能。 */
class Home$3 extends ConnectivityManager.NetworkCallback {

    final Home this$0;

    final boolean val$hadNetwork;

    public Home$3(Home this$0, boolean val$hadNetwork) {
        this.this$0 = this$0;
        this.val$hadNetwork = val$hadNetwork;
    }

    @Override
    public void onAvailable(Network network) {
       // Refresh when there was no network at registration, or once the monitor is armed. The
       // first callback while a network already existed only arms it.
       if (!val$hadNetwork || this$0.networkMonitorArmed) {
            this$0.networkMonitorArmed = true;
            this$0.runOnUiThread(() -> {
                // The posted task can run after the activity has started finishing, so it stops
                // here instead of touching a dead page.
                if (this$0.isFinishing() || this$0.isDestroyed()) return;
                this$0.retryFailedHomeData();
                this$0.refreshCurrentFeature();
            });
        } else {
            // 新注册监听时系统可能立即回调一次 onAvailable，忽略这次初始状态回调；
            // 之后网络恢复时才自动刷新。
            this$0.networkMonitorArmed = true;
        }
    }
}
