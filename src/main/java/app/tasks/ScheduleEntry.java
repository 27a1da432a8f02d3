/*
 * Holds one entry's values as final fields set by the constructor in field order; duration is a
 * whole number of seconds, so fractions cannot be carried.
 */
package app.tasks;

/** One item of a pod schedule (t, u, d, f, a); duration in seconds, fallbackUrl null when none. */
public final class ScheduleEntry {
    public final String title;
    public final String url;
    public final int duration;
    public final String fallbackUrl;
    public final boolean ad;

    public ScheduleEntry(String title, String url, int duration, String fallbackUrl, boolean ad) {
        this.title = title;
        this.url = url;
        this.duration = duration;
        this.fallbackUrl = fallbackUrl;
        this.ad = ad;
    }
}
