/*
 * Re-enables the retry button and shows the not-sent-retry string in the info view; because it
 * touches views, it must run on the UI thread.
 */
package com.privazo.player

import android.widget.Button
import android.widget.TextView

class RetryEnabler(private val btnRetry: Button, private val info: TextView, private val activity: FeedbackListActivity) : () -> Unit {
    override fun invoke() {
        btnRetry.isEnabled = true
        info.text = activity.getString(R.string.not_sent_retry)
    }
}
