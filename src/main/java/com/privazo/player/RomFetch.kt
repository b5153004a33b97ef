/*
 * Downloads the game build from the share and installs it only after its size and sha256 match
 * what latest.json publishes. It also keeps, in the "rom" shared preferences, the installed
 * version and build and the sha and build the core last loaded. fetch reads latest.json and skips
 * the download when that version is already installed. Otherwise it streams the file into a .part
 * sibling, checks it, renames it over the ROM and records the version and build. loaded(ctx, sha)
 * later copies that recorded build into the loaded record. Every request goes through Auth.call
 * with the install id, the app version and, when a token is given, a bearer header.
 */
package com.privazo.player

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The game build: fetched from the share, verified by size and sha256 before it
 *  is installed, and the record of the build the core last loaded. */
object RomFetch {
    private const val TAG = "PrivaZoPlayer"

    /**
     * Both fields are "" when the core has not loaded anything yet.
     */
    class Loaded(val sha: String, val build: String)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("rom", Context.MODE_PRIVATE)

    fun romFile(ctx: Context) = File(ctx.filesDir, "brawler.rom")

    /** The installed version, "" if none. */
    fun installed(ctx: Context): String =
        if (romFile(ctx).isFile) prefs(ctx).getString("version", "")!! else ""

    fun loaded(ctx: Context) = prefs(ctx).let {
        Loaded(it.getString("loaded_sha", "")!!, it.getString("loaded_build", "")!!)
    }

    fun loadedBuild(ctx: Context) = loaded(ctx).build

    /** Records the build the core has just loaded. */
    fun loaded(ctx: Context, sha: String) {
        val p = prefs(ctx)
        // loaded_build is copied from the build stored by the last successful fetch, so it only
        // names the right build when the sha passed in belongs to that install; commit writes
        // before returning.
        p.edit().putString("loaded_sha", sha).putString("loaded_build", p.getString("build", "")).commit()
    }

    private fun get(ctx: Context, url: String): HttpURLConnection = Auth.call(ctx) { token ->
        (URL(url).openConnection() as HttpURLConnection).apply {
            // The connect timeout is 8 s; the 60 s read timeout covers the stream of the whole ROM
            // download.
            connectTimeout = 8000; readTimeout = 60000
            setRequestProperty("X-Install-Id", Feedback.installId(ctx))
            setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
    }

    /** Installs the latest build when it is not installed yet; true when a game is in place. */
    fun fetch(ctx: Context): Boolean {
        val rom = romFile(ctx)
        try {
            val c = get(ctx, BuildConfig.ROM_URL + "latest.json")
            val latest = try {
                // A non-200 reply leaves any older ROM in place and reports whether one exists;
                // the finally still disconnects on this return.
                if (c.responseCode != 200) { Log.w(TAG, "rom: latest HTTP ${c.responseCode}"); return rom.isFile }
                c.inputStream.use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
            } finally { c.disconnect() }
            val version = latest.getString("version")
            // installed is "" without a file, so a match here means the file is present and no
            // download is needed.
            if (version == installed(ctx)) return true
            // Downloading into .part keeps a half-written or failed download from replacing a
            // working ROM.
            val part = File(rom.path + ".part")
            val d = get(ctx, BuildConfig.ROM_URL + latest.getString("file"))
            try {
                if (d.responseCode != 200) { Log.w(TAG, "rom: download HTTP ${d.responseCode}"); return rom.isFile }
                d.inputStream.use { input -> part.outputStream().use { input.copyTo(it, 65536) } }
            } finally { d.disconnect() }
            // Size is compared first, then the sha256 of the whole file, and only then is the file
            // renamed; a failed rename is treated like a failed check and the part file is
            // deleted.
            if (part.length() != latest.getLong("size") || Feedback.sha(part) != latest.getString("sha256") ||
                !part.renameTo(rom)) {
                part.delete()
                Log.w(TAG, "rom: $version failed its check, not installed")
                return rom.isFile
            }
            // The version is recorded only after the rename succeeded; optString stores "" when
            // latest.json has no build.
            prefs(ctx).edit().putString("version", version).putString("build", latest.optString("build")).commit()
            Log.i(TAG, "rom: $version installed (${rom.length()} bytes)")
        } catch (e: Exception) { Log.w(TAG, "rom: ${e.message}") }
        return rom.isFile
    }
}
