/*
 * Takes a batch of event counts and either merges it into MainActivity.pendingSchedules or sends
 * it as JSON to a fixed endpoint. The two constructors take the same arguments in swapped order,
 * and that order alone picks the mode. A failed send hands the batch to mainHandler, so the merge
 * then runs on that handler's thread.
 */
package app.tasks

import org.json.JSONObject
import stream.backwhen.MainActivity
import java.net.HttpURLConnection
import java.net.URL

// Mode 0 adds a batch of event counts to the activity's pending counts.
// Mode 1 posts the batch as JSON; if the send fails, a mode 0 EventReporter
// is posted to add the counts back to the pending ones.
class EventReporter : Runnable {
    val activity: MainActivity
    val data: HashMap<String, Int>
    val mode: Int

    /**
     * Data-first order selects mode 0; the activity-first constructor selects mode 1.
     */
    constructor(data: HashMap<String, Int>, activity: MainActivity) {
        this.activity = activity
        this.data = data
        this.mode = 0
    }

    constructor(activity: MainActivity, data: HashMap<String, Int>) {
        this.activity = activity
        this.data = data
        this.mode = 1
    }

    override fun run() {
        when (mode) {
            0 -> {
                for ((key, value) in data) {
                    // A missing key starts at 0, so pending {"a":2} plus batch {"a":3,"b":1} gives
                    // {"a":5,"b":1}.
                    val current = activity.pendingSchedules[key] ?: 0
                    activity.pendingSchedules[key] = value + current
                }
            }
            else -> {
                // Any throwable, such as a failed cast of installIdHolder.value or a network
                // error, gives false.
                val sent = try {
                    val payload = JSONObject().put("id", activity.installIdHolder.value as String).put("p", "android").put("v", "1.92").put("w", JSONObject(data as Map<Any?, Any?>))
                    val body = payload.toString().toByteArray(Charsets.UTF_8)
                    var ok: Boolean
                    val conn = URL("https://updates.example/api/ev").openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 8000
                        conn.readTimeout = 8000
                        conn.setRequestMethod("POST")
                        conn.setDoOutput(true)
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.getOutputStream().use { it.write(body) }
                        // Only a 2xx status counts as sent, so a 4xx or 5xx also puts the batch
                        // back.
                        ok = conn.responseCode in 200..299
                    } finally {
                        conn.disconnect()
                    }
                    ok
                } catch (t: Throwable) {
                    false
                }
                if (!sent) activity.mainHandler.post(EventReporter(data, activity))
            }
        }
    }
}
