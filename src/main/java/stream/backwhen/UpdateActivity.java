/*
 * Runs the in-app update flow on one screen: it asks the panel for published update metadata,
 * downloads the APK into the cache, checks its size, SHA-256, package, version code and signing
 * certificates, and then hands a content URI to Android's package installer. Each step stores a
 * "stage" string through UpdateState, and resumeFlow, posted 350 ms after every resume or new
 * intent, uses that stage to pick the next step after the installer, the permission screen or a
 * process restart. Background work runs on one shared worker thread and reports back through ui().
 * The busy flag makes downloadSaved, prepareInstall and resumeFlow ignore calls while a job is
 * running.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Protected updater flow: explicit prompt, panel download, SHA-256 check, system installer. */
public final class UpdateActivity extends Activity {
    /**
     * Size cap of 128 MiB (128 << 20 = 134,217,728 bytes), applied both to the declared metadata
     * size and to the bytes actually streamed.
     */
    private static final long LIMIT = 128L << 20;
    /**
     * Static single worker thread shared by every instance, so a check, a download and an install
     * preparation run one after another, never at the same time.
     */
    private static final ExecutorService JOBS = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by cancel and onDestroy and cleared when each job starts; ensureActive and ui read it so
     * a stale job stops writing files and stops drawing.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * busy stays true from a job's start until its ui callback clears it; resumed is true only
     * between onResume and onPause, so resumeFlow acts only in the foreground.
     */
    private boolean busy, callbackConsumed, resumed;
    /**
     * Both views are replaced by every screen call; progress stays null unless that screen asked
     * for a bar, which is why download updates test it.
     */
    private TextView status;
    private ProgressBar progress;
    /**
     * Kept as one instance so that removeCallbacks cancels exactly the pending post.
     */
    private final Runnable returning = this::resumeFlow;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display awake while a long download or verification runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Placeholder only; the real step is chosen by resumeFlow after onResume.
        screen("Update app", "Preparing the updater…", null, null, false);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putBoolean("update_flow", true);
        out.putBoolean("installer_callback_consumed", callbackConsumed);
        out.putString("update_stage", UpdateState.stage(this));
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Defers the stage dispatch rather than running it inside onResume; onPause removes the
        // post, so a pause within 350 ms cancels it.
        main.postDelayed(returning, 350);
    }

    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(returning);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Running jobs stop at their next ensureActive, and their ui callbacks are dropped.
        cancelled.set(true);
        main.removeCallbacks(returning);
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The receiver's openUpdater can reuse this instance, so a new intent re-arms the delayed
        // dispatch and restarts its 350 ms timer.
        setIntent(intent);
        main.removeCallbacks(returning);
        main.postDelayed(returning, 350);
    }

    /**
     * Back behaves exactly like the Back or Cancel button.
     */
    @Override public void onBackPressed() { cancel(); }

    private void resumeFlow() {
        // Skipped while a job runs; the next resume or new intent posts the dispatch again.
        if (!resumed || gone() || busy) return;
        String stage = UpdateState.stage(this);
        // "success" is written by UpdateState.success once the package has been replaced; complete
        // clears all state and opens ProviderActivity.
        if ("success".equals(stage)) UpdateState.complete(this);
        else if ("permission".equals(stage)) prepareInstall();
        else if ("external_installer".equals(stage)) {
            // Before Android O there is no per-app install permission to request, so installation
            // counts as allowed.
            boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
            // permission_return is set by prepareInstall when the permission was missing; after
            // returning with it granted, the installer is relaunched once, and clearing the flag
            // first stops it from relaunching again.
            if (UpdateState.prefs(this).getBoolean("permission_return", false) && allowed) {
                UpdateState.prefs(this).edit().putBoolean("permission_return", false).commit();
                prepareInstall();
            } else screen("Update ready", "Complete Android's installation, then select Open. If you cancelled, the saved APK is ready to retry.", "Install", this::prepareInstall, false);
        } else if ("ready".equals(stage) || "downloading".equals(stage)) downloadSaved();
        else if ("error".equals(stage)) screen("Update app", UpdateState.prefs(this).getString("error", "The update could not complete."), "Retry", this::downloadSaved, false);
        else if ("installing".equals(stage) || "confirmation".equals(stage)) screen("Update ready", "Confirm the installation in Android. If you cancelled it, you can retry using the saved download.", "Install", this::prepareInstall, false);
        else check();
    }

    /**
     * Rebuilds the whole content view. A null action adds no action button, the Back or Cancel
     * button is always added, and focus goes to the first Button found among the page's children.
     */
    private void screen(String heading, String text, String action, Runnable run, boolean withProgress) {
        if (gone()) return;
        LinearLayout page = ServiceAccess.body(this);
        ServiceAccess.title(page, "Ace Retro TV", 27, 0xffffd46b);
        ServiceAccess.title(page, heading, 21, 0xfff4f7ff);
        status = new TextView(this);
        status.setText(text);
        status.setTextColor(0xffd7e2fa);
        status.setTextSize(17);
        status.setTypeface(Typeface.MONOSPACE);
        status.setPadding(0, 10, 0, 16);
        page.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Reset so that progress posts from a finished download cannot touch a bar from an earlier
        // screen.
        progress = null;
        if (withProgress) {
            progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgressTintList(ColorStateList.valueOf(0xffffd46b));
            page.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 24));
        }
        if (action != null) ServiceAccess.button(page, action, run);
        // The label is read from busy at build time; each job sets busy before it calls screen, so
        // running jobs show Cancel.
        ServiceAccess.button(page, busy ? "Cancel" : "Back", this::cancel);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(page);
        setContentView(scroll);
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof Button) { child.requestFocus(); break; }
        }
    }

    private void cancel() {
        cancelled.set(true);
        // Once the installer has been opened ("installing" is true), the stage is kept so that a
        // later package replacement can still be recorded as success.
        if (!UpdateState.prefs(this).getBoolean("installing", false)) UpdateState.prefs(this).edit().remove("stage").remove("error").commit();
        finish();
    }

    private void check() {
        // Clears an earlier cancel so it does not abort this run, and an earlier download's
        // metadata, so Retry after a failed check checks again.
        busy = true; cancelled.set(false);
        UpdateState.prefs(this).edit().remove("metadata").commit();
        screen("Update app", "Checking your panel for a newer version…", null, null, false);
        // The endpoint is read on the UI thread and saved together with the metadata, so the
        // download uses the same panel that answered the check.
        String endpoint = PreviewPanel.updates(this);
        Context appContext = getApplicationContext();
        JOBS.execute(() -> {
            try {
                JSONObject found = ServiceConfig.load(appContext, endpoint).updates.optJSONObject("ace");
                PackageInfo current = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
                // No "ace" entry, or a code that is not above the installed one, ends the check;
                // for example, installed 41 and published 41 shows "No newer update".
                if (found == null || found.optLong("code", 0) <= code(current)) {
                    ui(() -> { busy = false; screen("Update app", "You are running " + current.versionName + ". No newer update is published on your panel.", "Check again", this::check, false); });
                    return;
                }
                // Throws for a wrong package, a malformed sha256 or a size outside 1..LIMIT; the
                // catch below reports it as a failed check.
                validateMetadata(appContext, found);
                ui(() -> {
                    busy = false;
                    screen("Update available", "Install version " + found.optString("name", "") + "? Your sign-in, favourites and playback progress will be kept. Android will ask you to confirm installation.", "Download update", () -> {
                        // Metadata, endpoint and the "downloading" stage are committed before the
                        // download starts, so an interrupted run continues through resumeFlow's
                        // downloading branch.
                        UpdateState.prefs(this).edit().putString("metadata", found.toString()).putString("endpoint", endpoint).putString("stage", "downloading").remove("error").commit();
                        downloadSaved();
                    }, false);
                });
            } catch (Exception error) { fail("Could not check for updates. Check your connection and panel settings.", error); }
        });
    }

    /**
     * Reuses a cached APK that already matches, otherwise streams a fresh copy to a temp file,
     * checks it, and moves it into place before handing over to prepareInstall.
     */
    private void downloadSaved() {
        if (busy || gone()) return;
        // No saved metadata means the check itself failed, so it runs again.
        if (!UpdateState.prefs(this).contains("metadata")) { check(); return; }
        busy = true; cancelled.set(false);
        screen("Downloading update", "Checking for a saved download…", null, null, true);
        Context appContext = getApplicationContext();
        JOBS.execute(() -> {
            File temp = null;
            try {
                // Metadata read back from preferences is validated again before it drives a file
                // name or a request.
                JSONObject found = UpdateState.metadata(appContext);
                validateMetadata(appContext, found);
                File apk = UpdateState.apk(appContext, found);
                // The cached file is named after the digest, so a file with the right size and
                // hash skips the network entirely.
                if (!matches(apk, found)) {
                    // The temp file sits in the same folder as the target, so renameTo below only
                    // moves it within one directory.
                    temp = File.createTempFile("panel-", ".part", apk.getParentFile());
                    // Any query string on the settings address is dropped before the download
                    // parameters are appended; the expected sha256 is sent as the revision.
                    String base = ServiceConfig.settingsAddress(UpdateState.prefs(appContext).getString("endpoint", "")).split("\\?", 2)[0];
                    String address = base + "?download_update=ace&revision=" + found.optString("sha256", "");
                    HttpURLConnection client = (HttpURLConnection) new URL(address).openConnection();
                    client.setConnectTimeout(10_000); client.setReadTimeout(20_000);
                    // Redirects are not followed, so any 3xx answer fails the 200 check below.
                    client.setUseCaches(false); client.setInstanceFollowRedirects(false);
                    try {
                        if (client.getResponseCode() != 200) throw new IOException("The update is no longer available. Return and check for updates again.");
                        try (InputStream input = client.getInputStream(); OutputStream output = new FileOutputStream(temp)) {
                            byte[] buffer = new byte[65_536]; long written = 0; int lastPercent = -1;
                            for (int count; (count = input.read(buffer)) != -1; ) {
                                ensureActive();
                                written += count;
                                // Aborts as soon as the stream passes LIMIT or the declared size;
                                // a stream that ends short fails the matches check below.
                                if (written > LIMIT || written > found.optLong("size", 0)) throw new IOException("Unexpected APK download size.");
                                output.write(buffer, 0, count);
                                // Example: a size of 50,000,000 with 12,500,000 bytes written
                                // gives 25. Math.max keeps the divisor at 1 or more.
                                int percent = (int) (written * 100 / Math.max(1, found.optLong("size", 1)));
                                // Posts to the UI only when the whole percent changes, so there
                                // are at most about 101 posts per download; shown is an
                                // effectively final copy for the lambda.
                                if (percent != lastPercent) { lastPercent = percent; int shown = percent; ui(() -> { if (progress != null) progress.setProgress(shown); status.setText("Downloading update: " + shown + "%"); }); }
                            }
                        }
                    } finally { client.disconnect(); }
                    if (!matches(temp, found)) throw new IOException("The download did not pass its checksum check. Please retry.");
                    // The old file is removed before the rename, because renameTo over an existing
                    // file is not relied on.
                    if (apk.exists() && !apk.delete()) throw new IOException("Could not replace the saved download.");
                    if (!temp.renameTo(apk)) throw new IOException("Could not save the verified APK.");
                    // Cleared so the finally block does not delete the file that is now saved as
                    // the APK.
                    temp = null;
                }
                ensureActive();
                // Runs again even for a cached hit, this time adding package, version and
                // signature checks.
                verify(appContext, apk, found);
                UpdateState.stage(appContext, "ready");
                // busy must be false first, because prepareInstall returns at once while busy is
                // set.
                ui(() -> { busy = false; status.setText("Download verified. Preparing Android's installer…"); prepareInstall(); });
            } catch (Exception error) { if (!cancelled.get()) fail(error.getMessage(), error); } finally { if (temp != null) temp.delete(); }
        });
    }

    /**
     * Verifies the saved APK again, exposes it through a content URI under the app's ".updates"
     * authority, and starts ACTION_INSTALL_PACKAGE with read permission granted on that URI.
     */
    private void prepareInstall() {
        if (busy || gone()) return;
        busy = true; cancelled.set(false);
        screen("Install update", "Preparing Android's installer. Confirm Install, then select Open when it finishes.", null, null, false);
        Context appContext = getApplicationContext();
        JOBS.execute(() -> {
            try {
                JSONObject found = UpdateState.metadata(appContext);
                File apk = UpdateState.apk(appContext, found);
                verify(appContext, apk, found);
                ensureActive();

                Uri uri = new Uri.Builder().scheme("content")
                        .authority(appContext.getPackageName() + ".updates")
                        .appendPath("update").appendPath(apk.getName()).build();
                // Opening and closing a descriptor proves the URI resolves to a readable file
                // before the installer is shown.
                try (ParcelFileDescriptor descriptor = appContext.getContentResolver().openFileDescriptor(uri, "r")) {
                    if (descriptor == null) throw new IOException("Android could not read the update file.");
                }
                ui(() -> {
                    busy = false;
                    boolean installAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
                    // Committed before startActivity, so resumeFlow and a package-replaced
                    // broadcast both find "external_installer" and installing=true even if this
                    // process dies.
                    UpdateState.prefs(this).edit().putString("stage", "external_installer")
                            .putBoolean("installing", true)
                            .putBoolean("permission_return", !installAllowed).commit();
                    try {
                        Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installer.setClipData(ClipData.newRawUri("Ace Retro TV update", uri));
                        // No result is requested; the outcome is read from the stored stage when
                        // the activity resumes.
                        installer.putExtra(Intent.EXTRA_RETURN_RESULT, false);
                        startActivity(installer);
                        Log.i("AceRetroUpdate", "Opened Android's APK installer with verified content URI");
                    } catch (RuntimeException error) {
                        fail("Android could not open its installer: " + error.getMessage(), error);
                    }
                });
            } catch (Exception error) { if (!cancelled.get()) fail("Could not prepare installation: " + error.getMessage(), error); }
        });
    }

    private void ensureActive() throws IOException {
        if (cancelled.get() || isFinishing() || isDestroyed()) throw new IOException("Update cancelled.");
    }

    /**
     * Rules: the package equals this app, sha256 is 64 lowercase hex characters, and size is
     * between 1 and LIMIT; a missing size reads as 0 and fails.
     */
    private static void validateMetadata(Context context, JSONObject found) throws IOException {
        if (!context.getPackageName().equals(found.optString("package", "")) || !found.optString("sha256", "").matches("[a-f0-9]{64}") || found.optLong("size", 0) < 1 || found.optLong("size", 0) > LIMIT)
            throw new IOException("The panel does not contain a valid update for this app.");
    }

    private static boolean matches(File archive, JSONObject found) throws Exception {
        // A missing file or one of the wrong length returns false without hashing.
        if (!archive.isFile() || archive.length() != found.optLong("size", 0)) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(archive)) {
            byte[] buffer = new byte[65_536];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 255 prints bytes as unsigned, so -1 becomes "ff", in lowercase to match the
        // metadata pattern.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hex.toString().equals(found.optString("sha256", ""));
    }

    private static void verify(Context context, File archive, JSONObject found) throws Exception {
        validateMetadata(context, found);
        if (!matches(archive, found)) throw new IOException("The saved APK did not pass verification. Retry the download.");
        PackageManager manager = context.getPackageManager();
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // Returns null when the archive cannot be parsed as a package.
        PackageInfo candidate = manager.getPackageArchiveInfo(archive.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (candidate == null) throw new IOException("Android could not read the downloaded APK.");
        UpdatePolicy.validate(context.getPackageName(), code(current), found.optString("package", ""), found.optLong("code", 0), candidate.packageName, code(candidate), signatures(current), signatures(candidate));
    }

    private static long code(PackageInfo packageInfo) {
        // From Android P the long code, which includes the major part, is used; older versions
        // only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    private static byte[][] signatures(PackageInfo packageInfo) {
        // Null is passed through; UpdatePolicy rejects a null signature list.
        if (packageInfo.signatures == null) return null;
        byte[][] result = new byte[packageInfo.signatures.length][];
        for (int i = 0; i < result.length; i++) result[i] = packageInfo.signatures[i].toByteArray();
        return result;
    }

    /**
     * Can be called from the worker thread: the error is stored at once, and the screen is drawn
     * later through ui. Its Retry goes to downloadSaved, which falls back to check when no
     * metadata is saved.
     */
    private void fail(String message, Exception error) {
        Log.e("AceRetroUpdate", message, error);
        UpdateState.error(this, message == null ? "The update could not complete. Please retry." : message);
        ui(() -> { busy = false; screen("Update app", UpdateState.prefs(this).getString("error", "Update failed."), "Retry", this::downloadSaved, false); });
    }

    /**
     * Work posted after finish, destroy or a cancel is dropped without running.
     */
    private void ui(Runnable run) { runOnUiThread(() -> { if (!gone() && !cancelled.get()) run.run(); }); }
    private boolean gone() { return isFinishing() || isDestroyed(); }
}
