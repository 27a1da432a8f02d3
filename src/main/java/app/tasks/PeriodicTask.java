/*
 * Repeating main-thread jobs for the activity: kind 0 redraws the guide every 15 s, kind 1 counts
 * a minute of play for the tuned channel every 60 s, and any other kind makes a single
 * onLoaderReleased() call on its target. At the end of each run, the repeating kinds post
 * themselves back to mainHandler, so one initial post keeps them going until they are removed from
 * the handler.
 */
package app.tasks;

import java.util.HashMap;
import java.util.List;

import stream.backwhen.MainActivity;

public final class PeriodicTask implements Runnable {
    public final int kind;
    public final Object target;

    public PeriodicTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                GuideView guideView = mainActivity.guideView;
                if (guideView == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // A hidden guide is not redrawn, but the 15 s repost still happens.
                if (guideView.getMode() != Mode.HIDDEN) {
                    GuideView guideView2 = mainActivity.guideView;
                    if (guideView2 == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("cable");
                        throw null;
                    }
                    guideView2.invalidate();
                }
                mainActivity.mainHandler.postDelayed(this, 15000L);
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                List list = mainActivity2.channels;
                GuideView guideView3 = mainActivity2.guideView;
                if (guideView3 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // getOrNull returns null when the tuned index is outside channels, and then
                // nothing is counted.
                Channel channel = (Channel) kotlin.collections.CollectionsKt.getOrNull(list, guideView3.getTuned());
                if (channel != null && !channel.isBoard()) {
                    androidx.media3.exoplayer.ExoPlayer player = mainActivity2.player;
                    if (player != null) {
                        // A tick is counted for the tuned channel only while the player is
                        // playing.
                        if (player.isPlaying()) {
                            HashMap ticks = mainActivity2.pendingSchedules;
                            String channelId = channel.id;
                            Integer count = (Integer) ticks.get(channelId);
                            // A missing key starts at 0, so the first tick for a channel stores 1.
                            ticks.put(channelId, Integer.valueOf((count != null ? count.intValue() : 0) + 1));
                        }
                    }
                }
                // Every tick is counted, including ticks where nothing was recorded. With 60 s
                // spacing, snapshotSchedules() runs on ticks 5, 10, 15 and so on, about every five
                // minutes.
                mainActivity2.pendingCount++;
                if (mainActivity2.pendingCount % 5 == 0) {
                    mainActivity2.snapshotSchedules();
                }
                mainActivity2.mainHandler.postDelayed(this, 60000L);
                return;
            default:
                ((androidx.media3.exoplayer.upstream.Loader.ReleaseCallback) this.target).onLoaderReleased();
                return;
        }
    }
}
