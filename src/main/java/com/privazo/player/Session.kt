package com.privazo.player

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streams play sessions to the server.
 *
 * A session is a contiguous run of emulation on one emulation thread; a gap of
 * [GAP_MS] without chunks starts a new one. Each buffer fill from the core becomes
 * ONE chunk (its frames, the context JSON, ram_writes). Key chunks carry the gzipped
 * save state, so a session can be replayed from any of them; all the rest carry none.
 *
 * Chunks wait in an outbox for the sender thread. A failed POST spools the chunk and
 * the rest of the queue to files, plus a metadata file per session, and the spool is
 * posted again later, oldest first, followed by an `offline` record per session.
 * Chunks dropped because the outbox is full, or refused by the host, are counted in
 * [dropped].
 */
object Session {

    private const val TAG = "PrivaZoPlayer"
    /** Pause for this long and the next run of play is a new session. */
    const val GAP_MS = 60_000L
    /** A key chunk at least every this many frames. */
    const val KEY_FRAMES = 1_800L
    /** Outbox size beyond which the oldest chunks are dropped. */
    private const val MAX_QUEUE = 600

    /** One packed NSCK chunk, with the session's start [t0] and the time [at] it was
     *  packed, which the spool metadata needs. seq -1 is the flush sentinel. */
    private class Chunk(val session: String, val seq: Int, val body: ByteArray,
                        val t0: Long = 0L, val at: Long = 0L)

    @Volatile private var app: Context? = null
    /** Owning emulation thread: a different one always starts a new session. */
    private var owner: EmuThread? = null
    private var sid: String? = null
    private var seq = 0
    private var started = 0L
    private var last = 0L

    private val outbox = LinkedBlockingDeque<Chunk>()
    /**
     * A single packer thread with room for six waiting fills; when it falls behind, the oldest
     * waiting fill is discarded unpacked. The next chunk that is packed then does not start at
     * kEnd, so it becomes a key chunk.
     */
    private val packer = ThreadPoolExecutor(
        1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(6), ThreadPoolExecutor.DiscardOldestPolicy())

    /** Count of spooled files, kept above 0 while anything is spooled; -1 until the spool
     *  directory was counted. */
    @Volatile private var spoolN = -1

    /** Supplies the pad description added to every chunk's context, if set. */
    @Volatile var padInfo: (() -> JSONObject?)? = null

    /** Upload counters: chunks sent, chunks dropped, bytes sent. */
    @Volatile var sent = 0L;     @Volatile var dropped = 0L;     @Volatile var bytes = 0L

    /** The run a resume came from: set by [resumed], taken by the next new session,
     *  whose chunks then name it. */
    @Volatile private var resumeNext: Resume.Info? = null
    @Volatile private var resumedOf: Resume.Info? = null
    @Volatile private var resumedSid: String? = null
    /** Set by a drop: the next packed chunk must be a key chunk, or a replay through
     *  the gap has nothing to step from. */
    @Volatile private var forceKey = false
    /** Key-chunk cadence: session and end frame of the last packed chunk, and the
     *  frames packed since the last key chunk. */
    private var kSid: String? = null
    private var kEnd = -1L;      private var kSince = 0L

    private val sender: Thread by lazy {
        Thread({ sendLoop() }, "PrivaZo-Session").apply { isDaemon = true; start() }
    }

