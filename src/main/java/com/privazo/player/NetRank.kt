package com.privazo.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

// Online rankings: polls the game's RAM blocks, fetches the matching ranking
// block from the server and writes it into RAM (ramRead / ramInject), and keeps
// the user name block in RAM in sync with the signed-in player.
//
// Fetches run on their own single-thread daemon executor, one at a time.
// Failures are only logged.
object NetRank {
    private const val TAG = "PrivaZoPlayer"
    private const val NSGM = 0x100500 // game state block
    private const val NSRK = 0x100530 // ranking block
    private const val NSUN = 0x100510 // user name block
    private const val EVERY = 180 // frames between polls
    private const val REFETCH_MS = 20_000L // minimum time between re-fetches of an unchanged block

    @Volatile private var app: Context? = null
    private val net = Executors.newSingleThreadExecutor { r ->
        Thread(r, "netrank").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }
    @Volatile private var busy = false
    private var frame = 0

    // Number of RAM writes made (ranking and user blocks).
    @Volatile var writes = 0
        private set

    // Last seen value of the NSGM in-game byte; its 1 → 0 edge triggers a key.
    private var ingame = 0

    // The latest fetched ranking block, kept for If-None-Match revalidation.
    private class Got(val level: Int, val shape: String, val blob: ByteArray,
                      val name: String?, val etag: String?)
    @Volatile private var got: Got? = null

    // Start time of the last fetch; throttles re-fetches of an unchanged block.
    @Volatile private var lastAsk = 0L

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    // Called each frame; does its work every EVERY frames.
    fun poll(e: EmuThread) {
        if (++frame < EVERY) return
        frame = 0
        val ctx = app ?: return
        if (e.testing || Auth.user(ctx) == null || e.rom != RomFetch.romFile(ctx).absolutePath) return
        val b = Native.ramRead(NSGM, 16) ?: return
        if (!tag(b, "") || b[4] != 1.toByte()) { ingame = 0; return }
        val level = b[5].toInt() and 0xFF
        val gameserial = b[8].toInt() and 0xFF
        if (ingame == 1 && gameserial == 0) Session.keyAfterNext()
        ingame = gameserial
        user(got?.name ?: nick(Auth.user(ctx)))
        val rk = Native.ramRead(NSRK, 32)
        if (rk == null || !tag(rk, "")) return
        val r = Native.ramRead(NSRK, (rk[10].toInt() and 0xFF) * 12 + 32) ?: return
        // These bytes are cleared before the block is turned into its shape key.
        for (i in intArrayOf(8, 16, 17, 20, 22, 23)) r[i] = 0
        val shape = r.joinToString("") { "".format(it) }
        val prev = got
        val keep = if (prev != null && prev.level == level && prev.shape == shape) prev else null
        if (keep != null) write(keep)
        val now = SystemClock.elapsedRealtime()
        // An unchanged block is re-fetched at most once per REFETCH_MS.
        if (busy || (keep != null && now - lastAsk <= REFETCH_MS)) return
        busy = true
        lastAsk = now
        net.execute {
            try {
                got = fetch(ctx, level, shape, keep) ?: got
            } catch (x: Exception) {
                Log.w(TAG, "rankings: ${x.message}")
            } finally {
                busy = false
            }
        }
    }

    // Write the user name block if RAM differs from it.
    private fun user(name: String) {
        val b = ByteArray(32)
        "NSUN".toByteArray().copyInto(b)
        b[4] = 1
        b[5] = 1
        val bytes = name.toByteArray(Charsets.US_ASCII)
        bytes.copyInto(b, 6, 0, minOf(16, bytes.size))
        val cur = Native.ramRead(NSUN, 32)
        if (cur == null || cur.contentEquals(b)) return
        Native.ramInject(NSUN, b)
        Session.keyAfterNext()
        writes++
        Log.i(TAG, "rankings: NSUN $name ($writes writes)")
    }

    // Printable ASCII ('?' for anything else), at most 16 chars, "?" if empty.
    private fun nick(u: String?): String {
        val ascii = (u ?: "").map { if (it.code < 0x20 || it.code > 0x7E) '?' else it }.joinToString("")
        val n = ascii.take(16).trimStart(*charArrayOf())
        return n.ifEmpty { "?" }
    }

    // 200 → the fetched block (null if invalid); 304 → [keep]; anything else → null.
    private fun fetch(ctx: Context, level: Int, shape: String, keep: Got?): Got? {
        val url = URL(Auth.feedbackUrl("rankings?level=$level&shape=$shape"))
        val conn = Auth.call(ctx) { tok ->
            (url.openConnection() as HttpURLConnection)
                .apply {
                    connectTimeout = 8000
                    readTimeout = 15000
                    setRequestProperty("X-Install-Id", Feedback.installId(ctx))
                    setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
                    keep?.etag?.let { setRequestProperty("If-None-Match", it) }
                    if (tok != null) setRequestProperty("Authorization", "Bearer $tok")
                }
        }
        return try {
            when (conn.responseCode) {
                200 -> {
                    val blob = conn.inputStream.use { it.readBytes() }
                    if (blob.size < 32 || !tag(blob, "")) null else
                        Got(level, shape, blob, name(conn.getHeaderField("X-NSUN-Name")),
                            conn.getHeaderField("ETag"))
                }
                304 -> keep
                else -> { Log.w(TAG, "rankings: HTTP ${conn.responseCode}"); null }
            }
        } finally {
            conn.disconnect()
        }
    }

    // Header name reduced to printable ASCII, at most 16 chars; null if nothing is left.
    private fun name(n: String?): String? =
        n?.filter { it >= ' ' && it < '\u007f' }
            ?.take(16)
            ?.trimStart(*charArrayOf())
            ?.takeIf { it.isNotEmpty() }

    // Write the block in place if RAM differs from it; byte 8 goes in last.
    private fun write(g: Got) {
        val blob = g.blob
        val cur = Native.ramRead(NSRK, blob.size)
        if (cur == null || cur.contentEquals(blob)) return
        Native.ramInject(NSRK, blob.copyOfRange(0, 8))
        Native.ramInject(NSRK + 9, blob.copyOfRange(9, blob.size))
        Native.ramInject(NSRK + 8, byteArrayOf(blob[8]))
        Session.keyAfterNext()
        writes++
        val p = ((blob[22].toInt() and 0xFF) shl 8) or (blob[23].toInt() and 0xFF)
        Log.i(TAG, "rankings: level ${g.level} block written (serial $p; $writes writes)")
    }

    // Whether the first four bytes of [b] are the chars of [t].
    private fun tag(b: ByteArray, t: String): Boolean {
        for (i in 0 until 4) {
            if (b[i] != t[i].code.toByte()) return false
        }
        return true
    }
}
