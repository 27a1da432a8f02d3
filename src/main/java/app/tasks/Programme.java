/*
 * Holds one programme's span and texts as final fields; its length in seconds is end minus start,
 * for example 3600 for an hour.
 */
package app.tasks;

/** One EPG programme; start and end in epoch seconds. */
public final class Programme {
    public final long start;
    public final long end;
    public final String title;
    public final String synopsis;

    public Programme(long start, long end, String title, String synopsis) {
        this.start = start;
        this.end = end;
        this.title = title;
        this.synopsis = synopsis;
    }
}
