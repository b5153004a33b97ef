/*
 * Keeps the settings named in KEYS in step with the account by comparing millisecond "updated"
 * stamps, which are kept in a separate preferences file. touched restamps each local change and
 * pushes it in the background when a user is signed in. pull applies a strictly newer remote copy,
 * or otherwise sends the local one back. Requests go through call, which yields the HTTP code and
 * parsed JSON, or -1 on failure.
 */
package com.privazo.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Synchronisation der Einstellungen mit dem Konto. Der neuere Zeitstempel
// ("updated") gewinnt.
object SettingsSync {

    private const val TAG = "PrivaZoPlayer"
    /**
     * Only these keys are uploaded or accepted from the account, and only with String, Int or
     * Boolean values.
     */
    private val KEYS = setOf("language", "orientation", "filter", "aspect", "scale",
        "scanlines", "opacity", "size", "vibrate", "autoUpdate", "system",
        "frameStats", "touch", "buttons")
    private fun meta(ctx: Context): SharedPreferences = ctx.getSharedPreferences("settings_meta", Context.MODE_PRIVATE)

    fun touched(ctx: Context) {
        // commit writes synchronously, so the new stamp is stored before sendNow reads it on the
        // push thread.
        meta(ctx).edit().putLong("updated", System.currentTimeMillis()).commit()
        if (Auth.user(ctx) != null) push(ctx)
    }

    private fun local(ctx: Context): JSONObject {
        val j = JSONObject()
        for ((k, v) in ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).all) {
            // Float, Long and string-set values are dropped, even for listed keys.
            if (k in KEYS && (v is String || v is Int || v is Boolean)) j.put(k, v)
        }
        return j
    }

    // Die gespeicherten Einstellungen vom Konto holen.
    // Liefert true, wenn sich dadurch die gewählte Sprache geändert hat.
    fun pull(ctx: Context): Boolean {
        val (code, j) = call(ctx, "GET", null)
        val m = meta(ctx)
        val since = m.getLong("updated", 0L)
        // Strictly newer wins: remote 1000 against local 1000 changes nothing here, and, being
        // equal, also triggers no send below.
        if (code == 200 && j != null && j.optLong("updated") > since) {
            val s = j.optJSONObject("settings") ?: return false
            val before = Lang.chosen(ctx)
            ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().apply {
                // Values of other JSON types, such as doubles, are skipped, and keys missing
                // remotely keep their local value.
                for (key in s.keys()) if (key in KEYS) when (val v = s.get(key)) {
                    is Boolean -> putBoolean(key, v)
                    is Int -> putInt(key, v)
                    is String -> putString(key, v)
                }
            }.commit()
            meta(ctx).edit().putLong("updated", j.optLong("updated")).commit()
            Log.i(TAG, "settings: the account's restored (language ${s.optString("language")})")
            return Lang.chosen(ctx) != before
        }
        // nichts auf dem Konto oder dort ist der Stand älter: den eigenen senden
        if (code == 404 && since > 0L) sendNow(ctx)
        else if (code == 200 && since > (j?.optLong("updated") ?: 0L)) sendNow(ctx)
        return false
    }

    /**
     * Runs sendNow on a new thread so callers don't wait on the network; the outcome is only
     * logged.
     */
    fun push(ctx: Context) = Thread { sendNow(ctx) }.start()

    private fun sendNow(ctx: Context) {
        val body = JSONObject().put("settings", local(ctx))
            .put("updated", meta(ctx).getLong("updated", System.currentTimeMillis()))
        val (code, _) = call(ctx, "PUT", body)
        Log.i(TAG, "settings: sent (HTTP $code)")
    }

    private fun call(ctx: Context, method: String, body: JSONObject?): Pair<Int, JSONObject?> {
        return try {
            val url = URL(Auth.feedbackUrl("settings"))
            // Auth.call hands the builder a token t that may be null; without one, no
            // Authorization header is set.
            val conn = Auth.call(ctx) { t ->
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 15000
                    requestMethod = method
                    setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
                    if (t != null) setRequestProperty("Authorization", "Bearer $t")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                }
            }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }
            // A body that isn't a JSON object yields null instead of failing the call.
            val j = text?.let { try { JSONObject(it) } catch (_: Exception) { null } }
            code to j
        } catch (e: Exception) {
            // Any exception, such as a timeout, becomes code -1, which pull treats as neither 200
            // nor 404, so it does nothing.
            Log.w(TAG, "settings: ${e.message}"); -1 to null
        }
    }
}
