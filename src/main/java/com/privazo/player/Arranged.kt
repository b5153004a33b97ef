package com.privazo.player

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The arranged music tracks: synced from the server into files/arranged in the
 * background, verified by size and SHA-256, and listed in tracks.txt, which the
 * native side loads from [poll].
 */
object Arranged {
    private const val TAG = "PrivaZoPlayer"
    /** Directory whose tracks.txt is waiting to be loaded. */
    @Volatile private var ready: String? = null
    @Volatile private var started = false
    // Single low-priority daemon thread for the downloads.
    private val net = Executors.newSingleThreadExecutor { r ->
        Thread(r, "arranged").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    fun dir(ctx: Context) = File(ctx.filesDir, "arranged")

    /** Setup: reuse the existing set, then sync in the background. */
    fun init(ctx: Context) {
        val app = ctx.applicationContext
        val dir = dir(app)
        // Set before the started check, so every init re-offers an existing index even while a
        // sync runs.
        if (File(dir, "tracks.txt").exists()) ready = dir.absolutePath  // startup stays offline
        // A sync queued or running makes later calls stop here; the finally clears the flag so a
        // later init syncs again.
        if (started) return
        started = true
        net.execute {
            try { sync(app) }
            catch (e: Exception) { Log.w(TAG, "arranged: ${e.message}") }
            finally { started = false }
        }
    }

    /** Load a fresh index; re-key the session after a native write. */
    fun poll() {
        ready?.let { dir ->
            ready = null
            Native.arrLoad(dir)
        }
        if (Native.arrWrote()) Session.keyAfterNext()
    }

    private const val BASE = "https://player.example/brawler/arranged/"

    /** Authenticated GET carrying the install id and app version headers. */
    private fun get(ctx: Context, url: String) =
        Auth.call(ctx) { token ->
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 30000 // whole tracks, not icons
            c.setRequestProperty("X-Install-Id", Feedback.installId(ctx))
            c.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            c
        }

    /** The manifest lists each track with its size and digest. Download what is
     *  missing or changed, verify BEFORE install, and write tracks.txt with the
     *  rows of every track that is in place. */
    private fun sync(ctx: Context) {
        // Signed out, nothing is fetched; an index already on disk was still offered by init.
        if (Auth.user(ctx) == null) return // not signed in
        val dir = dir(ctx)
        dir.mkdirs()
        val conn = get(ctx, BASE + "manifest.json")
        val manifest = try {
            if (conn.responseCode != 200) {
                Log.w(TAG, "arranged: manifest HTTP ${conn.responseCode}")
                // The finally below still disconnects on this early return.
                return
            }
            conn.inputStream.use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
        } finally { conn.disconnect() }

        val tracks = manifest.getJSONArray("tracks")
        val rows = StringBuilder()
        var passed = 0
        for (i in 0 until tracks.length()) {
            // getString/getLong/getInt throw on a missing field, ending the whole sync before
            // tracks.txt is rewritten.
            val t = tracks.getJSONObject(i)
            val file = t.getString("file")
            val size = t.getLong("size")
            val sha = t.getString("sha256")
            // Skip names that could leave the directory or break the
            // space-separated rows of tracks.txt.
            if (".." in file || file.startsWith("/") || " " in file) continue
            val local = File(dir, file)
            // Short-circuit: the file is hashed only when it exists with the expected size.
            if (!local.exists() || local.length() != size || sha256(local) != sha) {
                local.parentFile?.mkdirs()
                // Downloading into .part means an interrupted or bad transfer never touches the
                // installed file.
                val part = File(local.path + ".part")
                val c = get(ctx, BASE + file)
                try {
                    if (c.responseCode != 200) {
                        Log.w(TAG, "arranged: $file HTTP ${c.responseCode}")
                        // Leaves the track out of tracks.txt; the finally still disconnects.
                        continue
                    }
                    c.inputStream.use { input -> part.outputStream().use { out ->
                        input.copyTo(out, 65536)
                    } }
                } finally { c.disconnect() }
                // On failure the old local file, if any, stays on disk but gets no row.
                if (part.length() != size || sha256(part) != sha || !part.renameTo(local)) {
                    part.delete()
                    Log.w(TAG, "arranged: $file bad")
                    continue
                }
                Log.i(TAG, "arranged: $file downloaded (${size / 1024} KB)")
            }
            // album track rate loop loop_start loop_end gain file
            rows.append("${t.getInt("album")} ${t.getInt("track")} ${t.getInt("rate")} " +
                    "${if (t.optBoolean("loop", true)) 1 else 0} " +
                    "${t.getLong("loop_start")} ${t.getLong("loop_end")} ${t.getDouble("gain")} " +
                    "$file\n")
            passed++
        }

        val index = File(dir, "tracks.txt")
        val tmp = File(dir, "tracks.txt.part")
        // Written to a temp file and renamed, so the native side never reads a half-written index.
        tmp.writeText(rows.toString())
        tmp.renameTo(index)
        // Offered only after the index is replaced; poll picks it up.
        ready = dir.absolutePath
        Log.i(TAG, "arranged: $passed of ${tracks.length()} tracks ready")
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of file.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Lowercase hex, 64 characters; the manifest digest must match exactly, case included.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
