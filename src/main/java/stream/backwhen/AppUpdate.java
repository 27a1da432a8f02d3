/*
 * Adds an "Update app" row that dismisses the given dialog and opens the updates screen.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;

import java.util.List;

/** Entry point for app updates. */
final class AppUpdate {
    static void add(List<ProviderCategories.Row> rows, Activity activity, Dialog dialog) {
        rows.add(new ProviderCategories.Row("Update app", () -> {
            dialog.dismiss();
            start(activity);
        }));
    }

    static void start(Activity activity) {
        PreviewPanel.openUpdates(activity);
    }
}
