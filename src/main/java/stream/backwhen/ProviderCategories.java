/*
 * Runs a dialog-based browser over the provider's catalogue: a root page of sections and actions,
 * then category, item and episode lists, navigated with remote keys. Pages opened here go through
 * page(), which bumps a revision counter and stores the page's Back action in previous. Lists that
 * need network requests are built by load() on a worker thread and applied through deliverRows
 * only if the revision still matches and the dialog is still showing. showRows binds rows to the
 * list, the preview and helper classes, and each Row's open action leads to the next page. Several
 * GuideSidebar hooks return true when they take over a page, and the local views are then left
 * untouched.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keyboard-driven catalogue browser for the provider's live, movie and series lists.
 */
final class ProviderCategories {
    private final Activity activity;
    private final RetroProviderSession session;
    private final Dialog dialog;
    /**
     * Incremented by every page(); a background load remembers the value it started with, and its
     * result is applied only if the value is unchanged.
     */
    private int revision;
    /**
     * Back action of the current page; null on the root page, where Back closes the dialog.
     */
    private Runnable previous;
    /**
     * Key code whose ACTION_DOWN this dialog received, or -1; Back acts only on the matching up
     * event, so a key pressed before the dialog opened cannot close a page when it is released.
     */
    private int heldBackKey = -1;
    private TextView title;
    private TextView notice;
    private ListView list;
    private TitlePreview preview;

    private enum Section {
        /**
         * LIVE has no items action because channels come from session.liveChannels() and are
         * filtered locally.
         */
        LIVE("Live TV", "get_live_categories", ""),
        MOVIES("Movies", "get_vod_categories", "get_vod_streams"),
        SERIES("Series", "get_series_categories", "get_series");

        final String label; final String categoriesAction; final String itemsAction;
        Section(String label, String categoriesAction, String itemsAction) {
            this.label = label; this.categoriesAction = categoriesAction;
            this.itemsAction = itemsAction;
        }
    }

    ProviderCategories(Activity activity, RetroProviderSession session) {
        this.activity = activity; this.session = session;
        dialog = new GuideSidebar(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        GuideSidebar.attachBrowser(dialog, this, session);
    }

    void open() {
        LinearLayout readable = new LinearLayout(dialog.getContext());
        readable.setOrientation(LinearLayout.VERTICAL);
        readable.setPadding(dp(18), dp(12), dp(18), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff101f57); background.setStroke(dp(2), 0xffe69942); background.setCornerRadius(dp(5));
        readable.setBackground(background);
        title = text("", 23, 0xffffd56e);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        readable.addView(title);
        notice = text("", 15, 0xffc2d2f4);
        readable.addView(notice);
        list = new ListView(dialog.getContext());
        EpisodeProgress.watchList(list);
        list.setFocusable(true); list.setFocusableInTouchMode(true); list.setDividerHeight(dp(1));
        list.setSelector(new ColorDrawable(0));
        preview = TitlePreview.attach(readable, list, session);
        dialog.setContentView(readable);
        // Back and D-pad Left both step back one page, acting on release.
        dialog.setOnKeyListener((modal, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) heldBackKey = keyCode;
            else if (event.getAction() == KeyEvent.ACTION_UP && heldBackKey == keyCode) {
                heldBackKey = -1; back();
            }
            return true; // consume every Back/Left event, repeats included
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // Keep both axes inside the screen.
            window.setLayout(Math.min(dp(540), screenWidth - dp(32)),
                    Math.min(dp(440), screenHeight - dp(28)));
            window.setGravity(Gravity.CENTER);
        }
        sections();
    }

    /**
     * Has the View.OnClickListener shape, so it can be passed to a view as a method reference.
     */
    private void goBack(View ignored) { back(); }

    private void back() {
        // Running previous rebuilds the parent page from scratch instead of restoring stored
        // views.
        if (previous == null) dialog.dismiss();
        else previous.run();
    }

    private void sections() {
        GuideSidebar.rootPage(dialog);
        List<Row> rows = new ArrayList<>();
        // Section rows come first, then search, refresh, update, switch-service and account rows,
        // in that order on screen.
        for (Section section : Section.values()) rows.add(new Row(section.label, () -> categories(section)));
        ProviderCatalog.addSearch(rows, this, activity, session);
        CategoryOptions.addRefresh(rows, this, activity, session, dialog);
        AppUpdate.add(rows, activity, dialog);
        rows.add(new Row("Switch service", () -> {
            dialog.dismiss(); RetroProviderSession.changeProvider(activity);
        }));
        PreviewAccount.add(rows, activity, session);
        // A null Back target makes this the root page, where Back dismisses the dialog.
        page("Categories", null);
        showRows(rows);
    }

    private void categories(Section section) {
        GuideSidebar.beginCategories(dialog, section.label);
        // The request and row building run on load's worker thread; Back returns to the sections.
        load(section.label + " categories", this::sections, () -> {
            List<Row> rows = new ArrayList<>();
            // Gives "All channels", "All movies" or "All series"; the empty category id passed to
            // items() means no filter.
            String allLabel = section == Section.LIVE
                    ? "All channels" : "All " + section.label.toLowerCase(Locale.ROOT);
            rows.add(new Row(allLabel, () -> items(section, "", allLabel)));
            GuideSidebar.addFavourites(rows, dialog);
            try {
                JSONArray categories = new JSONArray(session.request(section.categoriesAction, "", ""));
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    if (category == null) continue;
                    String id = category.optString("category_id");
                    String name = category.optString("category_name");
                    if (id.isEmpty() || name.isEmpty()) continue;
                    rows.add(new Row(name, () -> items(section, id, name)));
                }
            } catch (Exception ignored) {}
            return rows;
        });
    }

