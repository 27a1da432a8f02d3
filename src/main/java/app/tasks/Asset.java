/*
 * Immutable value holding an asset's key, category, numeric duration and backing file, all
 * assigned once in the constructor.
 */
package app.tasks;

import java.io.File;

public final class Asset {
    public final String key;
    public final String category;
    public final double duration;
    public final File file;

    public Asset(String key, String category, double duration, File file) {
        this.key = key;
        this.category = category;
        this.duration = duration;
        this.file = file;
    }
}
