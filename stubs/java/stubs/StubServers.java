package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in servers for the app (not app code; the real ones can't be had here). Serves from
 * stubs/data.json:
 * - ProviderStub, the provider's Xtream-style server: plain http on STUB_IP:8089;
 * - on STUB_IP:443, one HTTPS server (certificate target/stub-keystore.p12) that answers by Host:
 *   PanelStub for provider-panel.example and BackendStub for guide-server.example, feed.example,
 *   updates.example and guide.backwhen.example.
 * The app's JVM reaches them through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (pom.xml).
 * Tests and the start runner call start()/stop() in-process and switch things through the static
 * calls below; main() runs them alone.
 */
public final class StubServers {
    public static final int PROVIDER_PORT = 8089;
    static final String IP = System.getProperty("stub.ip", "127.0.0.1");
    private static HttpServer provider;
    private static HttpsServer secure;
    private static Map<String, Object> data;
    private static volatile String held;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    static final List<Map<String, Object>> receipts = Collections.synchronizedList(new ArrayList<>());
    static final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stubs up: provider http://" + IP + ":" + PROVIDER_PORT + ", panel and backend https on " + IP + ":443");
        System.out.println("Complete a PIN link: curl 'http://" + IP + ":" + PROVIDER_PORT + "/admin/link?pin=<pin>'");
        Thread.currentThread().join();
    }

    /** Starts both servers with fresh data; does nothing when they already run. */
    public static synchronized void start() throws Exception {
        if (secure != null) return;
        reset();
        setProviderUp(true);
        char[] password = "backwhen".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        secure = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", x -> serve(x, true));
        secure.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
        secure.start();
    }

    public static synchronized void stop() {
        setProviderUp(false);
        if (secure != null) secure.stop(0);
        secure = null;
    }

    /** Reloads the data file and forgets links, receipts, events and the request log. */
    @SuppressWarnings("unchecked")
    public static synchronized void reset() throws IOException {
        data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(System.getProperty("stub.data", "stubs/data.json")).toPath()), StandardCharsets.UTF_8));
        requests.clear(); answered.clear(); receipts.clear(); events.clear();
        held = null;
        PanelStub.reset();
    }

    /** A provider that is down refuses connections. */
    public static synchronized void setProviderUp(boolean up) {
        if (!up && provider != null) { provider.stop(0); provider = null; }
        if (up && provider == null) {
            try {
                provider = HttpServer.create(new InetSocketAddress(IP, PROVIDER_PORT), 0);
            } catch (IOException e) { throw new IllegalStateException(e); }
            provider.createContext("/", x -> serve(x, false));
            provider.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
            provider.start();
        }
    }

    /** While held, every request waits for its reply, as over a slow network. */
    public static void hold(boolean all) { held = all ? "" : null; }

    /** Requests to that host ("provider" for the provider server) wait for their reply until hold(null). */
    public static void hold(String host) { held = host; }

    /** The live data the stubs serve: tests may change it (e.g. an account's password). */
    public static Object data(String key) { return data.get(key); }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> account(String username) {
        for (Object a : (List<Object>) data("accounts")) if (username.equals(((Map<String, Object>) a).get("username"))) return (Map<String, Object>) a;
        return null;
    }

    /** Links the given PIN, or the newest pending one for null, as the provider would; returns the PIN or null. */
    public static String completeLink(String pin) { return PanelStub.complete(pin); }

    /** "host path?query" of every request since the last reset. */
    public static List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }
    /** "server METHOD path?query" of each request answered since the last call. */
    public static List<String> answered() { synchronized (answered) { List<String> out = new ArrayList<>(answered); answered.clear(); return out; } }
    public static List<Map<String, Object>> receipts() { synchronized (receipts) { return new ArrayList<>(receipts); } }
    public static List<Map<String, Object>> events() { synchronized (events) { return new ArrayList<>(events); } }

    private static Thread daemon(Runnable r) { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }

    private static void serve(HttpExchange x, boolean https) {
        String host = https ? String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "") : "provider";
        try {
            requests.add(host + " " + x.getRequestURI());
            while (held != null && (held.isEmpty() || held.equals(host))) Thread.sleep(10);
            synchronized (StubServers.class) {
                if (!https) ProviderStub.handle(x);
                else if (host.equals("provider-panel.example")) PanelStub.handle(x);
                else BackendStub.handle(x, host);
            }
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) {}
        } finally { x.close(); answered.add(host + " " + x.getRequestMethod() + " " + x.getRequestURI()); }
    }

    // ---- helpers shared by the stubs ----

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(HttpExchange x) throws IOException {
        Object parsed = Json.parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) parsed;
    }

    static void json(HttpExchange x, int code, Object value) throws IOException {
        send(x, code, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends bytes; a "Range: bytes=a-b" request gets 206 with that part, as players seek. */
    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Only the single form "bytes=first-" or "bytes=first-last" matches here. A suffix range
        // such as "bytes=-500" or a list of ranges gets the whole body with 200. Under the HTTP
        // range standard, a suffix range gives 206 with the last bytes, and several ranges may
        // give a multipart reply.
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        int from = 0, to = body.length - 1;
        if (code == 200 && range.matches() && body.length > 0) {
            from = Integer.parseInt(range.group(1));
            if (!range.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(range.group(2)));
            if (from > to) { x.getResponseHeaders().set("Content-Range", "bytes */" + body.length); x.sendResponseHeaders(416, -1); return; }
            code = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int length = body.length == 0 ? 0 : to - from + 1;
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(code, head || length == 0 ? -1 : length);
        if (!head && length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body, from, length); }
    }

    static void notFound(HttpExchange x) throws IOException { send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A one-colour picture whose colour comes from its name, so each artwork tells apart. */
    static byte[] image(String name, String format, int width, int height) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.55f, 0.75f);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) picture.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }

    /**
     * Media bytes: an MPEG-TS (PAT, PMT, one H.264 stream) of one picture a second for the seconds
     * from second `from`, each a PES with that time as its PTS (90 kHz) holding an access unit
     * delimiter, SPS, PPS and an IDR slice: one I_PCM macroblock, 16x16, in a colour from the name.
     * A picture a second, not one a segment: at a segment's end the player's HLS reader drops the
     * last picture it has not seen the next one after.
     */
    static byte[] transportStream(String name, long from, int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PAT: program 1's map on PID 0x1000; PMT: no PCR, H.264 (stream type 0x1b) on PID 0x100.
        packets(out, 0, section(0, new byte[]{0, 1, (byte) 0xf0, 0}), 0);
        packets(out, 0x1000, section(2, new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xf0, 0, 0x1b, (byte) 0xe1, 0, (byte) 0xf0, 0}), 0);
        int colour = name.hashCode(), counter = 0;
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < 384; i++) samples.append(bits(16 + (colour >> (i < 256 ? 0 : i < 320 ? 8 : 16) & 0xff) * 219 / 255));
        for (long second = from; second < from + seconds; second++) {
            long pts = second * 90000 & 0x1ffffffffL;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.writeBytes(new byte[]{0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | pts >> 29 & 0x0e),
                    (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)});
            pes.writeBytes(nal(0x09, "000"));
            // SPS: Baseline, level 3.0, id 0, frame_num 4 bits, POC type 2, 1 reference frame, 1x1 macroblocks, progressive.
            pes.writeBytes(nal(0x67, bits(66) + bits(0) + bits(30) + ue(0) + ue(0) + ue(2) + ue(1) + "0" + ue(0) + ue(0) + "1" + "1" + "0" + "0"));
            // PPS: id 0 of SPS 0, CAVLC, one slice group, no weighted prediction, QP 26.
            pes.writeBytes(nal(0x68, ue(0) + ue(0) + "0" + "0" + ue(0) + ue(0) + ue(0) + "0" + "00" + se(0) + se(0) + se(0) + "0" + "0" + "0"));
            // IDR slice: first macroblock 0, type I, PPS 0, frame_num 0, idr_pic_id, marking, QP delta 0; then mb_type I_PCM and its samples.
            String slice = ue(0) + ue(7) + ue(0) + "0000" + ue(second & 1) + "0" + "0" + se(0) + ue(25);
            pes.writeBytes(nal(0x65, slice + "0".repeat(-slice.length() & 7) + samples));
            counter = packets(out, 0x100, pes.toByteArray(), counter);
        }
        return out.toByteArray();
    }

    /** A byte, an unsigned and a signed Exp-Golomb number as bits. */
    private static String bits(int value) { return String.format("%8s", Integer.toBinaryString(value)).replace(' ', '0'); }
    private static String ue(long value) { String b = Long.toBinaryString(value + 1); return "0".repeat(b.length() - 1) + b; }
    private static String se(long value) { return ue(value > 0 ? 2 * value - 1 : -2 * value); }

    /** A NAL unit with its start code: the header byte, then the bits and the stop bit, with emulation prevention bytes. */
    private static byte[] nal(int header, String bits) {
        bits += "1" + "0".repeat(-(bits.length() + 1) & 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
        int zeros = 0;
        for (int i = 0; i < bits.length(); i += 8) {
            int b = Integer.parseInt(bits.substring(i, i + 8), 2);
            if (zeros >= 2 && b <= 3) { out.write(3); zeros = 0; }
            zeros = b == 0 ? zeros + 1 : 0;
            out.write(b);
        }
        return out.toByteArray();
    }

    /** A PSI section after its pointer field: table 0 or 2, id 1, version 0, with MPEG-2's CRC-32 (polynomial 0x04c11db7, not reflected). */
    private static byte[] section(int table, byte[] body) {
        byte[] s = new byte[body.length + 13];
        s[1] = (byte) table; s[2] = (byte) 0xb0; s[3] = (byte) (body.length + 9); s[5] = 1; s[6] = (byte) 0xc1;
        System.arraycopy(body, 0, s, 9, body.length);
        int crc = -1;
        for (int i = 1; i < s.length - 4; i++) {
            crc ^= (s[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >> 24 - 8 * i);
        return s;
    }

    /** Cuts a section or a PES into 188-byte packets of one PID, the last stuffed by its adaptation field; returns the next continuity counter. */
    private static int packets(ByteArrayOutputStream out, int pid, byte[] payload, int counter) {
        for (int at = 0; at < payload.length; counter++) {
            int size = Math.min(184, payload.length - at), stuffing = 184 - size;
            out.writeBytes(new byte[]{0x47, (byte) ((at == 0 ? 0x40 : 0) | pid >> 8), (byte) pid, (byte) ((stuffing > 0 ? 0x30 : 0x10) | counter & 15)});
            if (stuffing > 0) out.write(stuffing - 1);
            if (stuffing > 1) { out.write(0); for (int i = 2; i < stuffing; i++) out.write(0xff); }
            out.write(payload, at, size);
            at += size;
        }
        return counter;
    }

    /** The clock of the live streams (ms): the wall clock, until followDevice. */
    static volatile LongSupplier liveClock = System::currentTimeMillis;

    /**
     * From now on the live streams follow the device's clock (its uptime, set to the wall clock's
     * time): the host lets device time pass faster than the wall clock, and a player whose live
     * playlist does not move on in its own time takes it for stuck.
     */
    public static void followDevice(LongSupplier uptime) {
        long offset = System.currentTimeMillis() - uptime.getAsLong();
        liveClock = () -> offset + uptime.getAsLong();
    }

    /**
     * A live HLS media playlist: 6 s segments numbered by the clock, the last six of them. A
     * channel's "runs" ([key, segments] ...) repeat in a cycle; each run starts a discontinuity
     * and its segments are /clip/<key>/<n>.ts, as the player's slate check reads them.
     */
    @SuppressWarnings("unchecked")
    static String playlist(String base, List<Object> runs) {
        int cycle = 0;
        for (Object run : runs) cycle += ((Number) ((List<Object>) run).get(1)).intValue();
        long now = liveClock.getAsLong() / 6000;
        StringBuilder segments = new StringBuilder();
        long firstDiscontinuity = -1, lastDiscontinuity = -1;
        for (long s = now - 5; s <= now; s++) {
            long position = s % cycle;
            int run = 0;
            for (long left = position; left >= ((Number) ((List<Object>) runs.get(run)).get(1)).intValue(); run++) left -= ((Number) ((List<Object>) runs.get(run)).get(1)).intValue();
            long discontinuity = s / cycle * runs.size() + run;
            if (firstDiscontinuity < 0) firstDiscontinuity = discontinuity;
            else if (discontinuity != lastDiscontinuity) segments.append("#EXT-X-DISCONTINUITY\n");
            lastDiscontinuity = discontinuity;
            segments.append("#EXTINF:6.000,\n").append(base).append("/clip/").append(((List<Object>) runs.get(run)).get(0)).append('/').append(s).append(".ts\n");
        }
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + (now - 5)
                + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + firstDiscontinuity + "\n" + segments;
    }

    /** A live segment for /clip/<key>/<n>.ts, or false when the path is not one. */
    static boolean segment(HttpExchange x, String path) throws IOException {
        if (!path.matches("/clip/[A-Za-z0-9_-]+/\\d+\\.ts")) return false;
        String[] part = path.split("[/.]");
        send(x, 200, "video/mp2t", transportStream(part[2], Long.parseLong(part[3]) * 6, 6));
        return true;
    }

    /** The update package that aapt built from stubs/update/AndroidManifest.xml, or null. */
    static byte[] updatePackage() throws IOException {
        File apk = new File(System.getProperty("stub.update", "target/stub-update.apk"));
        return apk.isFile() ? Files.readAllBytes(apk.toPath()) : null;
    }
}
