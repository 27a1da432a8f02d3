package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device's reading of APK signing certificates (not app code): Android reads
 * them natively, which Robolectric can't do on a JVM, and the installed app has none there. This
 * gives the installed app a signing set, and the panel stub's update package, once downloaded
 * where UpdateActivity keeps it (cache/update/panel-<sha256>.apk), the given set on top of what
 * Android's own parser reads from that package. Used by the start (StartHost) and the tests.
 */
public final class UpdateSigning {
    public static final Signature[] DEVICE = {new Signature("0a0b0c0d")};

    public static void sign(Context app, Signature[] update) throws IOException {
        // The installed app's signatures are always this fixed set, where the package manager
        // reports the certificates its APK was signed with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = DEVICE;
        byte[] apk = StubServers.updatePackage();
        if (apk == null) return;
        PackageInfo parsed = app.getPackageManager().getPackageArchiveInfo(System.getProperty("stub.update", "target/stub-update.apk"), 0);
        parsed.signatures = update;
        File saved = new File(app.getCacheDir(), "update/panel-" + StubServers.sha256(apk) + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), parsed);
    }
}
