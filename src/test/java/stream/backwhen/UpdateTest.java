/*
 * Drives the updater as a person would: each test edits the panel stub's update entry, opens
 * UpdateActivity through AppUpdate.start and reads the screen. Before every test the stub's APK is
 * read from the path in the stub.update system property, and the device's signing set is
 * registered. The APK's SHA-256 hex names both the cached file and the content URI.
 * downloadToInstaller takes a check and a download as far as Android's installer intent, and the
 * install tests reuse it.
 */
package stream.backwhen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.StubServers;
import stubs.UpdateSigning;

/**
 * The app update jobs (issue 11) through UpdateActivity as AppUpdate opens it, against the panel
 * stub's update entry and package; UpdateSigning gives the signing sets that Robolectric can't read.
 */
public class UpdateTest extends StubbedApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] apk;
    private String sha256;

    @Before public void signatures() throws Exception {
        apk = Files.readAllBytes(Paths.get(System.getProperty("stub.update")));
        // BigInteger(1, …) reads the digest as a positive number and %064x pads it to 64 hex
        // digits, so a digest whose first byte is 0x00 still gives 64 characters, leading zeros
        // included.
        sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        UpdateSigning.sign(app, UpdateSigning.DEVICE);
    }

    private File saved() { return new File(app.getCacheDir(), "update/panel-" + sha256 + ".apk"); }

    /**
     * This is the live map the stubs read when they answer (BackendStub.updates fetches it on each
     * request), so a put here changes the next check, not one already made.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> panelUpdate() { return (Map<String, Object>) ((Map<String, Object>) StubServers.data("panel")).get("update"); }

    /** Opens the updater from the launcher's screen as "Update app" does, and lets its check start. */
    private static void openUpdater() throws Exception {
        if (Host.current() == null) launch();
        AppUpdate.start(Host.current());
        Host.idle();
        assertTrue(Host.current() instanceof UpdateActivity);
        // This lets 400 ms of device time pass, which Host.idle alone never does.
        Host.advance(400);
    }

    /** Downloads the panel's update and returns the intent that opened Android's installer. */
    private Intent downloadToInstaller() throws Exception {
        openUpdater();
        waitFor("Install version 1.93?");
        press("OK");
        Intent[] installer = new Intent[1];
        // Each round drains the started intents, keeping the first install intent and dropping any
        // others. Host.follow leaves intents for other packages in this queue. The one-element
        // array lets the lambda store its find.
        assertTrue("No installer was opened: " + Host.texts(), Host.waitFor(() -> {
            for (Intent started; installer[0] == null && (started = shadowOf(app).getNextStartedActivity()) != null; )
                if (Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction())) installer[0] = started;
            return installer[0] != null;
        }));
        assertTrue(Host.shows("Confirm Install, then select Open when it finishes."));
        return installer[0];
    }

    @Test public void noNewerUpdateIsSaidSo() throws Exception {
        // With code 192 nothing newer than the running 1.92 is offered. Once it is raised to 193,
        // the OK that checks again finds 1.93.
        panelUpdate().put("code", 192);
        openUpdater();
        waitFor("You are running 1.92. No newer update is published on your panel.");
        panelUpdate().put("code", 193);
        press("OK");
        waitFor("Install version 1.93?");
    }

    @Test public void retryAfterAFailedCheckChecksAgain() throws Exception {
        panelUpdate().put("package", "other.app");
        openUpdater();
        waitFor("Could not check for updates. Check your connection and panel settings.");
        panelUpdate().put("package", "stream.backwhen");
        press("OK");
        waitFor("Install version 1.93?");
    }

    @Test public void verifiedDownloadGoesToTheInstallerThroughTheFileProvider() throws Exception {
        Intent installer = downloadToInstaller();
        Uri uri = Uri.parse("content://stream.backwhen.updates/update/panel-" + sha256 + ".apk");
        assertEquals(uri, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, installer.getClipData().getItemAt(0).getUri());
        // Reading through the app's own resolver proves that the provider serves exactly the
        // downloaded bytes under that URI.
        try (InputStream served = app.getContentResolver().openInputStream(uri)) { assertArrayEquals(apk, served.readAllBytes()); }
        assertEquals("external_installer", UpdateState.stage(app));
    }

    @Test public void aWrongHashSizeOrSigningKeyEndsOnItsOwnMessageWithRetry() throws Exception {
        // The panel's entry with a wrong hash, then a wrong size; then a package signed by another key.
        Object[][] cases = {
            {"sha256", "0".repeat(64), "The download did not pass its checksum check. Please retry."},
            {"size", apk.length - 1, "Unexpected APK download size."},
            {"name", "1.93", "The APK signing key does not match this app."}};
        // One foreign signature covers all three cases. The hash and size cases still expect their
        // own messages, so those checks must report before the signing one.
        UpdateSigning.sign(app, new Signature[] {new Signature("0e0f")});
        for (Object[] refused : cases) {
            panelUpdate().put((String) refused[0], refused[1]);
            openUpdater();
            waitFor("Download update");
            press("OK");
            waitFor((String) refused[2]);
            assertTrue(Host.shows("Retry"));
            // Removing the key and pressing BACK restore the entry and leave the updater, so the
            // next case's openUpdater starts a new check; for the size case the APK is one byte
            // short, e.g. 999 of 1000.
            panelUpdate().remove(refused[0]);
            press("BACK");
        }
    }

    @Test public void afterThePackageIsReplacedTheNextLaunchClearsTheUpdateAndReopensTheApp() throws Exception {
        downloadToInstaller();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Host.idle();
        assertEquals("success", UpdateState.stage(app));
        // Android ends the replaced app's process; its task comes back with the updater on top.
        Host.closeAll();
        Host.launch(new Intent(app, UpdateActivity.class), -1);
        Host.advance(400);
        waitFor(ProviderActivity.class);
        assertEquals("", UpdateState.stage(app));
        // File.list() gives null for a missing directory, which would fail this assertion, so the
        // update folder must still exist and be empty.
        assertArrayEquals(new String[0], saved().getParentFile().list());
    }
}
