package stream.backwhen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CategoryOptions {
    private static final Executor REFRESH = Executors.newSingleThreadExecutor();

    static void addRefresh(List<ProviderCategories.Row> rows, ProviderCategories categories, Activity activity, RetroProviderSession session, Dialog dialog) {
        rows.add(new ProviderCategories.Row("Refresh content", () -> refresh(activity, session, dialog)));
    }

    private static void openFavourites(ProviderCategories categories, Activity activity, RetroProviderSession session) {
        favourites(categories, activity, session);
    }

    private static void refresh(Activity activity, RetroProviderSession session, Dialog dialog) {
        AlertDialog loading = PreviewOverlays.refresh(activity);
        REFRESH.execute(() -> {
            RetroProviderSession refreshed = null;
            try {
                refreshed = session.refreshed();
            } catch (Exception ignored) {
                // Reported below as a failed refresh.
            }
            RetroProviderSession refreshedSession = refreshed;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || !loading.isShowing()) return;
                loading.dismiss();
                if (!RetroProviderSession.isActiveSession(session)) return;
                if (refreshedSession == null) {
                    message(activity, "Couldn’t refresh content. Try again.");
                    return;
                }
                RetroProviderSession.activate(refreshedSession);
                try {
                    activity.startActivity(new Intent(activity, activity.getClass()));
                } catch (RuntimeException startFailure) {
                    RetroProviderSession.activate(session);
                    message(activity, "Couldn’t reopen the guide. Try again.");
                    return;
                }
                dialog.dismiss();
                activity.finish();
                message(activity, "Content refreshed");
            });
        });
    }

    static void bind(ListView list, TextView instructions, List<ProviderCategories.Row> rows, ProviderCategories categories, Activity activity, RetroProviderSession session) {
        bindRows(list, instructions, rows, activity, session, () -> {
            for (Group group : Group.values()) {
                if (group.heading().contentEquals(categories.catalogTitle())) {
                    favouriteGroup(categories, activity, session, group);
                    break;
                }
            }
        });
    }

    private static boolean longPressRow(Activity activity, RetroProviderSession session, List<ProviderCategories.Row> rows, Runnable refresh, AdapterView<?> adapter, View view, int position, long id) {
        return options(activity, selectedFavourite(activity, session, rows.get(position)), refresh);
    }

    private static boolean keyPressRow(AbsListView list, Activity activity, RetroProviderSession session, Runnable refresh, View view, int keyCode, KeyEvent event) {
        // Menu keys open favourite options; a long confirm press does too, a short one opens the row.
        ProviderCategories.Row row = selected(list);
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            Favourite favourite = selectedFavourite(activity, session, row);
            if (favourite == null) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                options(activity, favourite, refresh);
            }
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_BUTTON_A
                && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        if (event.getAction() != KeyEvent.ACTION_UP || event.isCanceled() || row == null) return true;
        boolean longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        Favourite favourite = longPress ? selectedFavourite(activity, session, row) : null;
        if (favourite != null) options(activity, favourite, refresh);
        else row.open.run();
        return true;
    }

    private static ProviderCategories.Row selected(AbsListView list) {
        int position = Math.max(0, list.getSelectedItemPosition());
        if (position >= list.getCount()) return null;
        Object value = list.getItemAtPosition(position);
        return value instanceof ProviderCategories.Row ? (ProviderCategories.Row) value : null;
    }

    private static boolean options(Activity activity, Favourite favourite, Runnable refresh) {
        if (favourite == null) return false;
        new AlertDialog.Builder(activity)
                .setTitle(favourite.title)
                .setItems(new String[] {favourite.action()}, (dialog, option) -> favourite.toggle(activity, refresh))
                .show();
        return true;
    }

    static void favourites(ProviderCategories categories, Activity activity, RetroProviderSession session) {
        categories.catalogPage("Favourites", categories::catalogSections);
        List<ProviderCategories.Row> rows = new ArrayList<>();
        for (Group group : Group.values()) {
            rows.add(new ProviderCategories.Row(group.label, () -> favouriteGroup(categories, activity, session, group)));
        }
        categories.catalogRows(rows);
    }

    static void favouriteGroup(ProviderCategories categories, Activity activity, RetroProviderSession session, Group group) {
        categories.catalogPage(group.heading(), () -> favourites(categories, activity, session));
        List<ProviderCategories.Row> rows = new ArrayList<>();
        for (Map.Entry<String, ?> saved : preferences(activity, session).getAll().entrySet()) {
            if (!saved.getKey().startsWith(group.prefix)) continue;
            JSONObject media;
            String title;
            try {
                media = new JSONObject(String.valueOf(saved.getValue()));
                title = media.getString("name");
            } catch (JSONException unreadableEntry) {
                continue;
            }
            String id = saved.getKey().substring(group.prefix.length());
            ProviderCategories.Row row = new ProviderCategories.Row(title, () -> {
                switch (group) {
                    case LIVE: {
                        int index = liveIndex(session.liveChannels(), id);
                        if (index >= 0) categories.catalogTune(index);
                        else message(activity, "This channel is no longer available.");
                        break;
                    }
                    case MOVIES:
                        categories.playMedia(title, media, false);
                        break;
                    case SERIES:
                        categories.catalogEpisodes(media, () -> favouriteGroup(categories, activity, session, group));
                        break;
                    default:
                        break;
                }
            });
            if (group == Group.LIVE) row.liveId = id;
            else row.media = media;
            row.series = group == Group.SERIES;
            rows.add(row);
        }
        Collections.sort(rows, (first, second) -> first.title.compareToIgnoreCase(second.title));
        categories.catalogRows(rows);
    }

    static Favourite selectedFavourite(Activity activity, RetroProviderSession session, ProviderCategories.Row row) {
        if (row == null || key(row) == null) return null;
        return favourite(activity, session, row.title, row.media, row.liveId, row.series);
    }

    static Favourite movie(Activity activity, RetroProviderSession session, String title, JSONObject media) {
        return favourite(activity, session, title, media, null, false);
    }

    private static Favourite favourite(Activity activity, RetroProviderSession session, String title, JSONObject media, String liveId, boolean series) {
        String favouriteKey = key(title, media, liveId, series);
        return favouriteKey == null ? null : new Favourite(preferences(activity, session), favouriteKey, title, media);
    }

    private static int liveIndex(JSONArray channels, String streamId) {
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null && streamId.equals(channel.optString("stream_id"))) return i;
        }
        return -1;
    }

    // Episodes cannot be favourited.
    private static String key(ProviderCategories.Row row) {
        return row.episode ? null : key(row.title, row.media, row.liveId, row.series);
    }

    static String key(String title, JSONObject media, String liveId, boolean series) {
        if (liveId != null && !liveId.isEmpty()) return Group.LIVE.prefix + liveId;
        if (media == null) return null;
        String id = media.optString(series ? "series_id" : "stream_id");
        // Streams without a usable identifier fall back to a title key.
        if (id.isEmpty() || "0".equals(id) || "null".equalsIgnoreCase(id)) {
            if (!series) id = "title:" + title;
        }
        return (series ? Group.SERIES : Group.MOVIES).prefix + id;
    }

    private static JSONObject entry(String title, JSONObject media) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("name", title);
            if (media != null) {
                for (String field : new String[] {"series_id", "stream_id", "container_extension", "direct_source", "stream_icon", "cover", "info", "plot"}) {
                    if (media.has(field)) entry.put(field, media.opt(field));
                }
            }
            return entry;
        } catch (JSONException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    static String scope(String provider, String user) {
        try {
            byte[] bytes = (provider + '\u0000' + user).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    static SharedPreferences preferences(Activity activity, RetroProviderSession session) {
        return activity.getSharedPreferences("backwhen_favourites_" + session.libraryScope(), Activity.MODE_PRIVATE);
    }

    private static void message(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    static void bindRows(AbsListView list, TextView instructions, List<ProviderCategories.Row> rows, Activity activity, RetroProviderSession session, Runnable refresh) {
        PreviewFavourites.bind(list, instructions, rows, activity, session, refresh);
    }

    static final class Favourite {
        final SharedPreferences saved;
        final String key;
        final String title;
        final JSONObject media;

        Favourite(SharedPreferences saved, String key, String title, JSONObject media) {
            this.saved = saved;
            this.key = key;
            this.title = title;
            this.media = media;
        }

        String action() {
            return saved.contains(key) ? "Remove from favourites" : "Add to favourites";
        }

        void toggle(Activity activity, Runnable refresh) {
            if (saved.contains(key)) saved.edit().remove(key).apply();
            else saved.edit().putString(key, PreviewFavourites.entry(title, media).toString()).apply();
            refresh.run();
        }
    }

    enum Group {
        LIVE("Live TV", "live:"),
        MOVIES("Movies", "movie:"),
        SERIES("Series", "series:");

        final String label;
        final String prefix;

        Group(String label, String prefix) {
            this.label = label;
            this.prefix = prefix;
        }

        String heading() {
            return "Favourites \u00b7 " + label;
        }
    }
}
