/*
 * Parses and caches a panel's app settings: enabled services, preferred start service, update data
 * and announcements. load fetches JSON over HTTPS from the panel address with an app_settings
 * query and an optional recipient hash, and requires schema 1. It parses the JSON, then caches the
 * raw text per endpoint and recipient. On any failure it returns the cached copy. A missing or
 * broken cache yields a config with both services on and no notices.
 */
package stream.backwhen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServiceConfig {
    static final class Notice {
        final String id;
        final String title;
        final String text;

        /**
         * Missing fields become empty strings. Over-long fields throw, which fails the whole
         * config parse.
         */
        Notice(JSONObject source) {
            id = source.optString("id", "");
            title = source.optString("title", "");
            text = source.optString("text", "");
            if (id.length() > 160 || title.length() > 160 || text.length() > 4000) {
                throw new IllegalArgumentException("Invalid message");
            }
        }
    }

    final boolean retro;
    final boolean astv;
    final String defaultService;
    final JSONObject updates;
    final String messageId;
    final String messageTitle;
    final String messageText;
    final List<Notice> notices = new ArrayList<>();

    /**
     * Throws when both services are off or a switch isn't a boolean, so load falls back to the
     * cache.
     */
    ServiceConfig(JSONObject source) {
        JSONObject installer = source.optJSONObject("updates");
        updates = installer == null ? new JSONObject() : installer;
        retro = booleanValue(source, "retro_enabled", true);
        astv = booleanValue(source, "astv_enabled", true);
        if (!retro && !astv) throw new IllegalArgumentException("No service enabled");
        String preferred = source.optString("default_service", "choice");
        // A preferred service that is disabled falls back to choice; default_service retro with
        // retro_enabled false gives choice.
        defaultService = ("astv".equals(preferred) && astv) || ("retro".equals(preferred) && retro) ? preferred : "choice";
        JSONObject message = source.optJSONObject("announcement");
        messageId = message == null ? "" : message.optString("id", "");
        messageTitle = message == null ? "" : message.optString("title", "");
        messageText = message == null ? "" : message.optString("text", "");
        // The single announcement comes first, then at most the first 50 messages. Non-object
        // entries and entries lacking id or text are skipped.
        if (message != null && !messageId.isEmpty() && !messageText.isEmpty()) notices.add(new Notice(message));
        JSONArray items = source.optJSONArray("messages");
        if (items != null) for (int index = 0; index < Math.min(items.length(), 50); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            Notice notice = new Notice(item);
            if (!notice.id.isEmpty() && !notice.text.isEmpty()) notices.add(notice);
        }
        // This also rejects an over-long announcement title or text that was skipped above for an
        // empty id or text.
        if (messageId.length() > 160 || messageTitle.length() > 160 || messageText.length() > 4000) {
            throw new IllegalArgumentException("Invalid announcement");
        }
    }

    /**
     * An absent key returns the fallback; a non-boolean value such as the string "true" throws.
     */
    private static boolean booleanValue(JSONObject source, String name, boolean fallback) {
        Object value = source.opt(name);
        if (value == null) return fallback;
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("Invalid service switch");
        return (Boolean) value;
    }

    boolean enabled(String service) {
        // Unknown names, including choice, are never enabled.
        return "retro".equals(service) ? retro : "astv".equals(service) && astv;
    }

    /**
     * Remembered empty with default choice gives choice via the last line when both services are
     * on. A remembered retro with only astv on gives astv.
     */
    String openingService(String remembered, boolean freeBuild, boolean forceChooser) {
        if (forceChooser) return "choice";
        String service = remembered.isEmpty() ? (freeBuild ? "astv" : defaultService) : remembered;
        if (enabled(service)) return service;
        return retro == astv ? "choice" : retro ? "retro" : "astv";
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ace_retro_services", Context.MODE_PRIVATE);
    }

    /**
     * An empty or corrupt cache fails JSON parsing and yields the all-defaults config.
     */
    static ServiceConfig cached(Context context, String endpoint) {
        String account = recipient(context);
        String cached = preferences(context).getString("config:" + endpoint + ":" + account, "");
        try { return new ServiceConfig(new JSONObject(cached)); }
        catch (Exception ignored) { return new ServiceConfig(new JSONObject()); }
    }

    static ServiceConfig load(Context context, String endpoint) {
        try {
            String account = recipient(context);
            // The recipient parameter is added only when a saved login exists.
            String settingsUrl = settingsAddress(endpoint) + (account.isEmpty() ? "" : "&recipient=" + account);
            JSONObject root = new JSONObject(fetch(settingsUrl));
            if (root.optInt("schema", 0) != 1) throw new IllegalArgumentException("Panel settings not available");
            ServiceConfig configuration = new ServiceConfig(root);
            // The raw JSON is cached only after it parsed, so the cache holds only accepted
            // settings.
            preferences(context).edit().putString("config:" + endpoint + ":" + account, root.toString()).apply();
            return configuration;
        } catch (Exception ignored) { return cached(context, endpoint); }
    }

    static String recipient(Context context) {
        try {
            ProviderVault.Saved login = ProviderVault.read(context);
            return login == null ? "" : recipient(login.server, login.username);
        } catch (Exception ignored) { return ""; }
    }

    static String recipient(String server, String username) {
        try {
            String address = server.replaceAll("/+$", "");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((address + "\n" + username).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (byte part : digest) value.append(String.format(Locale.ROOT, "%02x", part & 255));
            return value.toString();
        } catch (Exception ignored) { return ""; }
    }

    static String settingsAddress(String panelAddress) {
        try {
            URI address = new URI(panelAddress);
            if (!"https".equalsIgnoreCase(address.getScheme()) || address.getHost() == null || address.getRawUserInfo() != null) {
                throw new IllegalArgumentException("Invalid panel URL");
            }
            return panelAddress.split("[?#]", 2)[0] + "?app_settings=1";
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Invalid panel URL", error);
        }
    }

    /**
     * Redirects are not followed, so a 3xx fails like any status other than 200. The body is
     * decoded as UTF-8, and the connection closes in finally.
     */
    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Cannot load app settings");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // The size check runs before writing, so a body over 32768 bytes fails without
                    // being buffered whole.
                    if (buffer.size() + count > 32768) throw new IOException("App settings too large");
                    buffer.write(chunk, 0, count);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
