/*
 * Works as a factory that takes an optional bearer token and opens an unconnected default-method
 * (GET) connection to the given URL. The connection carries the install id and app version
 * headers, and the caller sends the request and reads the response.
 */
package com.privazo.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

class MineConnector(
    private val url: URL,
    private val ctx: Context,
) : (String?) -> HttpURLConnection {
    override fun invoke(token: String?): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("X-Install-Id", Feedback.installId(ctx))
        conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        // With a null token the request is sent without an Authorization header.
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        return conn
    }
}
