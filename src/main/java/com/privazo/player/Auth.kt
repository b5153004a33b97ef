package com.privazo.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The signed-in account: sign-in, sign-up and password change against the
 * sign-in server, and the token every feedback call carries. A 401 on any call
 * signs the account out and keeps a reason for the sign-in page.
 */
object Auth {
    private const val TAG = "PrivaZoPlayer"

    enum class Result { OK, BAD_CREDENTIALS, MUST_CHANGE, TOO_MANY, OFFLINE, SIGNUP, BANNED }

    class Account(val user: String?, val token: String?)

    /** The refusal word of the last sign-up or password change. */
    @Volatile var signupError = ""

    /** The token of a sign-in that must change its password first. */
    @Volatile private var pending: String? = null

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /** The last signed-in login; kept after a sign-out. */
    fun user(ctx: Context): String? = prefs(ctx).getString("user", null)

    fun get(ctx: Context) = Account(user(ctx), prefs(ctx).getString("token", null))

    fun feedbackUrl(path: String) = BuildConfig.FEEDBACK_URL + path

    private fun post(path: String, body: JSONObject, token: String? = null): Pair<Int, JSONObject> {
        val c = URL(BuildConfig.AUTH_URL + path).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        val text = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.use { String(it.readBytes(), Charsets.UTF_8) }
        return code to (try { JSONObject(text ?: "") } catch (_: Exception) { JSONObject() })
    }

    private fun signedIn(ctx: Context, user: String, token: String) {
        pending = null
        prefs(ctx).edit().putString("user", user).putString("token", token).commit()
    }

    fun login(ctx: Context, login: String, password: String): Result = try {
        val (code, j) = post("login", JSONObject().put("login", login).put("password", password))
        when (code) {
            200 -> if (j.optBoolean("must_change")) {
                prefs(ctx).edit().putString("user", login).commit()
                pending = j.getString("token"); Result.MUST_CHANGE
            } else { signedIn(ctx, login, j.getString("token")); Result.OK }
            401 -> Result.BAD_CREDENTIALS
            403 -> Result.BANNED
            429 -> Result.TOO_MANY
            else -> Result.OFFLINE
        }
    } catch (e: Exception) { Log.w(TAG, "auth: login ${e.message}"); Result.OFFLINE }

    fun signup(ctx: Context, code: String, login: String, password: String): Result = try {
        val (rc, j) = post("signup", JSONObject().put("code", code).put("login", login).put("password", password))
        if (rc == 200) { signedIn(ctx, login, j.getString("token")); Result.OK }
        else { signupError = j.optString("error"); Result.SIGNUP }
    } catch (e: Exception) { Log.w(TAG, "auth: signup ${e.message}"); Result.OFFLINE }

    fun changePassword(ctx: Context, password: String): Result = try {
        val (rc, j) = post("password", JSONObject().put("password", password), pending ?: get(ctx).token)
        when (rc) {
            200 -> { signedIn(ctx, user(ctx)!!, j.getString("token")); Result.OK }
            401 -> Result.BAD_CREDENTIALS
            else -> { signupError = j.optString("error"); Result.SIGNUP }
        }
    } catch (e: Exception) { Log.w(TAG, "auth: password ${e.message}"); Result.OFFLINE }

    /** The text shown for a refusal without a message of its own. */
    fun refusal(r: Result): String =
        tr(if (r == Result.BANNED) R.string.auth_banned else R.string.signup_err_server)

    /** Runs [block] with the token; a 401 reply signs the account out. */
    fun call(ctx: Context, block: (String?) -> HttpURLConnection): HttpURLConnection {
        val conn = block(get(ctx).token)
        if (conn.responseCode == 401) {
            Log.w(TAG, "auth: ${conn.url.path} HTTP 401, signed out")
            signOut(ctx, ctx.getString(R.string.auth_signed_out))
        }
        return conn
    }

    /** Clears the token, keeping the login; [reason] is handed once to the sign-in page. */
    fun signOut(ctx: Context, reason: String? = null) {
        pending = null
        prefs(ctx).edit().remove("token").putString("refusal", reason).commit()
    }

    fun takeRefusal(ctx: Context): String? =
        prefs(ctx).getString("refusal", null)?.also { prefs(ctx).edit().remove("refusal").commit() }
}
