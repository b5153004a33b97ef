package com.privazo.player

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Continuing after Home: the core's state and the battery-backed saves, with
 * the frame counter, in two files beside the NVRAM. resume.json is written
 * last: a .state without a .json is an orphan and the next clean boot
 * deletes it.
 */
object Resume {
    private const val TAG = "PrivaZoPlayer"
    private const val V = 1

    private val EXT = arrayOf("nv", "srm", "mcr", "brm")

    @Volatile private var app: Context? = null

    // Whether a snapshot is on disk: only then does drop() delete it.
    @Volatile private var onDisk = false

    /** When set, take() discards the snapshot instead of restoring it. */
    @Volatile var skip = false

    /** Invoked once a snapshot has been restored. */
    @Volatile var onRestored: (() -> Unit)? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    // The state file and its descriptor.
    private fun files(saveDir: String): Pair<File, File> =
        File(saveDir, "resume.state") to File(saveDir, "resume.json")

    private fun want(ctx: Context, rom: String): Boolean =
        Auth.user(ctx) != null && rom == RomFetch.romFile(ctx).absolutePath

    /**
     * The build sha from the ROM's encrypted header, or the sha of the loaded
     * ROM when the header has none.
     */
    private fun buildSha(ctx: Context, rom: File): String =
        (RomKey.header(rom)?.takeIf { it.enc }?.buildSha) ?: RomFetch.loaded(ctx).sha

    /** The identity of the game, or null when it is unknown or empty. */
    fun identity(rom: String): String? {
        // Before init() there is no context, so the identity is unknown.
        val ctx = app ?: return null
        return try {
            buildSha(ctx, File(rom)).ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    private fun sha(b: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(b))

    /**
     * Each save file is framed by its presence and by its length, so that two
     * different sets of saves cannot hash the same bytes.
     */
    private fun savesSha(saveDir: String, rom: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        val name = rom.nameWithoutExtension
        for (ext in EXT) {
            val f = File(saveDir, "$name.$ext")
            val b = if (f.isFile) f.readBytes() else null
            // A missing file hashes as size -1 and an empty one as 0, so "nv:-1;" and "nv:0;" keep
            // absent and empty saves apart.
            md.update("$ext:${b?.size ?: -1};".toByteArray())
            if (b != null) md.update(b)
        }
        return hex(md.digest())
    }

    private fun appCode(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    /** Writes the core's state and its descriptor to saveDir. */
    fun save(e: EmuThread, saveDir: String) {
        val ctx = app ?: return
        // Test runs never write a snapshot.
        if (e.testing || !want(ctx, e.rom)) return
        val rom = e.loadedSha ?: return
        try {
            val state = Native.state() ?: return
            val (sf, jf) = files(saveDir)
            val romFile = File(e.rom)
            // The old descriptor goes first, so it never describes the new state.
            jf.delete()
            // Written under .part and renamed, so an interrupted write never leaves a cut file
            // named resume.state.
            val sPart = File(sf.path + ".part"); sPart.writeBytes(state); sPart.renameTo(sf)
            val json = JSONObject()
                .put("v", V).put("user", Auth.user(ctx)).put("rom_sha256", rom)
                .put("rom_version", RomFetch.installed(ctx)).put("app", BuildConfig.VERSION_NAME)
                .put("app_code", appCode(ctx)).put("state_size", state.size)
                .put("state_sha256", sha(state)).put("saves_sha256", savesSha(saveDir, romFile))
                .put("session", Session.current() ?: "").put("frame", Native.frame())
                .put("ram", Native.ramHash().toLong() and 0xffffffffL).put("saved_at", System.currentTimeMillis())
            // The descriptor is renamed into place last; until then the state is an orphan that
            // take() deletes.
            val jPart = File(jf.path + ".part"); jPart.writeText(json.toString()); jPart.renameTo(jf)
            onDisk = true
            Log.i(TAG, ("resume: saved at frame ${Native.frame()} of session ${Session.current()} " +
                "(state ${json.getString("state_sha256").take(12)}, ram %08x)").format(Native.ramHash()))
        } catch (ex: Exception) {
            Log.w(TAG, "resume: save failed: $ex")
        }
    }

    /** Deletes the snapshot written by save, never the saves themselves. */
    fun drop(saveDir: String) {
        // Only a snapshot this process wrote and has not yet taken is deleted.
        if (!onDisk) return
        onDisk = false
        val (sf, jf) = files(saveDir)
        jf.delete(); sf.delete()
        Log.i(TAG, "resume: the game runs again, the snapshot deleted")
    }

    /**
     * Reads and deletes the snapshot, restores the state when every check
     * passes and returns what was restored, else null. The saves must be
     * unchanged since the quit: their sha256 is checked too.
     */
    fun take(e: EmuThread, saveDir: String): Info? {
        val ctx = app ?: return null
        if (!want(ctx, e.rom)) return null
        val (sf, jf) = files(saveDir)
        // The snapshot is consumed here whatever the outcome, so a bad state is tried at most
        // once.
        onDisk = false
        // A state without a descriptor is an orphan from an interrupted save.
        if (!jf.exists()) { sf.delete(); return null }
        val json = try { JSONObject(jf.readText()) } catch (ex: Exception) { null }
        jf.delete()
        val state = try { sf.readBytes() } catch (ex: Exception) { null }
        val romFile = File(e.rom)
        val rejected = when {
            json == null -> "unreadable"
            // A skipped snapshot is still deleted, not kept for a later boot.
            skip -> "skipped (resume=false)"
            e.testing -> "a test state"
            json.optInt("v") != V -> "another format"
            json.optString("user") != Auth.user(ctx) -> "another account"
            e.loadedSha == null || json.optString("rom_sha256") != e.loadedSha -> "another build"
            json.optString("app") != BuildConfig.VERSION_NAME || json.optLong("app_code", -1) != appCode(ctx) -> "another app version"
            // A missing state_size reads as -1, which no byte array's size can match.
            state == null || state.size != json.optInt("state_size", -1) -> "the state is missing or cut"
            sha(state) != json.optString("state_sha256") -> "the state's sha256 differs"
            savesSha(saveDir, romFile) != json.optString("saves_sha256") -> "the save changed since the quit"
            // The core loads the state only after every other check has passed, so a rejected
            // snapshot never changes the running game.
            Native.loadState(sf.absolutePath) != 0 -> "the core refused the state"
            else -> null
        }
        sf.delete()
        // A null json always has a reason already; testing it again lets json be used as non-null
        // below.
        if (rejected != null || json == null) {
            Log.i(TAG, "resume: discarded ($rejected), a normal boot")
            return null
        }
        // The re-read sha is only logged; a difference does not undo the restore.
        val restored = Native.state()?.let(::sha) ?: ""
        Log.i(TAG, ("resume: restored session ${json.optString("session")}'s frame ${json.optLong("frame")} " +
            "(state ${json.optString("state_sha256").take(12)}, ram %08x, saved ram %08x, " +
            "re-read state ${restored.take(12)} ${if (restored == json.optString("state_sha256")) "same" else "DIFFERS"})")
                .format(Native.ramHash(), json.optLong("ram")))
        onRestored?.invoke()
        return Info(json.optString("session"), json.optLong("frame"), json.optString("state_sha256"))
    }

    /** The restored session, its frame and the state's sha256. */
    class Info(val session: String, val frame: Long, val sha: String)
}
