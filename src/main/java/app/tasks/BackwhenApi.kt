package app.tasks

import android.content.Context
import stream.backwhen.RetroProviderSession
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap
import org.json.JSONException
import org.json.JSONObject

object BackwhenApi {
    @JvmField val instance = this
    private var streamUrls: Map<String, String> = emptyMap()
    private var lastPlutoRefresh = 0L

    /** Browser-like User-Agent sent with every request. */
    private const val UA =
        "Mozilla/5.0 (Linux; Android 11; BackWhenTV) AppleWebKit/537.36"

    @JvmStatic
    fun fetchText(timeout: Int, url: String): String {
        RetroProviderSession.guideResponse(url)?.let { return it }

        return with(URL(url).openConnection() as HttpURLConnection) {
                connectTimeout = 8000
                readTimeout = timeout
                setRequestProperty("User-Agent", UA)
                try {
                    // Non-2xx statuses throw; disconnect runs either way.
                    if (responseCode !in 200..299) throw IOException("HTTP $responseCode")
                    inputStream.bufferedReader().use { it.readText() }
                } finally {
                    disconnect()
                }
            }
    }

    /** Parses the channel list feed, sorted by channel number. */
    @JvmStatic
    fun parseChannels(json: String): List<Channel> {
        val feed = JSONObject(json)
        val entries = feed.getJSONArray("channels")
        val channels = (0 until entries.length()).map { i ->
            val item = entries.getJSONObject(i)
            Channel(
                item.getString("id"),
                item.getInt("num"),
                item.getString("name"),
                item.getString("kind"),
                item.optString("pluto").ifEmpty { null },
                item.optString("blurb"),
                item.optString("url").ifEmpty { null },
                item.optString("headline").ifEmpty { null },
            )
        }
        // sortedBy is stable, so channels sharing a number keep feed order.
        return channels.sortedBy { it.number }
    }

    /** Per-channel schedule. The optional `f` field becomes null when
     *  empty. Returns null when the schedule has no items or any entry
     *  is malformed. */
    @JvmStatic
    fun parseSchedule(json: JSONObject): ScheduleCycle? = runCatching {
            val entries = json.getJSONArray("items")
            val items = (0 until entries.length()).map { i ->
                val item = entries.getJSONObject(i)
                ScheduleEntry(
                    item.getString("t"),
                    item.getString("u"),
                    item.getInt("d"),
                    item.optString("f").ifEmpty { null },
                    item.optInt("a", 0) == 1
                )
            }
            // The anchor is read only when items exist; a missing anchor throws and runCatching
            // turns it into null.
            if (items.isEmpty()) null else ScheduleCycle(json.getLong("anchor"), items)
        }.getOrNull()

    /** Like [fetchText] but returns the body as bytes; null on a
     *  non-2xx response or any failure. */
    @JvmStatic
    fun downloadBytes(url: String): ByteArray? = runCatching {
            with(URL(url).openConnection() as HttpURLConnection) {
                connectTimeout = 8000
                readTimeout = 20000
                setRequestProperty("User-Agent", UA)
                try {
                    // runCatching is inline, so this returns null from downloadBytes; the finally
                    // block still disconnects.
                    if (responseCode !in 200..299) return null
                    inputStream.use { it.readBytes() }
                } finally {
                    disconnect()
                }
            }
        }.getOrNull()

    @JvmStatic
    fun loadSchedule(ctx: Context, ch: Channel): ScheduleCycle? {
        // Cached copy is used for up to 3 hours; a failed fetch falls
        // back to whatever cached copy exists.
        val file = File(ctx.filesDir, "sched_${ch.id}.json")
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, measured against the file's last write.
        val body = if (file.exists() && System.currentTimeMillis() - file.lastModified() < 3 * 60 * 60 * 1000L) {
            file.readText()
        } else {
            // Per-channel 12h slice of the feed.
            val url = "https://feed.example/api/channel/${ch.id}?pods=1&hours=12"
            // The file is rewritten only after a successful fetch; on failure the stale copy is
            // used, or loadSchedule returns null when none exists.
            runCatching { fetchText(40000, url).also { file.writeText(it) } }.getOrNull()
                ?: if (file.exists()) file.readText() else return null
        }
        return runCatching { JSONObject(body) }.getOrNull()?.let { parseSchedule(it) }
    }

    /** The int at [key], or null when the value is JSON null. */
    @JvmStatic @JvmName("getNullableInt")
    fun intOrNull(obj: JSONObject, key: String): Int? =
        if (obj.isNull(key)) null else obj.getInt(key)

    /** Resolves a channel's live stream URL, refreshing the cached URL
     *  map when forced, when the channel is missing from it, or when it
     *  is older than 20 minutes. Blocking. */
    @Throws(IOException::class, JSONException::class)
    fun getStreamUrl(channelId: String, fresh: Boolean): String {
        // A non-null session answer bypasses the cached map, its lock and the 20-minute refresh.
        RetroProviderSession.liveUrl(channelId, fresh)?.let { return it }

        // Holding the lock means concurrent callers refresh at most once and always see streamUrls
        // and lastPlutoRefresh updated together.
        synchronized(this) {
            val stale = System.currentTimeMillis() - lastPlutoRefresh > 20 * 60 * 1000L
            if (fresh || channelId !in streamUrls || stale) {
                val root = JSONObject(fetchText(12000, "https://feed.example/api/pluto"))
                val map = LinkedHashMap<String, String>()
                val urls = root.getJSONObject("urls")
                urls.keys().forEach { k -> map[k] = urls.getString(k) }
                // The map is replaced whole, so an earlier map handed out is never mutated.
                streamUrls = map; lastPlutoRefresh = System.currentTimeMillis()
            }
            // A channel still absent after a refresh raises IOException rather than returning
            // null.
            return streamUrls[channelId] ?: throw IOException("no stream for $channelId")
        }
    }

}
