/*
 * Shares a nullable list of JSON objects across threads through a volatile field.
 */
package com.privazo.player

import org.json.JSONObject

object TestQueue {
    @Volatile var pending: List<JSONObject>? = null
}
