/*
 * Returns the activity's decImages bitmap stored under the key "id/n", for example "7/b" for id 7
 * and n "b".
 */
package com.privazo.player

import android.graphics.Bitmap

class DecisionImageGetter(private val activity: FeedbackListActivity, private val id: Int, private val n: String): () -> Bitmap? {
    override fun invoke(): Bitmap? = activity.decImages["$id/$n"]
}
