/*
 * Decides whether an APK may reach the installer by comparing the installed app, the panel
 * metadata and the archive itself. It throws IllegalArgumentException with a user-facing message
 * at the first broken rule.
 */
package stream.backwhen;

import java.util.Arrays;

/** Complete set of guarantees required before invoking Android's installer. */
final class UpdatePolicy {
    static void validate(String installedPackage, long installedCode,
            String expectedPackage, long expectedCode,
            String apkPackage, long apkCode,
            byte[][] installedSignatures, byte[][] apkSignatures) {
        if (!installedPackage.equals(expectedPackage)
                || !installedPackage.equals(apkPackage))
            throw new IllegalArgumentException("This APK is for a different app. Ask your provider for the correct update.");
        // Example: installed 41, metadata 42 and APK 42 passes; an APK with code 43 fails, and so
        // does metadata with code 41.
        if (expectedCode <= installedCode || apkCode != expectedCode)
            throw new IllegalArgumentException("This APK is not a newer matching version.");
        // Both lists must be present, non-empty and of equal length.
        if (installedSignatures == null || apkSignatures == null
                || installedSignatures.length == 0
                || installedSignatures.length != apkSignatures.length)
            throw new IllegalArgumentException("The APK signing key does not match this app.");
        // Every installed signature must equal at least one APK signature, compared byte for byte.
        for (byte[] installed : installedSignatures) {
            boolean present = false;
            for (byte[] candidate : apkSignatures) {
                if (Arrays.equals(installed, candidate)) present = true;
            }
            if (!present) throw new IllegalArgumentException("The APK signing key does not match this app.");
        }
    }
}
