package com.privazo.player

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Runs the core: pulls the cloud saves, loads the game, restores a resume
 * snapshot (or a test's start [state]), then steps one frame at a time with
 * the key mask and drives the per-frame hooks.
 */
class EmuThread(
    private val ctx: Context,
    val rom: String,
    private val saveDir: String,
    val testing: Boolean = false,
    private val state: String? = null,
    private val failed: (String) -> Unit = {},
) : Thread("emu") {
    val hw: String = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("system", "mvs")!!
    @Volatile var loadedSha: String? = null
    @Volatile var paused = false
    @Volatile var keys = 0
    @Volatile private var running = true

    /** Stops the loop and waits for the saves to be written. */
    fun quit() { running = false; join(5000) }

    private fun hook(name: String, f: () -> Unit) {
        try { f() } catch (e: Exception) { Log.w(TAG, "emu: $name: $e") }
    }

    override fun run() {
        SaveSync.pull(ctx, File(saveDir), File(rom))
        if (Native.load(rom, saveDir) != 0) { failed(ctx.getString(R.string.emu_cannot_load)); return }
        loadedSha = Feedback.sha(File(rom)).also { RomFetch.loaded(ctx, it) }
        Announce.newGame(ctx)
        if (state != null) Native.loadState(state)
        else if (!testing) Resume.take(this, saveDir)?.let { Session.resumed(it) }
        var n = 0
        while (running) {
            Native.step(if (paused) 0 else keys)
            hook("rankings") { NetRank.poll(this) }
            hook("pad") { PadHint.poll() }
            hook("arranged") { Arranged.poll() }
            if (++n % 60 == 0) {
                hook("session") { Session.tick(this, if (paused) 2 else 1) }
                if (!testing && Native.writeSaves()) SaveSync.flushed(saveDir, rom)
            }
            sleep(16)
        }
        if (!testing) { Native.writeSaves(); SaveSync.flushed(saveDir, rom) }
    }

    companion object { private const val TAG = "PrivaZoPlayer" }
}
