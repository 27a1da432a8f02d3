/*
 * Queues message-seen receipts in private preferences and posts them over HTTPS on one background
 * thread. Each entry's key is recipient:receipt, and its value is the feed it came from.
 * acknowledge accepts keys of the form message_seen:<feed>:<receipt>, stores the entry, then sends
 * the queued entries for that feed. flush sends the entries stored for a given endpoint, and
 * FLUSHING keeps a second flush from queuing while one is pending. An entry leaves the queue only
 * after a final answer.
 */
package stream.backwhen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Queues message-seen receipts locally and posts them to the service. */
final class MessageReceipts {
    private static final String PREFIX = "message_seen:";
    /**
     * One thread serialises queue writes and posts.
     */
    private static final Executor NETWORK = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean FLUSHING = new AtomicBoolean();

    static void acknowledge(Context context, String key) {
        String feed = PreviewPanel.updates(context);
        String head = PREFIX + feed + ":";
        // Keys for any other feed are ignored.
        if (!key.startsWith(head)) return;
        String receipt = key.substring(head.length());
        String recipient = ServiceConfig.recipient(context);
        // Receipt must be 32 hex, a dot, then 64 hex; recipient must be 64 hex; anything else is
        // dropped.
        if (!receipt.matches("[a-f0-9]{32}\\.[a-f0-9]{64}") || !recipient.matches("[a-f0-9]{64}")) return;
        Context app = context.getApplicationContext();

        // Persist first, then contact the network, so a failed send only delays the receipt.
        NETWORK.execute(() -> {
            // commit is synchronous; if the write fails, nothing is sent.
            if (!queue(app).edit().putString(recipient + ":" + receipt, feed).commit()) return;
            sendQueued(app, feed);
        });
    }

    static void flush(Context context, String usersEndpoint) {
        Context app = context.getApplicationContext();
        // Skips when nothing is queued or a flush is already pending.
        if (queue(app).getAll().isEmpty() || !FLUSHING.compareAndSet(false, true)) return;
        NETWORK.execute(() -> {
            try { sendQueued(app, usersEndpoint); } finally { FLUSHING.set(false); }
        });
    }

    private static SharedPreferences queue(Context app) {
        return app.getSharedPreferences("message_receipts", Context.MODE_PRIVATE);
    }

    private static void sendQueued(Context app, String usersEndpoint) {
        SharedPreferences p = queue(app);
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            // Entries stored for a different endpoint are left for their own flush.
            if (!usersEndpoint.equals(e.getValue())) continue;
            // Malformed keys without a colon are removed as well as successfully posted ones.
            String[] parts = e.getKey().split(":", 2);
            if (parts.length != 2 || post(usersEndpoint, parts[0], parts[1]))
                p.edit().remove(e.getKey()).apply();
        }
    }

    private static boolean post(String endpoint, String recipient, String receipt) {
        HttpsURLConnection c = null;
        try {
            int q = endpoint.indexOf('?');
            // Any query on the endpoint is replaced, so "path?a=b" becomes "path?message_ack=1".
            URL url = new URL((q < 0 ? endpoint : endpoint.substring(0, q)) + "?message_ack=1");
            // A non-HTTPS endpoint returns false, so the receipt stays queued.
            if (!"https".equalsIgnoreCase(url.getProtocol())) return false;
            c = (HttpsURLConnection) url.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx counts as failure and the receipt is retried
            // later.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            byte[] body = new JSONObject()
                    .put("recipient", recipient).put("receipt", receipt)
                    .toString().getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }

            int code = c.getResponseCode();

            // A 403 is final as well, so the receipt is dropped rather than retried.
            return code == 200 || code == 403;
        } catch (Exception e) {
            // Any error keeps the receipt queued for the next send.
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
