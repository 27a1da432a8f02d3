/*
 * Runs a PIN-based device link in a dialog. start asks the endpoint for a PIN and a device token,
 * shows the PIN with a per-second countdown, and polls for its status with backoff. When the
 * status is linked, the returned login is used to sign in, saved, activated, and the guide is
 * opened. Network calls run on a shared two-thread pool and every result is handled on the main
 * handler. A revision number identifies the current attempt, so results for older attempts or a
 * closed dialog are dropped. The token is cancelled on the server on dismissal, before a new PIN,
 * and on expiry.
 */
package stream.backwhen;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DeviceLink {
    /**
     * Shared by all instances, so a cancel can run while another call is still in flight.
     */
    private static final java.util.concurrent.Executor NETWORK =
            java.util.concurrent.Executors.newFixedThreadPool(2);
    private final ProviderActivity activity;
    private final String endpoint;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final TextView pin;
    private final TextView status;
    private final TextView retry;
    /**
     * A single Runnable instance, so removeCallbacks(tick) can stop the countdown.
     */
    private final Runnable tick = this::countdown;
    /**
     * Empty means no active PIN; countdown and poll both stop when it is empty.
     */
    private String token = "";
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not affect the countdown.
     */
    private long expiry;
    /**
     * Backoff exponent, from 0 to 3.
     */
    private int polls;
    private int revision;
    /**
     * Blocks New PIN while a sign-in is running.
     */
    private boolean authenticating;
    private boolean closed;

    private DeviceLink(ProviderActivity activity) {
        this.activity = activity;
        endpoint = PreviewPanel.updates(activity);
        dialog = new Dialog(activity);
        LinearLayout content = PreviewOverlays.modernPanel(activity);
        content.addView(PreviewOverlays.heading(activity, "Link with PIN", 24, 0xffffffff));
        pin = PreviewOverlays.heading(activity, "", 36, 0xffffd21f);
        content.addView(pin);
        status = PreviewOverlays.heading(activity, "", 16, 0xffffffff);
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        LinearLayout actions = new LinearLayout(activity);
        content.addView(actions);
        retry = PreviewOverlays.button(actions, "New PIN", 1f, this::start);
        TextView cancel = PreviewOverlays.button(actions, "Cancel", 1f, dialog::dismiss);
        // Marks the link closed, drops every pending tick and poll, and cancels any active token
        // on the server.
        dialog.setOnDismissListener(done -> {
            closed = true;
            main.removeCallbacksAndMessages(null);
            cancelToken();
        });
        PreviewOverlays.showDialog(dialog, content, 520);
        cancel.requestFocus();
    }

    static void attach(ProviderActivity activity, LinearLayout content) {
        PreviewOverlays.button(content, "Link with PIN", 1f,
                () -> new DeviceLink(activity).open());
    }

    private void open() { start(); }

    private void start() {
        // Ignored once the dialog is gone or during sign-in.
        if (!visible() || authenticating) return;
        // Stops the previous countdown and polling and cancels its token before requesting a new
        // one.
        main.removeCallbacksAndMessages(null);
        cancelToken();
        int attempt = ++revision;
        retry.setEnabled(false);
        pin.setText("");
        status.setText("Requesting a PIN…");
        NETWORK.execute(() -> {
            JSONObject response = call(endpoint, "start", "");
            main.post(() -> {
                // A PIN issued for a superseded attempt is cancelled at once so it does not stay
                // open on the server.
                if (!current(attempt)) {
                    String late = response.optString("device_token");
                    if (!late.isEmpty()) NETWORK.execute(() -> call(endpoint, "cancel", late));
                    return;
                }
                String issued = response.optString("pin");
                String nextToken = response.optString("device_token");
                int lifetime = response.optInt("expires_in");
                // Requires 8 digits, 64 lowercase hex characters and a lifetime of 1 to 900
                // seconds; the empty object returned on any call failure fails here.
                if (!issued.matches("[0-9]{8}") || !nextToken.matches("[a-f0-9]{64}")
                        || lifetime < 1 || lifetime > 900) {
                    failed("Couldn’t get a PIN. Try again, or sign in with your username and password.");
                    return;
                }
                token = nextToken;
                expiry = SystemClock.elapsedRealtime() + lifetime * 1000L;
                polls = 0;
                // For example, 12345678 is shown as 1234 5678.
                pin.setText(issued.substring(0, 4) + " " + issued.substring(4));
                countdown();
                poll(attempt);
            });
        });
    }

    private void countdown() {
        if (!visible() || token.isEmpty()) return;
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2; past expiry
        // clamps to 0.
        long remaining = Math.max(0, (expiry - SystemClock.elapsedRealtime() + 999) / 1000);
        if (remaining == 0) {
            cancelToken();
            failed("This PIN expired. Select New PIN to try again.");
            return;
        }
        // For example, 125 seconds is shown as 2:05.
        String time = String.format(java.util.Locale.ROOT, "%d:%02d", remaining / 60,
                remaining % 60);
        status.setText("Read this code to your TV service provider. Expires in " + time + ".");
        main.postDelayed(tick, 1000);
    }

    private void poll(int attempt) {
        if (!current(attempt) || token.isEmpty()) return;
        // Captured so a response that arrives after the token was replaced or cleared is ignored.
        String active = token;
        NETWORK.execute(() -> {
            JSONObject response = call(endpoint, "poll", active);
            main.post(() -> {
                if (!current(attempt) || !token.equals(active)) return;
                String stateName = response.optString("status");
                if ("linked".equals(stateName)) {
                    token = "";
                    main.removeCallbacks(tick);
                    authenticate(response.optJSONObject("login"));
                    return;
                }
                if ("expired".equals(stateName) || "invalid".equals(stateName)) {
                    token = "";
                    failed("This PIN is no longer active. Select New PIN.");
                    return;
                }
                // Pending resets the delay to 4 s; any other status, including the empty one from
                // a failed call, doubles it up to 8, 16 and then 32 s.
                polls = "pending".equals(stateName) ? 0 : Math.min(polls + 1, 3);
                main.postDelayed(() -> poll(attempt), 4000L << polls);
            });
        });
    }

    private void authenticate(JSONObject login) {
        if (login == null) {
            failed("The link was incomplete. Ask your provider to try again.");
            return;
        }
        // The server is kept in the provider list's form, without trailing slashes, so the saved
        // login is found in that list at the next launch.
        ProviderVault.Saved saved = new ProviderVault.Saved(login.optString("server").replaceAll("/+$", ""),
                login.optString("username"), login.optString("password"));
        // All three fields must be non-empty.
        if (saved.server.isEmpty() || saved.username.isEmpty() || saved.password.isEmpty()) {
            failed("The link was incomplete. Ask your provider to try again.");
            return;
        }
        authenticating = true;
        // Invalidate first, then take the revision. If another sign-in or service change bumps it,
        // this result is dropped and New PIN is offered again.
        activity.serviceInvalidate();
        int serviceRevision = activity.serviceRevision();
        pin.setText("");
        status.setText("Signing in to " + login.optString("name", "your service") + "…");
        NETWORK.execute(() -> {
            RetroProviderSession session = null;
            // An exception is treated like a rejected sign-in.
            try { session = activity.authenticate(saved, serviceRevision); }
            catch (Exception ignored) { }
            RetroProviderSession authenticated = session;
            main.post(() -> {
                if (!visible()) return;
                authenticating = false;
                // A different revision means another sign-in or service change happened meanwhile.
                if (activity.serviceRevision() != serviceRevision) {
                    failed("Signing in was interrupted. Select New PIN to try again.");
                    return;
                }
                if (authenticated == null) {
                    failed("The TV service rejected the sign-in or couldn’t connect. Ask your provider for a new PIN.");
                    return;
                }
                // If saving fails, the session is never activated.
                try {
                    ProviderVault.save(activity, saved);
                    ServiceAccounts.remember(activity);
                    StartupScreen.serviceName(activity, login.optString("name"));
                } catch (Exception ignored) {
                    failed("Couldn’t save the TV login. Select New PIN to try again.");
                    return;
                }
                RetroProviderSession.activate(authenticated);
                dialog.dismiss();
                activity.serviceOpenGuide();
            });
        });
    }

    private void cancelToken() {
        String active = token;
        // Cleared before the cancel is sent, so repeated calls send at most one cancel per token.
        token = "";
        if (!active.isEmpty()) NETWORK.execute(() -> call(endpoint, "cancel", active));
    }

    /**
     * Shows the message and enables New PIN so the user can start over.
     */
    private void failed(String text) {
        main.removeCallbacks(tick);
        pin.setText("");
        status.setText(text);
        retry.setEnabled(true);
        retry.requestFocus();
    }

    private boolean visible() {
        return !closed && dialog.isShowing()
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    private boolean current(int attempt) { return visible() && revision == attempt; }

    /**
     * Posts a JSON action with an optional device token and returns the parsed reply; a non-https
     * URL, any exception, a status other than 200 or a body over 8192 bytes yields an empty
     * object.
     */
    private static JSONObject call(String url, String action, String tokenValue) {
        HttpsURLConnection connection = null;
        try {
            int query = url.indexOf('?');
            // Any existing query is replaced, so "…/index.php?providers=1" becomes
            // "…/index.php?device_link=1".
            URL target = new URL((query >= 0 ? url.substring(0, query) : url) + "?device_link=1");
            if (!"https".equalsIgnoreCase(target.getProtocol())) return new JSONObject();
            connection = (HttpsURLConnection) target.openConnection();
            // A redirect is not followed; its status is not 200, so it yields an empty object.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            JSONObject request = new JSONObject().put("action", action);
            if (!tokenValue.isEmpty()) request.put("device_token", tokenValue);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            if (connection.getResponseCode() != 200) return new JSONObject();
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[1024];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    if (buffer.size() + read > 8192) throw new IOException("Invalid link response");
                    buffer.write(chunk, 0, read);
                }
                return new JSONObject(buffer.toString("UTF-8"));
            }
        } catch (Exception ignored) {
            return new JSONObject();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
