/*
 * Works as a factory that takes an optional bearer token and opens an unconnected default-method
 * (GET) connection to a fixed URL. The connection carries the install id and app version headers,
 * and the caller sends the request and reads the response.
 */
package com.privazo.player

import java.net.HttpURLConnection
import java.net.URL

class FeedbackListConnector(private val url: URL, private val activity: FeedbackListActivity) : (String?) -> HttpURLConnection {
    override fun invoke(token: String?): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("X-Install-Id", Feedback.installId(activity))
        conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        // With a null token the request goes out with no Authorization header.
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        return conn
    }
}
