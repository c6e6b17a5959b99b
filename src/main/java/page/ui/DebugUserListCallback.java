/*
 * Turns a user-folder scan into text, with one line per all-digit folder marked usable or not, and
 * passes it with the valid list to showDebugUsersDialog. If no folders were found, it shows only a
 * toast.
 */
package page.ui;

import android.widget.Toast;

import java.util.List;

class DebugUserListCallback implements Shezhi.UserListCallback {
    final Shezhi owner;

    public DebugUserListCallback(Shezhi shezhi) {
        this.owner = shezhi;
    }

    @Override
    public void onResult(List<String> validUsers, List<String> allCandidates) {
        if (allCandidates.isEmpty()) {
            Toast.makeText(owner.activity, "未检测到任何用户目录", Toast.LENGTH_SHORT).show();
        } else {
            StringBuilder msg = new StringBuilder();
            msg.append("检测到的用户目录:\n");
            for (String candidate : allCandidates) {
                boolean isValid = validUsers.contains(candidate);
                msg.append(candidate).append(" ").append(isValid ? "可用" : "不可用").append("\n");
            }
            owner.showDebugUsersDialog(msg.toString(), validUsers);
        }
    }
}
