/*
 * Runs a TV-style player screen: a full-screen video surface under a guide overlay, an ExoPlayer
 * for live channels, and key handling that tunes, zaps and browses the guide. Tuning goes through
 * tuneChannel and previewTuneNow. previewTuneNow bumps tuneGeneration and then does one of three
 * things: it stops the player for board channels, hands the channel to a stream lookup task
 * carrying the new generation, or plays a cached schedule cycle through playScheduledSlot. Ad
 * slots in a schedule are filled from locally stored clips, picked with a seed built from the
 * channel id and the slot start. onStart builds the player and onStop releases it, while onCreate
 * loads the lineup and queues recurring work on the main handler and the executors. startSwap and
 * endSwap hand the surface to a second player of local clips and then give it back to the live
 * player.
 */
package stream.backwhen;

import app.clips.ClipStore;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;

import app.tasks.Asset;
import app.tasks.BackgroundTask;
import app.tasks.BackwhenApi;
import app.tasks.Channel;
import app.tasks.EntryComparator;
import app.tasks.EventReporter;
import app.tasks.GuideView;
import app.tasks.LinearRetryPolicy;
import app.tasks.MainActivityTask;
import app.tasks.Mode;
import app.tasks.PeriodicTask;
import app.tasks.PlayerListener;
import app.tasks.PrefsSupplier;
import app.tasks.ProgrammeCursor;
import app.tasks.ScheduleCycle;
import app.tasks.ScheduleEntry;
import app.tasks.ScheduleRetryTask;
import app.tasks.ScheduleSlot;
import app.tasks.StreamLookupTask;
import app.tasks.UpdateDownloader;
import app.tasks.UpdateInfo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.common.collect.ImmutableList;

public final class MainActivity extends Activity {
    /**
     * Every delayed task and cancellation in this class goes through this main-looper handler, so
     * onDestroy can drop all of them with one removeCallbacksAndMessages(null) call.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so tasks queued here run one at a time in submission order, such as the
     * chain of startup tasks queued in onCreate.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Three threads shared by prefetchNear's schedule prefetches and the stream lookups for
     * channels where isPluto() is true.
     */
    public final ExecutorService nearExecutor = Executors.newFixedThreadPool(3);
    public final ExecutorService scheduleExecutor = Executors.newFixedThreadPool(2);
    /**
     * Created on first use; prefs() casts its value to SharedPreferences.
     */
    public final Lazy prefsHolder = LazyKt.lazy(new PrefsSupplier(this, 0));
    public SurfaceView surfaceView;
    public GuideView guideView;
    public ExoPlayer player;
    /**
     * Starts empty, so previewTuneNow returns early until onCreate assigns the parsed lineup.
     */
    public List<Channel> channels = CollectionsKt.emptyList();
    /**
     * playScheduledSlot checks schedule entry urls against this set, skips matching entries, and
     * shows NO SIGNAL if it lands on one.
     */
    public final HashSet<String> unavailableIds = new HashSet<>();
    /**
     * A schedule entry url found here is replaced by the entry's fallbackUrl when one is set.
     */
    public final HashSet<String> redirectedIds = new HashSet<>();
    /**
     * Incremented on each previewTuneNow and in onStop, and passed to stream lookup tasks and to
     * the retry posted by playScheduledSlot.
     */
    public int tuneGeneration;
    public long startPosition;
    public boolean sameChannel;
    /**
     * Measured on the uptime clock, which ignores wall-clock changes.
     */
    public long lastTuneUptime;
    /**
     * Wall-clock time of the last startRefreshCycle; zero means no cycle has started, which
     * onStart treats as nothing to catch up on.
     */
    public long lastRefreshTime;
    public UpdateInfo updateInfo;
    public boolean updateDownloading;
    /**
     * Posted by showBanner and cancelled by openGuide, so at most one banner hide is pending at a
     * time.
     */
    public final BackgroundTask bannerHideTask = new BackgroundTask(this, 11);
    public final PeriodicTask lateStartTask = new PeriodicTask(0, this);
    public final BackgroundTask refreshTask = new BackgroundTask(this, 12);
    public String pendingSwapKey;
    /**
     * tuneTimeMark and swapStartMark use -1 for "not set", and previewTuneNow resets both on every
     * tune.
     */
    public long tuneTimeMark = -1L;
    public long swapStartMark = -1L;
    public final BackgroundTask swapTimeoutTask = new BackgroundTask(this, 13);
    public ExoPlayer swapPlayer;
    /**
     * Guards endSwap so it only tears down once per swap; startSwap sets it before building the
     * second player.
     */
    public boolean swapActive;
    /**
     * Uptime 20 s after the last swap ended, set by endSwap.
     */
    public long swapEndTime;
    /**
     * The latest pending commit for typed digits; each new digit cancels it and replaces it.
     */
    public BackgroundTask digitResetTask;
    public final Lazy installIdHolder = LazyKt.lazy(new PrefsSupplier(this, 1));
    /**
     * Collected here and handed off by snapshotSchedules, which copies the map and clears it.
     */
    public final HashMap<String, Integer> pendingSchedules = new HashMap<>();
    public final PeriodicTask syncTask = new PeriodicTask(1, this);
    public final text.PtvPattern slatePattern = new text.PtvPattern();
    public int pendingCount;

