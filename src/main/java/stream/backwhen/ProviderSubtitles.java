/*
 * Finds subtitle track addresses for a title and downloads a chosen track into the app cache.
 * rememberMovie and rememberEpisode store the title's JSON under a key, which load later reads
 * from the activity's "backwhen.episode.key" extra. load searches that JSON and asks the provider
 * for movie details only when nothing is found; download fetches one track. Both run on a shared
 * two-thread pool and report back on the UI thread, skipping the callback once the activity is
 * finishing or destroyed.
 */
package stream.backwhen;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Provider subtitle discovery. */
final class ProviderSubtitles {
    private static final ExecutorService IO=Executors.newFixedThreadPool(2);
    /**
     * The map is access-ordered with a limit of 24, so each get or put marks a key as recent and
     * the least recently used title is dropped when a 25th arrives.
     */
    private static final Map<String,Entry> TITLES=new LinkedHashMap<String,Entry>(24,0.75f,true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String,Entry> eldest) { return size()>24; }
    };

    static final class Track {
        final String name;
        final String url;
        Track(String name,String url){ this.name=name; this.url=url; }
    }

    /**
     * session and movieId are only set for movies. An episode entry has a null session and an
     * empty movieId, so load never fetches details for it.
     */
    private static final class Entry {
        final RetroProviderSession session;
        final String movieId;
        final JSONObject media;
        Entry(RetroProviderSession session,String movieId,JSONObject media){ this.session=session; this.movieId=movieId; this.media=media; }
    }

    interface Ready { void accept(List<Track> tracks); }

    static void rememberMovie(String key,RetroProviderSession session,JSONObject vod) {
        TITLES.put(key,new Entry(session,vod.optString("stream_id"),vod));
    }

    static void rememberEpisode(String key,JSONObject episode) {
        TITLES.put(key,new Entry(null,"",episode));
    }

    static boolean available(Activity activity) {
        return TITLES.containsKey(activity.getIntent().getStringExtra("backwhen.episode.key"));
    }

    static void load(Activity activity,Ready ready) {
        Entry entry=TITLES.get(activity.getIntent().getStringExtra("backwhen.episode.key"));
        if (entry == null) {
            // For an unknown key the callback runs at once on the caller's thread, unlike the
            // asynchronous path.
            ready.accept(Collections.emptyList());
            return;
        }
        IO.execute(() -> {
            Map<String,Track> output=new LinkedHashMap<>();
            read(entry.media,output);
            // Details are requested only when the stored JSON yielded no tracks and the movie id
            // is all digits; if the request fails, the list just stays empty.
            if (output.isEmpty() && entry.session != null && entry.movieId.matches("[0-9]+")) {
                try {
                    JSONObject detail=new JSONObject(entry.session.request("get_vod_info","vod_id",entry.movieId));
                    read(detail,output);
                    read(detail.optJSONObject("movie_data"),output);
                } catch (Exception ignored) { }
            }
            List<Track> tracks=new ArrayList<>(output.values());
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) ready.accept(tracks);
            });
        });
    }

    interface Downloaded { void accept(File file); }

    static void download(Activity activity,Track track,Downloaded downloaded) {
        IO.execute(() -> {
            File file=getFile(activity.getCacheDir(),track.url);
            activity.runOnUiThread(() -> {
                // A file that arrives after the activity is gone is deleted instead of delivered.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    if (file != null) file.delete();
                    return;
                }
                downloaded.accept(file);
            });
        });
    }

    /**
     * Returns a cache file holding the response body, or null for a non-200 status, an I/O error,
     * an empty body, or a body over 4,194,304 bytes (4 MiB).
     */
    private static File getFile(File cacheDir,String url) {
        HttpURLConnection connection=null;
        File stored=null;
        boolean keep=false;
        try {
            URL parsedUrl=new URL(url);
            String lower=parsedUrl.getPath().toLowerCase(Locale.ROOT);
            // The suffix follows the lowercased URL path, so a path ending "/movie.ASS" gives
            // ".ass"; any other ending gives ".srt".
            String extension=lower.endsWith(".vtt") ? ".vtt" : lower.endsWith(".ass") ? ".ass"
                    : lower.endsWith(".ssa") ? ".ssa" : ".srt";
            connection=(HttpURLConnection)parsedUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK) return null;
            stored=File.createTempFile("subtitle-",extension,cacheDir);
            try (InputStream input=connection.getInputStream(); FileOutputStream output=new FileOutputStream(stored)) {
                byte[] buffer=new byte[8192];
                int total=0;
                for (int read; (read=input.read(buffer))!=-1;) {
                    total+=read;
                    // Returning here closes both streams first, then finally deletes the partial
                    // file because keep is still false.
                    if (total>4_194_304) return null;
                    output.write(buffer,0,read);
                }
                if (total==0) return null;
            }
            keep=true;
            return stored;
        } catch (IOException ignored) {
            return null;
        } finally {
            if (connection!=null) connection.disconnect();
            // Oversized, empty or failed downloads are not kept.
            if (stored!=null&&!keep) stored.delete();
        }
    }

    private static void read(JSONObject source,Map<String,Track> output) {
        if (source==null) return;
        for (String key : new String[]{"subtitles","subtitle_tracks","external_subtitles","captions","subtitle_url","subtitles_url"}) {
            readItem(source.opt(key),"",output);
        }
        JSONObject info=source.optJSONObject("info");
        if (info!=null) read(info,output);
    }

    private static void readItem(Object value,String label,Map<String,Track> output) {
        // The 32-track limit applies across the whole search, including every recursive call.
        if (value==null||output.size()>=32) return;
        if (value instanceof JSONArray) {
            JSONArray array=(JSONArray)value;
            for (int index=0;index<array.length()&&output.size()<32;index++) readItem(array.opt(index),label,output);
        } else if (value instanceof JSONObject) {
            JSONObject object=(JSONObject)value;
            // The address comes from the first of url, src, file, link and subtitle_url that is
            // present. The label comes from label, language or lang, and otherwise the inherited
            // label is used.
            String url=object.optString("url",object.optString("src",object.optString("file",
                    object.optString("link",object.optString("subtitle_url")))));
            if (!url.isEmpty()) readItem(url,object.optString("label",object.optString("language",
                    object.optString("lang",label))),output);
            else {
                // An object without an address is read as a map keyed by label, so a key "en"
                // holding an address yields a track named "en"; keys longer than 32 characters are
                // skipped.
                Iterator<String> keys=object.keys();
                while (keys.hasNext()&&output.size()<32) {
                    String key=keys.next();
                    if (key.length()<=32) readItem(object.opt(key),key,output);
                }
            }
        } else if (value instanceof String) {
            String url=((String)value).trim();
            if (url.startsWith("//")) url="https:"+url;
            Uri uri=Uri.parse(url);
            String scheme=uri.getScheme();
            // Only http or https addresses with a host and no user info become tracks.
            if ((!"http".equalsIgnoreCase(scheme)&&!"https".equalsIgnoreCase(scheme))||uri.getHost()==null||uri.getUserInfo()!=null) return;
            String display=label.trim().isEmpty() ? "Provider track "+(output.size()+1) : label;
            // Tracks are keyed by address, so a repeated address keeps its first label. Unlabelled
            // tracks are numbered by collection order, so the third track found becomes "Provider
            // track 3".
            if (!output.containsKey(url)) output.put(url,new Track(display,url));
        }
    }
}
