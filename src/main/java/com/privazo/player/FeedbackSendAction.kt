/*
 * Provides a shared action that does nothing when it is invoked.
 */
package com.privazo.player

object FeedbackSendAction : () -> Unit {
    override fun invoke() {}
}
