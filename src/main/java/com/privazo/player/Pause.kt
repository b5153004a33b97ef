/*
 * Tracks named pause reasons and counts as paused while any reason is held, passing the current
 * state to apply after every set call and on sync. Reasons are strings, so token yields distinct
 * names per kind.
 */
package com.privazo.player

class Pause(private val apply: (paused: Boolean) -> Unit) {
    private val reasons = LinkedHashSet<String>()
    private var seq = 0

    val paused: Boolean get() = reasons.isNotEmpty()
    fun has(r: String): Boolean = r in reasons
    fun reasons(): List<String> = reasons.toList()

    /**
     * Apply runs even when nothing changed, such as re-adding a held reason.
     */
    fun set(r: String, on: Boolean) {
        if (on) reasons.add(r) else reasons.remove(r)
        apply(paused)
    }

    // A fresh token per call, so tokens of the same kind never collide.
    fun token(kind: String): String = kind + "#" + (++seq)

    fun sync() = apply(paused)

    companion object {
        const val AWAY = "away"
        const val LAB = "lab"
        const val SCREEN = "screen"
        const val NOTE = "note"
        const val TIP = "tip"
        const val QUIT = "quit"
        const val TEST = "test"
    }
}
