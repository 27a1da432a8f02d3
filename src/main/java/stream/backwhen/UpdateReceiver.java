/*
 * Reacts to two broadcasts. Replacement of this app's own package marks the update as successful.
 * The app's own UPDATE_STATUS action carries an installer session result: success is recorded, a
 * pending user confirmation is opened, and any other status is stored as an error before the
 * updater screen is reopened.
 */
package stream.backwhen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent source) {
        // Sent after this app's package was replaced; success changes the stage only if the
        // installing flag is set.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(source.getAction())) {
            UpdateState.success(context);
            return;
        }
        if (!(context.getPackageName() + ".UPDATE_STATUS").equals(source.getAction()))
            return;
        int session = source.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // A missing session id reads as -1 and is accepted; an id that differs from the stored
        // "session" is ignored.
        if (session >= 0 && session != UpdateState.prefs(context).getInt("session", -1)) return;
        // A missing status is treated as a failure.
        int status = source.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.i("AceRetroUpdate", "Installer status: " + status);
        if (status == PackageInstaller.STATUS_SUCCESS) UpdateState.success(context);
        else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = source.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                UpdateState.error(context, "Android did not provide its installation confirmation.");
                return;
            }
            // "permission" makes the activity's resumeFlow rerun prepareInstall; "confirmation"
            // shows the retry screen.
            UpdateState.stage(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !context.getPackageManager().canRequestPackageInstalls()
                    ? "permission" : "confirmation");
            // NEW_TASK is needed because a receiver context is not an activity.
            try { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (RuntimeException error) {
                UpdateState.error(context, "Android could not open the installer: " + error.getMessage());
                openUpdater(context);
            }
        } else {
            UpdateState.error(context, status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "Installation was cancelled. The downloaded update is ready to retry."
                    : "Android could not install the update: "
                    + source.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            openUpdater(context);
        }
    }

    /**
     * With SINGLE_TOP and CLEAR_TOP an existing updater is reused and gets onNewIntent, which
     * re-arms its stage dispatch.
     */
    private static void openUpdater(Context context) {
        try {
            context.startActivity(new Intent(context, UpdateActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (RuntimeException error) {
            Log.e("AceRetroUpdate", "Return to Update app to retry", error);
        }
    }
}