    /**
     * Reschedules the banner hide after delayMs, replacing any pending hide. It does nothing while
     * the guide is open, so the banner never overrides guide mode.
     */
    private final void showBanner(long delayMs) {
        if (guideView.getMode() == Mode.GUIDE) {
            return;
        }
        guideView.setMode(Mode.BANNER);
        guideView.invalidate();
        // Removing before posting leaves exactly one pending hide, so repeated calls push the hide
        // time back rather than stacking.
        mainHandler.removeCallbacks(bannerHideTask);
        mainHandler.postDelayed(bannerHideTask, delayMs);
    }

    /**
     * Shows the banner for 4 seconds, the default used on tune and for the info key.
     */
    public final void showBannerBriefly() {
        showBanner(4000L);
    }

    /**
     * Appends the digit to the on-screen entry, starting over once six digits are shown. Typing
     * 1234567 leaves just "7", because the seventh key clears the buffer before appending. Each
     * key restarts the commit timer: 1800 ms normally, or 600 ms once six digits are present.
     */
    public final void enterDigit(int digit) {
        if (guideView.getDigits().length() >= 6) {
            guideView.setDigits("");
        }
        guideView.setDigits(guideView.getDigits() + digit);
        guideView.invalidate();
        BackgroundTask hideLabelTask = digitResetTask;
        if (hideLabelTask != null) {
            mainHandler.removeCallbacks(hideLabelTask);
        }
        BackgroundTask backgroundTask = new BackgroundTask(this, 2);
        digitResetTask = backgroundTask;
        // a full six-digit entry is committed sooner
        mainHandler.postDelayed(backgroundTask, guideView.getDigits().length() >= 6 ? 600L : 1800L);
    }

    /**
     * Returns the lazily created preferences; the "last" key holds the id of the last tuned
     * channel.
     */
    public final SharedPreferences prefs() {
        return (SharedPreferences) prefsHolder.getValue();
    }

