package app.tasks;

import java.util.Iterator;
import java.util.List;

/**
 * Looping schedule: items play back to back from startTime and repeat every totalDuration, in the
 * same unit as positionAt's time argument.
 */
public final class ScheduleCycle {
    public final D0.d_2 cycle;
    public final List items;
    public final long startTime;
    public final long totalDuration;

    public ScheduleCycle(long startTime, List items) {
        K0.a_2.e(items, "items");
        this.startTime = startTime;
        this.items = items;
        this.cycle = new D0.d_2(new A.f_2(2, this));
        Iterator it = items.iterator();
        long total = 0;
        while (it.hasNext()) {
            total += ((ScheduleEntry) it.next()).duration;
        }
        // totalDuration is 0 for an empty list or all-zero durations. positionAt then throws
        // ArithmeticException at the modulo.
        this.totalDuration = total;
    }

    /**
     * Returns the next entry, wrapping from the last back to index 0. Its start is the old start
     * plus the old duration. An empty items list throws ArithmeticException.
     */
    public final ScheduleSlot advance(ScheduleSlot scheduleSlot) {
        List list = this.items;
        int index = scheduleSlot.index + 1;
        int next = index % list.size();
        return new ScheduleSlot(next, (ScheduleEntry) list.get(next), ((ScheduleEntry) scheduleSlot.entry).duration + scheduleSlot.start);
    }

    /**
     * Stops after at most items.size() extra steps, so a list of only slates returns a slate
     * instead of looping forever.
     */
    public final ScheduleSlot advanceSkippingSlates(ScheduleSlot scheduleSlot) {
        ScheduleSlot advance = advance(scheduleSlot);
        int i = 0;
        while (((ScheduleEntry) advance.entry).slate && i < this.items.size()) {
            advance = advance(advance);
            i++;
        }
        return advance;
    }

    public final ScheduleSlot positionAt(long time) {
        long elapsed = time - this.startTime;
        // Floor modulo, so times before the start still land inside the cycle.
        long offset = elapsed % this.totalDuration;
        if (offset == 0) {
            offset = 0;
        } else if (((elapsed ^ this.totalDuration) >> 63 | 1L) <= 0L) {
            offset += this.totalDuration;
        }
        Iterator it = this.items.iterator();
        boolean hasNext = it.hasNext();
        List list = this.items;
        if (!hasNext) {
            return new ScheduleSlot(0, (ScheduleEntry) list.get(0), time);
        }
        int i = 0;
        long start = 0;
        while (true) {
            int i2 = i + 1;
            ScheduleEntry scheduleEntry = (ScheduleEntry) it.next();
            int duration = scheduleEntry.duration;
            if (offset < start + duration) {
                // The slot start is time minus how far offset lies into the entry. For example, an
                // entry spanning 20 to 50 with offset 30 gives time - 10.
                return new ScheduleSlot(i, scheduleEntry, time - (offset - start));
            }
            start += duration;
            if (!it.hasNext()) {
                return new ScheduleSlot(0, (ScheduleEntry) list.get(0), time);
            }
            i = i2;
        }
    }
}
