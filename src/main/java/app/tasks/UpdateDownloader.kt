package app.tasks

import stream.backwhen.MainActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class UpdateDownloader(val activity: MainActivity, val info: UpdateInfo?, val mode: Int) : Runnable {
    override fun run() {
        // mode 0: download the update and hand the verified file (or null) to DispatchRunnable.
        // mode 1: show the update notice.
        // default: remember the update info and show its notice unless updateDownloading is set.
        when (mode) {
            0 -> {
                // Modes 0 and 1 need a non-null info; the !! throws before any download if it is
                // null.
                val file = downloadFile(info!!)
                // The file, or null on any failure, goes to DispatchRunnable on the main
                // handler.
                activity.mainHandler.post(DispatchRunnable(activity, file, info, 0))
            }
            1 -> {
                activity.guideView.setUpdateNote("UPDATE ${info!!.version} READY - HOLD OK")
                activity.guideView.invalidate()
            }
            else -> {
                activity.updateInfo = info
                // While updateDownloading is set, the new info is stored but the shown note is
                // left as it is.
                if (!activity.updateDownloading) {
                    activity.guideView.setUpdateNote(if (info != null) "UPDATE ${info.version} READY - HOLD OK" else null)
                    activity.guideView.invalidate()
                }
            }
        }
    }

    private fun downloadFile(info: UpdateInfo): File? {
        return try {
            val dir = File(activity.cacheDir, "update")
            dir.mkdirs()
            val file = File(dir, "BackWhenTV.apk")
            val conn = URL("https://updates.example/BackWhenTV.apk").openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                conn.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(32768)
                        var n: Int
                        // read returns -1 at end of stream, so a zero-length read still loops.
                        while (input.read(buf).also { n = it } >= 0) {
                            // The digest covers exactly the bytes written to the file.
                            digest.update(buf, 0, n)
                            output.write(buf, 0, n)
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            // Verify the hash of what we just downloaded.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // A mismatched file is deleted so no unverified APK stays in the cache.
            if (hash.equals(info.sha256, ignoreCase = true)) file else { file.delete(); null }
        } catch (t: Throwable) {
            // Any failure (connection, I/O, digest) yields null rather than throwing.
            null
        }
    }
}
