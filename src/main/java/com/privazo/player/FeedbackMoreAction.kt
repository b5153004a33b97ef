/*
 * Provides a shared action that does nothing when it is invoked.
 */
package com.privazo.player

object FeedbackMoreAction : () -> Unit {
    override fun invoke() {}
}
