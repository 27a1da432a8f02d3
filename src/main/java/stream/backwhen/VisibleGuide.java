/*
 * Serves short programme guides for channels whose ids carry the xtream- prefix, filling gaps in a
 * guide map the caller supplies. The static entry points check that map first. On a miss they ask
 * the active session's instance, which returns a fresh cached list or starts a background fetch
 * and returns null. Fetched rows are stored on the main thread with an expiry, and the requesting
 * view is invalidated so it can redraw and ask again.
 */
package stream.backwhen;

import app.tasks.Programme;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public final class VisibleGuide {
    private static final String PREFIX = "xtream-";
    /**
     * Current-guide fetches share three threads and a queue of 18 jobs; once both are full,
     * execute throws and lookup gives up until a later call.
     */
    private static final ThreadPoolExecutor REQUESTS = new ThreadPoolExecutor(3, 3, 15,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(18));
    /**
     * Following-programme fetches run one at a time with their own queue of 8, so they never take
     * threads from current-guide fetches; core threads in both pools stop after 15 idle seconds.
     */
    private static final ThreadPoolExecutor FOLLOWING = new ThreadPoolExecutor(1, 1, 15,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    static { REQUESTS.allowCoreThreadTimeOut(true); FOLLOWING.allowCoreThreadTimeOut(true); }
    public static Object schedule(ConcurrentHashMap<?, ?> guide, String id, android.view.View view) {
        Object value = guide.get(id);
        // Ids without the prefix are answered from the map alone, even when that gives null.
        if (value != null || !id.startsWith(PREFIX)) return value;
        RetroProviderSession s = RetroProviderSession.activeSession();
        // With no active session there is nothing to fetch from, so null is returned.
        return s == null ? null : s.visibleGuide().lookup(s, id, view, false);
    }
    /**
     * Unlike schedule, this never starts a fetch: it returns only an unexpired entry of the
     * current-guide cache, or null.
     */
    public static Object cached(ConcurrentHashMap<?, ?> guide, String id) {
        Object value = guide.get(id);
        if (value != null || !id.startsWith(PREFIX)) return value;
        RetroProviderSession s = RetroProviderSession.activeSession();
        Entry entry = s == null ? null : s.visibleGuide().cache.get(id);
        return entry == null || entry.expires <= SystemClock.elapsedRealtime()
                ? null : entry.programmes;
    }
    /**
     * Skips the caller's map and uses the separate following cache and pool.
     */
    public static Object following(String id, android.view.View view) {
        if (!id.startsWith(PREFIX)) return null;
        RetroProviderSession s = RetroProviderSession.activeSession();
        return s == null ? null : s.visibleGuide().lookup(s, id, view, true);
    }
    /**
     * Keys are the ids (or id plus :following) of fetches in flight; a key present here blocks a
     * second fetch for the same request.
     */
    private final HashMap<String, android.view.View> pending = new HashMap<>();
    /**
     * Access-ordered maps, so iteration starts at the least recently read or written entry, which
     * is the one the size cap evicts.
     */
    private final LinkedHashMap<String, Entry> extended =
            new LinkedHashMap<>(32, 0.75f, true);
    private final LinkedHashMap<String, Entry> cache =
            new LinkedHashMap<>(32, 0.75f, true);
    private List<Programme> lookup(RetroProviderSession s, String id, android.view.View view,
            boolean following) {
        LinkedHashMap<String, Entry> store = following ? extended : cache;
        Entry entry = store.get(id);
        // An expired entry is kept but treated as a miss, so a new fetch replaces it.
        if (entry != null && SystemClock.elapsedRealtime() < entry.expires)
            return entry.programmes;
        // The suffix keeps a current fetch and a following fetch of the same channel from blocking
        // each other.
        String pendingKey = following ? id + ":following" : id;
        if (pending.containsKey(pendingKey)) return null;
        pending.put(pendingKey, view);
        try {
            (following ? FOLLOWING : REQUESTS).execute(() -> {
                // Runs on a pool thread, so the provider read stays off the main thread.
                final List<Programme> fetched = read(s, id, following);
                // Cache and pending updates are posted to the main looper, so they all happen on
                // one thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    pending.remove(pendingKey);
                    // Results that arrive after the session changed are dropped; the pending key
                    // has already been cleared.
                    if (!RetroProviderSession.isActiveSession(s)) return;
                    // Empty results expire after 90 seconds so a missing guide is retried soon;
                    // non-empty ones last 420 seconds, which is seven minutes.
                    store.put(id, new Entry(fetched, SystemClock.elapsedRealtime()
                            + (fetched.isEmpty() ? 90_000 : 420_000)));
                    // Each insert adds at most one entry, so removing the single oldest entry
                    // keeps the store at 384 or fewer.
                    if (store.size() > 384) {
                        Iterator<String> old = store.keySet().iterator();
                        old.next();
                        old.remove();
                    }
                    view.invalidate();
                });
            });
        } catch (RejectedExecutionException ignored) {
            // Clearing the key lets a later call retry once the pool has room.
            pending.remove(pendingKey);
        }
        // Null means the list is not available yet.
        return null;
    }
    private static List<Programme> read(RetroProviderSession s, String id, boolean following) {
        List<Programme> rows = new ArrayList<>();
        // A session that ended while the job was queued gets an empty list and no request is made.
        if (!RetroProviderSession.isActiveSession(s)) return rows;
        // The prefix is stripped, so id xtream-42 is requested as 42.
        JSONArray array = ProviderGuide.shortGuide(s, id.substring(PREFIX.length()),
                following);
        for (int i = 0; i < array.length(); i++) {
            JSONArray row = array.optJSONArray(i);
            // Each row is an array with two longs and two strings in fixed positions; elements
            // that are not arrays are skipped.
            if (row != null) rows.add(new Programme(row.optLong(0), row.optLong(1),
                    row.optString(2), row.optString(3)));
        }
        return rows;
    }
    /**
     * Pairs a programme list with its expiry, in elapsedRealtime milliseconds.
     */
    private static final class Entry {
        final List<Programme> programmes; final long expires;
        Entry(List<Programme> programmes, long expires) {
            this.programmes = programmes; this.expires = expires;
        }
    }
}
