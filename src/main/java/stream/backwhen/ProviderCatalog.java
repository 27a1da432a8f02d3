/*
 * Builds a catalogue-wide search over live channels, movies and series and turns matching items
 * into browser rows. A "Search" row on the root list opens the prompt. A submitted query puts the
 * browser into a loading page and runs on one background thread. The result goes back on the UI
 * thread, tagged with the page revision, so a result for a page the user has already left is
 * dropped. Live channels are filtered from the session's channel list, while movies and series
 * come from provider requests, and each type becomes one summary row. The file also derives the
 * newest-first sort key and the playable URL list for a media item.
 */
package stream.backwhen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catalogue-wide search across live channels, movies and series. */
final class ProviderCatalog {
    /**
     * One worker thread shared by every search, so queries run one after another in submission
     * order rather than in parallel.
     */
    private static final Executor SEARCH = Executors.newSingleThreadExecutor();

    private ProviderCatalog() {}

    static void addSearch(List<ProviderCategories.Row> rows, ProviderCategories owner, Activity activity,
            RetroProviderSession session) {
        rows.add(new ProviderCategories.Row("Search", () -> prompt(owner, activity, session)));
    }

    private static void prompt(ProviderCategories owner, Activity activity, RetroProviderSession session) {
        PreviewOverlays.search(owner, activity, session);
    }

    private static void submitSearch(AlertDialog modal, EditText input, ProviderCategories owner,
            RetroProviderSession session, Activity activity) {
        // Ignores a second submit that arrives after the dialog has closed, for example when both
        // the key handler and the button fire for one press.
        if (!modal.isShowing()) return;
        String query = input.getText().toString().trim();
        if (query.isEmpty()) {
            input.setError("Enter a title or channel name");
            return;
        }
        modal.dismiss();
        // catalogLoading bumps the browser revision and returns it; Back from this page goes to
        // the root sections.
        int revision = owner.catalogLoading("Search \u00b7 " + query, owner::catalogSections);
        SEARCH.execute(() -> {
            List<ProviderCategories.Row> found = null;
            // Any runtime failure leaves found null, which catalogDeliver turns into the failure
            // message.
            try { found = results(owner, session, query); } catch (RuntimeException ignored) {}
            List<ProviderCategories.Row> out = found;
            // The revision captured before the search lets the browser discard this result if
            // another page was opened meanwhile.
            activity.runOnUiThread(() -> owner.catalogDeliver(revision, out));
        });
    }

