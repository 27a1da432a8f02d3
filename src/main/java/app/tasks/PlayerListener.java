/*
 * Turns media3 player callbacks into changes on MainActivity. With kind 0 it follows the main
 * player. State changes drive the buffering indicator and re-tune when the stream ends. The first
 * frame clears the loading state and logs tune latency. Each timeline change scans the HLS media
 * playlist for repeated slate clips to start or end a swap. Errors fall back through a re-tune,
 * the channel's schedule or the no-signal screen. Whenever a channel is needed, it is looked up as
 * the guideView's tuned index into channels, and an index outside the list gives null.
 */
package app.tasks;

import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import stream.backwhen.ChannelFreeze;
import stream.backwhen.MainActivity;

import text.PtvPattern;
import text.TextKt;

/**
 * Listener shared by kinds. Kind 0 follows the tuned channel's player. Other kinds react only in
 * onRenderedFirstFrame() and onPlayerError(), where they touch the swap state. Callbacks without a
 * case do nothing.
 */
public final class PlayerListener implements Player.Listener {
    /**
     * 0 selects the main-player behaviour; every other value takes the default branches.
     */
    public final int kind;
    /**
     * Holds all the state these callbacks read and write: guideView, channels, the players, and
     * the swap and retry marks.
     */
    public final MainActivity activity;

