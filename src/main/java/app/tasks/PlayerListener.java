package app.tasks;

import android.os.SystemClock;
import android.util.Log;

import g.F_2;
import g.I_2;
import g.J_2;
import g.K_2;
import g.L;
import g.M_2;
import g.S_2;
import g.T_2;
import g.Z_2;
import g.c0_2;

import java.util.List;

import stream.backwhen.ChannelFreeze;
import stream.backwhen.MainActivity;

/**
 * Listener shared by kinds. Kind 0 follows the tuned channel's player. Other kinds react only in
 * g() and x(), where they touch the swap state. Callbacks without a case do nothing.
 */
public final class PlayerListener implements L {
    public final int kind;
    public final MainActivity activity;

    public PlayerListener(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // g.L
    public final void A(int reason, M_2 from, M_2 to) {
        switch (this.kind) {
        }
    }

    private final void onCues(List list) {
        switch (this.kind) {
        }
    }

    private final void onCuesChangedDetail(List list) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void B(Z_2 tracks) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void C(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onDeviceInfo(i.c_2 info) {
        switch (this.kind) {
        }
    }

    private final void onDeviceInfoChangedDetail(i.c_2 info) {
        switch (this.kind) {
        }
    }

    private final void onDeviceVolumeChanged(J_2 info) {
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

    private final void onIsLoadingChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onIsPlayingChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onMediaItemChanged(g.A_2 item, int reason) {
        switch (this.kind) {
        }
    }

    private final void onMediaItemTransition(g.A_2 item, int reason) {
        switch (this.kind) {
        }
    }

    private final void onMetadataChanged(K_2 metadata) {
        switch (this.kind) {
        }
    }

    private final void onMetadataChangedDetail(K_2 metadata) {
        switch (this.kind) {
        }
    }

    private final void onMediaMetadataChanged(g.D_2 metadata) {
        switch (this.kind) {
        }
    }

    private final void onPlaylistMetadataChanged(g.D_2 metadata) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void a(int value) {
        switch (this.kind) {
        }
    }

    private final void onAudioSessionIdChanged(int value) {
        switch (this.kind) {
        }
    }

    private final void onShuffleModeChanged(boolean enabled) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void b(F_2 info) {
        switch (this.kind) {
        }
    }

    private final void onPlayerError(F_2 info) {
        switch (this.kind) {
        }
    }

    private final void onPlayerErrorChanged(F_2 info) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void c(int state) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                GuideView guideView = mainActivity.guideView;
                if (guideView == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                // State 2 shows the buffering indicator, and any other state clears it.
                guideView.setBuffering(state == 2);
                GuideView guideView2 = mainActivity.guideView;
                if (guideView2 == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                // postInvalidate, unlike invalidate, may be called off the UI thread.
                guideView2.postInvalidate();
                // State 4 is answered by tuning the same channel again.
                if (state == 4) {
                    GuideView guideView3 = mainActivity.guideView;
                    if (guideView3 != null) {
                        mainActivity.tuneChannel(guideView3.getTuned(), false);
                        return;
                    } else {
                        K0.a_2.g("cable");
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

    @Override // g.L
    public final void d(c0_2 info) {
        switch (this.kind) {
        }
    }

    private final void onDeviceVolumeChangedDetail(J_2 info) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void e(boolean enabled) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void g() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                GuideView guideView = mainActivity.guideView;
                String name = null;
                if (guideView == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                // First rendered frame: the loading state is cleared and the time since the last
                // tune is logged.
                guideView.setLoading(false);
                ChannelFreeze.rendered(mainActivity);
                GuideView guideView2 = mainActivity.guideView;
                if (guideView2 == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                guideView2.postInvalidate();
                // Measured on the uptime clock, which does not jump with wall-clock changes. For
                // example, lastTuneUptime 1000 and now 1850 logs 850 ms.
                long uptimeMillis = SystemClock.uptimeMillis() - mainActivity.lastTuneUptime;
                List list = mainActivity.channels;
                GuideView guideView3 = mainActivity.guideView;
                if (guideView3 == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                Channel channel = (Channel) E0.b_2.d0(guideView3.getTuned(), list);
                if (channel != null) {
                    // If no channel is found, the log shows null as the name.
                    name = channel.name;
                }
                Log.i("BWTV", "first frame " + uptimeMillis + " ms after tune: " + name);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                // For other kinds, a frame counts as rendered only while a swap player exists.
                if (mainActivity2.swapPlayer != null) {
                    ChannelFreeze.rendered(mainActivity2);
                }
                return;
        }
    }

    @Override // g.L
    public final void i(K_2 metadata) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void j(T_2 timeline, int reason) {
        switch (this.kind) {
            case 0:
                K0.a_2.e(timeline, "timeline");
                int i2 = MainActivity.DEFAULT_INDEX;
                MainActivity mainActivity = this.activity;
                // Slate detection runs only while the "swap" preference is on (default true) and
                // the tuned channel passes isPluto().
                if (mainActivity.prefs().getBoolean("swap", true)) {
                    List list = mainActivity.channels;
                    GuideView guideView = mainActivity.guideView;
                    if (guideView == null) {
                        K0.a_2.g("cable");
                        throw null;
                    }
                    Channel channel = (Channel) E0.b_2.d0(guideView.getTuned(), list);
                    if (channel == null || !channel.isPluto()) {
                        return;
                    }
                    n.D_2 player = mainActivity.player;
                    Object manifest = null;
                    // The manifest is read from the player's current window. An empty timeline, or
                    // a manifest that is not r.k_2, ends the scan.
                    if (player != null) {
                        T_2 current = player.j();
                        if (!current.p()) {
                            manifest = current.m(player.g(), (S_2) player.a, 0L).d;
                        }
                    }
                    r.k_2 hlsManifest = manifest instanceof r.k_2 ? (r.k_2) manifest : null;
                    if (hlsManifest != null) {
                        s.i_2 playlist = hlsManifest.a;
                        K0.a_2.d(playlist, "mediaPlaylist");
                        Iterable segments = playlist.r;
                        K0.a_2.d(segments, "segments");
                        int index = 0;
                        for (Object item : segments) {
                            int next = index + 1;
                            // index is an int. If it wraps negative, the loop stops with
                            // ArithmeticException instead of using a bad sequence.
                            if (index < 0) {
                                throw new ArithmeticException("Index overflow has happened.");
                            }
                            s.g_2 segment = (s.f_2) item;
                            // The segment sequence is the playlist's base k plus the position. For
                            // example, k = 120 and index 3 give 123.
                            long sequence = playlist.k + index;
                            // Only look at segments not seen before.
                            if (sequence > mainActivity.tuneTimeMark) {
                                // tuneTimeMark keeps the highest sequence handled, so repeated
                                // timeline callbacks skip segments already counted.
                                mainActivity.tuneTimeMark = sequence;
                                String url = segment.h;
                                K0.a_2.d(url, "url");
                                // The key is the path part after "/clip/" (6 characters skipped)
                                // up to the next slash. For example, ".../clip/abc/seg.ts" gives
                                // "abc".
                                int clipAt = P0.d_2.c0(url, "/clip/", false, 6);
                                String key;
                                if (clipAt == -1) {
                                    key = "";
                                } else {
                                    key = url.substring(clipAt + 6, url.length());
                                    K0.a_2.d(key, "substring(...)");
                                }
                                if (key.length() > 0) {
                                    int slashAt = P0.d_2.c0(key, "/", false, 6);
                                    if (slashAt != -1) {
                                        String substring = key.substring(0, slashAt);
                                        K0.a_2.d(substring, "substring(...)");
                                        key = substring;
                                    }
                                } else {
                                    // With no clip key, URLs containing "/sign/" are grouped as
                                    // "AD" and all others as "OTHER".
                                    key = P0.d_2.c0(url, "/sign/", false, 2) >= 0 ? "AD" : "OTHER";
                                }
                                // A run of segments is identified by key plus discontinuity. The
                                // same key in a new discontinuity counts as a new run.
                                long discontinuity = (long) playlist.j + segment.k;
                                long durationMs = segment.j / 1000;
                                if (!key.equals(mainActivity.pendingSwapKey) || discontinuity != mainActivity.swapStartMark) {
                                    // On a new run, the length collected for the previous run
                                    // becomes onePlay and counting restarts with this segment.
                                    long onePlay = mainActivity.startPosition;
                                    mainActivity.startPosition = durationMs;
                                    P0.b_2 pattern = mainActivity.settingsStore;
                                    pattern.getClass();
                                    boolean matches = pattern.h.matcher(key).find();
                                    // A slate clip repeating across a discontinuity triggers a swap.
                                    if (!key.equals(mainActivity.pendingSwapKey) || !matches || discontinuity <= mainActivity.swapStartMark) {
                                        // When the segment is not a repeat, an active swap ends
                                        // once a key outside the slate pattern appears.
                                        if (mainActivity.swapActive && !matches) {
                                            Log.i("BWSWAP", "playlist moved on to ".concat(P0.d_2.d0(key)));
                                            mainActivity.endSwap("real content");
                                        }
                                    } else {
                                        Log.i("BWSWAP", "slate: " + P0.d_2.d0(key) + " repeated on " + channel.name + ", one play = " + onePlay + " ms");
                                        // No new swap starts while one is running or before
                                        // swapEndTime on the uptime clock has passed. onePlay is
                                        // the measured length of one slate play.
                                        if (!mainActivity.swapActive && SystemClock.uptimeMillis() >= mainActivity.swapEndTime) {
                                            mainActivity.startSwap(channel, onePlay);
                                        }
                                    }
                                    // Recorded after every new run so the next run is compared
                                    // against it.
                                    mainActivity.pendingSwapKey = key;
                                    mainActivity.swapStartMark = discontinuity;
                                } else {
                                    // The same run continues and its length grows. For example,
                                    // three 2000 ms segments leave startPosition at 6000.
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

    private final void onTimelineDetail(T_2 timeline, int reason) {
        switch (this.kind) {
        }
    }

    private final void onPlayerErrorDetail(g.f_2 info) {
        switch (this.kind) {
        }
    }

    private final void onPlayerErrorDetailChanged(g.f_2 info) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void k(boolean enabled) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void l(g.f_2 info) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void n(List list) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void o(g.D_2 metadata) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void p(I_2 error) {
        switch (this.kind) {
        }
    }

    private final void onPlaybackErrorChanged(I_2 error) {
        switch (this.kind) {
        }
    }

    private final void onPlaybackErrorDetail(I_2 error) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void r(g.A_2 item, int reason) {
        switch (this.kind) {
        }
    }

    private final void onPositionDiscontinuityChanged(int reason, M_2 from, M_2 to) {
        switch (this.kind) {
        }
    }

    private final void onPositionDiscontinuityMoved(int reason, M_2 from, M_2 to) {
        switch (this.kind) {
        }
    }

    private final void onRepeatModeChanged(int value) {
        switch (this.kind) {
        }
    }

    private final void onPlaybackStateCode(int value) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void s(i.c_2 info) {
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

    private final void onSurfaceSizeChanged(int width, int height) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void t(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onTextCuesChanged(c0_2 info) {
        switch (this.kind) {
        }
    }

    private final void onVideoSizeChanged(c0_2 info) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void v(int value, boolean enabled) {
        switch (this.kind) {
        }
    }

    private final void onVideoSizeMoved(int width, int height) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void x(I_2 error) {
        MainActivity mainActivity = this.activity;
        K0.a_2.e(error, "error");
        switch (this.kind) {
            case 0:
                List list = mainActivity.channels;
                GuideView guideView = mainActivity.guideView;
                if (guideView == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                Channel channel = (Channel) E0.b_2.d0(guideView.getTuned(), list);
                // No reaction when no channel is tuned or for board channels.
                if (channel == null || channel.isBoard()) {
                    return;
                }
                boolean isPluto = channel.isPluto();
                String channelId = channel.id;
                if (isPluto) {
                    // isPluto() channels get one retry: the first error re-tunes and sets
                    // sameChannel. While sameChannel stays true, a further error shows no signal.
                    if (mainActivity.sameChannel) {
                        mainActivity.showNoSignal();
                        return;
                    } else {
                        mainActivity.sameChannel = true;
                        GuideView guideView2 = mainActivity.guideView;
                        if (guideView2 == null) {
                            K0.a_2.g("cable");
                            throw null;
                        }
                        mainActivity.tuneChannel(guideView2.getTuned(), false);
                        return;
                    }
                }
                GuideView guideView3 = mainActivity.guideView;
                if (guideView3 == null) {
                    K0.a_2.g("cable");
                    throw null;
                }
                ScheduleCycle scheduleCycle = (ScheduleCycle) guideView3.getSchedules().get(channelId);
                if (scheduleCycle == null) {
                    mainActivity.showNoSignal();
                    return;
                }
                // Schedule positions use Unix seconds, currentTimeMillis / 1000.
                ScheduleEntry scheduleEntry = (ScheduleEntry) scheduleCycle.positionAt(System.currentTimeMillis() / 1000).entry;
                // When the current entry is a slate, the next non-slate entry plays from 0 instead
                // of the slot.
                if (scheduleEntry.slate) {
                    mainActivity.playStream(((ScheduleEntry) scheduleCycle.advanceSkippingSlates(scheduleCycle.positionAt(System.currentTimeMillis() / 1000)).entry).id, 0L);
                    return;
                }
                String entryId = scheduleEntry.id;
                // An entry with a redirect gets one retry through playScheduledSlot before it is
                // marked unavailable. When redirectedIds.add reports no change, that retry was
                // already used.
                if (scheduleEntry.redirect == null || !mainActivity.redirectedIds.add(entryId)) {
                    mainActivity.unavailableIds.add(entryId);
                    mainActivity.playScheduledSlot(scheduleCycle);
                    return;
                } else {
                    mainActivity.playScheduledSlot(scheduleCycle);
                    return;
                }
            default:
                int i2 = MainActivity.DEFAULT_INDEX;
                // Any error on a non-zero kind ends the swap.
                mainActivity.endSwap("clip player error");
                return;
        }
    }

    private final void onTracksDetail(Z_2 tracks) {
        switch (this.kind) {
        }
    }

    private final void onTracksDetailChanged(Z_2 tracks) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void y(J_2 info) {
        switch (this.kind) {
        }
    }

    @Override // g.L
    public final void z(int width, int height) {
        switch (this.kind) {
        }
    }
}
