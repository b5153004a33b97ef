/*
 * Works as a factory that takes an optional bearer token and opens a POST connection that sends a
 * prepared JSON byte array. The connection carries the install id and app version headers. The
 * body is fully written before the connection is returned, so the caller only reads the response
 * status and body.
 */
package com.privazo.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

class ReplyConnector(
    private val url: URL,
    private val body: ByteArray,
    private val ctx: Context,
) : (String?) -> HttpURLConnection {
    override fun invoke(token: String?): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 30_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The declared length is the byte count, not the character count, so the body must already
        // be encoded.
        conn.setFixedLengthStreamingMode(body.size)
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-Install-Id", Feedback.installId(ctx))
        conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write(body) }
        return conn
    }
}