    public PlayerListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
        switch (this.kind) {
        }
    }

    public final void onCues(List list) {
        switch (this.kind) {
        }
    }

    private final void onCuesChangedDetail(List list) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTracksChanged(Tracks tracks) {
        switch (this.kind) {
        }
    }

    public final void C(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onDeviceInfo(CueGroup info) {
        switch (this.kind) {
        }
    }

    private final void onDeviceInfoChangedDetail(CueGroup info) {
        switch (this.kind) {
        }
    }

    private final void onDeviceVolumeChanged(PlaybackParameters info) {
        switch (this.kind) {
        }
    }

    private final void onDeviceVolumeFlagsChanged(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onEvents() {
        switch (this.kind) {
        }
    }

    public final void onIsLoadingChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    public final void onIsPlayingChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onMediaItemChanged(MediaItem item, int reason) {
        switch (this.kind) {
        }
    }

    public final void onMediaItemTransition(MediaItem item, int reason) {
        switch (this.kind) {
        }
    }

    private final void onMetadataChanged(Player.Commands metadata) {
        switch (this.kind) {
        }
    }

    private final void onMetadataChangedDetail(Player.Commands metadata) {
        switch (this.kind) {
        }
    }

    public final void onMediaMetadataChanged(MediaMetadata metadata) {
        switch (this.kind) {
        }
    }

    public final void onPlaylistMetadataChanged(MediaMetadata metadata) {
        switch (this.kind) {
        }
    }

    public final void a(int value) {
        switch (this.kind) {
        }
    }

    public final void onAudioSessionIdChanged(int value) {
        switch (this.kind) {
        }
    }

    private final void onShuffleModeChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onMetadata(Metadata info) {
        switch (this.kind) {
        }
    }

    private final void onPlayerError(Metadata info) {
        switch (this.kind) {
        }
    }

    private final void onPlayerErrorChanged(Metadata info) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int state) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                GuideView guideView = mainActivity.guideView;
                // guideView must be set before any kind 0 callback arrives; while it is null, each
                // branch throws UninitializedPropertyAccessException instead of returning.
                if (guideView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // Buffering shows the indicator, and any other state clears it.
                guideView.setBuffering(state == Player.STATE_BUFFERING);
                GuideView guideView2 = mainActivity.guideView;
                if (guideView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // postInvalidate() queues the redraw on the UI thread, so it works whichever
                // thread delivers this callback.
                guideView2.postInvalidate();
                // The end of the stream is answered by tuning the same channel again.
                if (state == Player.STATE_ENDED) {
                    GuideView guideView3 = mainActivity.guideView;
                    if (guideView3 != null) {
                        mainActivity.tuneChannel(guideView3.getTuned(), false);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("cable");
                        throw null;
                    }
                }
                return;
            default:
                return;
        }
    }

    private final void onSkipSilenceChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onPlaybackSuppressionChanged(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    public final void d(VideoSize info) {
        switch (this.kind) {
        }
    }

    private final void onDeviceVolumeChangedDetail(PlaybackParameters info) {
        switch (this.kind) {
        }
    }

    public final void e(boolean enabled) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onRenderedFirstFrame() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                GuideView guideView = mainActivity.guideView;
                String name = null;
                if (guideView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // On every first frame of the main player, loading is cleared and
                // ChannelFreeze.rendered is called, before the latency is measured.
                guideView.setLoading(false);
                ChannelFreeze.rendered(mainActivity);
                GuideView guideView2 = mainActivity.guideView;
                if (guideView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                guideView2.postInvalidate();
                // Both values come from uptimeMillis, so wall-clock changes do not affect the
                // difference. For example, a lastTuneUptime of 10000 and a first frame at 11250
                // log 1250 ms.
                long uptimeMillis = SystemClock.uptimeMillis() - mainActivity.lastTuneUptime;
                List list = mainActivity.channels;
                GuideView guideView3 = mainActivity.guideView;
                if (guideView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                Channel channel = (Channel) CollectionsKt.getOrNull(list, guideView3.getTuned());
                // An out-of-range tuned index leaves name null, which is logged as "null" rather
                // than skipping the log line.
                if (channel != null) {
                    name = channel.name;
                }
                Log.i("BWTV", "first frame " + uptimeMillis + " ms after tune: " + name);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                // Other kinds report a first frame only while swapPlayer is set; a frame that
                // arrives after it is cleared is ignored.
                if (mainActivity2.swapPlayer != null) {
                    ChannelFreeze.rendered(mainActivity2);
                }
                return;
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAvailableCommandsChanged(Player.Commands metadata) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onTimelineChanged(Timeline timeline, int reason) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                // getBoolean defaults to true, so the scan runs unless the "swap" preference was
                // stored as false.
                if (mainActivity.prefs().getBoolean("swap", true)) {
                    List list = mainActivity.channels;
                    GuideView guideView = mainActivity.guideView;
                    if (guideView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("cable");
                        throw null;
                    }
                    Channel channel = (Channel) CollectionsKt.getOrNull(list, guideView.getTuned());
                    // Swap detection applies only to channels whose isPluto() is true; a missing
                    // channel also returns here.
                    if (channel == null || !channel.isPluto()) {
                        return;
                    }
                    ExoPlayer player = mainActivity.player;
                    Object manifest = null;
                    // The manifest is read from the player's current window. An empty timeline, or
                    // a manifest that is not an HlsManifest, ends the scan.
                    if (player != null) {
                        Timeline current = player.getCurrentTimeline();
                        if (!current.isEmpty()) {
                            manifest = player.getCurrentManifest();
                        }
                    }
                    HlsManifest hlsManifest = manifest instanceof HlsManifest ? (HlsManifest) manifest : null;
                    if (hlsManifest != null) {
                        // Only the media playlist is scanned, and each callback walks every
                        // segment it currently lists.
                        HlsMediaPlaylist playlist = hlsManifest.mediaPlaylist;
                        Iterable segments = playlist.segments;
                        int index = 0;
                        for (Object item : segments) {
                            int next = index + 1;
                            // The check after each step makes more than Integer.MAX_VALUE segments
                            // throw ArithmeticException instead of wrapping to a negative
                            // sequence.
                            if (index < 0) {
                                throw new ArithmeticException("Index overflow has happened.");
                            }
                            HlsMediaPlaylist.SegmentBase segment = (HlsMediaPlaylist.Segment) item;
                            // The segment sequence is the playlist's base mediaSequence plus the position. For
                            // example, mediaSequence = 120 and index 3 give 123.
                            long sequence = playlist.mediaSequence + index;
                            // Only look at segments not seen before.
                            if (sequence > mainActivity.tuneTimeMark) {
                                // tuneTimeMark only grows, so a repeat of the same playlist is
                                // skipped. For example, a mark of 122 with mediaSequence 120 and
                                // five segments handles only 123 and 124, and leaves the mark at
                                // 124.
                                mainActivity.tuneTimeMark = sequence;
                                String url = segment.url;
                                // The key is the path part right after "/clip/" up to the next
                                // slash, so ".../clip/abc/seg.ts" gives "abc". With no "/clip/",
                                // or nothing after it, the key becomes "AD" when the URL contains
                                // "/sign/" and "OTHER" otherwise.
                                int clipAt = TextKt.indexOf(url, "/clip/", false, 6);
                                String key;
                                if (clipAt == -1) {
                                    key = "";
                                } else {
                                    key = url.substring(clipAt + 6, url.length());
                                }
                                if (key.length() > 0) {
                                    int slashAt = TextKt.indexOf(key, "/", false, 6);
                                    if (slashAt != -1) {
                                        key = key.substring(0, slashAt);
                                    }
                                } else {
                                    key = TextKt.indexOf(url, "/sign/", false, 2) >= 0 ? "AD" : "OTHER";
                                }
                                // Absolute discontinuity number of the segment; for example,
                                // discontinuitySequence 7 and relative 2 give 9. Together with the
                                // key, it marks one run of a clip.
                                long discontinuity = (long) playlist.discontinuitySequence + segment.relativeDiscontinuitySequence;
                                // Microseconds become milliseconds with truncation, so 6006000 us
                                // gives 6006 ms and anything under 1000 us gives 0.
                                long durationMs = segment.durationUs / 1000;
                                // The same key at the same discontinuity means the previous run
                                // goes on, and only its length grows. Anything else starts a new
                                // run: the finished run's length is saved as onePlay, and
                                // startPosition restarts at this segment's duration.
                                if (!key.equals(mainActivity.pendingSwapKey) || discontinuity != mainActivity.swapStartMark) {
                                    long onePlay = mainActivity.startPosition;
                                    mainActivity.startPosition = durationMs;
                                    PtvPattern pattern = mainActivity.slatePattern;
                                    // find() accepts a match anywhere in the key, not only a match
                                    // of the whole key.
                                    boolean matches = pattern.pattern.matcher(key).find();
                                    // A slate clip repeating across a discontinuity triggers a swap.
                                    if (!key.equals(mainActivity.pendingSwapKey) || !matches || discontinuity <= mainActivity.swapStartMark) {
                                        // This branch covers every case except a slate key
                                        // repeating at a higher discontinuity. It ends an active
                                        // swap only once a key that does not match slatePattern
                                        // appears.
                                        if (mainActivity.swapActive && !matches) {
                                            Log.i("BWSWAP", "playlist moved on to ".concat(TextKt.head(key)));
                                            mainActivity.endSwap("real content");
                                        }
                                    } else {
                                        Log.i("BWSWAP", "slate: " + TextKt.head(key) + " repeated on " + channel.name + ", one play = " + onePlay + " ms");
                                        // A swap starts only when none is active and uptime has
                                        // reached swapEndTime. onePlay, the length of the slate's
                                        // previous run, is passed to startSwap, so a 30000 ms
                                        // slate seen again gives startSwap(channel, 30000).
                                        if (!mainActivity.swapActive && SystemClock.uptimeMillis() >= mainActivity.swapEndTime) {
                                            mainActivity.startSwap(channel, onePlay);
                                        }
                                    }
                                    // Recorded after every new run, swap or not, so the next
                                    // segment is compared against this run.
                                    mainActivity.pendingSwapKey = key;
                                    mainActivity.swapStartMark = discontinuity;
                                } else {
                                    mainActivity.startPosition += durationMs;
                                }
                            }
                            index = next;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private final void onTimelineDetail(Timeline timeline, int reason) {
        switch (this.kind) {
        }
    }

    private final void onPlayerErrorDetail(AudioAttributes info) {
        switch (this.kind) {
        }
    }

    private final void onPlayerErrorDetailChanged(AudioAttributes info) {
        switch (this.kind) {
        }
    }

    public final void k(boolean enabled) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onAudioAttributesChanged(AudioAttributes info) {
        switch (this.kind) {
        }
    }

    public final void n(List list) {
        switch (this.kind) {
        }
    }

    public final void o(MediaMetadata metadata) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerErrorChanged(PlaybackException error) {
        switch (this.kind) {
        }
    }

    private final void onPlaybackErrorChanged(PlaybackException error) {
        switch (this.kind) {
        }
    }

    private final void onPlaybackErrorDetail(PlaybackException error) {
        switch (this.kind) {
        }
    }

    public final void r(MediaItem item, int reason) {
        switch (this.kind) {
        }
    }

    private final void onPositionDiscontinuityChanged(int reason, Player.PositionInfo from, Player.PositionInfo to) {
        switch (this.kind) {
        }
    }

    private final void onPositionDiscontinuityMoved(int reason, Player.PositionInfo from, Player.PositionInfo to) {
        switch (this.kind) {
        }
    }

    public final void onRepeatModeChanged(int value) {
        switch (this.kind) {
        }
    }

    private final void onPlaybackStateCode(int value) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onCues(CueGroup info) {
        switch (this.kind) {
        }
    }

    private final void onSeekBackIncrementChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onSeekForwardIncrementChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onSkipSilenceEnabledChanged(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onPlayWhenReadyDetail(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    public final void onSurfaceSizeChanged(int width, int height) {
        switch (this.kind) {
        }
    }

    public final void t(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onTextCuesChanged(VideoSize info) {
        switch (this.kind) {
        }
    }

    public final void onVideoSizeChanged(VideoSize info) {
        switch (this.kind) {
        }
    }

    public final void v(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onVideoSizeMoved(int width, int height) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException error) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                List list = mainActivity.channels;
                GuideView guideView = mainActivity.guideView;
                if (guideView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                Channel channel = (Channel) CollectionsKt.getOrNull(list, guideView.getTuned());
                // Errors on a missing or board channel are ignored.
                if (channel == null || channel.isBoard()) {
                    return;
                }
                boolean isPluto = channel.isPluto();
                String channelId = channel.id;
                // For isPluto() channels, the first error sets sameChannel and re-tunes once. A
                // further error while sameChannel is still true shows no signal, and nothing in
                // this listener clears the flag.
                if (isPluto) {
                    if (mainActivity.sameChannel) {
                        mainActivity.showNoSignal();
                        return;
                    } else {
                        mainActivity.sameChannel = true;
                        GuideView guideView2 = mainActivity.guideView;
                        if (guideView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("cable");
                            throw null;
                        }
                        mainActivity.tuneChannel(guideView2.getTuned(), false);
                        return;
                    }
                }
                GuideView guideView3 = mainActivity.guideView;
                if (guideView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cable");
                    throw null;
                }
                // Other channels recover through the guide's schedule for the channel id; when no
                // schedule is known, the no-signal screen is shown.
                ScheduleCycle scheduleCycle = guideView3.getSchedules().get(channelId);
                if (scheduleCycle == null) {
                    mainActivity.showNoSignal();
                    return;
                }
                // This is the entry covering now, with the wall clock given in whole seconds.
                ScheduleEntry scheduleEntry = scheduleCycle.positionAt(System.currentTimeMillis() / 1000).entry;
                // If that entry is an ad, the stream of the next non-ad entry is played from
                // position 0 instead. If every entry is an ad, the entry where the skipping
                // stopped is played.
                if (scheduleEntry.ad) {
                    mainActivity.playStream(scheduleCycle.advanceSkippingSlates(scheduleCycle.positionAt(System.currentTimeMillis() / 1000)).entry.url, 0L);
                    return;
                }
                String entryId = scheduleEntry.url;
                // Set.add returns false for an id already present, so an entry with a fallbackUrl
                // is replayed once through redirectedIds. When it fails again, or has no
                // fallbackUrl, its id goes into unavailableIds before the slot is replayed. With
                // no fallbackUrl the || short-circuits and redirectedIds is left unchanged.
                if (scheduleEntry.fallbackUrl == null || !mainActivity.redirectedIds.add(entryId)) {
                    mainActivity.unavailableIds.add(entryId);
                    mainActivity.playScheduledSlot(scheduleCycle);
                    return;
                } else {
                    mainActivity.playScheduledSlot(scheduleCycle);
                    return;
                }
            default:
                // Every other kind answers any error by ending the swap, whatever the error was.
                mainActivity.endSwap("clip player error");
                return;
        }
    }

    private final void onTracksDetail(Tracks tracks) {
        switch (this.kind) {
        }
    }

    private final void onTracksDetailChanged(Tracks tracks) {
        switch (this.kind) {
        }
    }

    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackParametersChanged(PlaybackParameters info) {
        switch (this.kind) {
        }
    }

    public final void z(int width, int height) {
        switch (this.kind) {
        }
    }
}
