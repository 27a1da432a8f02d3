/*
 * Resolves the provider panel URL: a non-empty custom value is returned as it is, otherwise
 * panel_url is read from a bundled JSON asset and normalized; an empty string signals failure.
 */
package stream.backwhen;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.json.JSONObject;

/** Resolves the provider panel URL, from the given value or else from the bundled asset. */
final class ClientPanel {
    static String endpoint(Context context, String customUrl) {
        if (customUrl != null && !customUrl.isEmpty()) return customUrl;
        try (InputStream input = context.getAssets().open("client-panel.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            for (int read; (read = input.read(chunk)) != -1; ) {
                // Assets over 4096 bytes are rejected with an empty result.
                if (bytes.size() + read > 4096) return "";
                bytes.write(chunk, 0, read);
            }
            String value = new JSONObject(bytes.toString("UTF-8")).optString("panel_url", "");
            return normalize(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Accepts only https URLs with a host and no user info, query or fragment, then strips a
     * trailing index.php and slashes; for example "…/panel/index.php/" becomes
     * "…/panel/index.php?providers=1".
     */
    static String normalize(String value) {
        try {
            value = value.trim();
            URI url = new URI(value);
            if (!"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null
                    || url.getRawUserInfo() != null || url.getRawQuery() != null
                    || url.getRawFragment() != null) return "";
            value = value.replaceFirst("/index\\.php/?$", "").replaceFirst("/+$", "");
            return value + "/index.php?providers=1";
        } catch (Exception ignored) {
            return "";
        }
    }
}
