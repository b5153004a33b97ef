/*
 * Works as a factory that takes an optional bearer token and opens a POST connection whose raw
 * body is one zip file. Headers give the file's base name, the install id, the app version and the
 * device make and model. The whole file is streamed out before the connection is returned, so the
 * caller only has to read the response.
 */
package com.privazo.player

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class FlushUploadConnector(
    private val url: URL,
    private val file: File,
    private val ctx: Context,
) : (String?) -> HttpURLConnection {
    override fun invoke(token: String?): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 30_000
        conn.requestMethod = "POST"
        conn.doOutput = true
        // The declared length comes from file.length() here, so the file must not change size
        // before the copy below, or the bytes written won't match.
        conn.setFixedLengthStreamingMode(file.length())
        conn.setRequestProperty("Content-Type", "application/zip")
        // Sends the name without its extension, so "abc.zip" becomes "abc".
        conn.setRequestProperty("X-Bundle", file.nameWithoutExtension)
        conn.setRequestProperty("X-Install-Id", Feedback.installId(ctx))
        conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        conn.setRequestProperty("X-Device", "${Build.MANUFACTURER} ${Build.MODEL}")
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        // Closing both streams after the copy ends the request body.
        conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
        return conn
    }
}
