/*
 * Works as a factory that takes an optional bearer token and opens an unconnected default-method
 * (GET) connection to the given URL. The connection carries the install id and app version
 * headers.
 */
package com.privazo.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

class ScenarioStateConnector(private val url: URL, private val ctx: Context) : (String?) -> HttpURLConnection {
    override fun invoke(token: String?): HttpURLConnection {
        val c = url.openConnection() as HttpURLConnection
        // This allows 5 seconds to connect and 30 seconds to read.
        c.connectTimeout = 5_000; c.readTimeout = 30_000
        c.setRequestProperty("X-Install-Id", Feedback.installId(ctx))
        c.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }
}
