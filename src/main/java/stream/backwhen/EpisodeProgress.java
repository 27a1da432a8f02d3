/*
 * Tracks playback progress per title in one private SharedPreferences file, using a title key plus
 * the suffixes ".position", ".duration" and ".watched". Before playback, chooseStart reads the
 * saved position and either starts at zero or shows a resume prompt. The key and the chosen start
 * travel to the player in Intent extras, where from rebuilds an instance that writes throttled
 * checkpoints and marks completion. Lists and previews subscribe through watch and redraw when the
 * stored values change or their window regains focus, and poster bars show the percentage that
 * percent computes.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import org.json.JSONObject;

final class EpisodeProgress {
    /**
     * Receives the start offset in the same units as the stored ".position" value, which
     * checkpoints take from VideoView.getCurrentPosition.
     */
    interface StartPlayback { void start(int position); }

    private static final String KEY = "backwhen.episode.key";
    private static final String START = "backwhen.episode.start";
    private static final int CHECKPOINT_INTERVAL = 5_000;
    private final SharedPreferences preferences;
    private final String key;
    private final int start;
    /**
     * Elapsed-realtime timestamp of the last written checkpoint; it stays zero until the first
     * write.
     */
    private long lastSave;
    /**
     * Set by complete; it blocks all later saves and ends the VideoCheckpoint loop.
     */
    private boolean finished;
    private EpisodeProgress(Context context, String key, int start) {
        preferences = preferences(context);
        this.key = key;
        this.start = start;
    }

    static void choose(Activity activity, String title, String url, String key) {
        chooseStart(activity, title, key, start ->
                ProviderPlayback.openEpisode(activity, title, url, key, start));
    }

    static void chooseMovie(Activity activity, RetroProviderSession provider, String label,
            String url, JSONObject movie) {
        String key = movieKey(provider, label, movie);
        ProviderSubtitles.rememberMovie(key, provider, movie);
        CategoryOptions.Favourite favourite = CategoryOptions.movie(activity, provider, label, movie);
        chooseStart(activity, label, key, start ->
                ProviderPlayback.openMovie(activity, label, url, favourite, key, start));
    }

    private static void chooseStart(Activity activity, String title, String key,
            StartPlayback start) {
        SharedPreferences preferences = preferences(activity);
        int position = preferences.getInt(key + ".position", 0);
        // A missing or non-positive saved position starts playback at zero without prompting.
        if (position <= 0) start.start(0);
        else ResumePrompt.show(activity, title, preferences, key, position, start);
    }

    /**
     * Choice 0 resumes at the saved position, and choice 1 clears it and starts at zero. Any other
     * choice starts at zero but keeps the saved position.
     */
    private static void onResumeChoice(SharedPreferences preferences, String key,
            StartPlayback start, int position, DialogInterface dialog, int choice) {
        if (choice == 1) preferences.edit().remove(key + ".position").apply();
        start.start(choice != 0 ? 0 : position);
    }

    static void addToIntent(Intent intent, String key, int start) {
        intent.putExtra(KEY, key); intent.putExtra(START, start);
    }

    static EpisodeProgress from(Activity activity) {
        Intent intent = activity.getIntent();
        String key = intent.getStringExtra(KEY);
        // Returns null when the intent carries no key, and attachVideoView and saveVideoView treat
        // null as "no tracking".
        return key == null ? null : new EpisodeProgress(activity, key, intent.getIntExtra(START, 0));
    }

    static void watchList(ListView list) {
        watch(list, () -> {
            // Only lists whose first item is an episode Row are redrawn, which refreshes the check
            // marks that rowTitle adds; other lists ignore the change.
            if (list.getCount() > 0 && list.getItemAtPosition(0) instanceof ProviderCategories.Row
                    && ((ProviderCategories.Row) list.getItemAtPosition(0)).episode)
                list.invalidateViews();
        }, true);
    }

    static void watchPreview(TitlePreview preview) {
        watch(preview, preview::refreshProgress, false);
    }

    private static void watch(View view, Runnable update, boolean completionOnly) {
        SharedPreferences preferences = preferences(view.getContext());
        SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, name) -> {
            // A null name arrives when the preferences are cleared. Completion-only watchers skip
            // ".position" and ".duration" writes, so checkpoints every five seconds do not redraw
            // whole lists.
            if (!completionOnly || name == null || name.endsWith(".watched")) update.run();
        };
        // Refreshes when the window regains focus, e.g. on returning from playback. Held by the
        // window only while the view is attached.
        ViewTreeObserver.OnWindowFocusChangeListener focus = focused -> {
            if (focused) update.run();
        };
        View.OnAttachStateChangeListener attached = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attachedView) {
                // Runs update right away so the view picks up any changes stored while it was
                // detached.
                preferences.registerOnSharedPreferenceChangeListener(listener); update.run();
                attachedView.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
            }
            @Override public void onViewDetachedFromWindow(View detachedView) {
                preferences.unregisterOnSharedPreferenceChangeListener(listener);
                detachedView.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
            }
        };
        view.addOnAttachStateChangeListener(attached);
        // A view that is already attached gets no attach callback for its current attachment, so
        // the listeners are registered here directly.
        if (view.isAttachedToWindow()) {
            preferences.registerOnSharedPreferenceChangeListener(listener);
            view.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        }
    }

    static ProgressBar addPoster(LinearLayout row, ImageView image,
            LinearLayout.LayoutParams imageParams) {
        Context context = row.getContext();
        FrameLayout poster = new FrameLayout(context);
        poster.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The maximum of 100 matches the 0–100 range that percent returns.
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(0xffffcd64));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xa5000000));
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        // Converts 5dp to pixels; for example, a density of 2.0 gives a 10px bar.
        int height = Math.round(5 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height,
                Gravity.BOTTOM);
        poster.addView(progress, bar);
        row.addView(poster, imageParams);
        return progress;
    }

    static void updatePoster(ProgressBar progress, ProviderCategories.Row row,
            RetroProviderSession provider) {
        String key = null;
        if (row != null && row.media != null) {
            // Episode rows carry their own key, and movies derive the key the same way chooseMovie
            // does. Series rows get no key, so their bar stays hidden.
            if (row.episode) key = row.episodeKey;
            else if (!row.series) key = movieKey(provider, row.title, row.media);
        }
        SharedPreferences preferences = preferences(progress.getContext());
        int value = 0;
        if (key != null) {
            int position = preferences.getInt(key + ".position", 0);
            int duration = preferences.getInt(key + ".duration", 0);
            if (duration <= 0) {
                // No stored duration yet: fall back to the runtime from the metadata.
                duration = metadataDuration(row.media);
            }
            boolean completed = preferences.getBoolean(key + ".watched", false);
            value = percent(position, duration, completed);
        }
        progress.setProgress(value);
        progress.setContentDescription(value + "% watched");
        // A value of zero hides the bar, so items that were never started show nothing.
        progress.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Example: position 30000 and duration 120000 give 3000000 / 120000 = 25. The long cast keeps
     * position * 100 from overflowing. Any positive position shows at least 1, and positions past
     * the duration cap at 100. A completed title with no position, which is what complete leaves
     * behind, shows 100.
     */
    static int percent(int position, int duration, boolean completed) {
        if (position <= 0) return completed ? 100 : 0;
        if (duration <= 0) return completed ? 100 : 0;
        return (int) Math.max(1, Math.min(100, (long) position * 100 / duration));
    }

    /**
     * Returns milliseconds, reading from a nested "info" object when present and otherwise from
     * the movie object itself. "duration_secs" takes precedence over the text form.
     */
    static int metadataDuration(JSONObject movie) {
        JSONObject info = movie.optJSONObject("info");
        if (info == null) info = movie;
        long seconds = info.optLong("duration_secs", 0);
        if (seconds <= 0) {
            // Parse colon-separated durations; malformed or oversized values give no runtime.
            String duration = info.optString("duration", "").trim();
            try {
                seconds = 0;
                // Example: "1:30:00" gives 1, then 1*60+30 = 90, then 90*60+0 = 5400 seconds. An
                // empty or non-numeric part makes parseInt throw, which yields 0.
                for (String part : duration.split(":")) {
                    long value = Integer.parseInt(part);
                    // 2147483 is Integer.MAX_VALUE / 1000; once seconds passes it, the millisecond
                    // result cannot fit in an int.
                    if (value < 0 || seconds > 2147483L) return 0;
                    seconds = seconds * 60L + value;
                }
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        // The upper bound guarantees that seconds * 1000 stays within int range.
        return seconds <= 0 || seconds > Integer.MAX_VALUE / 1_000L ? 0 : (int) seconds * 1_000;
    }

    private static String movieKey(RetroProviderSession provider, String title,
            JSONObject movie) {
        // Prefixing the provider's library scope keeps the same title in different libraries
        // tracked separately.
        return provider.libraryScope() + ":" + CategoryOptions.key(title, movie, null, false);
    }

    static CharSequence rowTitle(Context context, ProviderCategories.Row row) {
        if (row.episodeKey == null
                || !preferences(context).getBoolean(row.episodeKey + ".watched", false))
            return row.title;
        // The span colors only the check mark, in the same amber as the poster bars.
        SpannableString title = new SpannableString("✓  " + row.title);
        title.setSpan(new ForegroundColorSpan(0xffffcd64), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    static void attachVideoView(EpisodeProgress progress, VideoView view) {
        if (progress == null) return;
        // Completion marks the title watched; the first checkpoint runs after one interval.
        view.setOnCompletionListener(player -> progress.complete());
        view.postDelayed(new VideoCheckpoint(view, progress), CHECKPOINT_INTERVAL);
    }

    static void saveVideoView(EpisodeProgress progress, VideoView view) {
        // Forced, so the position is written whatever time has passed since the last checkpoint.
        if (progress != null) progress.save(view.getCurrentPosition(), view.getDuration(), true);
    }

    int start() { return start; }

    void save(int position, int duration, boolean force) {
        // Once finished, later saves cannot bring back a position. A zero position is never
        // stored, so starting from the beginning does not overwrite anything.
        if (finished || position <= 0) return;
        // Reaching the known duration counts as finishing the title.
        if (duration > 0 && position >= duration) { complete(); return; }
        long now = SystemClock.elapsedRealtime();
        // Unforced saves are throttled to one per CHECKPOINT_INTERVAL.
        if (!force && now - lastSave < CHECKPOINT_INTERVAL) return;
        lastSave = now;
        SharedPreferences.Editor editor = preferences.edit().putInt(key + ".position", position);
        // The duration is stored only when known; otherwise updatePoster falls back to the
        // metadata runtime.
        if (duration > 0) editor.putInt(key + ".duration", duration);
        editor.apply();
    }

    void complete() {
        finished = true;
        // Removing the position makes the next chooseStart begin at zero without a prompt, while
        // percent still reports 100 from the ".watched" flag.
        preferences.edit().putBoolean(key + ".watched", true)
                .remove(key + ".position").apply();
    }

    private static SharedPreferences preferences(Context context) {
        // All instances, watchers and static readers share this one file, so every write here
        // reaches the listeners registered by watch.
        return context.getSharedPreferences("backwhen_episode_progress", Context.MODE_PRIVATE);
    }

    static boolean completed(Context context, String key) {
        return key != null && preferences(context).getBoolean(key + ".watched", false);
    }

    private static final class VideoCheckpoint implements Runnable {
        private final VideoView view;
        private final EpisodeProgress progress;

        VideoCheckpoint(VideoView view, EpisodeProgress progress) {
            this.view = view;
            this.progress = progress;
        }

        @Override public void run() {
            // Returning without reposting ends the loop for good once the view detaches or the
            // title finishes.
            if (!view.isAttachedToWindow() || progress.finished) return;
            // Saves happen only during playback, but the loop keeps rescheduling while paused.
            if (view.isPlaying())
                progress.save(view.getCurrentPosition(), view.getDuration(), false);
            // Keep checkpointing while the view stays attached and unfinished.
            view.postDelayed(this, CHECKPOINT_INTERVAL);
        }
    }
}
