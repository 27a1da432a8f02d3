/*
 * Builds a full-screen overlay over the guide view. It has a featured pane with artwork, category,
 * title, credits and synopsis, above a seven-column grid of poster cards, and keeps the pane in
 * step with the grid's selection. Callers call loading when a page starts and then show with its
 * rows. Selecting a card runs preview, which shows cached text at once and, after a short delay,
 * loads details and artwork on a single-thread executor, while card posters load on a three-thread
 * pool. Both paths post results to the main thread and drop them once the focused or bound row has
 * changed or close has shut the executors down.
 */
package stream.backwhen;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideCatalogue {
    final GridView grid;
    /**
     * When true, show moves focus into the grid after filling it.
     */
    boolean focusGrid;
    /**
     * Defaults to a no-op and is handed to CategoryOptions.bindRows on every show call.
     */
    Runnable refreshStars = () -> {};
    private final MainActivity activity;
    private final RetroProviderSession session;
    private final FrameLayout root;
    private final ImageView artwork;
    private final TextView artworkFallback;
    private final ProgressBar featuredProgress;
    private final TextView category;
    private final TextView title;
    private final TextView credits;
    private final TextView status;
    private final TextView synopsis;
    private final int height;
    /**
     * Card poster downloads, at most three at a time.
     */
    private final ExecutorService covers = Executors.newFixedThreadPool(3);
    /**
     * Detail loads run one at a time, and detailJob keeps the latest one so it can be cancelled.
     */
    private final ExecutorService details = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Capacity is in kilobytes because sizeOf returns bytes / 1024, so 16384 units is about 16 MB.
     * For example, a 500x750 ARGB_8888 bitmap is 1,500,000 bytes, which counts as 1464 units, and
     * any bitmap counts as at least 1.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16384) {
        @Override protected int sizeOf(String key, Bitmap image) {
            return Math.max(1, image.getByteCount() / 1024);
        }
    };
    /**
     * Holds at most 24 finished previews, keyed by row, so returning to a row renders without a
     * new request.
     */
    private final LruCache<ProviderCategories.Row, Details> descriptions =
            new LruCache<>(24);
    /**
     * One shared Runnable instance, so handler.removeCallbacks can withdraw the pending delayed
     * load.
     */
    private final Runnable loadDetails = this::loadPreview;
    /**
     * Starts as an empty list so the adapter and listeners never see null before the first show.
     */
    private List<ProviderCategories.Row> rows = Collections.emptyList();
    private final ViewTreeObserver.OnWindowFocusChangeListener progressFocus;
    private Future<?> detailJob;
    private ProviderCategories.Row focused;
    /**
     * Name last passed to loading; isSubpage compares it with rootPage, which callers set.
     */
    private String page = "";
    String rootPage = "";

    /**
     * Reads the guide view's size straight away, so that view must already be laid out. At height
     * 0, every px() value is 0 and the overlay collapses.
     */
    GuideCatalogue(MainActivity activity, RetroProviderSession session,
            int catalogueLeft) {
        this.activity = activity;
        this.session = session;
        int screenWidth = activity.guideView.getWidth();
        height = activity.guideView.getHeight();
        root = new FrameLayout(activity);
        ((FrameLayout) activity.guideView.getParent()).addView(root,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout image = new FrameLayout(activity);
        image.setBackground(GuideSidebar.frame(0xff081552, 0xfff5821f, px(5)));
        image.setPadding(px(6), px(6), px(6), px(6));
        // All positions use 1080-high design pixels passed through px; this box sits at (54, 54)
        // and is 652 by 372.
        root.addView(image, box(px(54), px(54), px(652), px(372)));
        artwork = new ImageView(activity);
        image.addView(artwork, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        artworkFallback = text(28, 0xffffd21f);
        artworkFallback.setGravity(Gravity.CENTER);
        artworkFallback.setPadding(px(30), 0, px(30), 0);
        image.addView(artworkFallback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        featuredProgress = PreviewOverlays.progress(activity);
        image.addView(featuredProgress,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, px(10), Gravity.BOTTOM));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackground(GuideSidebar.frame(0xff081552, 0xfff5821f, px(5)));
        info.setPadding(px(36), px(20), px(36), px(18));
        // Width screenWidth - 788 makes the panel start at 734 and end 54 design pixels before the
        // right edge, matching the left margin of the artwork.
        root.addView(info, box(px(734), px(54), screenWidth - px(788), px(372)));
        category = text(15, 0xfff5821f);
        category.setSingleLine(true);
        info.addView(category);
        title = text(24, 0xffffd21f);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, px(5), 0, px(10));
        info.addView(title);
        credits = text(13, 0xffffffff);
        credits.setMaxLines(2);
        credits.setEllipsize(TextUtils.TruncateAt.END);
        credits.setVisibility(View.GONE);
        info.addView(credits);
        synopsis = text(15, 0xffffffff);
        synopsis.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        synopsis.setIncludeFontPadding(false);
        // Auto-sizing needs API 26; older devices keep the fixed 15sp size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synopsis.setAutoSizeTextTypeUniformWithConfiguration(
                    12, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        // Zero height with weight 1 gives the synopsis all the vertical space left below the title
        // and credits.
        info.addView(synopsis, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        FrameLayout catalogue = new FrameLayout(activity);
        catalogue.setPadding(px(12), px(8), px(12), px(8));
        catalogue.setBackgroundColor(0xff081552);
        // The grid starts at the caller's left offset and stops 60 design pixels short of the
        // right edge.
        root.addView(catalogue, box(catalogueLeft, px(450),
                screenWidth - catalogueLeft - px(60), px(550)));
        grid = new GridView(activity);
        grid.setHorizontalSpacing(px(12));
        grid.setVerticalSpacing(px(10));
        grid.setNumColumns(7);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setSelector(android.R.color.transparent);
        grid.setFocusableInTouchMode(true);
        grid.setDrawSelectorOnTop(false);
        catalogue.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        status = text(16, 0xffffd21f);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        catalogue.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // When the window regains focus, progress bars on the featured pane and on every visible
        // card are read again. Only children that are Cards are touched.
        progressFocus = hasFocus -> {
            if (hasFocus && root.isAttachedToWindow()) {
                updateProgress();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    View child = grid.getChildAt(i);
                    if (child instanceof Card) {
                        ((Card) child).refreshProgress();
                    }
                }
            }
        };
        root.getViewTreeObserver().addOnWindowFocusChangeListener(progressFocus);
        // Position indexes the current rows list, which the Cards adapter also serves.
        grid.setOnItemClickListener((parent, current, position, rowId) ->
                rows.get(position).open.run());
        grid.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View current,
                    int position, long rowId) {
                // The bounds check keeps a stale or negative position from indexing rows after the
                // list has been replaced.
                if (position >= 0 && position < rows.size()) {
                    preview(rows.get(position));
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
    }

    /**
     * Resets to a placeholder state for the named page. Clearing focused is needed so that the
     * first row of the next show is not skipped by preview's same-row check.
     */
    void loading(String catalogue) {
        page = catalogue;
        category.setText(catalogue);
        grid.setAdapter(null);
        rows = Collections.emptyList();
        cancelPreview();
        focused = null;
        updateProgress();
        artwork.setImageDrawable(null);
        artworkFallback.setText(catalogue);
        artworkFallback.setVisibility(View.VISIBLE);
        title.setText(catalogue);
        synopsis.setText("");
        showCredits("");
        message("Loading…");
    }

    /**
     * Each call installs a fresh adapter. The first row is previewed directly, and a later
     * selection event for that same row returns early in preview.
     */
    void show(List<ProviderCategories.Row> catalogue) {
        rows = catalogue;
        grid.setAdapter(new Cards());
        CategoryOptions.bindRows(grid, new TextView(activity), rows, activity, session, this.refreshStars);
        message(catalogue.isEmpty() ? "No titles available." : "");
        if (!catalogue.isEmpty()) {
            grid.setSelection(0);
            preview(catalogue.get(0));
            if (focusGrid) {
                grid.requestFocus();
            }
        }
    }

    /**
     * Applies only on the root page. It keeps rows that PreviewFavourites still reports as saved
     * and redraws only when something was dropped, which also moves the selection back to the
     * first card.
     */
    void removeUnsaved() {
        if (isSubpage()) {
            return;
        }
        ArrayList<ProviderCategories.Row> rootRows = new ArrayList<>();
        for (ProviderCategories.Row row : rows) {
            if (PreviewFavourites.isSaved(activity, session, row)) {
                rootRows.add(row);
            }
        }
        if (rootRows.size() != rows.size()) {
            show(rootRows);
        }
    }

    boolean isSubpage() {
        return !rootPage.equals(page);
    }

    /**
     * An empty text hides the status line so the grid shows through; any other text covers the
     * grid area.
     */
    void message(String text) {
        status.setText(text);
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The preview is cancelled before the executors stop, so the delayed callback cannot submit to
     * a shut-down executor, which would throw RejectedExecutionException. shutdownNow interrupts
     * running tasks, and their posted results check isShutdown before touching views.
     */
    void close() {
        cancelPreview();
        details.shutdownNow();
        covers.shutdownNow();
        root.getViewTreeObserver().removeOnWindowFocusChangeListener(progressFocus);
        ((ViewGroup) root.getParent()).removeView(root);
    }

    /**
     * Returns early for the already-focused row, so repeated selection events do not restart a
     * load. Otherwise the title becomes the artwork placeholder until render supplies a bitmap.
     */
    private void preview(ProviderCategories.Row row) {
        if (focused == row) {
            return;
        }
        cancelPreview();
        focused = row;
        updateProgress();
        title.setText(row.title);
        artwork.setImageDrawable(null);
        artworkFallback.setText(row.title);
        artworkFallback.setVisibility(View.VISIBLE);
        // Rows without media JSON get only the title; no detail load is scheduled.
        if (row.media == null) {
            synopsis.setText("");
            showCredits("");
            return;
        }
        // Live rows show no credits; other rows get provisional credits from their own media,
        // which render may later replace with fuller ones.
        showCredits(row.liveId == null ? TitleCredits.from(row.media, null, null) : "");
        String cached = summary(row.media);
        synopsis.setText(cached.isEmpty() ? "Loading synopsis…" : cached);
        // The 150 ms delay lets fast scrolling cancel each pending load, through cancelPreview,
        // before any request or download starts.
        handler.postDelayed(loadDetails, 150);
    }

    private void updateProgress() {
        // Live rows and the no-focus case pass null, so no row's progress is shown.
        EpisodeProgress.updatePoster(featuredProgress,
                focused == null || focused.liveId != null ? null : focused, session);
    }

    private void cancelPreview() {
        handler.removeCallbacks(loadDetails);
        // cancel(true) interrupts the worker; the task checks the interrupt flag before
        // downloading images, and fetch checks it again.
        if (detailJob != null) {
            detailJob.cancel(true);
        }
    }

    /**
     * Reads focused when the delayed callback fires, so it always loads the most recently
     * previewed row. A cache hit renders on the main thread with no background work.
     */
    private void loadPreview() {
        ProviderCategories.Row row = focused;
        if (row == null || row.media == null) {
            return;
        }
        Details cached = descriptions.get(row);
        if (cached != null) {
            render(cached);
            return;
        }
        detailJob = details.submit(() -> {
            String text = summary(row.media);
            String image = backdrop(row.media);
            String poster = poster(row.media);
            JSONObject media = row.media;
            // Series rows are identified by series_id and other rows by stream_id, which is sent
            // as vod_id.
            String id = media.optString(row.series ? "series_id" : "stream_id");
            JSONObject info = null;
            JSONObject movie = null;
            // The extra info request is made only for non-live, non-episode rows with an all-digit
            // id: "1234" qualifies, while "" or "abc12" does not.
            if (row.liveId == null && !row.episode && id.matches("[0-9]+")) {
                try {
                    JSONObject response = new JSONObject(session.request(row.series
                            ? "get_series_info" : "get_vod_info", row.series ? "series_id" : "vod_id", id));
                    info = response.optJSONObject("info");
                    movie = response.optJSONObject("movie_data");
                    // Values already found in the row's own media win. A missing backdrop is tried
                    // from info first and then from movie_data.
                    if (text.isEmpty()) {
                        text = summary(info);
                    }
                    if (image.isEmpty()) {
                        image = backdrop(info);
                    }
                    if (image.isEmpty()) {
                        image = backdrop(movie);
                    }
                    if (poster.isEmpty()) {
                        poster = poster(info);
                    }
                } catch (Exception ignored) {
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // landscape is true only when a backdrop downloaded; a poster fallback is drawn with
            // FIT_CENTER instead of CENTER_CROP.
            Bitmap art = fetch(image);
            boolean landscape = art != null;
            if (art == null) art = fetch(poster);
            String creditLine = row.liveId == null
                    ? TitleCredits.from(row.media, info, movie) : "";
            Details loaded = new Details(text, art, landscape, creditLine);
            handler.post(() -> {
                // Results are cached and shown only if this row is still focused and the overlay
                // is attached and not closed, so abandoned loads leave no cache entry.
                if (focused == row && root.isAttachedToWindow() && !details.isShutdown()) {
                    descriptions.put(row, loaded);
                    render(loaded);
                }
            });
        });
    }

    /**
     * Everything from the first "Cast: " to the end is tinted yellow. For "Drama Cast: A, B", the
     * span starts at index 6. An empty string hides the view.
     */
    private void showCredits(String text) {
        SpannableString tinted = new SpannableString(text);
        int castLabel = text.indexOf("Cast: ");
        if (castLabel >= 0) {
            tinted.setSpan(new ForegroundColorSpan(0xffffd21f), castLabel, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        credits.setText(tinted);
        credits.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The parameter hides the details executor field inside this method. A null bitmap leaves the
     * text placeholder visible.
     */
    private void render(Details details) {
        showCredits(details.credits);
        synopsis.setText(details.plot.isEmpty() ? "No synopsis available." : details.plot);
        artwork.setScaleType(details.landscape ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        artwork.setImageBitmap(details.bitmap);
        artworkFallback.setVisibility(details.bitmap == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on worker threads; android.util.LruCache is synchronized, so the shared cache can be
     * read from several threads. Two threads that miss on the same URL both download it, and
     * failed downloads are not cached, so they are retried next time.
     */
    private Bitmap fetch(String address) {
        if (address.isEmpty() || Thread.currentThread().isInterrupted()) {
            return null;
        }
        Bitmap cached = images.get(address);
        if (cached == null) {
            cached = TitlePreview.image(address);
            if (cached != null) {
                images.put(address, cached);
            }
        }
        return cached;
    }

    /**
     * Falls back to the nested "info" object only when the top level gives no plot and item is not
     * null.
     */
    private static String summary(JSONObject item) {
        String value = TitlePreview.plot(item);
        return value.isEmpty() && item != null ? TitlePreview.plot(item.optJSONObject("info")) : value;
    }

    private static String poster(JSONObject item) {
        String value = TitlePreview.art(item);
        return value.isEmpty() && item != null ? TitlePreview.art(item.optJSONObject("info")) : value;
    }

    static String backdrop(JSONObject item) {
        // Searching stops here or at the first object with no nested "info".
        if (item == null) return "";
        // Landscape art keys in order of preference; only absolute or protocol-relative URLs count.
        String[] keys = {"backdrop_path", "backdrop", "fanart", "landscape", "background"};
        for (String key : keys) {
            JSONArray array = item.optJSONArray(key);
            String value = array != null ? array.optString(0) : item.optString(key);
            value = value.trim();
            if (value.startsWith("http://") || value.startsWith("https://")
                    || value.startsWith("//")) return value;
        }
        JSONObject info = item.optJSONObject("info");
        return info == null ? "" : backdrop(info);
    }

    /**
     * Scales 1080-high design pixels to the real height; at 720, px(54) = round(54 * 720 / 1080) =
     * 36.
     */
    private int px(int designPixels) {
        return Math.round(designPixels * height / 1080f);
    }

    private TextView text(int size, int colour) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(colour);
        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        return view;
    }

    private FrameLayout.LayoutParams box(int x, int y, int width, int height) {
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(width, height);
        parameters.leftMargin = x;
        parameters.topMargin = y;
        return parameters;
    }

    /**
     * Item ids are plain positions, so they change whenever rows is replaced.
     */
    private final class Cards extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public ProviderCategories.Row getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View view, ViewGroup parent) {
            // Recycled views are reused only when they are Cards, keeping their bound row and
            // pending fetch.
            Card card = view instanceof Card ? (Card) view : new Card();
            card.bind(getItem(position));
            return card;
        }
    }

    private final class Card extends LinearLayout {
        private final ImageView poster;
        private final FrameLayout posterFrame;
        private final ProgressBar progress;
        private final TextView completed;
        private final TextView label;
        private ProviderCategories.Row bound;
        private Future<?> pending;

        Card() {
            super(activity);
            setOrientation(VERTICAL);
            // Each card has a fixed height of 255 design pixels, scaled.
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, px(255)));
            setPadding(px(4), px(4), px(4), px(5));
            setDuplicateParentStateEnabled(false);
            StateListDrawable card = new StateListDrawable();
            card.addState(new int[]{android.R.attr.state_selected},
                    GuideSidebar.frame(0xff1d3fb8, 0xffffd21f, px(4)));
            // StateListDrawable uses the first state set that matches, so this empty catch-all
            // must come after the selected state.
            card.addState(new int[0], GuideSidebar.frame(0xff1d3fb8, 0xff1d3fb8, 0));
            setBackground(card);

            poster = new ImageView(activity);
            poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
            posterFrame = new FrameLayout(activity);
            addView(posterFrame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            posterFrame.addView(poster, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            progress = PreviewOverlays.progress(activity);
            posterFrame.addView(progress,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, px(9), Gravity.BOTTOM));
            completed = text(15, 0xffffd21f);
            completed.setText("✓");
            completed.setGravity(Gravity.CENTER);
            completed.setBackground(GuideSidebar.frame(0xff081552, 0xffffd21f, px(2)));
            completed.setContentDescription("Watched");
            FrameLayout.LayoutParams tick = new FrameLayout.LayoutParams(
                    px(36), px(36), Gravity.TOP | Gravity.END);
            tick.setMargins(px(5), px(7), px(7), 0);
            posterFrame.addView(completed, tick);
            completed.setVisibility(View.GONE);
            label = text(13, 0xffffffff);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * The label is refreshed every time. For the row already bound, only progress is
         * refreshed, keeping the poster and any fetch in flight. A new row cancels the previous
         * fetch and shows the cached bitmap, or null, at once, so a recycled card never keeps
         * another row's poster.
         */
        void bind(ProviderCategories.Row row) {
            label.setText(PreviewFavourites.label(activity, row));
            if (bound == row) {
                refreshProgress();
                return;
            }
            bound = row;
            refreshProgress();
            if (pending != null) {
                pending.cancel(true);
            }
            String address = row.media == null ? "" : poster(row.media);
            Bitmap cached = address.isEmpty() ? null : images.get(address);
            showPoster(cached);
            if (address.isEmpty() || cached != null || covers.isShutdown()) {
                return;
            }
            pending = covers.submit(() -> {
                Bitmap image = fetch(address);
                // The downloaded image is shown only if the card is still bound to the same row
                // and the pool has not been shut down.
                handler.post(() -> {
                    if (bound == row && !covers.isShutdown()) {
                        showPoster(image);
                    }
                });
            });
        }

        void refreshProgress() {
            EpisodeProgress.updatePoster(progress,
                    bound == null || bound.liveId != null ? null : bound, session);
            // The tick appears only on episode rows that EpisodeProgress reports as completed.
            boolean complete = bound != null && bound.episode
                    && EpisodeProgress.completed(activity, bound.episodeKey);
            completed.setVisibility(complete ? View.VISIBLE : View.GONE);
            updatePosterSpace();
        }

        private void showPoster(Bitmap image) {
            poster.setImageBitmap(image);
            poster.setVisibility(image == null ? View.GONE : View.VISIBLE);
            updatePosterSpace();
        }

        /**
         * When no poster, progress bar or tick is visible, the poster frame collapses and the
         * label takes the card's full height.
         */
        private void updatePosterSpace() {
            boolean visible = poster.getDrawable() != null && poster.getVisibility() == View.VISIBLE
                    || progress.getVisibility() == View.VISIBLE
                    || completed.getVisibility() == View.VISIBLE;
            posterFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
            label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, visible ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT));
        }
    }

    private static final class Details {
        final String plot;
        final Bitmap bitmap;
        final boolean landscape;
        final String credits;
        Details(String plot, Bitmap bitmap, boolean landscape, String credits) {
            this.plot = plot;
            this.bitmap = bitmap;
            this.landscape = landscape;
            this.credits = credits;
        }
    }
}