    /**
     * Records the wall time, replaces any pending refreshTask with one due in 45 minutes
     * (2,700,000 ms), and queues an immediate refresh on ioExecutor. onStart calls this again when
     * more than 20 minutes have passed since lastRefreshTime.
     */
    public final void startRefreshCycle() {
        lastRefreshTime = System.currentTimeMillis();
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 2700000L);
        ioExecutor.execute(new BackgroundTask(this, 1));
    }

    /**
     * Queues two tasks on ioExecutor right away and posts a third to run on the main thread after
     * 10 minutes (600,000 ms).
     */
    public final void startBackgroundTasks() {
        ioExecutor.execute(new BackgroundTask(this, 8));
        ioExecutor.execute(new BackgroundTask(this, 9));
        mainHandler.postDelayed(new BackgroundTask(this, 10), 600000L);
    }

    /**
     * floorMod keeps the result in [0, count) even for negative deltas. For example, sel 2 with
     * delta -6 and 20 visible rows gives 16. A visible count of zero would make floorMod throw
     * ArithmeticException.
     */
    public final void moveSelection(int delta) {
        // wrap the selection around the visible rows
        guideView.setSel(Math.floorMod(guideView.getSel() + delta, LiveCategoryGuide.visibleCount(guideView)));
        guideView.invalidate();
        prefetchNear(guideView.getSel());
    }

    /**
     * The raw tuned index plus delta may fall outside the list; it is passed on as is. sel is
     * copied from tuned only after the tune call, so it follows whatever index the tune settles
     * on.
     */
    public final void stepChannel(int delta) {
        tuneChannel(guideView.getTuned() + delta, true);
        guideView.setSel(guideView.getTuned());
        prefetchNear(guideView.getSel());
    }

    public final void tuneChannel(int currentIdx, boolean fromZap) {
        ChannelFreeze.tune(this, currentIdx, fromZap);
    }

    /**
     * A negative index means no channel carries that number, so nothing is tuned and the guide
     * stays as it is.
     */
    public final void chooseProviderChannel(int providerChannelNumber) {
        int idx = LiveCategoryGuide.channelIndex(this, providerChannelNumber);
        if (idx < 0) {
            return;
        }
        tuneChannel(idx, true);
        openGuide();
    }

    /**
     * Tunes immediately: it clears per-tune state, records the channel, and picks a playback path.
     * byViewer adds the flip effect and the banner.
     */
    public final void previewTuneNow(int index, boolean byViewer) {
        if (channels.isEmpty()) {
            return;
        }
        // The new generation is captured locally so the lookup tasks below carry the value for
        // this tune even if another tune follows quickly.
        int generation = tuneGeneration + 1;
        tuneGeneration = generation;
        // Any running swap is ended before the live player is pointed at a new channel.
        endSwap("tune");
        tuneTimeMark = -1L;
        pendingSwapKey = null;
        swapStartMark = -1L;
        startPosition = 0L;
        // Wraps out-of-range indices from channel stepping. With 40 channels, -1 becomes 39 and 40
        // becomes 0.
        int wrapped = Math.floorMod(index, channels.size());
        Channel channel = channels.get(wrapped);
        // sameChannel is cleared only when the index actually changes; retuning the same channel
        // leaves it as it was.
        if (wrapped != guideView.getTuned()) {
            sameChannel = false;
        }
        guideView.setTuned(wrapped);
        guideView.setMessage(null);
        // The loading indicator is skipped for board and weather channels.
        guideView.setLoading(!channel.isBoard() && !"weather".equals(channel.kind));
        lastTuneUptime = SystemClock.uptimeMillis();
        // Persisted so onCreate can restore this channel on the next launch.
        prefs().edit().putString("last", channel.id).apply();
        if (byViewer) {
            // flipAt is set 450 ms in the future on the uptime clock, the same clock guideView
            // uses when it reads the value.
            guideView.flipAt = SystemClock.uptimeMillis() + 450L;
            guideView.invalidate();
            showBannerBriefly();
        }
        // Board channels have no stream. Loading is cleared and the player is stopped instead.
        if (channel.isBoard()) {
            guideView.setLoading(false);
            ExoPlayer exoPlayer = player;
            if (exoPlayer != null) {
                exoPlayer.stop();
            }
            guideView.invalidate();
            return;
        }
        // Channels where isPluto() is true are resolved on nearExecutor with lookup mode 1, and
        // return here without touching schedules.
        if (channel.isPluto()) {
            nearExecutor.execute(new StreamLookupTask(this, channel, generation, 1));
            return;
        }
        // A schedule cycle already in the guide's map plays directly; only channels without one
        // fall through to a lookup on ioExecutor with mode 0.
        ScheduleCycle cycle = guideView.getSchedules().get(channel.id);
        if (cycle != null) {
            playScheduledSlot(cycle);
            return;
        }
        ioExecutor.execute(new StreamLookupTask(this, channel, generation, 0));
    }

    /**
     * Selects the row chosen by LiveCategoryGuide, cancels any pending banner hide so it cannot
     * fire after the guide opens, and prefetches around the selection.
     */
    public final void openGuide() {
        guideView.setSel(LiveCategoryGuide.selectionForGuide(guideView));
        mainHandler.removeCallbacks(bannerHideTask);
        setViewMode(Mode.GUIDE);
        prefetchNear(guideView.getSel());
    }

    /**
     * Does nothing while there is no player, which is the case between onStop and the next
     * onStart. Otherwise it replaces the playlist with the single url, starting at startMs in item
     * 0.
     */
    public final void playStream(String url, long startMs) {
        ExoPlayer exoPlayer = player;
        if (exoPlayer == null) {
            return;
        }
        ImmutableList<MediaItem> mediaItems = ImmutableList.of(MediaItem.fromUri(url));
        exoPlayer.setMediaItems(mediaItems, 0, startMs);
        exoPlayer.prepare();
    }

    /**
     * Works out which schedule entry is airing now and plays it at the right offset. Ad slots are
     * built from local clips when possible; otherwise it falls back to the stream url, skipping
     * unavailable entries and ads.
     */
    public final void playScheduledSlot(ScheduleCycle cycle) {
        long nowSeconds = System.currentTimeMillis() / 1000;
        ScheduleSlot slotPos = cycle.positionAt(nowSeconds);
        ScheduleEntry entry = slotPos.entry;
        boolean isAd = entry.ad;
        Log.i("BWPOD", "slot " + entry.title + " ad=" + isAd);
        // The ad path needs a tuned channel, at least one local clip, a non-empty queue and a live
        // player. Any path that fails one of these drops to the plain stream handling after it.
        if (isAd) {
            Channel channel = CollectionsKt.getOrNull(channels, guideView.getTuned());
            if (channel != null) {
                List<Asset> clips = ClipStore.loadClips(this);
                Log.i("BWPOD", "break on " + channel.name + ": " + clips.size() + " clips available");
                if (!clips.isEmpty()) {
                    long slotStart = slotPos.start;
                    // The string hash of channel id and slot start seeds Random, so the same slot
                    // on the same channel always yields the same picks and the same coin flip.
                    int seed = (channel.id + ":" + slotStart).hashCode();
                    // seeded per channel and slot so every viewer gets the same break
                    Random rnd = new Random(seed);
                    ArrayList<Asset> sponsored = ClipStore.withCategory(clips, "sponsored");
                    ArrayList<Asset> sponsors = ClipStore.withCategory(clips, "sponsor");
                    // There are three picks. The first comes from "sponsored" clips, or from
                    // "sponsor" clips when there are none; the second is a trivia clip. The third
                    // is a "sponsor" clip only when sponsored clips exist and the seeded coin
                    // comes up true; otherwise it is a "donate" clip.
                    Asset[] picks = {
                            ClipStore.pickRandom(rnd, !sponsored.isEmpty() ? sponsored : sponsors),
                            ClipStore.pickRandom(rnd, ClipStore.withCategory(clips, "trivia")),
                            !sponsored.isEmpty() && rnd.nextBoolean()
                                    ? ClipStore.pickRandom(rnd, sponsors)
                                    : ClipStore.pickRandom(rnd, ClipStore.withCategory(clips, "donate"))};
                    // Null picks are dropped, so the break holds zero to three clips.
                    ArrayList<Asset> breakClips = new ArrayList<>();
                    for (int i = 0; i < 3; i++) {
                        Asset asset = picks[i];
                        if (asset != null) {
                            breakClips.add(asset);
                        }
                    }
                    double slotSeconds = entry.duration;
                    double breakSeconds = 0.0d;
                    for (Asset asset : breakClips) {
                        breakSeconds += asset.duration;
                    }
                    // Seconds of the slot left after the break clips; this is negative when the
                    // clips overrun the slot, and then no stingers are added.
                    double remaining = slotSeconds - breakSeconds;
                    // fill the remaining time with stingers
                    ArrayList<Asset> stingers = new ArrayList<>();
                    // Each stinger, in EntryComparator order, is added repeatedly while it fits,
                    // allowing a 0.01 s tolerance. Filling stops once under 2 s remains or four
                    // stingers are queued. For example, with a 60 s slot and 45 s of break clips,
                    // a 5 s stinger is added three times, leaving 0 s.
                    for (Asset stinger : (List<Asset>) CollectionsKt.sortedWith(ClipStore.withCategory(clips, "stinger"), new EntryComparator(0))) {
                        for (; remaining >= stinger.duration - 0.01d && remaining >= 2.0d && stingers.size() < 4; remaining -= stinger.duration) {
                            stingers.add(stinger);
                        }
                    }
                    // Stingers play first, then the break clips.
                    ArrayList<Asset> queue = new ArrayList<>(stingers.size() + breakClips.size());
                    queue.addAll(stingers);
                    queue.addAll(breakClips);
                    if (!queue.isEmpty()) {
                        // Milliseconds since the slot began, clamped to zero in case the clock
                        // reads earlier than the slot start.
                        long over = System.currentTimeMillis() - slotStart * 1000;
                        if (over < 0) {
                            over = 0;
                        }
                        int clipIndex = 0;
                        long clipStart = 0;
                        // Finds the clip that contains the offset, with clipStart as its start.
                        // For example, clips of 10, 20 and 15 s with an offset of 25,000 ms give
                        // clipIndex = 1 and clipStart = 10,000, so playback starts 15 s into the
                        // second clip.
                        for (; clipIndex < queue.size(); clipIndex++) {
                            double duration = queue.get(clipIndex).duration;
                            if (over < (long) (duration * 1000) + clipStart) {
                                break;
                            }
                            clipStart += (long) (queue.get(clipIndex).duration * 1000);
                        }
                        int startGen = tuneGeneration;
                        // When the offset is past the end of the whole queue, no clip is playable
                        // yet. A retry carrying this cycle and the generation captured above is
                        // posted 500 ms later.
                        if (clipIndex >= queue.size()) {
                            mainHandler.postDelayed(new MainActivityTask(startGen, this, cycle, 1), 500L);
                            return;
                        }
                        ExoPlayer exoPlayer = player;
                        if (exoPlayer != null) {
                            ArrayList<MediaItem> mediaItems = new ArrayList<>(queue.size());
                            for (Asset asset : queue) {
                                mediaItems.add(MediaItem.fromUri(Uri.fromFile(asset.file)));
                            }
                            // Starts at the located clip, positioned at the offset minus the
                            // summed lengths of the clips before it.
                            exoPlayer.setMediaItems(mediaItems, clipIndex, over - clipStart);
                            exoPlayer.prepare();
                            guideView.invalidate();
                            return;
                        }
                    }
                }
            }
        }
        // Advances past entries whose url is unavailable or that are ads. It gives up after as
        // many steps as the cycle has items, so a cycle where every entry would be skipped cannot
        // loop forever.
        int skipped = 0;
        while (unavailableIds.contains(entry.url) || entry.ad) {
            if (skipped >= cycle.items.size()) {
                break;
            }
            slotPos = cycle.advance(slotPos);
            entry = slotPos.entry;
            skipped++;
        }
        String url = entry.url;
        if (unavailableIds.contains(url)) {
            showNoSignal();
            return;
        }
        // The offset into the slot in milliseconds, computed at whole-second resolution. For
        // example, a slot starting at 1,000,100 s with now at 1,000,125 s gives 25,000 ms. A
        // negative value is clamped to zero below.
        long offsetMs = ((System.currentTimeMillis() / 1000) - slotPos.start) * 1000;
        if (redirectedIds.contains(url)) {
            String fallback = entry.fallbackUrl;
            if (fallback != null) {
                url = fallback;
            }
        }
        playStream(url, offsetMs < 0 ? 0 : offsetMs);
        guideView.invalidate();
    }

    /**
     * Clears loading so the message replaces the spinner, then redraws.
     */
    public final void showNoSignal() {
        guideView.setLoading(false);
        guideView.setMessage("NO SIGNAL");
        guideView.invalidate();
    }

    /**
     * Prefetches a window from 3 rows before to 12 rows after the given index, 16 in all.
     * getOrNull skips indices past either end, so index 1 covers rows 0 to 13.
     */
    public final void prefetchNear(int i) {
        int last = i + 12;
        for (int index = i - 3; index <= last; index++) {
            Channel channel = CollectionsKt.getOrNull(channels, index);
            if (channel != null) {
                prefetchChannel(channel, nearExecutor, 0);
            }
        }
    }

    /**
     * Skips channels that need no schedule (isPluto or board), those already cached in the guide,
     * and executors that are shutting down. attempt is passed through to the retry task.
     */
    public final void prefetchChannel(Channel ch, ExecutorService exec, int attempt) {
        if ((ch.isPluto() || ch.isBoard() || guideView.getSchedules().containsKey(ch.id)) || exec.isShutdown()) {
            return;
        }
        // execute can still throw RejectedExecutionException if the executor shuts down between
        // the check above and this call.
        try {
            exec.execute(new ScheduleRetryTask(this, ch, attempt, exec));
        } catch (Throwable th) {
            // the executor may reject work while shutting down
        }
    }

    /**
     * Hands a copy to the reporter and clears the live map, so entries added afterwards go into
     * the next snapshot instead of changing this one.
     */
    public final void snapshotSchedules() {
        HashMap map = new HashMap<>(pendingSchedules);
        pendingSchedules.clear();
        EventReporter eventReporter = new EventReporter(this, map);
        ioExecutor.execute(eventReporter);
    }

    /**
     * The guide mode shrinks the video surface into the guide's preview rectangle; every other
     * mode restores full-screen layout.
     */
    public final void setViewMode(Mode mode) {
        guideView.setMode(mode);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (mode == Mode.GUIDE) {
            Rect rect = guideView.getPreviewRect();
            layoutParams.width = rect.width();
            layoutParams.height = rect.height();
            layoutParams.leftMargin = rect.left;
            layoutParams.topMargin = rect.top;
        }
        surfaceView.setLayoutParams(layoutParams);
        guideView.invalidate();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The surface is added before the guide view, so the guide draws on top of the video.
            FrameLayout frameLayout = new FrameLayout(this);
            surfaceView = new SurfaceView(this);
            guideView = new GuideView(this);
            frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            frameLayout.addView(guideView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(frameLayout);
            // A true result stops setup here, leaving no lineup or background tasks for this
            // launch.
            if (RetroProviderSession.requireLogin(this)) {
                return;
            }
            RetroProviderSession.openGuideOnFirstLayout(this, guideView);
            // The lineup comes from the session first, then from lineup.json in app files, then
            // from the bundled asset. A read or parse failure on the file falls through to the
            // asset.
            String lineupJson = RetroProviderSession.lineup();
            List<Channel> list = null;
            if (lineupJson != null) {
                list = BackwhenApi.parseChannels(lineupJson);
            } else {
                File file = new File(getFilesDir(), "lineup.json");
                try {
                    if (file.exists()) {
                        list = BackwhenApi.parseChannels(kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8));
                    }
                } catch (Throwable th) {
                    // fall back to the bundled lineup
                }
                if (list == null) {
                    // A failure opening or reading the asset propagates out of onCreate through
                    // sneakyThrow. closeFinally closes the reader whether or not the read
                    // succeeded.
                    InputStream input = getAssets().open("lineup.json");
                    InputStreamReader inputStreamReader = new InputStreamReader(input, kotlin.text.Charsets.UTF_8);
                    BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
                    String bundledJson;
                    try {
                        bundledJson = kotlin.io.TextStreamsKt.readText(reader);
                    } catch (Throwable th) {
                        kotlin.io.CloseableKt.closeFinally(reader, th);
                        throw th;
                    }
                    kotlin.io.CloseableKt.closeFinally(reader, null);
                    list = BackwhenApi.parseChannels(bundledJson);
                }
            }
            channels = list;
            guideView.setChannels(list);
            int tuned = -1;
            int position = 0;
            // Restores the channel whose id matches the saved "last" preference, defaulting to
            // index 0 when there is no saved id or none matches.
            for (Channel channel : channels) {
                if (channel.id.equals(prefs().getString("last", ""))) {
                    tuned = position;
                    break;
                }
                position++;
            }
            guideView.setTuned(tuned < 0 ? 0 : tuned);
            guideView.setSel(guideView.getTuned());
            // Each task queued here runs in order on the single io thread. The posted ones run on
            // the main thread after 1 hour (3,600,000 ms), 6 hours (21,600,000 ms), and 15 seconds
            // for lateStartTask.
            ioExecutor.execute(new BackgroundTask(this, 0));
            ioExecutor.execute(new BackgroundTask(this, 5));
            mainHandler.postDelayed(new BackgroundTask(this, 6), 3600000L);
            startRefreshCycle();
            startBackgroundTasks();
            ioExecutor.execute(new BackgroundTask(this, 3));
            mainHandler.postDelayed(new BackgroundTask(this, 4), 21600000L);
            ioExecutor.execute(new BackgroundTask(this, 7));
            mainHandler.postDelayed(lateStartTask, 15000L);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops every pending callback, including the banner, refresh, swap timeout and sync
        // tasks. shutdownNow then interrupts running work, and prefetchChannel checks isShutdown.
        mainHandler.removeCallbacksAndMessages(null);
        ioExecutor.shutdownNow();
        nearExecutor.shutdownNow();
        scheduleExecutor.shutdownNow();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The sidebar and the programme cursor get first claim on every key; a key either of them
        // consumes never reaches the branches below.
        if (GuideSidebar.isOpen(guideView) || ProgrammeCursor.key(guideView, keyCode)) {
            return true;
        }
        boolean inGuide = guideView.getMode() == Mode.GUIDE;
        // Top-row and numpad digits both feed enterDigit, converted to a 0–9 value by subtracting
        // the matching zero keycode.
        if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
            enterDigit(keyCode - KeyEvent.KEYCODE_0);
        } else {
            if (KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                enterDigit(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                stepChannel(1);
            } else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                stepChannel(-1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up and down move the guide selection while the guide is open. Outside the guide
                // they zap, with up going to the next channel.
                if (inGuide) {
                    moveSelection(-1);
                } else {
                    stepChannel(1);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (inGuide) {
                    moveSelection(1);
                } else {
                    stepChannel(-1);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Only the first press starts tracking. This lets onKeyLongPress fire; the actual
                // select happens in onKeyUp.
                if (keyEvent.getRepeatCount() == 0) {
                    keyEvent.startTracking();
                }
            } else {
                // Left and right jump six rows inside the guide. Outside it, left opens the guide
                // and right shows the banner for 10 seconds.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (inGuide) {
                        moveSelection(-6);
                    } else {
                        openGuide();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (inGuide) {
                        moveSelection(6);
                    } else {
                        showBanner(10000L);
                    }
                } else if (keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_TV_INPUT) {
                    if (inGuide) {
                        setViewMode(Mode.HIDDEN);
                    } else {
                        openGuide();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_INFO) {
                    showBannerBriefly();
                } else if (keyCode == KeyEvent.KEYCODE_PROG_RED) {
                    Channel channelValue = CollectionsKt.getOrNull(channels, guideView.getTuned());
                    if (channelValue != null) {
                        // The red key starts a 25 s swap, but only on a channel where isPluto() is
                        // true and only when no swap is already running.
                        if (channelValue.isPluto() && !this.swapActive) {
                            startSwap(channelValue, 25000L);
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    // media play/pause keys are consumed
                } else if (keyCode != KeyEvent.KEYCODE_BACK) {
                    // Keys not handled above go to the default handler; every handled key returns
                    // true below.
                    return super.onKeyDown(keyCode, keyEvent);
                } else {
                    if (inGuide) {
                        setViewMode(Mode.HIDDEN);
                    } else {
                        finish();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        // Only center and enter long presses are handled. In the guide, with an update known, the
        // download starts once and later long presses are just consumed.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return super.onKeyLongPress(keyCode, keyEvent);
        }
        if (guideView.getMode() == Mode.GUIDE) {
            final UpdateInfo updateInfo = this.updateInfo;
            if (updateInfo != null) {
                if (!this.updateDownloading) {
                    // Set before queuing so repeated long presses cannot queue a second download.
                    this.updateDownloading = true;
                    this.guideView.setUpdateNote("DOWNLOADING UPDATE...");
                    this.guideView.invalidate();
                    final UpdateDownloader updateDownloader = new UpdateDownloader(this, updateInfo, 0);
                    this.ioExecutor.execute(updateDownloader);
                }
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, keyEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Sees every key event before onKeyDown and onKeyUp, and can consume it.
        if (GuideSidebar.dispatch(this, guideView, keyEvent)) {
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (GuideSidebar.isOpen(guideView)) {
                return true;
            }
            // A long press consumed by onKeyLongPress marks the up event canceled, so it does not
            // also select or open the guide.
            if (!keyEvent.isCanceled()) {
                if (guideView.getMode() == Mode.GUIDE) {
                    LiveNavigation.select(this, guideView.getSel());
                } else {
                    openGuide();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public final void onStart() {
        super.onStart();
        ServiceAccess.onGuideStart(this);
        if (isFinishing()) {
            return;
        }
        // Restarts the refresh cycle when more than 20 minutes (1,200,000 ms) have passed since
        // the last one started.
        if (this.lastRefreshTime != 0 && System.currentTimeMillis() - this.lastRefreshTime > 600000 * 2) {
            startRefreshCycle();
        }
        // A fresh player is built on every start because onStop releases the previous one.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
        httpFactory.setAllowCrossProtocolRedirects(true);
        httpFactory.setConnectTimeoutMs(10000);
        httpFactory.setReadTimeoutMs(15000);
        httpFactory.setUserAgent("Mozilla/5.0 (Linux; Android 11; BackWhenTV) AppleWebKit/537.36");
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // Buffers between 20 s and 50 s, starts playback after 2.5 s, and resumes after a rebuffer
        // at 6 s.
        loadControlBuilder.setBufferDurationsMs(20000, 50000, 2500, 6000);
        // Caps the buffer target at 32 MiB (33,554,432 bytes).
        loadControlBuilder.setTargetBufferBytes(33554432);
        DefaultLoadControl loadControl = loadControlBuilder.build();
        LinearRetryPolicy retryPolicy = new LinearRetryPolicy(6);
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this);
        renderers.setEnableDecoderFallback(true);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderers);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractors);
        mediaSourceFactory.setLoadErrorHandlingPolicy(retryPolicy);
        builder.setMediaSourceFactory(mediaSourceFactory);
        builder.setLoadControl(loadControl);
        ExoPlayer player = builder.build();
        // The live player handles audio focus itself; the swap player does not.
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setVideoSurfaceView(surfaceView);
        player.setPlayWhenReady(true);
        player.addListener(new PlayerListener(this, 0));
        this.player = player;
        GuideSidebar.startLive(this, guideView.getTuned(), true);
        snapshotSchedules();
        // syncTask first runs a minute after start; onStop removes it.
        mainHandler.postDelayed(syncTask, 60000L);
        GuideSidebar.syncPlayback(this);
    }

    /**
     * Applies play or pause to both the live player and any swap player, skipping whichever is
     * absent.
     */
    public final void previewLivePlaying(boolean playing) {
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playing);
        }
        ExoPlayer swap = this.swapPlayer;
        if (swap != null) {
            swap.setPlayWhenReady(playing);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The swap ends while the live player still exists; the player is released afterwards.
        ChannelFreeze.stop(this);
        AnnouncementWatcher.stop(this);
        endSwap("stop");
        mainHandler.removeCallbacks(syncTask);
        snapshotSchedules();
        // Bumping the generation gives any tune or retry still in flight a generation that no
        // longer matches the current one.
        tuneGeneration++;
        ExoPlayer releasePlayer = player;
        if (releasePlayer != null) {
            releasePlayer.release();
        }
        // Nulled so playStream, startSwap and previewLivePlaying do nothing until onStart builds a
        // new player.
        player = null;
    }

    public final void startSwap(Channel ch, long placeholderMs) {
        ExoPlayer player = this.player;
        if (player == null) {
            return;
        }
        // The placeholder length is clamped to between 2 and 45 seconds; the red key's 25,000 ms
        // becomes 25.0 s.
        double placeholderSec = placeholderMs / 1000.0;
        if (placeholderSec < 2.0) {
            placeholderSec = 2.0;
        } else if (placeholderSec > 45.0) {
            placeholderSec = 45.0;
        }
        List<Asset> assets = ClipStore.loadClips(this);
        if (assets.isEmpty()) {
            Log.i("BWSWAP", "no clips on this device yet; skipping");
            return;
        }
        ArrayList<Asset> chosen = new ArrayList<>();
        // Builds the clip list in three rounds. Each round draws a fresh pool, scores every
        // combination, picks one near the best, and appends it to chosen.
        for (int round = 0; round < 3; round++) {
            ArrayList<Asset> adPool = new ArrayList<>();
            for (Asset asset : assets) {
                // sponsor clips only make it into the pool one time in ten
                if (asset.category.equals("sponsor") && !(Math.random() < 0.1)) {
                    continue;
                }
                adPool.add(asset);
            }
            // every ordered combination of one to three distinct clips
            ArrayList candidates = new ArrayList<>();
            for (Asset first : adPool) {
                // chosen is passed in so addCombination receives the picks of earlier rounds.
                ClipStore.addCombination(placeholderSec, candidates, chosen, Collections.singletonList(first));
                for (Asset second : adPool) {
                    if (second != first) {
                        ClipStore.addCombination(placeholderSec, candidates, chosen, Arrays.asList(first, second));
                        for (Asset third : adPool) {
                            if (third != first && third != second) {
                                ClipStore.addCombination(placeholderSec, candidates, chosen, Arrays.asList(first, second, third));
                            }
                        }
                    }
                }
            }
            // Each candidate is a pair of a numeric score and a clip combination; the lowest score
            // is taken as best.
            List picked;
            if (candidates.isEmpty()) {
                picked = CollectionsKt.emptyList();
            } else {
                Iterator iterator = candidates.iterator();
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                double best = ((Number) ((kotlin.Pair) iterator.next()).getFirst()).doubleValue();
                while (iterator.hasNext()) {
                    best = Math.min(best, ((Number) ((kotlin.Pair) iterator.next()).getFirst()).doubleValue());
                }
                // keep the combinations within 2.5 of the best score and pick one of them
                ArrayList closest = new ArrayList<>();
                for (Object candidate : candidates) {
                    if (((Number) ((kotlin.Pair) candidate).getFirst()).doubleValue() <= best + 2.5) {
                        closest.add(candidate);
                    }
                }
                if (closest.isEmpty()) {
                    throw new NoSuchElementException("Collection is empty.");
                }
                int size = closest.size();
                Iterable combination = (Iterable) ((kotlin.Pair) closest.get(kotlin.random.Random.Default.nextInt(size))).getSecond();
                picked = CollectionsKt.toMutableList(combination);
                // One near-best combination is chosen at random, and its clip order is shuffled
                // before it is appended.
                Collections.shuffle(picked);
            }
            chosen.addAll(picked);
        }
        try {
            // swapActive is set before the player work so the endSwap in the catch block restores
            // the live player if anything below throws.
            swapActive = true;
            guideView.setLoading(false);
            // The live player is paused and let go of the surface so the swap player can render on
            // it.
            player.setPlayWhenReady(false);
            player.clearVideoSurface();
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
            ExoPlayer playerB = builder.build();
            playerB.setVideoSurfaceView(surfaceView);
            playerB.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), false);
            ArrayList<MediaItem> mediaItems = new ArrayList<>(chosen.size());
            for (Asset asset : chosen) {
                mediaItems.add(MediaItem.fromUri(Uri.fromFile(asset.file)));
            }
            playerB.setMediaItems(mediaItems, true);
            playerB.addListener(new PlayerListener(this, 1));
            playerB.setPlayWhenReady(true);
            playerB.prepare();
            this.swapPlayer = playerB;
            mainHandler.removeCallbacks(swapTimeoutTask);
            // A pending swap timeout is replaced by one due in 90 seconds.
            mainHandler.postDelayed(swapTimeoutTask, 90000L);
            Log.i("BWSWAP", "swap started on " + ch.name + ": placeholder " + String.format("%.1f", placeholderSec) + " s, playing " + CollectionsKt.joinToString(chosen, ",", "", "", -1, "...", asset -> asset.key));
        } catch (Throwable th) {
            Log.i("BWSWAP", "swap failed: " + th);
            endSwap("exception");
        }
    }

    /**
     * Returns at once unless a swap is active, so it can be called freely from tune and stop.
     * Release errors are swallowed so the live player is always handed back the surface.
     */
    public final void endSwap(String reason) {
        if (!this.swapActive) {
            return;
        }
        this.swapActive = false;
        this.mainHandler.removeCallbacks(this.swapTimeoutTask);
        try {
            ExoPlayer exoPlayer = this.swapPlayer;
            if (exoPlayer != null) {
                exoPlayer.release();
            }
        } catch (Throwable unused) {
        }
        this.swapPlayer = null;
        // Marks 20 seconds past the end of this swap on the uptime clock.
        this.swapEndTime = SystemClock.uptimeMillis() + 20000;
        ExoPlayer live = this.player;
        if (live != null) {
            try {
                live.setVideoSurfaceView(this.surfaceView);
                // The live player returns to its default position before resuming instead of the
                // point where it paused.
                live.seekToDefaultPosition();
                live.setPlayWhenReady(true);
                live.prepare();
            } catch (Throwable unused) {
            }
        }
        Log.i("BWSWAP", "swap ended: ".concat(reason));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to SavedServices with its request and result codes.
        SavedServices.returning(this, requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        // Back goes to LiveNavigation once the guide view exists, and falls back to the default
        // behaviour before it does.
        if (guideView != null) {
            LiveNavigation.back(this);
        } else {
            super.onBackPressed();
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure removes the cast at runtime, so the original throwable, checked or
        // not, propagates unchanged; the declared return type lets callers write throw
        // sneakyThrow(th).
        throw (T) thrown;
    }
}
