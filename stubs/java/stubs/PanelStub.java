/*
 * Routes index.php requests by query key to replies built from the StubServers data, and keeps
 * device links in one synchronized map. A start call adds a token with a random eight-digit PIN
 * and a 600-second expiry. complete then marks the last matching pending entry as linked. The next
 * poll for that token returns the login with the first provider's URL and removes the entry, so a
 * link is handed out once.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the installer's panel at https://provider-panel.example/.../index.php (not app
 * code), written from ProviderActivity, PreviewPanel, ServiceConfig, MessageReceipts, DeviceLink
 * and UpdateActivity: ?providers=1, ?app_settings=1 (one announcement, the update entry of the
 * package in target/stub-update.apk), ?message_ack=1, ?device_link=1 (start/poll/cancel; a PIN is
 * linked by StubServers.completeLink) and ?download_update=ace&revision=<sha256>.
 */
@SuppressWarnings("unchecked")
final class PanelStub {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Device links by token: pin, expiry (ms), state "pending" or "linked". */
    private static final Map<String, Map<String, Object>> links = new LinkedHashMap<>();

    static synchronized void reset() { links.clear(); }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = StubServers.query(x);
        if (!x.getRequestURI().getPath().endsWith("/index.php")) StubServers.notFound(x);
        else if (q.containsKey("providers")) StubServers.json(x, 200, Map.of("providers", providers()));
        else if (q.containsKey("app_settings")) settings(x, q.get("recipient"));
        else if (q.containsKey("message_ack") && x.getRequestMethod().equals("POST")) receipt(x, StubServers.body(x));
        else if (q.containsKey("device_link") && x.getRequestMethod().equals("POST")) StubServers.json(x, 200, link(StubServers.body(x)));
        else if ("ace".equals(q.get("download_update"))) download(x, q.get("revision"));
        else StubServers.send(x, 400, "text/plain", new byte[0]);
    }

    /** The provider servers: ProviderStub under each data provider's path. */
    static List<Object> providers() {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) StubServers.data("providers")) {
            Map<String, Object> p = (Map<String, Object>) o;
            out.add(Map.of("name", p.get("name"), "url", "http://" + StubServers.IP + ":" + StubServers.PROVIDER_PORT + p.get("path")));
        }
        return out;
    }

    private static Map<String, Object> panel() { return (Map<String, Object>) StubServers.data("panel"); }

    /** The announcement with its id: 32 hex of its title's hash, a dot, 64 hex of its text's hash. */
    private static Map<String, Object> announcement() {
        Map<String, Object> notice = new LinkedHashMap<>((Map<String, Object>) panel().get("announcement"));
        byte[] title = String.valueOf(notice.get("title")).getBytes(), text = String.valueOf(notice.get("text")).getBytes();
        notice.put("id", StubServers.sha256(title).substring(0, 32) + "." + StubServers.sha256(text));
        return notice;
    }

    /** The update entry: package, code and name from the data, size and sha256 of the package file unless the data gives them. */
    private static Map<String, Object> update() throws IOException {
        byte[] apk = StubServers.updatePackage();
        if (apk == null) return null;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("size", apk.length);
        entry.put("sha256", StubServers.sha256(apk));
        entry.putAll((Map<String, Object>) panel().get("update"));
        return entry;
    }

    private static void settings(HttpExchange x, String recipient) throws IOException {
        if (recipient != null && !recipient.matches("[a-f0-9]{64}")) { StubServers.send(x, 400, "text/plain", new byte[0]); return; }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("schema", 1);
        reply.put("announcement", announcement());
        Map<String, Object> update = update();
        if (update != null) reply.put("updates", Map.of("ace", update));
        StubServers.json(x, 200, reply);
    }

    /** A receipt for the announcement from a well-formed recipient is recorded; any other is refused (403). */
    private static void receipt(HttpExchange x, Map<String, Object> body) throws IOException {
        boolean known = announcement().get("id").equals(body.get("receipt")) && String.valueOf(body.get("recipient")).matches("[a-f0-9]{64}");
        if (known) StubServers.receipts.add(body);
        StubServers.send(x, known ? 200 : 403, "application/json", "{}".getBytes());
    }

    private static synchronized Map<String, Object> link(Map<String, Object> request) {
        String action = String.valueOf(request.get("action"));
        Map<String, Object> link = links.get(String.valueOf(request.get("device_token")));
        if (action.equals("start")) {
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 32; i++) token.append(String.format("%02x", RANDOM.nextInt(256)));
            String pin = String.format("%08d", RANDOM.nextInt(100_000_000));
            int life = 600;
            links.put(token.toString(), new LinkedHashMap<>(Map.of("pin", pin, "expires", System.currentTimeMillis() + life * 1000L, "state", "pending")));
            return Map.of("pin", pin, "device_token", token.toString(), "expires_in", life);
        }
        if (action.equals("cancel")) { links.values().remove(link); return Map.of("status", "cancelled"); }
        if (!action.equals("poll") || link == null) return Map.of("status", "invalid");
        if ((Long) link.get("expires") < System.currentTimeMillis()) { links.values().remove(link); return Map.of("status", "expired"); }
        if (!link.get("state").equals("linked")) return Map.of("status", "pending");
        links.values().remove(link);
        Map<String, Object> login = new LinkedHashMap<>((Map<String, Object>) StubServers.data("link"));
        login.put("server", ((Map<String, Object>) providers().get(0)).get("url"));
        return Map.of("status", "linked", "login", login);
    }

    static synchronized String complete(String pin) {
        Map<String, Object> chosen = null;
        for (Map<String, Object> link : links.values()) if (link.get("state").equals("pending") && (pin == null || pin.equals(link.get("pin")))) chosen = link;
        if (chosen == null) return null;
        chosen.put("state", "linked");
        return (String) chosen.get("pin");
    }

    private static void download(HttpExchange x, String revision) throws IOException {
        Map<String, Object> update = update();
        if (update == null || !update.get("sha256").equals(revision)) { StubServers.notFound(x); return; }
        StubServers.send(x, 200, "application/vnd.android.package-archive", StubServers.updatePackage());
    }
}
