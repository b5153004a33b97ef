package com.privazo.player

import android.graphics.Rect
import android.widget.FrameLayout
import java.io.File
import org.json.JSONObject

// Retired character lab: a no-op shell that keeps its callers compiling. It
// never opens.
class CharacterLab(act: MainActivity,
                   root: FrameLayout,
                   emu: () -> EmuThread?,
                   play: (File) -> Unit,
                   reserve: (Int) -> Rect,
                   leave: () -> Unit) {
    /** Nothing is open; always false. */
    val active = false
    /** Never set while retired. */
    val facesShown = false
    /** Pause flag, kept for callers. */
    @Volatile var paused = false
    /** Assembly-phase key hook; never called while retired. */
    var onAssembly: ((Boolean) -> Unit)? = null
    /**
     * Does nothing, so active stays false and onAssembly is never invoked.
     */
    fun open() {}
    fun back() {}
    /**
     * Always null; callers must handle the null case.
     */
    fun noteInfo(): JSONObject? = null
    fun stop() {}
}
