/*
 * Builds and drives an on-screen playback panel for on-demand video, layered into the given root
 * frame. The panel has a seek bar with a time readout, above a row of rewind, play/pause, forward,
 * subtitle and aspect-ratio buttons. Two factories wire it to either a VlcPlayback or an Android
 * VideoView, and both are driven through MediaPlayerControl. show and extend push a hide deadline
 * forward, and updateTimeline reposts itself every 500 ms while visible, hiding the panel once the
 * deadline passes during playback. Keys arrive through handle, and provider subtitle files that
 * get downloaded are kept until dispose deletes them.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class VodControls {
    /**
     * Size of one rewind or forward step: 60,000 ms, one minute, passed negated for rewind.
     */
    private static final int JUMP_MS = 60_000;
    /**
     * How long the panel stays after the last interaction; extend sets the deadline this far
     * ahead.
     */
    private static final long SHOW_MS = 6_000L;

    /**
     * Source of embedded subtitle tracks; the Off option calls select(-1), and a selected() value
     * below zero counts as no track in populateSubtitles.
     */
    interface Subtitles {
        List<Track> tracks();

        int selected();

        void select(int id);
    }

    /**
     * Embedded subtitle track: id is passed back to select, name is the label shown.
     */
    static final class Track {
        final int id;
        final String name;

        Track(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Activity activity;
    private final FrameLayout root;
    private final MediaController.MediaPlayerControl player;
    private final Subtitles subtitles;
    /**
     * Set only by forAndroid and null for VLC, so every use of it is guarded.
     */
    private final AndroidSubtitles androidSubtitles;
    private final PlaybackAspect aspect;
    private final LinearLayout panel;
    private final SeekBar timeline;
    private final TextView time;
    private final Button rewind;
    private final Button play;
    private final Button forward;
    private final Button subtitlesButton;
    private final Button aspectButton;
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel the refresh already posted on
     * the panel.
     */
    private final Runnable update = this::updateTimeline;
    /**
     * elapsedRealtime deadline after which updateTimeline hides the panel if playback is running.
     */
    private long expires;
    /**
     * Key code of the D-pad key that revealed the panel, or 0 when none; its repeats and its
     * release are consumed.
     */
    private int openedWithKey = 0;
    /**
     * True while the seek bar is dragged by touch; the seek is deferred until release.
     */
    private boolean scrubbing;
    /**
     * Set while the subtitle or aspect dialog is open; handle then passes every key on and the
     * panel does not auto-hide.
     */
    private boolean pickingSubtitles;
    /**
     * URL of the provider track last added, or empty when Off or an embedded track was chosen;
     * drives the check marks.
     */
    private String selectedExternal = "";
    /**
     * Blocks a second download until the first callback arrives.
     */
    private boolean downloadingSubtitle;
    /**
     * Downloaded subtitle files handed to a player, deleted in dispose.
     */
    private final List<File> subtitleFiles = new ArrayList<>();

    /**
     * Position last passed to seekTo, in ms, reported while the player catches up.
     */
    private int requestedPosition;

    /**
     * elapsedRealtime of that seek, or 0 when no seek is pending.
     */
    private long requestedAt;

    /**
     * Exit dialog currently open, cleared on dismiss so only one is shown at a time.
     */
    private Dialog exitPrompt;

    private VodControls(
            Activity activity,
            FrameLayout root,
            MediaController.MediaPlayerControl player,
            Subtitles subtitles,
            AndroidSubtitles androidSubtitles,
            View video,
            CategoryOptions.Favourite favourite
    ) {
        this.activity = activity;
        this.root = root;
        this.player = player;
        this.subtitles = subtitles;
        this.androidSubtitles = androidSubtitles;
        // A subtitle surface is passed only for VLC so aspect changes can include it; the Android
        // path passes null.
        aspect = new PlaybackAspect(root, video,
                player instanceof VlcPlayback
                        ? ((VlcPlayback) player).subtitleSurface()
                        : null);

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setVisibility(View.GONE);
        GradientDrawable panelBackground =
                GuideSidebar.frame(0xF7101C47, 0xFF6389D9, dp(1));
        panelBackground.setCornerRadius(dp(13));
        panel.setBackground(panelBackground);
        panel.setPadding(dp(18), dp(8), dp(18), dp(12));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Panel is 80% of screen width capped at 760 dp; e.g. a 1920 px screen at density 2 gives
        // min(1520, 1536) = 1520 px.
        int width = Math.min(dp(760), Math.round(screenWidth * 0.80F));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        panelParams.bottomMargin = dp(58);
        root.addView(panel, panelParams);

        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(controls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        timeline = new SeekBar(activity);
        // Progress is in thousandths of the duration, so 1,000 is the full length.
        timeline.setMax(1_000);
        timeline.setThumbTintList(ColorStateList.valueOf(0xFFFFD21F));
        timeline.setProgressTintList(ColorStateList.valueOf(0xFFFFD21F));
        timeline.setProgressBackgroundTintList(
                ColorStateList.valueOf(0xFF5273AA));
        timeline.setBackground(focusPaint(false));
        timeline.setContentDescription("Playback position");
        controls.addView(timeline, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        time = new TextView(activity);
        time.setTextColor(0xFFFFFFFF);
        time.setPadding(dp(8), 0, 0, 0);
        controls.addView(time);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        panel.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
        rewind = button(row, "−1 min");
        rewind.setContentDescription("Back one minute");
        play = button(row, "Pause");
        forward = button(row, "+1 min");
        forward.setContentDescription("Forward one minute");
        subtitlesButton = button(row, "Subtitles");
        aspectButton = button(row, "Aspect ratio");
        play.setOnClickListener(v -> toggle());
        rewind.setOnClickListener(v -> jump(-JUMP_MS));
        forward.setOnClickListener(v -> jump(JUMP_MS));
        subtitlesButton.setOnClickListener(v -> showSubtitles());
        aspectButton.setOnClickListener(v -> showAspect());
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) return;
                // Progress maps back to ms using long math: 250 of 1,000 on a 7,200,000 ms video
                // gives 1,800,000. While dragging by touch only the readout changes; key-driven
                // changes seek at once.
                int position = (int) ((long) player.getDuration() * progress / bar.getMax());
                if (scrubbing) time.setText(readout(position, player.getDuration()));
                else seek(position);
                extend();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                scrubbing = true;
                extend();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                scrubbing = false;
                // Seeks once to the final thumb position on release.
                seek((int) ((long) player.getDuration() * bar.getProgress() / bar.getMax()));
                show();
            }
        });

        // Tapping the video or root reveals the panel on release; returning true consumes the
        // whole gesture.
        View.OnTouchListener revealControls = (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) show();
            return true;
        };
        video.setOnTouchListener(revealControls);
        root.setOnTouchListener(revealControls);
        // Root takes focus so key events still arrive while the panel is hidden.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
    }

    /**
     * The VLC playback serves as both the player control and the subtitle source.
     */
    static VodControls forVlc(
            Activity activity, FrameLayout root, VlcPlayback player,
            CategoryOptions.Favourite favourite) {
        return new VodControls(activity, root, player, player, null, player.surface(), favourite);
    }

    /**
     * One AndroidSubtitles object is both the Subtitles source and the holder downloaded files are
     * added to.
     */
    static VodControls forAndroid(
            Activity activity, FrameLayout root, VideoView view,
            CategoryOptions.Favourite favourite) {
        AndroidSubtitles subtitles = new AndroidSubtitles(root);
        return new VodControls(activity, root, view, subtitles, subtitles, view, favourite);
    }

    /**
     * Forwards the prepared MediaPlayer to the Android subtitle helper; does nothing for VLC.
     */
    void prepared(MediaPlayer player) {
        if (androidSubtitles != null) androidSubtitles.prepared(player);
    }

    /**
     * Returns true when the event is consumed; while a dialog is flagged open, every key falls
     * through to it.
     */
    boolean handle(KeyEvent event) {
        if (pickingSubtitles) return false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back acts only on an uncanceled release, but both down and up return true, so Back
            // is consumed here.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (panel.getVisibility() == View.VISIBLE) hide();
                else askToExit();
            }
            return true;
        }
        boolean visible = panel.getVisibility() == View.VISIBLE;
        int key = event.getKeyCode();
        // The key that revealed the panel is swallowed until it is released.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (key == openedWithKey) {
                openedWithKey = 0;
                return true;
            }
            return false;
        }
        // Past this point only key-down events are handled.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Repeats of the key that opened the panel are eaten, so holding it does not also move
        // focus.
        if (key == openedWithKey && event.getRepeatCount() > 0) return true;
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The first D-pad press only reveals the panel and is not passed on, so focus
                // stays put; once visible, false lets the press move focus while the timer
                // restarts.
                if (!visible) {
                    show();
                    openedWithKey = key;
                    return true;
                }
                extend();
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Confirm keys are swallowed while the panel is hidden; when it is visible they
                // fall through to click the focused view.
                if (!visible) return true;
                extend();
                return false;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                toggle();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.start();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.pause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                jump(-JUMP_MS);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                jump(JUMP_MS);
                return true;
            case KeyEvent.KEYCODE_CAPTIONS:
                showSubtitles();
                return true;
        }
        return false;
    }

    /**
     * Stops the refresh loop before hiding and returns focus to root so keys keep arriving.
     */
    void hide() {
        panel.removeCallbacks(update);
        panel.setVisibility(View.GONE);
        root.requestFocus();
    }

    private void toggle() {
        if (player.isPlaying()) player.pause();
        else player.start();
        // Refreshes through show only when visible, updating the label at once without revealing a
        // hidden panel.
        if (panel.getVisibility() == View.VISIBLE) show();
    }

    private void jump(int offset) {
        // Checked before computing the target, so a disallowed direction just reveals the panel.
        if (offset < 0 ? player.canSeekBackward() : player.canSeekForward()) {
            // Starts from displayPosition, so repeated presses during a pending seek build on the
            // requested spot instead of the player's stale position.
            seek(target(displayPosition(), offset, player.getDuration()));
        }
        show();
    }

    /**
     * Clamps current plus offset to [0, duration] with long math, using Integer.MAX_VALUE when
     * duration is 0 or less. E.g. 30,000 - 60,000 gives 0, and 7,150,000 + 60,000 with duration
     * 7,200,000 gives 7,200,000.
     */
    static int target(int currentPosition, int offset, int duration) {
        long upper = duration > 0 ? duration : Integer.MAX_VALUE;
        return (int) Math.max(0L, Math.min(upper, (long) currentPosition + offset));
    }

    private void seek(int milliseconds) {
        // Direction is judged against the player's current position; a seek the player forbids is
        // dropped without being recorded.
        if (milliseconds < player.getCurrentPosition()
                ? !player.canSeekBackward() : !player.canSeekForward()) return;
        player.seekTo(milliseconds);
        requestedPosition = milliseconds;
        requestedAt = SystemClock.elapsedRealtime();
    }

    // Shortly after a seek, report the requested position until the player catches up.
    private int displayPosition() {
        int current = player.getCurrentPosition();
        // The requested position is reported only while a seek is pending, the player is over 2 s
        // from it and under 2 s have passed; otherwise the pending state is cleared. E.g. one
        // second after seeking to 600,000 with the player at 540,000, 600,000 is shown.
        if (requestedAt == 0L || Math.abs((long) current - requestedPosition) <= 2_000L
                || SystemClock.elapsedRealtime() - requestedAt > 2_000L) {
            requestedAt = 0L;
            return current;
        }
        return requestedPosition;
    }

    private void askToExit() {
        // No second prompt is opened while one is showing or once the activity is finishing.
        if (activity.isFinishing() || exitPrompt != null && exitPrompt.isShowing()) return;
        Dialog dialog = new Dialog(activity);
        exitPrompt = dialog;
        LinearLayout content = PreviewOverlays.modernPanel(activity);
        content.addView(PreviewOverlays.heading(activity, "Exit playback?", 24, 0xFFFFFFFF));
        content.addView(PreviewOverlays.heading(activity,
                "Your progress will be saved.", 16, 0xFFC3D4F9));
        LinearLayout actions = new LinearLayout(activity);
        content.addView(actions);
        TextView keep = PreviewOverlays.button(actions, "Keep watching", 1, dialog::dismiss);
        PreviewOverlays.button(actions, "Exit", 1, () -> {
            dialog.dismiss();
            activity.finish();
        });
        // Restarts the timer on dismiss so a visible panel does not vanish right away.
        dialog.setOnDismissListener(ended -> {
            exitPrompt = null;
            if (!activity.isFinishing()) extend();
        });
        PreviewOverlays.showDialog(dialog, content, 480);
        keep.requestFocus();
    }

    private void showSubtitles() {
        // pickingSubtitles doubles as the guard that keeps only one picker open.
        if (pickingSubtitles || activity.isFinishing()) return;
        pickingSubtitles = true;
        Dialog dialog = new Dialog(activity);
        LinearLayout content = PreviewOverlays.modernPanel(activity);
        content.addView(PreviewOverlays.heading(activity, "Subtitles", 25, 0xFFFFFFFF));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout optionsView = new LinearLayout(activity);
        optionsView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(optionsView);
        LinearLayout actions = new LinearLayout(activity);
        content.addView(actions);
        TextView close = PreviewOverlays.button(actions, "Close", 1, dialog::dismiss);
        dialog.setOnDismissListener(d -> {
            pickingSubtitles = false;
            if (!activity.isFinishing()) show();
        });
        boolean hasProvider = ProviderSubtitles.available(activity);
        // First pass lists only embedded tracks, plus a checking note when a provider exists; the
        // later callback replaces the list.
        populateSubtitles(dialog, optionsView, Collections.emptyList(), hasProvider);
        PreviewOverlays.showDialog(dialog, content, 500);
        // Falls back to Close when the list holds no focusable option.
        if (!optionsView.requestFocus()) close.requestFocus();
        if (hasProvider) ProviderSubtitles.load(activity, providerTracks -> {
            // Results that arrive after the dialog closed are ignored.
            if (!dialog.isShowing()) return;
            // Rebuilding removes the focused view, so focus is put back in the list if it was
            // there.
            boolean focused = optionsView.hasFocus();
            populateSubtitles(dialog, optionsView, providerTracks, false);
            if (focused) optionsView.requestFocus();
        });
    }

    private void populateSubtitles(
            Dialog dialog, LinearLayout optionsView,
            List<ProviderSubtitles.Track> providerTracks, boolean loading) {
        // Rebuilds from scratch each call, so it can run again when provider tracks arrive.
        optionsView.removeAllViews();
        List<Track> embedded = subtitles.tracks();
        int selected = subtitles.selected();
        // Off is checked only when no embedded track is selected and no provider track is in use;
        // a provider choice also removes the mark from embedded tracks.
        option(optionsView, "Off", selected < 0 && selectedExternal.isEmpty(), () -> {
            selectedExternal = "";
            subtitles.select(-1);
            dialog.dismiss();
        });
        for (Track track : embedded) {
            option(optionsView, track.name,
                    track.id == selected && selectedExternal.isEmpty(), () -> {
                        selectedExternal = "";
                        subtitles.select(track.id);
                        dialog.dismiss();
                    });
        }
        for (ProviderSubtitles.Track track : providerTracks) {
            // Provider tracks match the current choice by URL; choosing one downloads it instead
            // of closing at once.
            option(optionsView, track.name + " · Provider",
                    track.url.equals(selectedExternal),
                    () -> chooseProviderTrack(dialog, optionsView, track));
        }
        // A note appears while loading, or when there are no tracks of either kind.
        if (loading || embedded.isEmpty() && providerTracks.isEmpty()) {
            TextView message = PreviewOverlays.heading(activity,
                    loading ? "Checking provider tracks…"
                            : "No subtitle tracks are available for this video.",
                    15, 0xFFC3D4F9);
            message.setPadding(0, dp(9), 0, 0);
            optionsView.addView(message);
        }
        // The parent is the ScrollView created in showSubtitles.
        View scroll = (View) optionsView.getParent();
        // Allows 44 dp per row plus 8, capped at 190 dp: four rows give 184 dp, while five would
        // need 228 and so scroll.
        scroll.getLayoutParams().height =
                Math.min(dp(190), dp(optionsView.getChildCount() * 44 + 8));
        scroll.requestLayout();
    }

    private void chooseProviderTrack(Dialog dialog, LinearLayout optionsView,
                                     ProviderSubtitles.Track track) {
        // One download at a time; later taps are ignored until the callback runs.
        if (downloadingSubtitle) return;
        downloadingSubtitle = true;
        TextView progress = PreviewOverlays.heading(activity,
                "Loading subtitle track…", 15, 0xFFC3D4F9);
        // Adds a status line and regrows the scroll area with the same formula as
        // populateSubtitles.
        optionsView.addView(progress);
        View scroll = (View) optionsView.getParent();
        scroll.getLayoutParams().height =
                Math.min(dp(190), dp(optionsView.getChildCount() * 44 + 8));
        scroll.requestLayout();
        ProviderSubtitles.download(activity, track, file -> {
            downloadingSubtitle = false;
            // If the dialog closed during the download the file goes unused, so it is removed.
            if (!dialog.isShowing()) {
                if (file != null) file.delete();
                return;
            }
            // VLC takes the file's path while the Android path takes the File. Without either, the
            // track counts as not added and the file is deleted.
            boolean added = file != null && (subtitles instanceof VlcPlayback
                    ? ((VlcPlayback) subtitles).addOnlineSubtitle(file.getPath())
                    : androidSubtitles != null && androidSubtitles.addOnlineSubtitle(file));
            // On success the file is kept for dispose and the dialog closes, so its dismiss
            // listener reshows the panel; on failure the status line says so and the dialog stays
            // open.
            if (added) {
                subtitleFiles.add(file);
                selectedExternal = track.url;
                dialog.dismiss();
            } else {
                if (file != null) file.delete();
                progress.setText("Couldn’t load that subtitle track.");
            }
        });
    }

    /**
     * Deletes every downloaded subtitle file handed to a player and empties the list.
     */
    void dispose() {
        for (File file : subtitleFiles) file.delete();
        subtitleFiles.clear();
    }

    private void showAspect() {
        Dialog dialog = new Dialog(activity);
        LinearLayout content = PreviewOverlays.modernPanel(activity);
        content.addView(PreviewOverlays.heading(activity, "Aspect ratio", 23, 0xFFFFFFFF));
        for (PlaybackAspect.Mode mode : PlaybackAspect.Mode.values()) {
            option(content, mode.label, aspect.mode() == mode, () -> {
                aspect.set(mode);
                dialog.dismiss();
            });
        }
        // Reuses the picking flag so keys go to the dialog and the panel does not auto-hide behind
        // it.
        pickingSubtitles = true;
        dialog.setOnDismissListener(d -> {
            pickingSubtitles = false;
            show();
            // Puts focus back on the aspect button after show, which would otherwise leave it on
            // Play.
            aspectButton.requestFocus();
        });
        PreviewOverlays.showDialog(dialog, content, 420);
    }

    /**
     * Each option sits in its own row, and a selected one is prefixed with a check mark.
     */
    private void option(
            LinearLayout parent, String label, boolean selected, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        parent.addView(row);
        PreviewOverlays.button(row, selected ? "✓  " + label : label, 1, action);
    }

    /**
     * Only moves the deadline; the next updateTimeline tick acts on it.
     */
    private void extend() {
        expires = SystemClock.elapsedRealtime() + SHOW_MS;
    }

    private void show() {
        if (activity.isFinishing()) return;
        panel.setVisibility(View.VISIBLE);
        extend();
        updateTimeline();
        // Focus moves to Play only if nothing in the panel holds it, so reshowing keeps the user's
        // place.
        if (!panel.hasFocus()) play.requestFocus();
    }

    /**
     * Removes any pending copy first, so calls from show and the posted tick never run two loops.
     */
    private void updateTimeline() {
        panel.removeCallbacks(update);
        if (activity.isFinishing() || panel.getVisibility() != View.VISIBLE) return;
        // Auto-hides only during playback with no dialog or drag in progress; while paused the
        // panel stays up.
        if (!pickingSubtitles && !scrubbing && player.isPlaying()
                && SystemClock.elapsedRealtime() >= expires) {
            hide();
            return;
        }
        int duration = player.getDuration();
        boolean canBack = player.canSeekBackward();
        boolean canForward = player.canSeekForward();
        rewind.setEnabled(canBack);
        forward.setEnabled(canForward);
        // The bar is usable only with a known duration and seeking possible in both directions.
        timeline.setEnabled(duration > 0 && canBack && canForward);
        play.setText(player.isPlaying() ? "Pause" : "Play");
        if (!scrubbing) {
            int position = displayPosition();
            // Position in thousandths: 1,800,000 of 7,200,000 ms gives 250.
            timeline.setProgress(duration > 0 ? (int) ((long) position * 1_000 / duration) : 0);
            time.setText(readout(position, duration));
        }
        // Refreshes twice a second while visible.
        panel.postDelayed(update, 500L);
    }

    private Button button(LinearLayout parent, String label) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setText(label);
        button.setTextSize(15);
        // Text is dim when disabled, dark on the yellow focused background, and white otherwise.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_focused},
                new int[0]}, new int[]{0xFF8998B6, 0xFF101C47, 0xFFFFFFFF}));
        // The tint is cleared so the custom background keeps its own colours.
        button.setBackgroundTintList(null);
        button.setBackground(focusPaint(true));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(47), 1);
        params.setMargins(dp(5), dp(5), dp(5), 0);
        parent.addView(button, params);
        return button;
    }

    /**
     * Flat gives a filled dark button that turns solid yellow on focus; otherwise, as for the seek
     * bar, it is transparent with a faint fill and yellow border on focus.
     */
    private StateListDrawable focusPaint(boolean flat) {
        StateListDrawable state =
                new StateListDrawable();
        GradientDrawable normal = GuideSidebar.frame(
                flat ? 0xFF233768 : 0x00000000, 0xFF6389D9, flat ? dp(1) : 0);
        GradientDrawable focused = GuideSidebar.frame(
                flat ? 0xFFFFD21F : 0x302C4D83, 0xFFFFEE8B, dp(2));
        normal.setCornerRadius(dp(8));
        focused.setCornerRadius(dp(8));
        // The focused state goes first because StateListDrawable uses the first matching entry,
        // and the empty set matches everything.
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[0], normal);
        return state;
    }

    /**
     * Converts dp to pixels with the root's display density, rounded.
     */
    private int dp(int units) {
        return Math.round(units * root.getResources().getDisplayMetrics().density);
    }

    private static String readout(int position, int duration) {
        return clock(position) + " / " + clock(duration);
    }

    /**
     * Negative values show as 0:00, and hours appear only from one hour up: 3,725,000 ms gives
     * 1:02:05, and 65,000 gives 1:05.
     */
    private static String clock(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1_000);
        if (seconds >= 3_600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                    seconds / 3_600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
