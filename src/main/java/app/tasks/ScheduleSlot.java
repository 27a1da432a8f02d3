/*
 * All fields are final, so placing an entry elsewhere in time needs a new slot rather than a
 * change to this one.
 */
package app.tasks;

/** An entry of a ScheduleCycle placed in time: its index and its start, in seconds. */
public final class ScheduleSlot {
    public final int index;
    public final ScheduleEntry entry;
    public final long start;

    public ScheduleSlot(int index, ScheduleEntry entry, long start) {
        this.index = index;
        this.entry = entry;
        this.start = start;
    }
}