    private static void onDialogShown(AlertDialog modal, Runnable submit, EditText input,
            DialogInterface ignored) {
        // Replacing the positive button's listener after show stops the dialog from closing on
        // every click, so the submit action decides whether to dismiss.
        modal.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> submit.run());
        input.requestFocus();
    }

    private static boolean onSearchKey(Runnable submit, TextView ignored, int action,
            KeyEvent event) {
        // Accepts the keyboard's search action, or a hardware Enter only on key-up, so one Enter
        // press submits once; anything else falls through to default handling.
        if (action != EditorInfo.IME_ACTION_SEARCH
                && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                        || event.getAction() != KeyEvent.ACTION_UP)) return false;
        submit.run();
        return true;
    }

    private static List<ProviderCategories.Row> results(ProviderCategories owner,
            RetroProviderSession session, String query) {
        // The query was already trimmed, so "news  sport" gives exactly the terms news and sport.
        String[] terms = query.toLowerCase(Locale.ROOT).split("\\s+");
        List<ProviderCategories.Row> rows = new ArrayList<>();
        // Rebuilds this summary page and is the Back target of every group page; it reads rows
        // when run, after the groups below have been added.
        Runnable restore = () -> {
            owner.catalogPage("Search \u00b7 " + query, owner::catalogSections);
            owner.catalogRows(rows);
        };
        List<ProviderCategories.Row> live = hits(owner, session.liveChannels(), terms, "Live TV", restore);
        List<ProviderCategories.Row> movies = catalogue(
                owner, session, "get_vod_streams", terms, "Movies", restore);
        List<ProviderCategories.Row> series = catalogue(
                owner, session, "get_series", terms, "Series", restore);
        addGroup(rows, owner, "Live TV", live, restore);
        addGroup(rows, owner, "Movies", movies, restore);
        addGroup(rows, owner, "Series", series, restore);
        return rows;
    }

    static List<ProviderCategories.Row> catalogue(ProviderCategories owner,
            RetroProviderSession session, String action, String[] terms, String type, Runnable restore) {
        try {
            // A failed request or bad response ends in null, which shows as a "Could not search"
            // group instead of failing the whole search.
            JSONArray items = SearchStream.matching(session.requestAddress(action, "", ""), terms);
            return hits(owner, items, terms, type, restore);
        } catch (Exception unavailable) {
            return null;
        }
    }

    private static void addGroup(List<ProviderCategories.Row> rows, ProviderCategories owner,
            String label, List<ProviderCategories.Row> hits, Runnable restore) {
        // Null marks a failed request and gets an inert row, while an empty list adds nothing, so
        // a type with no matches disappears; 12 movie hits give "Movies · 12".
        if (hits == null) {
            rows.add(new ProviderCategories.Row(label + " \u00b7 Could not search", () -> {}));
        } else if (!hits.isEmpty()) {
            rows.add(new ProviderCategories.Row(label + " \u00b7 " + hits.size(), () -> {
                owner.catalogPage(label + " \u00b7 Search results", restore);
                owner.catalogRows(hits);
            }));
        }
    }

    static List<ProviderCategories.Row> hits(ProviderCategories owner, JSONArray items,
            String[] terms, String type, Runnable restore) {
        List<ProviderCategories.Row> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String title = item.optString("name", "");
            if (!SearchStream.matches(title, terms)) continue;
            if ("Live TV".equals(type)) {
                String liveId = item.optString("stream_id");
                // The index into the full channel array, not the position among hits, because
                // tuning addresses the whole list: a match at index 7 tunes channel 7.
                int channel = i;
                ProviderCategories.Row row = new ProviderCategories.Row(
                        title, () -> owner.catalogTune(channel));
                row.liveId = liveId;
                rows.add(row);
            } else {
                boolean series = "Series".equals(type);
                // Back target for an episode list opened from a series hit; it reopens this type's
                // results, whose Back in turn restores the summary.
                Runnable restoreGroup = () -> {
                    owner.catalogPage(type + " \u00b7 Search results", restore);
                    owner.catalogRows(rows);
                };
                ProviderCategories.Row row = new ProviderCategories.Row(title, series
                        ? () -> owner.catalogEpisodes(item, restoreGroup)
                        : () -> owner.playMedia(title, item, false));
                row.media = item; row.series = series;
                rows.add(row);
            }
        }
        return rows;
    }

    static void newestFirst(List<ProviderCategories.Row> rows, String category) {
        // Only the unfiltered list is sorted newest first.
        if (!category.isEmpty()) return;
        // Sorts in descending order of added time; Collections.sort is stable, so items with equal
        // or missing times keep their provider order.
        Collections.sort(rows, (left, right) -> Long.compare(added(right), added(left)));
    }

    private static long added(ProviderCategories.Row row) {
        if (row.media == null) return 0L;
        long added = row.media.optLong("added", 0L);
        if (added <= 0L && row.series) added = row.media.optLong("last_modified", 0L);
        // Values above 100 billion are read as milliseconds and converted to seconds, so
        // 1700000000000 and 1700000000 sort as the same moment.
        return added > 100_000_000_000L ? added / 1000L : added;
    }

    static String sources(RetroProviderSession session, JSONObject item, boolean episode) {
        JSONObject info = item.optJSONObject("info");
        String direct = validLink(item.optString("direct_source", ""));
        if (direct.isEmpty() && info != null) {
            direct = validLink(info.optString("direct_source", ""));
        }
        // Episodes are addressed by id, movies by stream_id.
        String id = item.optString(episode ? "id" : "stream_id", "");
        String extension = item.optString("container_extension", "");
        if (extension.isEmpty() && info != null) {
            extension = info.optString("container_extension", "");
        }
        // A leading dot is stripped; anything that is not 1–8 letters or digits, or the text
        // "null", falls back to mp4, so ".mkv" becomes "mkv".
        extension = extension.trim().replaceFirst("^\\.", "");
        if (!extension.matches("[A-Za-z0-9]{1,8}") || "null".equalsIgnoreCase(extension)) {
            extension = "mp4";
        }
        String generated = session.mediaUrl(episode ? "series" : "movie", id, extension);
        if (direct.isEmpty()) return generated;
        // The result holds one URL, or two separated by a line break with the direct link first.
        return generated == null || generated.equals(direct) ? direct : direct + "\n" + generated;
    }

    private static String validLink(String direct) {
        // Sources are joined by line breaks; a link with CR/LF would split
        // into several sources.
        direct = direct.trim();
        if (direct.indexOf('\n') >= 0 || direct.indexOf('\r') >= 0) return "";
        Uri uri = Uri.parse(direct);
        // Only links with a host, no embedded user info and an http or https scheme pass; anything
        // else yields an empty string, so only the generated URL is used.
        if (uri.getHost() == null || uri.getUserInfo() != null) return "";
        String scheme = uri.getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)
                ? direct : "";
    }
}
