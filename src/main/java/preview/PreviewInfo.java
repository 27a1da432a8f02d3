/*
 * The three display lines are final and set by the constructor; previewTitle and previewSynopsis
 * are plain fields that stay null, the Java default, until code assigns them.
 */
package preview;

/**
 * What the banner and the guide's info panel show for a channel: a headline, a time line and a
 * "NEXT:" line, plus the current programme's own title and synopsis when they are known.
 */
public final class PreviewInfo {
    public final String headline;
    public final String timeLine;
    public final String nextLine;
    public String previewTitle;
    public String previewSynopsis;

    public PreviewInfo(String headline, String timeLine, String nextLine) {
        this.headline = headline;
        this.timeLine = timeLine;
        this.nextLine = nextLine;
    }
}
