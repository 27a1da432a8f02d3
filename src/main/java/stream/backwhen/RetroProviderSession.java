/*
 * Holds one signed-in provider account. create turns the provider's user info and live-stream list
 * into a channel lineup JSON, a map from EPG ids to stream keys, and an output extension. activate
 * publishes one session through a static volatile field that the static helpers read. Stream keys
 * look like "xtream-<digits>", and liveUrl and mediaUrl turn them into URLs with the credentials
 * in the path. guideResponse answers requests for ORIGINAL_EPG with guide data read from the
 * provider's xmltv.php. refreshed rebuilds a session from a fresh stream list while keeping the
 * extension and expiry.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RetroProviderSession {
    /**
     * Only stream keys with this prefix are resolved by liveUrl; any other key yields null.
     */
    private static final String PREFIX = "xtream-";
    private static final String ORIGINAL_EPG =
            "https://guide-server.example/api/epg";
    /**
     * Volatile so a session activated on one thread is seen by others; the static helpers copy it
     * into a local first, so one call never mixes two sessions.
     */
    private static volatile RetroProviderSession active;

    private final String server;
    private final String account;
    private final String password;
    private final String extension;
    private final String lineup;
    private final JSONArray live;
    private final Map<String, List<String>> channelsByEpgId;
    /**
     * Not final because create and refreshed set it after construction.
     */
    private String expiryDate;
    private VisibleGuide visible;

    private RetroProviderSession(String server, String account, String password,
                                  String extension, String lineup, JSONArray live,
                                  Map<String, List<String>> channelsByEpgId) {
        this.server = server;
        this.account = account;
        this.password = password;
        this.extension = extension;
        this.lineup = lineup;
        this.live = live;
        this.channelsByEpgId = channelsByEpgId;
    }

    static RetroProviderSession create(String server, String account, String password,
                                       JSONObject user, JSONArray streams) throws JSONException {
        JSONArray channels = new JSONArray();
        JSONArray liveStreams = new JSONArray();
        Set<String> presentIds = new HashSet<String>();
        Map<String, List<String>> channelsByEpgId = new HashMap<String, List<String>>();
        // The hex hash of the server string keeps channel ids from different servers apart, for
        // example "provider-<hash>-42".
        String namespace = Integer.toHexString(server.hashCode());
        for (int i = 0; i < streams.length(); i++) {
            JSONObject item = streams.optJSONObject(i);
            if (item == null) continue;
            String streamId = item.optString("stream_id");
            // Non-numeric ids are skipped, and so are repeats, because HashSet.add returns false
            // for them; the first item with an id wins.
            if (!streamId.matches("[0-9]+") || !presentIds.add(streamId)) continue;
            String pluto = PREFIX + streamId;
            JSONObject channel = new JSONObject();
            channel.put("id", "provider-" + namespace + "-" + streamId);
            // Channel numbers are positions among the accepted streams (1, 2, 3 …), not numbers
            // supplied by the provider.
            channel.put("num", channels.length() + 1);
            channel.put("name", item.optString("name", "Channel " + streamId));
            channel.put("kind", "pluto");
            channel.put("pluto", pluto);
            channels.put(channel);
            // Only accepted items are kept, so liveStreams lines up index by index with channels.
            liveStreams.put(item);
            String epgId = item.optString("epg_channel_id", "").trim();
            // A blank or literal "null" EPG id leaves the channel in the lineup but gives it no
            // guide mapping.
            if (epgId.isEmpty() || "null".equalsIgnoreCase(epgId)) continue;
            List<String> streamsForEpg = channelsByEpgId.get(epgId);
            if (streamsForEpg == null) {
                streamsForEpg = new ArrayList<String>();
                channelsByEpgId.put(epgId, streamsForEpg);
            }
            // Several streams may share one EPG id, so each id maps to a list of stream keys.
            streamsForEpg.add(pluto);
        }
        if (channels.length() == 0) throw new JSONException("No live channels");
        JSONArray allowed = user.optJSONArray("allowed_output_formats");
        boolean ts = false;
        boolean hls = false;
        if (allowed != null) {
            for (int i = 0; i < allowed.length(); i++) {
                String format = allowed.optString(i);
                hls |= "m3u8".equalsIgnoreCase(format);
                ts |= "ts".equalsIgnoreCase(format);
            }
        }
        // ts is chosen only when ts is allowed and m3u8 is not: ["ts"] gives ts, ["m3u8","ts"]
        // gives m3u8, and an empty or missing list gives m3u8.
        String extension = ts && !hls ? "ts" : "m3u8";
        RetroProviderSession session = new RetroProviderSession(server, account, password,
                extension, new JSONObject().put("channels", channels).toString(),
                liveStreams, channelsByEpgId);
        session.expiryDate = user.optString("exp_date");
        return session;
    }

    static void activate(RetroProviderSession session) { active = session; }
    static boolean hasActive() { return active != null; }
    static RetroProviderSession activeSession() { return active; }

    public static String lineup() {
        RetroProviderSession session = active;
        return session == null ? null : session.lineup;
    }

    /**
     * Returns true after sending the user to ProviderActivity and finishing the caller; returns
     * false in free mode or when a session is already active.
     */
    public static boolean requireLogin(Activity activity) {
        if (ServiceAccess.free(activity) || active != null) return false;
        activity.startActivity(new Intent(activity, ProviderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
        return true;
    }

    /** Opens the guide once the view first has a measured size. */
    public static void openGuideOnFirstLayout(final Activity activity, View root) {
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(
                    View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Layouts with zero width or height are ignored; the listener removes itself after
                // the first real size, so the guide opens only once.
                if (right <= left || bottom <= top) return;
                v.removeOnLayoutChangeListener(this);
                // Posting lets the current layout pass finish before the guide key is delivered to
                // the activity.
                v.post(() -> {
                    if (!activity.isFinishing()) {
                        activity.onKeyDown(KeyEvent.KEYCODE_GUIDE,
                                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
                    }
                });
            }
        });
    }

    public static String liveUrl(String streamKey, boolean quality) {
        RetroProviderSession session = active;
        if (session == null || streamKey == null || !streamKey.startsWith(PREFIX)) return null;
        String streamId = streamKey.substring(PREFIX.length());
        // A digits-only id cannot add extra path segments to the URL.
        if (!streamId.matches("[0-9]+")) return null;
        String extension = session.extension;
        // quality switches to the other format: with extension m3u8, key "xtream-42" becomes
        // ".../live/<user>/<password>/42.ts".
        if (quality) {
            extension = "m3u8".equals(extension) ? "ts" : "m3u8";
        }
        return session.mediaUrl("live", streamId, extension);
    }

    /** Opens the provider categories on DPAD Left. */
    public static boolean openCategories(Activity activity, int keyCode, KeyEvent event) {
        RetroProviderSession session = active;
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT || session == null) return false;
        // Key repeats are consumed without opening a second panel; every Left press returns true
        // while a session is active.
        if (event.getRepeatCount() == 0) {
            new ProviderCategories(activity, session).open();
        }
        return true;
    }

    // Shrinks the text size as the number gets longer.
    public static float gridNumberSize(String number) {
        // "7" gives 104 / 0.75 ≈ 138.7, capped at 44; "1234" gives 104 / 3 ≈ 34.7.
        return Math.min(44f, 104f / (number.length() * 0.75f));
    }

    /**
     * "12" gives 330 / 1.5 = 220, capped at 150; "1234" gives 330 / 3 = 110.
     */
    public static float bannerNumberSize(String number) {
        return Math.min(150f, 330f / (number.length() * 0.75f));
    }

    JSONArray liveChannels() { return live; }

    /**
     * Credentials and the parameter value are URL-encoded, while action and parameterName are
     * inserted as given; an empty parameterName adds no extra parameter.
     */
    String requestAddress(String action, String parameterName, String parameterValue)
            throws IOException {
        String url = server + "/player_api.php?username=" + encode(account) +
                "&password=" + encode(password) + "&action=" + action;
        if (!parameterName.isEmpty()) {
            url += "&" + parameterName + "=" + encode(parameterValue);
        }
        return url;
    }

    /** Builds a stream URL with the credentials in its path. */
    String mediaUrl(String type, String streamId, String extension) {
        // Returns null unless the id is all digits and the extension is 1 to 8 letters or digits.
        if (!streamId.matches("[0-9]+") || !extension.matches("[A-Za-z0-9]{1,8}")) return null;
        return server + "/" + type + "/" + path(account) + "/" + path(password) +
                "/" + streamId + "." + extension;
    }

    public static String guideResponse(String address) {
        RetroProviderSession session = active;
        // Only the exact ORIGINAL_EPG address is answered, and other addresses return null; a
        // failed fetch still returns an empty programs object.
        if (session == null || !ORIGINAL_EPG.equals(address)) return null;
        try {
            return session.readGuide();
        } catch (Exception unavailable) {
            return "{\"programs\":{}}";
        }
    }

    private String readGuide() throws Exception {
        JSONObject programs = new JSONObject();
        String address = server + "/xmltv.php?username=" + encode(account) +
                "&password=" + encode(password);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so any 3xx reply fails the 200 check and ends in the
        // fallback.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(12_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Guide unavailable");
            }
            try (BufferedInputStream buffered = new BufferedInputStream(
                    connection.getInputStream())) {
                // The first two bytes are read to detect the gzip magic 1f 8b, then reset, so the
                // parser sees the whole stream either way; an empty body reads -1 and is treated
                // as plain.
                buffered.mark(2);
                boolean gzip = buffered.read() == 0x1f && buffered.read() == 0x8b;
                buffered.reset();
                try (InputStream raw = gzip ? new GZIPInputStream(buffered) : buffered) {
                    parseGuide(raw, programs);
                }
            }
        } finally {
            // The connection is released even when the status check or parsing throws.
            connection.disconnect();
        }
        return new JSONObject().put("programs", programs).toString();
    }

    private void parseGuide(InputStream raw, JSONObject programs) {
        try {
            // ProviderGuide.parse fills programs using the EPG id map and the live items; its
            // exceptions pass through unchanged.
            ProviderGuide.parse(raw, programs, channelsByEpgId, live);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    String expiry() { return expiryDate; }

    String libraryScope() { return CategoryOptions.scope(server, account); }
    static void changeProvider(Activity activity) { ServiceAccess.switchService(activity); }
    static boolean isActiveSession(RetroProviderSession session) { return active == session; }

    /**
     * The synthetic user object lists only the current extension, so create picks the same format
     * again; the new session is returned without being activated.
     */
    RetroProviderSession refreshed() {
        try {
            RetroProviderSession session = RetroProviderSession.create(server, account, password,
                    new JSONObject().put("allowed_output_formats",
                            new JSONArray().put(extension)),
                    new JSONArray(request("get_live_streams", "", "")));
            // A stream-list request carries no expiry, so the previous value is copied over.
            session.expiryDate = expiryDate;
            return session;
        } catch (Throwable thrown) { throw rethrow(thrown); }
    }

    String request(String action, String parameterName, String parameterValue) {
        try {
            return ProviderActivity.fetch(requestAddress(action, parameterName, parameterValue),
                    false);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    String signedInUsername() { return account; }

    VisibleGuide visibleGuide() {
        // Created lazily, once per session object; a refreshed session starts with its own.
        if (visible == null) visible = new VisibleGuide();
        return visible;
    }

    private static String path(String value) {
        // URLEncoder turns a space into '+', which a path would keep literally: "a b+c" encodes to
        // "a+b%2Bc" and becomes "a%20b%2Bc".
        return encode(value).replace("+", "%20");
    }

    private static String encode(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); }
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
