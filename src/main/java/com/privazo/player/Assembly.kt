package com.privazo.player

import android.graphics.Rect
import android.widget.FrameLayout

/** Retired assembly screen: kept as the [open] flag + [place]/[show]/[hide]
 *  surface so its callers still compile; every call does nothing. */
class Assembly(act: MainActivity, root: FrameLayout, sent: (String, Int) -> Unit) {
    /** Never true. */
    val open: Boolean = false
    /** Retired: see the class note. */
    fun place(r: Rect) {}
    /**
     * Arguments are ignored and the constructor keeps none of its parameters.
     */
    fun show(fighter: String, r: Rect) {}
    fun hide() {}
}
