/*
 * Plays one title through libVLC behind the standard media controller and a subtitle-track
 * interface. The newline-separated sources are tried in turn, each first with hardware decoding
 * and then without. Every attempt bumps a generation counter, so events from a replaced attempt
 * are ignored. A saved start position waits in pendingSeek until the stream is playing and
 * seekable, and progress is saved only after that seek is done. close detaches listener and views
 * at once and hands native release to PlaybackCleanup through Release.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

final class VlcPlayback implements MediaController.MediaPlayerControl, VodControls.Subtitles {
    private final Activity activity;
    private final FrameLayout root;
    private final String title;
    private final String[] sources;
    private final LibVLC engine;
    private final MediaPlayer player;
    private final EpisodeProgress progress;
    private final SurfaceView surface;
    private final SurfaceView subtitleSurface;
    private final TextView status;
    /**
     * attempt counts the source and decoding pairs tried so far; generation identifies the
     * listener of the current attempt.
     */
    private int attempt;
    private int generation;
    /**
     * Start position in milliseconds still to be applied; zero means none is pending.
     */
    private int pendingSeek;
    private boolean ready;
    private boolean closed;
    /**
     * Whether playback was running when it was sent to the background.
     */
    private boolean resume;
    private boolean errorShown;
    /**
     * Returns null when libVLC cannot be created, for example when its native library fails to
     * link. Whatever was built is released, and the root is emptied, including any views a failed
     * constructor had added.
     */
    static VlcPlayback open(Activity activity, FrameLayout root, String title,
            String sources, EpisodeProgress progress) {
        LibVLC engine = null;
        MediaPlayer player = null;
        try {
            engine = new LibVLC(activity.getApplicationContext(), new ArrayList<>());
            player = new MediaPlayer(engine);
            return new VlcPlayback(activity, root, title, sources, engine, player,
                    progress);
        } catch (RuntimeException | LinkageError unavailable) {
            if (player != null) {
                player.getVLCVout().detachViews();
                player.release();
            }
            if (engine != null) engine.release();
            root.removeAllViews();
            return null;
        }
    }
    private VlcPlayback(Activity activity, FrameLayout root, String title, String sources,
            LibVLC engine, MediaPlayer player, EpisodeProgress progress) {
        this.activity = activity;
        this.root = root;
        this.title = title;
        // Split once here so each attempt can pick a source by attempt / 2.
        this.sources = sources.split("\n");
        this.engine = engine;
        this.player = player;
        this.progress = progress;
        // Saved position to seek to once the stream is playing.
        pendingSeek = progress == null ? 0 : progress.start();
        surface = new SurfaceView(activity);
        root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        subtitleSurface = new SurfaceView(activity);
        // The subtitle surface is drawn above the video and is translucent, so only subtitle
        // pixels cover the picture.
        subtitleSurface.setZOrderMediaOverlay(true);
        subtitleSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        root.addView(subtitleSurface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        status = new TextView(activity);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(Color.WHITE);
        status.setTextSize(18);
        status.setBackgroundColor(0xc0142555);
        int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        status.setPadding(pad, pad, pad, pad);
        root.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        final IVLCVout vout = player.getVLCVout();
        vout.setVideoView(surface);
        vout.setSubtitlesView(subtitleSurface);
        // libVLC reports new video dimensions and sample aspect ratio through this callback; fit
        // is posted to the root's thread because it changes layout params.
        vout.attachViews((view, left, top, right, bottom, sarNumber,
                          sarDenominator) -> root.post(() ->
                fit(right, bottom, sarNumber, sarDenominator)));
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                vout.setWindowSize(right - left, bottom - top));
        playAttempt();
    }
    /**
     * Letterboxes both surfaces to the video's display ratio inside the root. For 1920 by 1080
     * with square samples in a 1280 by 1024 root, the ratio is about 1.778, width is min(1280,
     * 1820) = 1280 and height is min(1024, 720) = 720, so both surfaces become 1280 by 720,
     * centred.
     */
    private void fit(int videoWidth, int videoHeight, int sarNumber, int sarDenominator) {
        // Skipped while closed or before the video or the root has a size, since the ratio would
        // then be zero or undefined.
        if (closed || videoWidth <= 0 || videoHeight <= 0
                || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        double ratio = (double) videoWidth / videoHeight;
        // A non-square sample ratio widens or narrows the frame; zero values mean unknown and are
        // ignored.
        if (sarNumber > 0 && sarDenominator > 0)
            ratio *= (double) sarNumber / sarDenominator;
        int width = Math.min(root.getWidth(), (int) Math.round(root.getHeight() * ratio));
        int height = Math.min(root.getHeight(), (int) Math.round(root.getWidth() / ratio));
        surface.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        subtitleSurface.setLayoutParams(
                new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }
    private void playAttempt() {
        // The listener captures this number, so a late event from a replaced attempt fails the
        // check below and is dropped.
        final int attemptGeneration = ++generation;
        status.setText(attempt == 0 ? "Opening stream…" : "Trying another playback mode…");
        status.setVisibility(View.VISIBLE);
        player.setEventListener(event -> {
            if (closed || attemptGeneration != generation) return;
            if (event.type == MediaPlayer.Event.Playing) {
                ready = true;
                status.setVisibility(View.GONE);
                applyResume();
            }
            if (event.type == MediaPlayer.Event.SeekableChanged) applyResume();
            // Saving waits for the resume seek, so an early position near zero never overwrites
            // the saved place.
            if (event.type == MediaPlayer.Event.TimeChanged && progress != null && ready) {
                applyResume();
                if (pendingSeek == 0)
                    progress.save(milliseconds(event.getTimeChanged()), getDuration(), false);
            }
            if (event.type == MediaPlayer.Event.EncounteredError) {
                // Retry runs later on the root's thread, outside this event callback.
                root.post(() -> retry(attemptGeneration));
            }
            if (event.type == MediaPlayer.Event.EndReached) {
                // Completion is recorded only if playback actually started.
                if (progress != null && ready) progress.complete();
                activity.finish();
            }
        });
        // With two sources, attempts 0 to 3 open source 0 with hardware decoding, source 0
        // without, source 1 with, and source 1 without.
        Media media = new Media(engine, Uri.parse(sources[attempt / 2]));
        try {
            // Each source is tried first with hardware decoding, then without.
            media.setHWDecoderEnabled((attempt % 2) == 0, false);
            // Buffers 1500 milliseconds of network data.
            media.addOption(":network-caching=1500");
            player.setMedia(media);
        } finally {
            // The local Media handle is released whether or not setMedia succeeds.
            media.release();
        }
        player.play();
    }
    private void applyResume() {
        if (!ready || pendingSeek <= 0 || !player.isSeekable()) return;
        int duration = getDuration();
        // A saved position at or past the end is dropped instead of seeked to; if setTime fails,
        // the position is kept for the next event.
        if (duration > 0 && pendingSeek >= duration) pendingSeek = 0;
        else if (player.setTime(pendingSeek) >= 0) pendingSeek = 0;
    }
    void saveProgress() {
        // Nothing is saved while the resume seek is pending, so the stored position is not
        // replaced by an earlier one.
        if (progress != null && ready && pendingSeek == 0)
            progress.save(getCurrentPosition(), getDuration(), true);
    }
    private void retry(int attemptGeneration) {
        // Ignores errors from a replaced attempt, and any error after the dialog has been shown.
        if (closed || attemptGeneration != generation || errorShown) return;
        saveProgress();
        // The current position becomes the start of the next attempt, so playback resumes where it
        // failed.
        if (progress != null && ready && pendingSeek == 0)
            pendingSeek = getCurrentPosition();
        ready = false;
        // Attempts run up to twice the source count. If stopping or restarting throws, the
        // remaining attempts are abandoned and the dialog is shown.
        if (++attempt < sources.length * 2) try {
            player.setEventListener(null);
            player.stop();
            playAttempt();
            return;
        } catch (RuntimeException ignored) {
        }
        errorShown = true;
        status.setVisibility(View.GONE);
        // Both the button and cancelling the dialog close the activity.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("The stream did not open. The provider link or media format may be unavailable.")
                .setPositiveButton("Back", (dialog, button) -> activity.finish())
                .setOnCancelListener(dialog -> activity.finish())
                .show();
    }
    /**
     * Returns the text before the first newline, or the whole string when there is none.
     */
    static String firstSource(String sources) {
        int separator = sources.indexOf('\n');
        return separator < 0 ? sources : sources.substring(0, separator);
    }
    SurfaceView surface() { return surface; }

    @Override public List<VodControls.Track> tracks() {
        List<VodControls.Track> tracks = new ArrayList<>();
        // Empty until playback has started, and again after close.
        if (closed || !ready) return tracks;
        MediaPlayer.TrackDescription[] descriptions = player.getSpuTracks();
        if (descriptions == null) return tracks;
        for (MediaPlayer.TrackDescription track : descriptions) {
            // Negative ids are skipped; unnamed tracks are numbered by their position in the
            // result, so the third kept track becomes Track 3.
            if (track.id < 0) continue;
            String name = track.name == null || track.name.isEmpty()
                    ? "Track " + (tracks.size() + 1) : track.name;
            tracks.add(new VodControls.Track(track.id, name));
        }
        return tracks;
    }
    /**
     * -1 means no track is known.
     */
    @Override public int selected() { return !ready || closed ? -1 : player.getSpuTrack(); }
    @Override public void select(int id) { if (ready && !closed) player.setSpuTrack(id); }
    /**
     * Saves progress, records whether playback was running and pauses only in that case;
     * foreground restarts only in that same case.
     */
    void background() { saveProgress(); resume = isPlaying(); if (resume) pause(); }
    void foreground() { if (resume) start(); resume = false; }
    /**
     * Repeat calls do nothing. The listener and views are detached on the calling thread, and
     * native release is left to PlaybackCleanup.
     */
    void close() {
        if (closed) return;
        closed = true;
        player.setEventListener(null);
        player.getVLCVout().detachViews();
        PlaybackCleanup.submit(new Release(this));
    }
    @Override public void start() { if (!closed) player.play(); }
    @Override public void pause() { if (!closed) player.pause(); }
    @Override public int getDuration() { return milliseconds(player.getLength()); }
    @Override public int getCurrentPosition() { return milliseconds(player.getTime()); }
    @Override public void seekTo(int position) {
        if (player.isSeekable()) player.setTime(Math.max(0, position));
    }
    @Override public boolean isPlaying() { return !closed && player.isPlaying(); }
    @Override public int getBufferPercentage() { return 0; }
    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return player.isSeekable(); }
    @Override public boolean canSeekForward() { return player.isSeekable(); }
    @Override public int getAudioSessionId() { return 0; }
    /**
     * Clamps libVLC's long milliseconds to the range 0 to Integer.MAX_VALUE, so a negative length
     * or time reads as 0.
     */
    private static int milliseconds(long milliseconds) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, milliseconds));
    }
    boolean addOnlineSubtitle(String url) {
        // The final true asks libVLC to select the subtitle once it is added; failures are
        // reported as false.
        try { return player.addSlave(Media.Slave.Type.Subtitle, url, true); }
        catch (RuntimeException unavailable) { return false; }
    }
    /**
     * Each step is guarded separately, so an exception from stop or release still lets the engine
     * be released.
     */
    void releaseNative() {
        try { player.stop(); } catch (RuntimeException ignored) {}
        try { player.release(); } catch (RuntimeException ignored) {}
        engine.release();
    }
    SurfaceView subtitleSurface() { return subtitleSurface; }

    /**
     * Wraps the playback so its native release can run later through PlaybackCleanup.
     */
    static final class Release implements Runnable {
        private final VlcPlayback playback;
        Release(VlcPlayback playback) { this.playback = playback; }
        @Override public void run() { playback.releaseNative(); }
    }
}
