/*
 * Keeps a device copy of the server's clip catalogue and helps choose clips from it. syncClips
 * fills filesDir with clips.json and the clips directory, and loadClips later rebuilds Asset
 * values from those files alone, keeping entries whose file exists. Callers narrow the result with
 * withCategory, draw one with pickRandom, or score candidate combos with addCombination and pick
 * among the pairs themselves.
 */
package app.clips

import android.content.Context
import app.tasks.Asset
import app.tasks.BackwhenApi
import org.json.JSONObject
import stream.backwhen.MainActivity
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Random

/** The local clips that fill ad breaks and slate swaps. The clip list is kept in
 *  files/clips.json and each clip file, named by its key, in files/clips/. */
object ClipStore {
    private const val LIST_URL = "https://guide-server.example/api/clips"

    /** Downloads the clip list, {"clips":[{"key","category","duration" (s),"url"}]}, and every
     *  clip file (a url may be relative to the list's address). Any failure throws; the list is
     *  written last, so only a complete sync is listed. */
    @JvmStatic
    fun syncClips(activity: MainActivity) {
        val body = BackwhenApi.fetchText(20000, LIST_URL)
        val clips = JSONObject(body).getJSONArray("clips")
        val dir = File(activity.filesDir, "clips")
        dir.mkdirs()
        for (i in 0 until clips.length()) {
            val clip = clips.getJSONObject(i)
            // java.net.URL resolves the url against the list's address: an absolute url is kept
            // whole, while a bare name such as a.mp4 replaces the last segment, clips, of the
            // list's path.
            val bytes = BackwhenApi.downloadBytes(URL(URL(LIST_URL), clip.getString("url")).toString())
                ?: throw IOException("clip ${clip.getString("key")} not downloaded")
            // The key is the file name, so a key repeated in the list overwrites the earlier file;
            // files of clips dropped from a newer list stay on disk but are no longer listed.
            File(dir, clip.getString("key")).writeBytes(bytes)
        }
        File(activity.filesDir, "clips.json").writeText(body)
    }

    @JvmStatic
    fun listClips(activity: MainActivity): List<Asset> = loadClips(activity)

    /** The synced clips whose files are on the device; empty before the first sync. */
    @JvmStatic
    fun loadClips(context: Context): List<Asset> = runCatching {
            // Any failure inside, whether a missing list, bad JSON or one entry lacking a field,
            // makes runCatching return the empty list rather than a partial one.
            val clips = JSONObject(File(context.filesDir, "clips.json").readText()).getJSONArray("clips")
            (0 until clips.length()).map { i ->
                val clip = clips.getJSONObject(i)
                Asset(clip.getString("key"), clip.getString("category"), clip.getDouble("duration"),
                    File(File(context.filesDir, "clips"), clip.getString("key")))
            }.filter { it.file.exists() }
        }.getOrDefault(emptyList())

    /**
     * Exact, case-sensitive match; the result is a new ArrayList the caller may change without
     * touching clips.
     */
    @JvmStatic
    fun withCategory(clips: List<Asset>, category: String): ArrayList<Asset> =
        clips.filterTo(ArrayList()) { it.category == category }

    /** A clip drawn with [random], or null for an empty list. */
    @JvmStatic
    fun pickRandom(random: Random, clips: List<Asset>): Asset? =
        if (clips.isEmpty()) null else clips[random.nextInt(clips.size)]

    /** Adds (score, combo) to [candidates]. The score is how many seconds the combo's length is
     *  off the placeholder, plus 5 for each clip already chosen in an earlier round, so lower is
     *  a closer fit. */
    @JvmStatic
    fun addCombination(placeholderSec: Double, candidates: ArrayList<Pair<Double, List<Asset>>>,
                       chosen: ArrayList<Asset>, combo: List<Asset>) {
        // Example: a 20 s placeholder and a combo of 8 s and 15 s clips, one of them in chosen,
        // scores |23 - 20| + 5 = 8.
        val score = Math.abs(combo.sumOf { it.duration } - placeholderSec) + 5.0 * combo.count { it in chosen }
        candidates.add(Pair(score, combo))
    }
}
