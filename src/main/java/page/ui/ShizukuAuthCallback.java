/*
 * Receives the outcome of the Shizuku permission request made by startAuth and applies it to the
 * owning settings page. Every path first cancels the 15 s timeout, then stops if the page is
 * destroyed. View work runs through runOnUiThread, whatever thread ShizukuHelper calls from.
 */
package page.ui;

import android.widget.Toast;

import page.core.ShizukuHelper;

class ShizukuAuthCallback implements ShizukuHelper.PermissionCallback {
    final Shezhi owner;

    public ShizukuAuthCallback(Shezhi shezhi) {
        this.owner = shezhi;
    }

    @Override
    public void onError(Exception e) {
        // Cancelling comes before the destroyed check, so the timeout field is cleared either way.
        owner.cancelAuthTimeout();
        if (owner.isDestroyed) return;
        owner.activity.runOnUiThread(() -> {
            owner.updateSwitchState();
            Toast.makeText(owner.activity, "授权异常", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onResult(boolean granted) {
        owner.cancelAuthTimeout();
        if (owner.isDestroyed) return;
        owner.activity.runOnUiThread(() -> {
            if (granted) {
                // Marks the page authorized and checks the switch with the listener detached, so
                // startAuth does not run again.
                owner.isAuthorized = true;
                if (owner.shizukuSwitch != null) {
                    owner.shizukuSwitch.setOnCheckedChangeListener(null);
                    owner.shizukuSwitch.setChecked(true);
                    owner.shizukuSwitch.setOnCheckedChangeListener(owner.shizukuCheckedListener);
                }
                Toast.makeText(owner.activity, "授权成功", Toast.LENGTH_SHORT).show();
                // Re-check shortly after so the switch reflects the service's real state
                owner.mainHandler.postDelayed(() -> owner.checkAndUpdateAuthStatus(), 800);
            } else {
                // On denial, resets the switch from the helper's state and reports failure.
                owner.updateSwitchState();
                Toast.makeText(owner.activity, "授权失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onServiceNotRunning() {
        owner.cancelAuthTimeout();
        if (owner.isDestroyed) return;
        owner.activity.runOnUiThread(() -> {
            owner.updateSwitchState();
            owner.showShizukuNotInstalledDialog();
        });
    }
}