    /** Milliseconds since the epoch as an ISO 8601 UTC time. */
    private val iso: (Long) -> String = { ms ->
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(ms))
    }

    /**
     * Reading sender starts the thread once, on first access.
     */
    fun init(ctx: Context) { app = ctx.applicationContext; sender }

    /** The app context, for one-shot POSTs riding the same path. */
    fun context(): Context? = app

    // Two-step request: the chunk packed after the next one is forced to be a key chunk.
    private var keyAfter = 0
    fun keyAfterNext() { keyAfter = 2 }

    /** Id of the current session, if one has started. */
    fun current(): String? = sid

    /** The next run of emulation is a new session, and its chunks point back at [r]. */
    fun resumed(r: Resume.Info) { resumeNext = r; owner = null }

    /** Called every buffer fill from the emulation thread; the chunk is packed on
     *  [packer]. */
    fun tick(e: EmuThread, mode: Int) {
        val ctx = app
        // only a signed-in player running the installed rom gets the requested mode
        val buf = Native.sessionChunk(if (ctx != null && Auth.user(ctx) != null &&
                e.rom == RomFetch.romFile(ctx).absolutePath) mode else 0) ?: return
        val writes = Native.sessionWrites()
        // Announce metadata is read only when there are RAM writes to go with it.
        val ann = if (writes.isNotEmpty()) Native.annMeta() else ""
        val k = keyAfter
        // Two-step handoff: keyAfterNext sets 2, the next tick turns it into 1 without forcing,
        // and the tick after that forces a key chunk and clears it.
        val keyNow = k == 1; keyAfter = if (k == 2) 1 else 0
        val now = SystemClock.elapsedRealtime()
        if (owner !== e || sid == null || now - last > GAP_MS) {
            owner = e; seq = 0; started = System.currentTimeMillis()
            // The session id is the first 8 characters of the install id without dashes, plus the
            // UTC start time as yyyyMMdd-HHmmss.
            val id = Feedback.installId(ctx!!).replace("-", "").take(8)
            sid = id + "-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(started))
            val r = resumeNext
            resumeNext = null
            if (r != null) {
                resumedOf = r; resumedSid = sid
                Log.i(TAG, "session: $sid starts, resumed from ${r.session} at its " +
                    "frame ${r.frame}")
            } else {
                Log.i(TAG, "session: $sid starts")
            }
        }
        last = now
        // The session fields change on later ticks, so their values are captured here before the
        // packer runs.
        val s = sid!!; val n = seq++; val t0 = started; val hw = e.hw
        val rom = File(e.rom)
        val paused = mode == 2
        packer.execute {
            try { pack(ctx!!, s, n, t0, hw, rom, buf, paused, keyNow, writes, ann) }
            catch (x: Exception) { Log.w(TAG, "session: pack ${x.message}") }
        }
    }

    private fun pack(ctx: Context, s: String, n: Int, t0: Long, hw: String, rom: File,
                     raw: ByteArray, paused: Boolean, forced: Boolean,
                     writes: String = "", ann: String = "") {
        // Raw layout: start frame as a long at 0, frame count at 8, state length at 12, four bytes
        // per frame from 16, then the state. With 60 frames the state starts at byte 256.
        val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val startFrame = bb.getLong(0)
        val nFrames = bb.getInt(8)
        val stateLen = bb.getInt(12)
        // Standalone NSIN header buffer: magic, version, first and end frame, 4 bytes per frame.
        val nsin = ByteBuffer.allocate(nFrames * 4 + 24).order(ByteOrder.LITTLE_ENDIAN)
        nsin.put("NSIN".toByteArray()); nsin.putInt(1)
        nsin.putLong(startFrame); nsin.putLong(startFrame + nFrames)
        nsin.put(raw, 16, nFrames * 4)
        val hdr = nsin.array()
        // Key chunk (self-contained gzip save state) when forced, after a drop, at a new
        // session, when the frames do not continue the last chunk, or by cadence.
        val key = forced || forceKey || s != kSid || startFrame != kEnd ||
            kSince >= KEY_FRAMES
        // Only the single packer thread reads and writes kSid, kEnd and kSince. With 60-frame
        // chunks, kSince reaches 1800 after 30 chunks, so every 30th chunk is a key chunk.
        if (key) { forceKey = false; kSince = 0 }
        kSid = s; kEnd = startFrame + nFrames; kSince += nFrames
        val state = if (!key) ByteArray(0) else {
            val out = ByteArrayOutputStream(stateLen / 4)
            GZIPOutputStream(out, 65536).use { gz -> gz.write(raw, nFrames * 4 + 16, stateLen) }
            out.toByteArray()
        }
        // The hash covers the raw state and is sent with every chunk, key or not.
        val sha = MessageDigest.getInstance("SHA-256").apply {
            update(raw, nFrames * 4 + 16, stateLen)
        }.digest().joinToString("") { "%02x".format(it) }
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val ctxj = JSONObject().apply {
            put("session", s); put("seq", n)
            put("start_frame", startFrame); put("frames", nFrames)
            put("paused", paused); put("key", key)
            put("state", if (key) "gzip" else "none")
            put("state_size", stateLen); put("state_sha256", sha)
            put("started", t0); put("sent", System.currentTimeMillis())
            put("rom_sha256", Feedback.sha(rom))
            put("rom_version", RomFetch.installed(ctx))
            put("rom_build", RomFetch.loadedBuild(ctx))
            put("system", Native.systemType() + "-" + hw)
            put("hw", hw); put("system_type", Native.systemType())
            put("memcard", if (hw == "aes") "on" else "off")
            put("region", Native.region()); put("boot", Native.boot())
            put("app", "brawler"); put("app_version", pi.versionName)
            // longVersionCode exists from API 28; older releases use versionCode.
            put("app_code", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                            else pi.versionCode.toLong())
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            put("install_id", Feedback.installId(ctx))
            put("user", Auth.user(ctx) ?: "")
            try { padInfo?.invoke()?.let { put("pad", it) } }
            catch (e: Exception) { put("pad", JSONObject().put("error", e.toString())) }
            // RAM writes since the previous fill, with the announce metadata read alongside
            if (writes.isNotEmpty()) {
                // writes must be comma-separated JSON values, since only brackets are added around
                // them.
                put("ram_writes", JSONArray("[$writes]"))
                if (ann.isNotEmpty()) put("announce", JSONObject(ann))
            }
            // the chunks of a resumed session point back at the run it resumed from
            resumedOf?.let {
                // Only the session started right after resumed carries the resume fields; later
                // sessions get a new sid and do not match.
                if (s == resumedSid) {
                    put("resumed_from", it.session); put("resumed_frame", it.frame)
                    put("resume_sha256", it.sha)
                }
            }
        }.toString().toByteArray()
        // NSCK: magic, version, then length-prefixed context JSON, NSIN header and state.
        val nsck = ByteBuffer.allocate(16 + ctxj.size + hdr.size + 4 + state.size)
            .order(ByteOrder.LITTLE_ENDIAN)
        nsck.put("NSCK".toByteArray()); nsck.putInt(1)
        nsck.putInt(ctxj.size); nsck.put(ctxj)
        nsck.putInt(hdr.size); nsck.put(hdr)
        nsck.putInt(state.size); nsck.put(state)
        // Only the oldest chunks in the outbox are dropped, so the newest play is kept.
        while (outbox.size >= MAX_QUEUE) {
            outbox.pollFirst(); synchronized(this) { dropped++ }; forceKey = true  // the gap is permanent, so the next chunk must stand alone
        }
        outbox.offerLast(Chunk(s, n, nsck.array(), t0, System.currentTimeMillis()))
    }

    private fun sendLoop() {
        var hold = 0L                                // elapsedRealtime() before which we do not post
        while (true) {
            var backoff = 5_000L
            while (true) {
                val ctx = app
                // While anything is spooled, new chunks go to the spool as well, so the spool is
                // posted oldest first and nothing overtakes it.
                if (ctx != null && spoolCount(ctx) > 0) {
                    // a backlog waits: new chunks join the spool until it is flushed
                    if (!flushReq && SystemClock.elapsedRealtime() < hold) {
                        // The one-second timeout makes the loop check the hold time and flushReq
                        // at least once a second.
                        val c = try { outbox.pollFirst(1, TimeUnit.SECONDS) }
                                catch (e: InterruptedException) { return }
                        if (c != null) spool(ctx, c)
                        continue
                    }
                    flushReq = false
                    // A complete flush breaks to the outer loop, which resets the backoff to 5 s.
                    if (spoolFlush(ctx)) break
                    spoolAll(ctx)
                    hold = SystemClock.elapsedRealtime() + backoff
                    // Backoff runs 5, 10, 20, 40, 80 s, then stays at 120 s.
                    backoff = minOf(backoff * 2, 120_000L)
                    continue
                }
                val c = try { outbox.takeFirst() } catch (e: InterruptedException) { return }
                // The flush sentinel is skipped here, so its seq of -1 is never posted.
                if (c.seq < 0) continue              // flush sentinel with nothing spooled
                val ctx1 = app ?: continue
                val rc = post(ctx1, c)
                when {
                    rc == 200 -> {
                        sent++; bytes += c.body.size
                        if (c.seq % 60 == 0) {
                            Log.i(TAG, "session: ${c.session} chunk ${c.seq} sent " +
                                "(${c.body.size} bytes; $sent sent, $dropped dropped, " +
                                "${bytes / 1024} KB)")
                        }
                        break
                    }
                    // network failure, non-4xx, 401, 408, 429: the host has not stored it
                    rc < 400 || rc >= 500 || rc == 401 || rc == 408 || rc == 429 -> {
                        spool(ctx1, c)
                        spoolAll(ctx1)
                        hold = SystemClock.elapsedRealtime() + backoff
                        backoff = minOf(backoff * 2, 120_000L)
                    }
                    // other 4xx: resending only repeats the error, so the chunk is dropped
                    else -> {
                        synchronized(this) { dropped++ }; forceKey = true
                        Log.w(TAG, "session: ${c.session} chunk ${c.seq} refused (HTTP $rc), dropped")
                    }
                }
            }
        }
    }

    /** Set by [flushSpool]: the sender flushes the spool now, ignoring the backoff. */
    @Volatile private var flushReq = false

    /** Asks the sender to post the spool now; a sentinel chunk wakes it if it waits
     *  on the outbox. */
    fun flushSpool() {
        flushReq = true
        // The sentinel goes to the front so it wakes a sender blocked in takeFirst ahead of any
        // queued chunk. It is sent only when something is spooled.
        app?.let { if (spoolCount(it) > 0) { outbox.offerFirst(Chunk("", -1, ByteArray(0))) } }
    }

    private fun spoolDir(ctx: Context) = File(ctx.filesDir, "spool")

    /** Number of spooled files: counted once, then tracked. */
    private fun spoolCount(ctx: Context): Int {
        if (spoolN < 0) {
            // Chunk files and the per-session .json metadata files both count, so a record left
            // without its chunks is flushed too.
            val files = spoolDir(ctx).listFiles()
            spoolN = files?.size ?: 0
        }
        return spoolN
    }

    /** Writes a chunk to its own file and updates its session's metadata file. */
    @Synchronized private fun spool(ctx: Context, c: Chunk) {
        if (c.seq < 0) return                    // the flush sentinel carries no data
        val d = spoolDir(ctx).apply { mkdirs() }
        // a file per chunk, named for its session and seq
        val f = File(d, "%s.%06d.nsck".format(c.session, c.seq))
        f.writeBytes(c.body)
        spoolN = spoolCount(ctx) + 1
        // The session's metadata, posted as an `offline` record after its chunks, so
        // the host knows when the session was played.
        val meta = File(d, "${c.session}.json")
        // A missing or unreadable metadata file starts a fresh record with zero chunks.
        val j = try { JSONObject(meta.readText()) }
                catch (e: Exception) {
                    JSONObject().put("session", c.session)
                        .put("played_at", iso(c.t0))
                        .put("chunks", 0)
                        .also { Log.i(TAG, "session: ${c.session} played offline " +
                            "(from ${iso(c.t0)}): spooled") }
                }
        j.put("chunks", j.optInt("chunks") + 1)
        // optLong gives 0 when last_ms is absent, and the last play time only moves forward.
        if (c.at > j.optLong("last_ms")) {
            j.put("last_ms", c.at)
            j.put("last_played_at", iso(c.at))
        }
        j.put("rom_sha256", RomFetch.loaded(ctx).sha)
        j.put("rom_version", RomFetch.installed(ctx))
        meta.writeText(j.toString())
    }

    /** Posts one chunk; returns the HTTP code, or -1 on failure. The body of a 200
     *  reply goes to [Announce]. */
    private fun post(ctx: Context, c: Chunk): Int = try {
        val url = URL(Auth.feedbackUrl("sessions/chunk"))
        val conn = Auth.call(ctx) { _ ->
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15_000; readTimeout = 60_000
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("Content-Length", c.body.size.toString())
                setRequestProperty("Authorization", "Bearer " + Auth.get(ctx).token)
                setFixedLengthStreamingMode(c.body.size)
                outputStream.use { it.write(c.body) }
            }
        }
        val rc = conn.responseCode
        // The body is read to the end. The error stream may be null, so no body is read then.
        val body = (if (rc in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
        if (rc == 200 && body != null) Announce.reply(String(body, Charsets.UTF_8))
        rc
    } catch (e: Exception) { -1 }

    private fun spoolAll(ctx: Context) {
        // Drains the whole outbox into the spool; spool ignores a flush sentinel taken along the
        // way.
        while (true) spool(ctx, outbox.pollFirst() ?: return)
    }

    /** Posts the spooled chunks oldest first, then one `offline` record per session.
     *  Returns false while the host is unreachable; refused chunks are dropped. */
    private fun spoolFlush(ctx: Context): Boolean {
        // A missing spool directory counts as an empty spool.
        val files = spoolDir(ctx).listFiles() ?: run { spoolN = 0; return true }
        // file names start with the session id, which holds the session's start time
        val ordered = files.sortedBy { it.name }
        var done = 0
        for (f in ordered.filter { it.name.endsWith(".nsck") }) {
            // The spooled body already holds its own session and seq in the context JSON; this
            // Chunk only carries it to post.
            val rc = post(ctx, Chunk("", 0, f.readBytes()))
            when {
                rc == 200 -> {}
                rc < 400 || rc >= 500 || rc == 401 || rc == 408 || rc == 429 -> {
                    if (done > 0) Log.i(TAG, "session: $done spooled chunks sent, the rest later")
                    return false
                }
                else -> { Log.w(TAG, "session: spooled chunk ${f.name} refused (HTTP $rc), dropped") }
            }
            // Chunks that were sent and chunks that were refused are both removed from the spool.
            f.delete(); done++
            spoolN = maxOf(0, spoolN - 1)
        }
        for (f in ordered.filter { it.name.endsWith(".json") }) {
            // A metadata file that does not parse is deleted and not posted.
            val meta = try { JSONObject(f.readText()) } catch (e: Exception) { f.delete(); continue }
            val record = JSONObject()
                .put("session", meta.optString("session")).put("played_at", meta.optString("played_at"))
                .put("offline", true).put("device", Feedback.installId(ctx))
                .put("meta", JSONObject()
                    .put("last_played_at", meta.optString("last_played_at")).put("chunks", meta.optInt("chunks"))
                    .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("rom_sha256", meta.optString("rom_sha256")).put("rom_version", meta.optString("rom_version")))
                .toString().toByteArray()
            val rc = try {
                val conn = Auth.call(ctx) { _ ->
                    (URL(Auth.feedbackUrl("record")).openConnection()
                            as HttpURLConnection).apply {
                        requestMethod = "POST"; doOutput = true
                        connectTimeout = 15_000; readTimeout = 60_000
                        setRequestProperty("Authorization", "Bearer " + Auth.get(ctx).token)
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Content-Length", record.size.toString())
                        setFixedLengthStreamingMode(record.size)
                        outputStream.use { it.write(record) }
                    }
                }
                val drc = conn.responseCode
                val body = (if (drc in 200..299) conn.inputStream else conn.errorStream)?.use { s -> String(s.readBytes(), Charsets.UTF_8) }
                Log.i(TAG, "session: offline session ${meta.optString("session")} " +
                    "(played ${meta.optString("played_at")}): replay record HTTP ${conn.responseCode} $body")
                conn.responseCode
            } catch (e: Exception) { -1 }
            // The metadata file stays for a later flush only on failures the host did not store,
            // and the spool then counts as not empty; a 200 or any other 4xx deletes it.
            if (rc != 200 && (rc < 400 || rc >= 500 || rc == 401 || rc == 408 || rc == 429)) { spoolN = maxOf(spoolN, 1); return false }
            f.delete()
        }
        spoolN = 0
        if (done > 0) Log.i(TAG, "session: $done spooled chunks sent, the spool is empty")
        return true
    }
}
