/*
 * Holds the updater's durable state in a private preferences file: the stage, the error text, the
 * installing and permission_return flags, and the saved metadata and endpoint. It also names the
 * cached APK after its digest. The activity and the receiver both read and write it, and the stage
 * string links them across the installer and process restarts.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** Durable installer state shared by the updater activity and receiver. */
final class UpdateState {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ace_app_update", Context.MODE_PRIVATE);
    }

    static String stage(Context context) {
        // An empty stage makes resumeFlow start a fresh check.
        return prefs(context).getString("stage", "");
    }

    static JSONObject metadata(Context context) throws Exception {
        // Falls back to "{}" when nothing is saved; validateMetadata then rejects it.
        return new JSONObject(prefs(context).getString("metadata", "{}"));
    }

    static void stage(Context context, String stage) {
        // commit writes synchronously, so the stage is stored before the process can be replaced
        // or killed.
        prefs(context).edit().putString("stage", stage).commit();
    }

    static void error(Context context, String message) {
        // Clearing installing lets a later cancel wipe the stage and error.
        prefs(context).edit().putString("stage", "error").putString("error", message)
                .putBoolean("installing", false).commit();
    }

    static File apk(Context context, JSONObject metadata) throws IOException {
        String digest = metadata.optString("sha256", "");
        // The pattern limits the file name to 64 hex characters, giving one cached file per
        // published build.
        if (!digest.matches("[a-f0-9]{64}")) throw new IOException("Invalid update checksum.");
        File folder = new File(context.getCacheDir(), "update");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not create update folder.");
        return new File(folder, "panel-" + digest + ".apk");
    }

    static void success(Context context) {
        // Does nothing unless installing is set, so a replacement that did not come through the
        // updater is not recorded.
        if (prefs(context).getBoolean("installing", false))
            prefs(context).edit().putString("stage", "success").putBoolean("installing", false).commit();
    }

    static void clearCompleted(Context context) {
        // Removes every key, then deletes all "panel-" files in the folder, including leftover
        // ".part" temp files.
        prefs(context).edit().clear().commit();
        File[] old = new File(context.getCacheDir(), "update").listFiles();
        if (old != null) for (File file : old)
            if (file.isFile() && file.getName().startsWith("panel-")) file.delete();
    }

    static void complete(Activity fromUpdater) {
        clearCompleted(fromUpdater);
        // CLEAR_TASK starts ProviderActivity in a fresh task, then the updater finishes.
        fromUpdater.startActivity(new Intent(fromUpdater, ProviderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        fromUpdater.finish();
    }
}
