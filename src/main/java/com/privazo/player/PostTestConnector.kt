/*
 * Works as a factory that takes an optional bearer token and opens a POST connection whose body is
 * an in-memory zip byte array. The connection carries the install id and app version headers. The
 * body is written completely before the connection is returned, so the caller only reads the
 * response.
 */
package com.privazo.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

class PostTestConnector(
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
        // The fixed length equals body.size, so exactly these bytes are expected, with no chunked
        // encoding.
        conn.setFixedLengthStreamingMode(body.size)
        conn.setRequestProperty("Content-Type", "application/zip")
        conn.setRequestProperty("X-Install-Id", Feedback.installId(ctx))
        conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        // Closing the stream after the single write ends the request body.
        conn.outputStream.use { out -> out.write(body) }
        return conn
    }
}
