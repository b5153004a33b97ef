package com.privazo.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaRecorder
import android.util.Log
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Voice notes: the microphone is recorded while the feedback chord is held; on
 * release the note (text, audio, screenshot, core state) becomes a bundle zip in
 * files/feedback, and the bundles are posted oldest first.
 */
object Feedback {
    private const val TAG = "PrivaZoPlayer"
    // Bundling and uploads run one at a time, in order.
    private val net = Executors.newSingleThreadExecutor()
    private var recorder: MediaRecorder? = null
    private var audio: File? = null
    private var shot: Bitmap? = null

    fun installId(ctx: Context): String {
        val p = ctx.getSharedPreferences("feedback", Context.MODE_PRIVATE)
        return p.getString("install_id", null)
            ?: UUID.randomUUID().toString().also { p.edit().putString("install_id", it).commit() }
    }

    fun sha(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) { val n = input.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("", transform = HexByteFormatter)
    }

    private fun bundles(ctx: Context) = File(ctx.filesDir, "feedback")

    /** Starts recording and hands a screenshot of the game view to [shown]. */
    fun start(act: MainActivity, shown: (Bitmap) -> Unit) {
        val v = act.game
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        shot = bmp
        shown(bmp)
        // Each note gets its own folder, so a new note never touches one still being bundled.
        val f = File(File(act.cacheDir, "note-${System.currentTimeMillis()}").apply { mkdirs() }, "note.m4a")
        f.createNewFile()
        audio = f
        // Asked once; this note then goes without sound, the next ones have it.
        if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            act.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        recorder = try {
            @Suppress("DEPRECATION") MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                prepare(); start()
            }
        } catch (e: Exception) { Log.w(TAG, "feedback: no microphone: $e"); null }
    }

    /** Stops recording; the bundle is made and sent off the main thread. */
    fun stop(act: MainActivity) {
        try { recorder?.stop() } catch (e: Exception) { Log.w(TAG, "feedback: stop $e") }
        recorder?.release(); recorder = null
        val a = audio ?: return
        val png = shot; audio = null; shot = null
        val ctx = act.applicationContext
        val session = Session.current() ?: ""
        val frame = Native.frame()
        val state = Native.state()
        net.execute {
            try { bundle(ctx, a, png, session, frame, state) } catch (e: Exception) { Log.w(TAG, "feedback: $e") }
            send(ctx)
        }
    }

    private fun transcribe(ctx: Context, a: File): String = try {
        val c = Auth.call(ctx, TranscribeConnector(URL(Auth.feedbackUrl("transcribe")), a, ctx))
        if (c.responseCode == 200) c.inputStream.use { JSONObject(String(it.readBytes())).optString("text") } else ""
    } catch (e: Exception) { "" }

    private fun bundle(ctx: Context, a: File, png: Bitmap?, session: String, frame: Long, state: ByteArray?) {
        val dir = a.parentFile!!
        val files = arrayListOf(a, File(dir, "note.json").apply {
            writeText(JSONObject().put("session", session).put("frame", frame)
                .put("text", transcribe(ctx, a)).put("rom_sha256", RomFetch.loaded(ctx).sha)
                .put("install_id", installId(ctx)).toString())
        })
        if (png != null) files.add(File(dir, "screen.png").apply {
            outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        if (state != null) files.add(File(dir, "state.bin").apply { writeBytes(state) })
        val out = File(bundles(ctx).apply { mkdirs() }, "${System.currentTimeMillis()}.zip")
        val part = File(out.path + ".part")
        ZipOutputStream(part.outputStream()).use { z ->
            for (f in files.sortedWith(SendNameComparator())) {
                z.putNextEntry(ZipEntry(f.name)); f.inputStream().use { it.copyTo(z) }; z.closeEntry()
            }
        }
        part.renameTo(out)
        dir.deleteRecursively()
        Log.i(TAG, "feedback: ${out.name} bundled")
    }

    /** Posts the waiting bundles, oldest first; a failure keeps the rest for the next flush. */
    fun flush(ctx: Context) {
        val app = ctx.applicationContext
        net.execute { send(app) }
    }

    private fun send(ctx: Context) {
        val list = bundles(ctx).listFiles { f: File -> f.name.endsWith(".zip") } ?: return
        for (f in list.sortedWith(FlushNameComparator())) {
            val rc = try {
                Auth.call(ctx, FlushUploadConnector(URL(Auth.feedbackUrl("bundles")), f, ctx)).responseCode
            } catch (e: Exception) { -1 }
            if (rc != 200) { Log.w(TAG, "feedback: ${f.name} not sent (HTTP $rc), kept"); return }
            f.delete()
            Log.i(TAG, "feedback: ${f.name} sent")
        }
    }
}
