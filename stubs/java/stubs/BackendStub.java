/*
 * Answers requests for the backend hosts from StubServers' shared data, read afresh on each
 * request so a test's edits show on the next fetch. updates.example goes to updates, and a request
 * StubServers.segment handles ends there. Fixed API paths build JSON. Other paths are cut to a
 * name by stripping the folder and the extension, then served as a schedule, an HLS playlist or a
 * transport stream when the data knows that name, else as not found. Schedules are anchored at
 * midnight UTC of the current real day; for example, 1,700,000,123 s becomes 1,699,920,000.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app maker's backend (not app code), written from BackgroundTask, BackwhenApi,
 * ClipStore, EventReporter and UpdateDownloader:
 * - guide-server.example (and guide.backwhen.example): /api/lineup, /api/schedules, /api/epg,
 *   /api/weather, /api/weather/extra and its radar pictures, /api/clips and the clip files;
 * - feed.example: /api/channel/<id>, /api/pluto, the HLS playlists it names, /media/ files;
 * - updates.example: POST /api/ev (watch time, recorded), /api/update, /BackWhenTV.apk.
 */
@SuppressWarnings("unchecked")
final class BackendStub {
    static void handle(HttpExchange x, String host) throws IOException {
        String path = x.getRequestURI().getPath(), base = "https://" + host;
        Map<String, Object> weather = (Map<String, Object>) StubServers.data("weather_extra");
        if (host.equals("updates.example")) { updates(x, path); return; }
        if (StubServers.segment(x, path)) return;
        switch (path) {
            case "/api/lineup": StubServers.json(x, 200, Map.of("channels", lineup())); return;
            case "/api/schedules": {
                Map<String, Object> all = new LinkedHashMap<>();
                for (String pod : ((Map<String, Object>) StubServers.data("pods")).keySet()) all.put(pod, schedule(pod));
                StubServers.json(x, 200, Map.of("schedules", all));
                return;
            }
            case "/api/epg": StubServers.json(x, 200, Map.of("programs", epg())); return;
            case "/api/weather": StubServers.json(x, 200, StubServers.data("weather")); return;
            case "/api/weather/extra": {
                Map<String, Object> reply = new LinkedHashMap<>(weather);
                reply.put("radar", Map.of("station", reply.remove("station"), "loop", base + "/radar/loop.gif", "still", base + "/radar/still.png"));
                StubServers.json(x, 200, reply);
                return;
            }
            case "/radar/loop.gif": StubServers.send(x, 200, "image/gif", StubServers.image("radar", "gif", 320, 240)); return;
            case "/radar/still.png": StubServers.send(x, 200, "image/png", StubServers.image("radar", "png", 320, 240)); return;
            case "/api/clips": {
                List<Object> clips = new ArrayList<>();
                for (Object c : (List<Object>) StubServers.data("clips")) {
                    Map<String, Object> clip = new LinkedHashMap<>((Map<String, Object>) c);
                    clip.put("url", "/clips/" + clip.get("key") + ".mp4");
                    clips.add(clip);
                }
                StubServers.json(x, 200, Map.of("clips", clips));
                return;
            }
            case "/api/pluto": {
                Map<String, Object> urls = new LinkedHashMap<>();
                for (Object c : lineup()) if (((Map<String, Object>) c).containsKey("pluto")) urls.put((String) ((Map<String, Object>) c).get("pluto"), "https://feed.example/hls/" + ((Map<String, Object>) c).get("pluto") + ".m3u8");
                StubServers.json(x, 200, Map.of("urls", urls));
                return;
            }
            default:
        }
        String name = path.replaceAll("^/(clips|media|hls|api/channel)/|\\.(mp4|m3u8)$", "");
        if (path.startsWith("/api/channel/") && ((Map<String, Object>) StubServers.data("pods")).containsKey(name)) StubServers.json(x, 200, schedule(name));
        else if (path.startsWith("/hls/") && channel(name) != null) StubServers.send(x, 200, "application/vnd.apple.mpegurl", StubServers.playlist(base, (List<Object>) channel(name).get("runs")).getBytes(StandardCharsets.UTF_8));
        else if (path.startsWith("/clips/") && known("clips", name) || path.startsWith("/media/") && known("pods", name)) StubServers.send(x, 200, "video/mp4", StubServers.transportStream(name, 0, 10));
        else StubServers.notFound(x);
    }