    private List<Row> loadItems(Section section, String category, String heading) throws Exception {
        List<Row> rows = new ArrayList<>();
        JSONArray items;
        // Live items are filtered by category below; movies and series send category_id to the
        // provider only when a category is chosen.
        if (section == Section.LIVE) items = session.liveChannels();
        else items = new JSONArray(session.request(section.itemsAction,
                category.isEmpty() ? "" : "category_id", category));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "(Untitled)");
            if (section == Section.LIVE) {
                if (!category.isEmpty() && !category.equals(item.optString("category_id"))) continue;
                // Index into the full channel list, as tune expects; skipped items do not shift i.
                int channel = i;
                Row row = new Row(name, () -> tune(channel));
                row.liveId = item.optString("stream_id");
                rows.add(row);
            } else if (section == Section.MOVIES) {
                Row row = new Row(name, () -> playMedia(name, item, false));
                row.media = item;
                rows.add(row);
            } else {
                // Back from the episode list reopens this item list with the same category and
                // heading.
                Row row = new Row(name, () -> episodes(item, () -> items(section, category, heading)));
                row.media = item; row.series = true;
                rows.add(row);
            }
        }
        // Live channels keep provider order; only movies and series are re-sorted.
        if (section != Section.LIVE) ProviderCatalog.newestFirst(rows, category);
        return rows;
    }

    private List<Row> loadEpisodes(JSONObject series) throws Exception {
        // getString throws when series_id is missing, and load turns that into the failure
        // message.
        JSONObject info = new JSONObject(session.request(
                "get_series_info", "series_id", series.getString("series_id")));
        ArrayList<Row> rows = new ArrayList<>();
        // The provider may return episodes as an object keyed by season or as an array of seasons;
        // the object form is tried first.
        JSONObject byNumber = info.optJSONObject("episodes");
        if (byNumber != null) {
            List<String> keys = new ArrayList<>();
            Iterator<String> iterator = byNumber.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            // Numeric season keys of different length sort shorter first, so
            // "2" comes before "10"; all other keys sort lexically.
            Collections.sort(keys, (a, b) -> {
                if (a.matches("[0-9]+") && b.matches("[0-9]+")
                        && a.length() != b.length()) return Integer.compare(a.length(), b.length());
                // Numeric keys of equal length compare correctly as text, e.g. "09" before "10".
                return a.compareTo(b);
            });
            for (String key : keys) addEpisodes(rows, key, byNumber.optJSONArray(key));
        } else {
            JSONArray seasons = info.optJSONArray("episodes");
            if (seasons != null) {
                for (int season = 0; season < seasons.length(); season++) {
                    // Seasons in the array form are numbered from 1 by position.
                    addEpisodes(rows, String.valueOf(season + 1), seasons.optJSONArray(season));
                }
            }
        }
        return rows;
    }

    void addEpisodes(List<Row> rows, String fallbackSeason, JSONArray episodes) {
        if (episodes == null) return;
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.optJSONObject(i);
            if (episode == null) continue;
            // A missing season or episode number falls back to the season key and the 1-based
            // position: the first unnumbered episode under key "3" becomes "S3 E1  " plus its
            // title.
            String label = "S" + episode.optString("season", fallbackSeason) + " E"
                    + episode.optString("episode_num", String.valueOf(i + 1)) + "  "
                    + episode.optString("title", "");
            Row row = new Row(label, () -> playMedia(label, episode, true));
            // The episode flag sends the row down playMedia's episode path.
            row.media = episode; row.episode = true; rows.add(row);
        }
    }

    private void tune(int channel) {
        try {
            // Reaches the activity through a public chooseProviderChannel(int) looked up by
            // reflection; the dialog closes only if the call succeeded.
            Method method = activity.getClass().getMethod("chooseProviderChannel", int.class);
            method.invoke(activity, channel);
            dialog.dismiss();
        } catch (ReflectiveOperationException unavailable) {
            notice.setText("Could not tune that channel.");
        }
    }

    private void page(String heading, Runnable back) {
        preview.clear();
        GuideSidebar.inlineDetails(dialog, preview, null);
        // Incrementing here invalidates any load still running for the page being left.
        revision++;
        previous = back;
        // When GuideSidebar renders the page itself, revision and previous are already updated,
        // but the local title, size and list are left as they were.
        if (GuideSidebar.cataloguePage(dialog, heading)) return;
        title.setText(heading);
        Window window = dialog.getWindow();
        if (window != null) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // The root page is shorter than the pages beneath it; both stay
            // inside the screen.
            window.setLayout(Math.min(dp(720), screenWidth - dp(32)),
                    Math.min(dp(previous == null ? 294 : 440), screenHeight - dp(28)));
        }
        // Clearing the adapter empties the old list at once while the new rows load.
        list.setAdapter(null); notice.setVisibility(View.VISIBLE); notice.setText("");
    }

    private void load(String heading, Runnable back, LoadRows rows) {
        page(heading, back);
        // Read after page() has bumped revision, so the value identifies this page.
        int current = revision; notice.setText("Loading…");
        new Thread(() -> {
            List<Row> result = null;
            // Any exception, checked or not, becomes a null result and so the failure message.
            try { result = rows.load(); } catch (Exception ignored) {}
            List<Row> loaded = result;
            activity.runOnUiThread(() -> deliverRows(current, loaded));
        }, "BackWhen categories").start();
    }

    void deliverRows(int current, List<Row> rows) {
        // Drops results for a closed dialog, a page already replaced or a finishing activity.
        if (!dialog.isShowing() || current != revision || activity.isFinishing()) return;
        if (rows == null) {
            GuideSidebar.loadFailed(dialog,
                    "Could not load this list. Go back and try again.");
            notice.setText("Could not load this list. Go back and try again.");
        } else showRows(rows);
    }

    private void showRows(List<Row> rows) {
        // GuideSidebar may render the rows itself, which skips all local list setup.
        if (GuideSidebar.catalogueRows(dialog, rows)) return;
        notice.setText(rows.isEmpty() ? "No titles available." : "");
        notice.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new ArrayAdapter<Row>(dialog.getContext(), android.R.layout.simple_list_item_1, rows) {
            @Override public View getView(int position, View reuse, ViewGroup parent) {
                // Recycled views are reused when they are TextViews; otherwise a new white 16sp
                // label is made.
                TextView label = reuse instanceof TextView
                        ? (TextView) reuse : text("", 16, 0xffffffff);
                Row row = getItem(position); label.setText(PreviewFavourites.label(label.getContext(), row));
                label.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, GuideSidebar.rowHeight(label.getContext())));
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setPadding(dp(12), 0, dp(12), 0);
                GuideSidebar.styleRow(label);
                return label;
            }
        });
        // Clicks, CategoryOptions' handling and the selection-driven preview all read the same
        // rows list.
        list.setOnItemClickListener((parent, view, position, id) -> rows.get(position).open.run());
        CategoryOptions.bind(list, notice, rows, this, activity, session);
        list.setOnItemSelectedListener(preview);
        preview.setRows(rows);
        GuideSidebar.inlineDetails(dialog, preview, rows);
        // Focus the list and select the first row on entry.
        if (!rows.isEmpty()) {
            list.requestFocusFromTouch(); list.setSelection(0);
        }
        GuideSidebar.initialCategory(dialog, list, rows);
    }

    private boolean onListKey(List<Row> rows, View ignored, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false;
        // Acts on key-up only but returns true for both down and up, so the press never reaches
        // default handling; with no selection, position -1 becomes 0 and the first row opens.
        if (event.getAction() == KeyEvent.ACTION_UP && !rows.isEmpty()) {
            int position = Math.max(0, list.getSelectedItemPosition());
            if (position < rows.size()) rows.get(position).open.run();
        }
        return true;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(dialog.getContext());
        view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.0, dp(18) gives 36 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void episodes(JSONObject series, Runnable back) { SeriesSeasons.open(this, session, series, back); }

    private void items(Section section, String category, String heading) {
        // GuideSidebar may handle the item page; otherwise LargeCatalogue builds it, and Back
        // returns to the section's categories.
        if (GuideSidebar.beginItems(dialog, session, section.label, category, heading, this)) return;
        Runnable back = () -> categories(section);
        LargeCatalogue.open(this, session, section.label, category, heading, back);
    }

    interface LoadRows {
        List<Row> load() throws Exception;
    }

    static final class Row {
        /**
         * title is the shown text and open its action; the optional fields carry provider data set
         * by the row builders, and ProviderCatalog.added reads media and series for sorting.
         */
        final String title; final Runnable open; String liveId; boolean series; boolean episode;
        JSONObject media; String episodeKey;
        Row(String title, Runnable open) { this.title = title; this.open = open; }
    }

    // Package-private bridges for the search and submenu classes.
    void catalogDeliver(int requestRevision, List<Row> rows) { deliverRows(requestRevision, rows); }
    void catalogEpisodes(JSONObject series, Runnable back) { episodes(series, back); }
    void catalogLoad(String heading, Runnable back, LoadRows rows) { load(heading, back, rows); }
    /**
     * Returns the revision after page() has bumped it, so a search result can be matched against
     * the page it was started from.
     */
    int catalogLoading(String heading, Runnable back) { page(heading, back); notice.setText("Searching services…"); return revision; }
    void catalogPage(String heading, Runnable back) { page(heading, back); }
    void catalogRows(List<Row> rows) { showRows(rows); }
    void catalogSections() { sections(); }
    CharSequence catalogTitle() { return title.getText(); }
    void catalogTune(int channel) { tune(channel); }
    void openSection(String label) {
        // Any label other than "Movies" or "Series" opens Live TV.
        Section section = "Movies".equals(label) ? Section.MOVIES
                : "Series".equals(label) ? Section.SERIES : Section.LIVE;
        categories(section);
    }
    void playMedia(String title, JSONObject media, boolean episode) {
        String source = ProviderCatalog.sources(session, media, episode);
        // Null means no direct link passed validation and no URL could be generated; otherwise
        // source holds one URL, or two separated by a line break.
        if (source == null) {
            Toast.makeText(activity, "This title has no playable stream.", Toast.LENGTH_LONG).show();
        } else {
            if (episode) {
                // Episodes carrying backwhen_episode_key are remembered for subtitles and go
                // through EpisodeProgress; other episodes open in ProviderPlayback directly.
                String key = media.optString("backwhen_episode_key", null);
                if (key != null) {
                    ProviderSubtitles.rememberEpisode(key, media);
                    EpisodeProgress.choose(activity, title, source, key);
                    return;
                }
                ProviderPlayback.open(activity, title, source);
            } else EpisodeProgress.chooseMovie(activity, session, title, source, media);
        }
    }
}
