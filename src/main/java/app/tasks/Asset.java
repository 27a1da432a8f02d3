package app.tasks;

import java.io.File;

public final class Asset {
    public final String key;
    public final String title;
    public final double score;
    public final File file;

    public Asset(String key, String title, double score, File file) {
        this.key = key;
        this.title = title;
        this.score = score;
        this.file = file;
    }
}
