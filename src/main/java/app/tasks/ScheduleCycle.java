/*
 * Models a schedule that repeats forever: entries play in list order from startTime, and the list
 * starts again every totalDuration. positionAt maps an absolute time to the slot that covers it.
 * advance and advanceSkippingSlates step forward from a slot, wrapping to the first entry, and
 * cycle holds a copy with ad entries merged into the entry before them.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ScheduleCycle {
    /**
     * Built by foldAds() on first access and reused after that.
     */
    public final Lazy<ScheduleCycle> cycle;
    public final List items;
    public final long startTime;
    /**
     * Sum of all entry durations, in the same unit as the times passed to positionAt. A zero
     * total, as with an empty list, makes positionAt throw ArithmeticException.
     */
    public final long totalDuration;

    public ScheduleCycle(long startTime, List items) {
        this.startTime = startTime;
        this.items = items;
        this.cycle = LazyKt.lazy(this::foldAds);
        Iterator it = items.iterator();
        long total = 0;
        while (it.hasNext()) {
            total += ((ScheduleEntry) it.next()).duration;
        }
        this.totalDuration = total;
    }

    /**
     * The cycle the guide grid draws: each ad entry is folded into the entry before it, which
     * grows by the ad's duration, so titles and times stay aligned with this cycle. An ad with no
     * entry before it stays as it is.
     */
    private ScheduleCycle foldAds() {
        ArrayList<ScheduleEntry> folded = new ArrayList<>();
        for (Object item : this.items) {
            ScheduleEntry entry = (ScheduleEntry) item;
            int last = folded.size() - 1;
            if (entry.ad && last >= 0) {
                ScheduleEntry before = folded.get(last);
                folded.set(last, new ScheduleEntry(before.title, before.url, before.duration + entry.duration, before.fallbackUrl, before.ad));
            } else {
                folded.add(entry);
            }
        }
        return new ScheduleCycle(this.startTime, folded);
    }

    public final ScheduleSlot advance(ScheduleSlot scheduleSlot) {
        List list = this.items;
        int index = scheduleSlot.index + 1;
        // Wraps past the last entry to index 0. The new slot starts where the old one ended; for
        // example, start 1000 and duration 60 give 1060.
        int next = index % list.size();
        return new ScheduleSlot(next, (ScheduleEntry) list.get(next), scheduleSlot.entry.duration + scheduleSlot.start);
    }

    public final ScheduleSlot advanceSkippingSlates(ScheduleSlot scheduleSlot) {
        ScheduleSlot advance = advance(scheduleSlot);
        int i = 0;
        // At most items.size() extra steps are taken, so a cycle made only of ads ends on an ad
        // instead of looping forever.
        while (advance.entry.ad && i < this.items.size()) {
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
        List list = this.items;
        if (!it.hasNext()) {
            return new ScheduleSlot(0, (ScheduleEntry) list.get(0), time);
        }
        int i = 0;
        long start = 0;
        while (true) {
            ScheduleEntry scheduleEntry = (ScheduleEntry) it.next();
            int duration = scheduleEntry.duration;
            // Example: startTime 1000, durations 60, 30 and 90, and time 1100 give offset 100.
            // That falls in entry 2, which starts at offset 90, so the slot starts at 1090. Time
            // 950 gives offset 130 and a slot starting at 910.
            if (offset < start + duration) {
                return new ScheduleSlot(i, scheduleEntry, time - (offset - start));
            }
            start += duration;
            if (!it.hasNext()) {
                return new ScheduleSlot(0, (ScheduleEntry) list.get(0), time);
            }
            i++;
        }
    }
}
