/*
 * Applies data fetched for the guide on the main thread. The (Map, MainActivity) constructor sets
 * kind 0: it installs per-channel schedule cycles, clears those channels from the failed set,
 * redraws, and then queues schedule prefetches starting near the tuned channel. The (MainActivity,
 * Map) constructor sets kind 1, which merges the map into the guide's epg and redraws.
 */
package app.tasks;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import stream.backwhen.MainActivity;

public final class ScheduleRunnable implements Runnable {
    public final int kind;
    public final Map entries;
    public final MainActivity activity;

    public ScheduleRunnable(MainActivity mainActivity, Map map) {
        this.kind = 1;
        this.activity = mainActivity;
        this.entries = map;
    }

    @Override
    public final void run() {
        Map map = this.entries;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // A null map installs nothing, but the redraw and the prefetch pass below still
                // run.
                if (map != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        String channelId = (String) entry.getKey();
                        ScheduleCycle scheduleCycle = (ScheduleCycle) entry.getValue();
                        GuideView guideView = mainActivity.guideView;
                        if (guideView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("cable");
                            throw null;
                        }
                        guideView.getSchedules().put(channelId, scheduleCycle);
                        GuideView guideView2 = mainActivity.guideView;
                        if (guideView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("cable");
                            throw null;
                        }
                        // A channel that now has a schedule no longer counts as failed.
                        guideView2.getFailed().remove(channelId);
                    }
                }
                GuideView guideView3 = mainActivity.guideView;
                if (guideView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                guideView3.invalidate();
                GuideView guideView4 = mainActivity.guideView;
                if (guideView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                int tuned = guideView4.getTuned();
                // prefetchNear is called before the full pass, so whatever it submits comes before
                // the per-channel calls.
                mainActivity.prefetchNear(tuned);
                Collection collection = mainActivity.channels;
                // Channel indices, nearest to the tuned one first.
                for (Number number : (List<Number>) CollectionsKt.sortedWith(new IntRange(0, collection.size() - 1), new TunedDistanceComparator(mainActivity))) {
                    int index = number.intValue();
                    Channel channel = mainActivity.channels.get(index);
                    ExecutorService executorService = mainActivity.scheduleExecutor;
                    mainActivity.prefetchChannel(channel, executorService, 0);
                }
                return;
            default:
                GuideView guideView5 = mainActivity.guideView;
                if (guideView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // putAll replaces epg entries that have the same keys and keeps the others.
                guideView5.getEpg().putAll(map);
                GuideView guideView6 = mainActivity.guideView;
                if (guideView6 != null) {
                    guideView6.invalidate();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
        }
    }

    public ScheduleRunnable(Map map, MainActivity mainActivity) {
        this.kind = 0;
        this.entries = map;
        this.activity = mainActivity;
    }
}