    /** The lineup channels without the stub's own fields (titles and runs). */
    private static List<Object> lineup() {
        List<Object> out = new ArrayList<>();
        for (Object c : (List<Object>) StubServers.data("lineup")) {
            Map<String, Object> channel = new LinkedHashMap<>((Map<String, Object>) c);
            channel.remove("titles"); channel.remove("runs");
            out.add(channel);
        }
        return out;
    }

    private static Map<String, Object> channel(String pluto) {
        for (Object c : (List<Object>) StubServers.data("lineup")) if (pluto.equals(((Map<String, Object>) c).get("pluto"))) return (Map<String, Object>) c;
        return null;
    }

    /** A pod's loop, anchored at midnight UTC today: {"anchor", "items":[{t,u,d,f?,a?}]}. */
    private static Map<String, Object> schedule(String pod) {
        List<Object> items = new ArrayList<>();
        for (Object o : (List<Object>) ((Map<String, Object>) StubServers.data("pods")).get(pod)) {
            Map<String, Object> item = (Map<String, Object>) o, entry = new LinkedHashMap<>();
            entry.put("t", item.get("t"));
            entry.put("u", "https://feed.example/media/" + item.get("clip") + ".mp4");
            entry.put("d", item.get("d"));
            if (item.containsKey("f")) entry.put("f", "https://feed.example/media/" + item.get("f") + ".mp4");
            if (item.containsKey("a")) entry.put("a", item.get("a"));
            items.add(entry);
        }
        return Map.of("anchor", System.currentTimeMillis() / 1000 / 86400 * 86400, "items", items);
    }

    /** True when a clip key (clips) or a pod item's clip or fallback (pods) has that name. */
    private static boolean known(String key, String name) {
        List<Object> all = new ArrayList<>();
        Object source = StubServers.data(key);
        if (source instanceof Map) for (Object pod : ((Map<String, Object>) source).values()) all.addAll((List<Object>) pod);
        else all.addAll((List<Object>) source);
        for (Object o : all) {
            Map<String, Object> item = (Map<String, Object>) o;
            if (name.equals(item.get("key")) || name.equals(item.get("clip")) || name.equals(item.get("f"))) return true;
        }
        return false;
    }

    /** Programmes of the lineup's pluto channels, keyed by pluto id, from an hour ago to a day ahead. */
    private static Map<String, Object> epg() {
        Map<String, Object> programs = new LinkedHashMap<>();
        long slot = ((Number) StubServers.data("slot_minutes")).longValue() * 60;
        for (Object c : (List<Object>) StubServers.data("lineup")) {
            Map<String, Object> channel = (Map<String, Object>) c;
            if (!channel.containsKey("titles")) continue;
            List<Object> rows = new ArrayList<>();
            for (Object[] p : ProviderStub.programmes(channel, System.currentTimeMillis() / 1000 - 3600, (int) (25 * 3600 / slot) + 1)) rows.add(List.of(p));
            programs.put((String) channel.get("pluto"), rows);
        }
        return programs;
    }

    private static void updates(HttpExchange x, String path) throws IOException {
        byte[] apk = StubServers.updatePackage();
        Map<String, Object> update = (Map<String, Object>) ((Map<String, Object>) StubServers.data("panel")).get("update");
        if (path.equals("/api/ev") && x.getRequestMethod().equals("POST")) {
            Map<String, Object> body = StubServers.body(x);
            boolean valid = body.get("id") instanceof String && body.get("v") instanceof String && body.get("w") instanceof Map;
            if (valid) for (Object minutes : ((Map<String, Object>) body.get("w")).values()) valid &= minutes instanceof Long;
            if (valid) StubServers.events.add(body);
            StubServers.send(x, valid ? 200 : 400, "application/json", "{}".getBytes());
        } else if (path.equals("/api/update") && apk != null) StubServers.json(x, 200, Map.of("version", update.get("name"), "sha256", StubServers.sha256(apk)));
        else if (path.equals("/BackWhenTV.apk") && apk != null) StubServers.send(x, 200, "application/vnd.android.package-archive", apk);
        else StubServers.notFound(x);
    }
}
