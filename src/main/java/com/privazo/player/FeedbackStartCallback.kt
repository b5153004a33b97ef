/*
 * Provides a shared callback that accepts a bitmap and ignores it.
 */
package com.privazo.player

import android.graphics.Bitmap

object FeedbackStartCallback : (Bitmap) -> Unit {
    override fun invoke(it: Bitmap) {}
}
