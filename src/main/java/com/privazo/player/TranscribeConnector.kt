/*
 * Works as a factory that takes an optional bearer token and opens a POST connection that streams
 * one audio file as an octet-stream body. Headers give the file's full name, the install id and
 * the app version. It has the longest read timeout here, 60 seconds.
 */
package com.privazo.player

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class TranscribeConnector(
    private val url: URL,
    private val audio: File,
    private val ctx: Context,
) : (String?) -> HttpURLConnection {
    override fun invoke(token: String?): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 60_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The audio file must keep the size read here until the copy finishes.
        conn.setFixedLengthStreamingMode(audio.length())
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        // Unlike X-Bundle elsewhere, this sends the full name with its extension.
        conn.setRequestProperty("X-Audio-Name", audio.name)
        conn.setRequestProperty("X-Install-Id", Feedback.installId(ctx))
        conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { out -> audio.inputStream().use { it.copyTo(out) } }
        return conn
    }
}
