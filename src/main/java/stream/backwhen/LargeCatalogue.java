/*
 * Builds paged menus for one provider category, holding at most PAGE rows per page. Each page
 * fetches the category's full list through the session and shows up to PAGE items. Previous and
 * Next rows call page again with the offset moved by PAGE. A named category is sliced by offset.
 * The empty id instead ranks the newest items and carries a stack of boundary marks, one per page
 * already passed, so each page resumes after the last item shown. A row opens the episode list for
 * series and plays the item otherwise.
 */
package stream.backwhen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Opens large categories one bounded page at a time. */
final class LargeCatalogue {
    /**
     * Rows shown per page; each request asks for one more item, and that extra item only signals
     * that a Next page exists.
     */
    private static final int PAGE = 180;
    static void open(ProviderCategories host, RetroProviderSession session, String type, String id, String title, Runnable onExit) {
        page(host, session, "Series".equals(type), id, title, onExit, 0, Collections.emptyList());
    }

    private static void page(ProviderCategories host, RetroProviderSession session, boolean series, String id, String title,
                             Runnable onExit, int offset, List<SearchStream.Ranked> marks) {
        // Rebuilds this exact page, offset and marks included, so leaving a series' episode list
        // returns here.
        Runnable reenter = () -> page(host, session, series, id, title, onExit, offset, marks);
        host.catalogLoad(title, onExit, () -> {
            String body = session.requestAddress(series ? "get_series" : "get_vod_streams", id.isEmpty() ? "" : "category_id", id);
            JSONArray items; List<SearchStream.Ranked> boundary = Collections.emptyList();
            if (id.isEmpty()) {
                // The last mark, or null on the first page, is the cursor that this page continues
                // from.
                boundary = SearchStream.newest(body, series, marks.isEmpty() ? null : marks.get(marks.size() - 1), PAGE + 1);
                items = new JSONArray(); for (SearchStream.Ranked r : boundary) items.put(r.item);
            } else items = SearchStream.page(body, offset, PAGE + 1);
            List<ProviderCategories.Row> choices = new ArrayList<>();
            for (int i = 0; i < Math.min(PAGE, items.length()); i++) {
                JSONObject item = items.optJSONObject(i); if (item == null) continue;
                String name = item.optString("name", "(Untitled)");
                ProviderCategories.Row row = new ProviderCategories.Row(name, () -> {
                    if (series) host.catalogEpisodes(item, reenter);
                    else host.playMedia(name, item, false);
                });
                row.media = item;
                row.series = series;
                choices.add(row);
            }
            if (offset > 0) choices.add(new ProviderCategories.Row("Previous page", () ->
                    page(host, session, series, id, title, onExit, offset - PAGE, marks.isEmpty() ? marks : marks.subList(0, marks.size() - 1))));
            if (items.length() > PAGE) {
                ArrayList<SearchStream.Ranked> next = new ArrayList<>(marks);
                // With PAGE 180 this is item 179, the last row shown, which becomes the cursor for
                // the next page.
                if (!boundary.isEmpty()) next.add(boundary.get(PAGE - 1));
                choices.add(new ProviderCategories.Row("Next page", () ->
                        page(host, session, series, id, title, onExit, offset + PAGE, next)));
            }
            return choices;
        });
    }

}
