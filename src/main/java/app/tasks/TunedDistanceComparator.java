/*
 * Orders channel indices by how far each lies from the guide's tuned index, nearer first;
 * ScheduleRunnable uses it to order prefetching.
 */
package app.tasks;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;
import stream.backwhen.MainActivity;

public final class TunedDistanceComparator implements Comparator {
    public final MainActivity activity;

    public TunedDistanceComparator(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // Arguments must be Numbers, as IntRange elements are; anything else throws
        // ClassCastException.
        int firstIndex = ((Number) first).intValue();
        MainActivity mainActivity = this.activity;
        GuideView guideView = mainActivity.guideView;
        if (guideView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cable");
            throw null;
        }
        // The tuned index is read again for each comparison. For example, with tuned 4, indices 2
        // and 6 both have distance 2 and compare as equal.
        Integer firstDistance = Integer.valueOf(Math.abs(firstIndex - guideView.getTuned()));
        int secondIndex = ((Number) second).intValue();
        GuideView guideView2 = mainActivity.guideView;
        if (guideView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("cable");
            throw null;
        }
        Integer secondDistance = Integer.valueOf(Math.abs(secondIndex - guideView2.getTuned()));
        if (firstDistance == secondDistance) {
            return 0;
        }
        return firstDistance.compareTo(secondDistance);
    }
}
