/*
 * Holds both strings as given; nothing here checks the hash's length or letter case.
 */
package app.tasks;

/** An app update on offer: its version and the SHA-256 (hex) of its package. */
public final class UpdateInfo {
    public final String version;
    public final String sha256;

    public UpdateInfo(String version, String sha256) {
        this.version = version;
        this.sha256 = sha256;
    }
}
