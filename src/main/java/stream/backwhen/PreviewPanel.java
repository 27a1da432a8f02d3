/*
 * Resolves the Preview panel's provider and update endpoints and loads the provider list with a
 * fallback. When the client-panel asset is bundled, both endpoints come from ClientPanel;
 * otherwise each is read by key from the bundled preview-panel JSON asset. providerList tries that
 * endpoint first and only then the caller's built-in one. openUpdates opens the update screen only
 * when an updates endpoint was found.
 */
package stream.backwhen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Tries the configured Preview panel first and uses the built-in panel only as fallback. */
final class PreviewPanel {
    static String providers(Context c) {
        return client(c) ? ClientPanel.endpoint(c, "") : owner(c, "providers");
    }

    static ArrayList<?> providerList(Context c, String built) throws Exception {
        String primary = providers(c);
        // An empty endpoint, or one identical to the built-in one, goes straight to the built-in
        // fetch. A failure or an empty list from the configured endpoint is swallowed, so only the
        // built-in fetch's exception reaches the caller.
        if (!primary.isEmpty() && !primary.equals(built)) {
            try {
                ArrayList<?> configured = ProviderActivity.fetchProviders(primary);
                if (!configured.isEmpty()) return configured;
            } catch (Exception ignored) {}
        }
        return ProviderActivity.fetchProviders(built);
    }

    static String updates(Context c) {
        return client(c) ? ClientPanel.endpoint(c, "") : owner(c, "updates");
    }

    static void openUpdates(Activity a) {
        if (a.isFinishing() || a.isDestroyed()) return;
        // An empty endpoint means neither asset supplied one, so a toast is shown instead of the
        // screen.
        if (updates(a).isEmpty()) {
            Toast.makeText(a, "Ask your installer to configure the Preview panel.", Toast.LENGTH_LONG).show();
            return;
        }
        a.startActivity(new Intent(a, UpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private static String owner(Context c, String key) {
        try (InputStream in = c.getAssets().open("preview-panel.json");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buf = new byte[512]; int n;
            // An asset over 4096 bytes yields an empty endpoint without being parsed, and bad JSON
            // or a missing key also gives the empty string.
            while ((n = in.read(buf)) >= 0) { if (bytes.size() + n > 4096) return ""; bytes.write(buf, 0, n); }
            return ClientPanel.normalize(new JSONObject(bytes.toString("UTF-8")).optString(key));
        } catch (IOException | JSONException ignored) { return ""; }
    }

    // True when the client panel asset is bundled.
    private static boolean client(Context c) {
        try {
            InputStream in = c.getAssets().open("client-panel.json");
            if (in != null) in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
