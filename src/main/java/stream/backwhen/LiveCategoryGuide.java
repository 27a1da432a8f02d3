/*
 * Filters the live guide's channel list by provider category or by favourites. The first call for
 * an activity snapshots host.channels in LINEUPS as the full lineup, and every filter is computed
 * from that snapshot. apply swaps host.channels for the subset, resets the guide cursor and keeps
 * the tuned channel reachable. Per guide view it records the visible count and whether favourites
 * mode is on. Weak maps let this state go with the activity and view.
 */
package stream.backwhen;

import app.tasks.Channel;
import app.tasks.GuideView;
import app.tasks.ProgrammeCursor;

import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Presents provider categories as live guide filters. */
public final class LiveCategoryGuide {
    private static final String CHANNEL_PREFIX = "xtream-";
    /**
     * Number of filtered channels, which can be one less than the guide's list when apply appends
     * an off-filter tuned channel.
     */
    private static final WeakHashMap<GuideView, Integer> VISIBLE = new WeakHashMap<>();
    private static final WeakHashMap<GuideView, Boolean> FAVOURITES = new WeakHashMap<>();
    private static final WeakHashMap<MainActivity, List<Channel>> LINEUPS = new WeakHashMap<>();

    /**
     * Without a recorded filter, every channel on the tile counts as visible.
     */
    public static int visibleCount(GuideView tile) {
        Integer count = VISIBLE.get(tile);
        return count == null ? tile.channels.size() : count;
    }

    public static int selectionForGuide(GuideView tile) {
        int tuned = tile.getTuned();
        // A tuned channel past the visible count, such as one appended at index 5 after 5 visible,
        // puts the selection on 0.
        return tuned < 0 || tuned >= visibleCount(tile) ? 0 : tuned;
    }

    /** Empty ID means every filterable live channel. */
    static boolean filter(MainActivity host, RetroProviderSession session, String id, String name) {
        List<Channel> source = lineup(host);
        List<Channel> visible;
        if (id.isEmpty()) visible = source;
        else {
            // Provider streams in the category are turned into guide ids, prefix plus stream_id,
            // and matched against each channel's plutoId.
            Set<String> allowed = new HashSet<>();
            JSONArray streams = session.liveChannels();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.optJSONObject(i);
                if (stream != null && id.equals(stream.optString("category_id")))
                    allowed.add(CHANNEL_PREFIX + stream.optString("stream_id"));
            }
            visible = new ArrayList<>();
            for (Channel candidate : source) if (allowed.contains(candidate.plutoId)) visible.add(candidate);
        }
        // An empty result leaves the guide unchanged and only shows a toast.
        if (visible.isEmpty()) { Toast.makeText(host, "No channels in " + name, Toast.LENGTH_SHORT).show(); return false; }
        // A category filter ends favourites mode for this guide.
        FAVOURITES.remove(host.guideView);
        apply(host, visible);
        return true;
    }

    static boolean favourites(MainActivity host, RetroProviderSession session) {
        List<Channel> visible = favouriteChannels(host, session);
        if (visible.isEmpty()) { Toast.makeText(host, "No favourite channels yet.", Toast.LENGTH_SHORT).show(); return false; }
        FAVOURITES.put(host.guideView, true);
        apply(host, visible);
        return true;
    }

    /** Refreshes an open favourites guide and falls back to the full lineup if none remain. */
    static void favouriteChanged(MainActivity host, RetroProviderSession session) {
        // Outside favourites mode the list is unchanged, so the guide is only repainted.
        if (!FAVOURITES.containsKey(host.guideView)) { host.guideView.invalidate(); return; }
        // favourites returns false, after its toast, once none remain; the full lineup is then
        // restored.
        if (!favourites(host, session)) { FAVOURITES.remove(host.guideView); apply(host, lineup(host)); }
    }

    private static List<Channel> favouriteChannels(MainActivity host, RetroProviderSession session) {
        SharedPreferences prefs = CategoryOptions.preferences(host, session);
        List<Channel> visible = new ArrayList<>();
        for (Channel channel : lineup(host)) {
            // A channel with plutoId "xtream-42" counts as a favourite when preference key
            // "live:42" exists.
            if (channel.plutoId != null && channel.plutoId.startsWith(CHANNEL_PREFIX)
                    && prefs.contains("live:" + channel.plutoId.substring(CHANNEL_PREFIX.length())))
                visible.add(channel);
        }
        return visible;
    }

    /** Maps a provider live stream index to its index in the current guide lineup. */
    public static int channelIndex(MainActivity host, int visibleIndex) {
        // Without an active session, the index is returned as given.
        RetroProviderSession session = RetroProviderSession.activeSession();
        if (session == null) return visibleIndex;
        JSONObject stream = session.liveChannels().optJSONObject(visibleIndex);
        if (stream == null) return -1;
        String tvgId = CHANNEL_PREFIX + stream.optString("stream_id");
        List<Channel> filtered = lineup(host);
        for (Channel channel : filtered) {
            if (!tvgId.equals(channel.plutoId)) continue;
            // Found in the current list, so its position there is the answer.
            int canonical = host.channels.indexOf(channel);
            if (canonical >= 0) return canonical;

            // The channel is outside the current filter: restore the full lineup.
            FAVOURITES.remove(host.guideView);
            apply(host, filtered);
            return filtered.indexOf(channel);
        }
        return -1;
    }

    private static List<Channel> lineup(MainActivity host) {
        List<Channel> lineup = LINEUPS.get(host);
        // Only the first call stores host.channels; later reassignments of host.channels by apply
        // don't change the snapshot.
        if (lineup == null) { lineup = host.channels; LINEUPS.put(host, lineup); }
        return lineup;
    }

    /**
     * Same rule as selectionForGuide, applied to the new tuned index before the tile's count is
     * read.
     */
    private static int selectionForGuideAfterFilter(int tuned, int visibleCount) {
        return tuned < 0 || tuned >= visibleCount ? 0 : tuned;
    }

    private static void apply(MainActivity host, List<Channel> visible) {
        int tuned = host.guideView.getTuned();
        // The tuned channel is read from the list being replaced, before host.channels changes.
        Channel tunedChannel = tuned < 0 || tuned >= host.channels.size() ? null : host.channels.get(tuned);
        int tunedIndex = tunedChannel == null ? -1 : visible.indexOf(tunedChannel);
        // Recorded before any appended channel, so visibleCount excludes it.
        VISIBLE.put(host.guideView, visible.size());

        // A tuned channel outside the filter stays reachable, appended after the visible ones.
        if (tunedIndex < 0 && tunedChannel != null) {
            // With 3 visible and the tuned channel not among them, it goes to index 3; the
            // selection still starts at 0 because 3 is not below 3.
            List<Channel> overlay = new ArrayList<>(visible);
            tunedIndex = overlay.size();
            overlay.add(tunedChannel);
            host.channels = overlay;
        } else {
            host.channels = visible;
        }
        host.guideView.setChannels(host.channels);
        ProgrammeCursor.reset(host.guideView);
        host.guideView.setSel(selectionForGuideAfterFilter(tunedIndex, visible.size()));
        host.guideView.setTuned(tunedIndex);
        // With nothing tuned, the first visible channel is tuned.
        if (tunedIndex < 0) host.tuneChannel(0, true);
        host.guideView.invalidate();
    }

}
