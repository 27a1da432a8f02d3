/*
 * Strips a provider's path prefix from the request, builds every link from the Host header plus
 * that prefix, and then serves API JSON, XMLTV, media and subtitles from the shared StubServers
 * data. Programme slots are computed from the clock, so each call regenerates the schedule instead
 * of storing one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the provider's Xtream-style server (not app code), written from the app's calls
 * (RetroProviderSession, ProviderActivity, SearchStream, SeriesSeasons, TitlePreview,
 * ProviderSubtitles, ProviderGuide): player_api.php with its account check and actions, xmltv.php,
 * /live/, /movie/ and /series/ streams, artwork, subtitles, live segments. Each panel provider is
 * this server under its own path prefix ("" or "/plus"). /admin/link?pin= links a PIN as the
 * provider's staff would.
 */
@SuppressWarnings("unchecked")
final class ProviderStub {
    private static final Pattern MEDIA = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.([A-Za-z0-9]+)");

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), prefix = "";
        for (Object p : list("providers")) {
            String own = (String) ((Map<String, Object>) p).get("path");
            if (!own.isEmpty() && path.startsWith(own + "/")) { prefix = own; path = path.substring(own.length()); }
        }
        String base = "http://" + x.getRequestHeaders().getFirst("Host") + prefix;
        Map<String, String> q = StubServers.query(x);
        Matcher media = MEDIA.matcher(path);
        if (path.equals("/player_api.php")) api(x, base, q);
        else if (path.equals("/xmltv.php")) xmltv(x, q);
        else if (media.matches()) media(x, base, media);
        else if (StubServers.segment(x, path)) return;
        else if (path.matches("/art/[\\w-]+\\.png")) StubServers.send(x, 200, "image/png", StubServers.image(path, "png", 120, 180));
        else if (path.matches("/subs/\\d+\\.\\w+\\.srt")) subtitles(x, path.split("[/.]"));
        else if (path.equals("/admin/link")) StubServers.send(x, 200, "text/plain", String.valueOf(PanelStub.complete(q.get("pin"))).getBytes(StandardCharsets.UTF_8));
        else StubServers.notFound(x);
    }

    private static List<Object> list(String key) { return (List<Object>) StubServers.data(key); }

    /** The account when the username and password match, else null. */
    private static Map<String, Object> login(String user, String pass) {
        Map<String, Object> account = user == null ? null : StubServers.account(user);
        return account != null && account.get("password").equals(pass) ? account : null;
    }

    private static void api(HttpExchange x, String base, Map<String, String> q) throws IOException {
        Map<String, Object> account = login(q.get("username"), q.get("password"));
        if (account == null) { StubServers.json(x, 200, Map.of("user_info", Map.of("auth", 0))); return; }
        String action = q.getOrDefault("action", ""), category = q.get("category_id");
        Object reply;
        switch (action) {
            case "": reply = userInfo(account, x); break;
            case "get_live_categories": reply = list("live_categories"); break;
            case "get_vod_categories": reply = list("vod_categories"); break;
            case "get_series_categories": reply = list("series_categories"); break;
            case "get_live_streams": reply = items("live", "stream_id", category, base + "/art/live-", "stream_icon", "live"); break;
            case "get_vod_streams": reply = items("vod", "stream_id", category, base + "/art/movie-", "stream_icon", "movie"); break;
            case "get_series": reply = items("series", "series_id", category, base + "/art/series-", "cover", "series"); break;
            case "get_vod_info": reply = vodInfo(base, q.get("vod_id")); break;
            case "get_series_info": reply = seriesInfo(base, q.get("series_id")); break;
            case "get_short_epg": reply = shortEpg(q.get("stream_id"), q.get("limit")); break;
            default: reply = new ArrayList<>();
        }
        StubServers.json(x, 200, reply);
    }

    private static Map<String, Object> userInfo(Map<String, Object> account, HttpExchange x) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("username", account.get("username"));
        user.put("password", account.get("password"));
        user.put("auth", 1);
        user.put("status", account.get("status"));
        user.put("exp_date", account.get("exp_date"));
        // The trial flag is always "0" in this stub, whereas an Xtream server reports the
        // account's own trial status.
        user.put("is_trial", "0");
        user.put("allowed_output_formats", account.get("allowed_output_formats"));
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("url", StubServers.IP);
        server.put("port", String.valueOf(StubServers.PROVIDER_PORT));
        server.put("server_protocol", "http");
        server.put("timestamp_now", System.currentTimeMillis() / 1000);
        return Map.of("user_info", user, "server_info", server);
    }

    /** A list action: the data's items in its order, of one category when one is asked for, without the stub's own fields. */
    private static List<Object> items(String key, String id, String category, String art, String artField, String type) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(key)) {
            Map<String, Object> item = (Map<String, Object>) o;
            if (category != null && !category.isEmpty() && !category.equals(item.get("category_id"))) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("num", out.size() + 1);
            row.put("stream_type", type);
            row.putAll(item);
            // A movie list has no synopsis (TitlePreview loads it with get_vod_info).
            for (String own : type.equals("movie") ? new String[]{"subtitles", "embedded_subtitles", "plot", "cast", "duration_secs"} : new String[]{"titles", "runs", "episodes"}) row.remove(own);
            row.put(artField, art + item.get(id) + ".png");
            out.add(row);
        }
        return out;
    }

    private static Map<String, Object> find(String key, String id, String value) {
        for (Object o : list(key)) if (String.valueOf(((Map<String, Object>) o).get(id)).equals(value)) return (Map<String, Object>) o;
        return null;
    }

    /** Subtitle links in the shape ProviderSubtitles reads: [{"url","label"}]. */
    private static List<Object> subtitleLinks(String base, Map<String, Object> item, Object id) {
        List<Object> out = new ArrayList<>();
        Object langs = item.get("subtitles");
        if (langs != null) for (Object lang : (List<Object>) langs) out.add(Map.of("url", base + "/subs/" + id + "." + lang + ".srt", "label", lang));
        return out;
    }

    private static String clock(Object seconds) {
        long s = seconds == null ? 0 : ((Number) seconds).longValue();
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static Object vodInfo(String base, String id) {
        Map<String, Object> movie = find("vod", "stream_id", id);
        if (movie == null) return Map.of("info", new ArrayList<>(), "movie_data", new ArrayList<>());
        Map<String, Object> info = new LinkedHashMap<>(movie);
        info.put("movie_image", base + "/art/movie-" + id + ".png");
        info.put("backdrop_path", List.of(base + "/art/backdrop-" + id + ".png"));
        info.put("duration", clock(movie.get("duration_secs")));
        info.put("subtitles", subtitleLinks(base, movie, id));
        Map<String, Object> data = new LinkedHashMap<>();
        for (String k : new String[]{"stream_id", "name", "added", "category_id", "container_extension"}) data.put(k, movie.get(k));
        return Map.of("info", info, "movie_data", data);
    }

    private static Object seriesInfo(String base, String id) {
        Map<String, Object> show = find("series", "series_id", id);
        if (show == null) return new ArrayList<>();
        Map<String, Object> info = new LinkedHashMap<>(show);
        info.remove("episodes");
        info.put("cover", base + "/art/series-" + id + ".png");
        info.put("backdrop_path", List.of(base + "/art/backdrop-" + id + ".png"));
        List<Object> seasons = new ArrayList<>();
        Object episodes = show.get("episodes"), served;
        if (episodes instanceof Map) {
            Map<String, Object> bySeason = new LinkedHashMap<>();
            for (Map.Entry<String, Object> season : ((Map<String, Object>) episodes).entrySet()) {
                bySeason.put(season.getKey(), episodes(base, (List<Object>) season.getValue(), season.getKey()));
                seasons.add(Map.of("season_number", Integer.parseInt(season.getKey()), "name", "Season " + season.getKey(),
                        "episode_count", ((List<Object>) season.getValue()).size(), "cover", base + "/art/season-" + id + "-" + season.getKey() + ".png"));
            }
            served = bySeason;
        } else served = episodes(base, (List<Object>) episodes, null);
        return Map.of("seasons", seasons, "info", info, "episodes", served);
    }

    private static List<Object> episodes(String base, List<Object> source, String season) {
        List<Object> out = new ArrayList<>();
        for (Object o : source) {
            Map<String, Object> e = (Map<String, Object>) o;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", String.valueOf(e.get("id")));
            row.put("episode_num", e.get("episode_num"));
            row.put("title", e.get("title"));
            row.put("container_extension", "mp4");
            if (season != null) row.put("season", Integer.parseInt(season));
            row.put("info", Map.of("duration_secs", e.get("duration_secs"), "duration", clock(e.get("duration_secs")),
                    "plot", e.get("title") + ".", "movie_image", base + "/art/episode-" + e.get("id") + ".png"));
            row.put("subtitles", subtitleLinks(base, e, e.get("id")));
            out.add(row);
        }
        return out;
    }

    /** Programmes of a channel from slot start - 1 slot, made around the current time from its titles. */
    static List<Object[]> programmes(Map<String, Object> channel, long from, int count) {
        long slot = ((Number) StubServers.data("slot_minutes")).longValue() * 60;
        List<Object> titles = (List<Object>) channel.get("titles");
        List<Object[]> out = new ArrayList<>();
        for (long start = from / slot * slot; out.size() < count; start += slot) {
            String title = (String) titles.get((int) (start / slot % titles.size()));
            out.add(new Object[]{start, start + slot, title, title + " on " + channel.get("name") + "."});
        }
        return out;
    }

    private static Object shortEpg(String id, String limit) {
        Map<String, Object> channel = find("live", "stream_id", id);
        List<Object> listings = new ArrayList<>();
        if (channel != null) for (Object[] p : programmes(channel, System.currentTimeMillis() / 1000, limit == null ? 4 : Integer.parseInt(limit))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("title", Base64.getEncoder().encodeToString(((String) p[2]).getBytes(StandardCharsets.UTF_8)));
            row.put("description", Base64.getEncoder().encodeToString(((String) p[3]).getBytes(StandardCharsets.UTF_8)));
            row.put("start_timestamp", String.valueOf(p[0]));
            row.put("stop_timestamp", String.valueOf(p[1]));
            row.put("channel_id", channel.get("epg_channel_id"));
            listings.add(row);
        }
        return Map.of("epg_listings", listings);
    }

    /** XMLTV for every live channel (id = its EPG id, else its stream id) from an hour ago to a day ahead. */
    private static void xmltv(HttpExchange x, Map<String, String> q) throws IOException {
        if (login(q.get("username"), q.get("password")) == null) { StubServers.send(x, 401, "text/plain", new byte[0]); return; }
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
        long from = System.currentTimeMillis() / 1000 - 3600;
        for (Object o : list("live")) {
            Map<String, Object> channel = (Map<String, Object>) o;
            String id = channel.get("epg_channel_id") != null ? (String) channel.get("epg_channel_id") : String.valueOf(channel.get("stream_id"));
            channels.append("<channel id=\"").append(escape(id)).append("\"><display-name>").append(escape((String) channel.get("name"))).append("</display-name></channel>\n");
            long slot = ((Number) StubServers.data("slot_minutes")).longValue() * 60;
            for (Object[] p : programmes(channel, from, (int) (25 * 3600 / slot) + 1)) {
                programmes.append("<programme start=\"").append(time.format(new Date((Long) p[0] * 1000))).append(" +0000\" stop=\"")
                        .append(time.format(new Date((Long) p[1] * 1000))).append(" +0000\" channel=\"").append(escape(id)).append("\"><title>")
                        .append(escape((String) p[2])).append("</title><desc>").append(escape((String) p[3])).append("</desc></programme>\n");
            }
        }
        StubServers.send(x, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n" + channels + programmes + "</tv>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** /live/, /movie/, /series/ streams: the account must sign in, the id exist, and a live format be allowed. */
    private static void media(HttpExchange x, String base, Matcher m) throws IOException {
        Map<String, Object> account = login(m.group(2), m.group(3));
        if (account == null) { StubServers.send(x, 401, "text/plain", new byte[0]); return; }
        String kind = m.group(1), id = m.group(4), ext = m.group(5);
        if (kind.equals("live")) {
            Map<String, Object> channel = find("live", "stream_id", id);
            if (channel == null) { StubServers.notFound(x); return; }
            if (!((List<Object>) account.get("allowed_output_formats")).contains(ext)) { StubServers.send(x, 403, "text/plain", new byte[0]); return; }
            if (ext.equals("m3u8")) StubServers.send(x, 200, "application/vnd.apple.mpegurl", StubServers.playlist(base, (List<Object>) channel.get("runs")).getBytes(StandardCharsets.UTF_8));
            else StubServers.send(x, 200, "video/mp2t", StubServers.transportStream(id, StubServers.liveClock.getAsLong() / 1000, 60));
            return;
        }
        Map<String, Object> item = kind.equals("movie") ? find("vod", "stream_id", id) : episode(id);
        if (item == null) { StubServers.notFound(x); return; }
        // A first line tells what a decoder learns from the file (VlcStandIn reads it): its length and embedded subtitle tracks.
        String header = "length=" + ((Number) item.getOrDefault("duration_secs", 0)).longValue() * 1000;
        if (item.get("embedded_subtitles") != null) header += ";subtitles=" + String.join("|", (List<String>) item.get("embedded_subtitles"));
        byte[] first = (header + "\n").getBytes(StandardCharsets.UTF_8), stream = StubServers.transportStream(id, 0, 60), media = java.util.Arrays.copyOf(first, first.length + stream.length);
        System.arraycopy(stream, 0, media, first.length, stream.length);
        // Whatever the extension, the body is the header line followed by the same generated
        // stream bytes, and only the content type follows the extension; a provider instead sends
        // the stored file.
        StubServers.send(x, 200, "video/" + ext, media);
    }

    private static Map<String, Object> episode(String id) {
        for (Object o : list("series")) {
            Object episodes = ((Map<String, Object>) o).get("episodes");
            List<Object> all = new ArrayList<>();
            if (episodes instanceof Map) for (Object season : ((Map<String, Object>) episodes).values()) all.addAll((List<Object>) season);
            else all.addAll((List<Object>) episodes);
            for (Object e : all) if (String.valueOf(((Map<String, Object>) e).get("id")).equals(id)) return (Map<String, Object>) e;
        }
        return null;
    }

    /** An SRT file for /subs/<id>.<lang>.srt naming the title and language in each cue. */
    private static void subtitles(HttpExchange x, String[] parts) throws IOException {
        String id = parts[2], lang = parts[3];
        StringBuilder srt = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            srt.append(i + 1).append('\n').append(String.format(Locale.ROOT, "00:%02d:%02d,000 --> 00:%02d:%02d,500\n", i * 5 / 60, i * 5 % 60, i * 5 / 60, i * 5 % 60 + 4))
                    .append("[").append(lang).append("] line ").append(i + 1).append(" of title ").append(id).append("\n\n");
        }
        StubServers.send(x, 200, "application/x-subrip", srt.toString().getBytes(StandardCharsets.UTF_8));
    }
}
