package com.privazo.player

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Announcement messages: parses the "announce" list out of a server reply and
 * hands it to the native side as tab-separated rows (Native.annSet). The
 * per-user seen-ids file is opened with Native.annInit.
 */
object Announce {

    /** Header name for the etag of the last list. */
    const val HEADER = "X-Announce-Etag"

    private const val TAG = "Announce"

    /** Counts lists received; only logged. */
    @Volatile private var lists = 0

    /** The etag of the list last handed to the shell; empty until one arrives. */
    @Volatile private var etag = ""

    /**
     * Reports "-" both before any list arrives and when a list carried no etag, since optString
     * gives "" for a missing key.
     */
    fun etag(): String = etag.ifEmpty { "-" }

    /** A reply body: when it carries an announce list, pass it to the shell and
     *  keep its etag. Messages with an empty id, or ids and lines holding tabs or
     *  newlines, are skipped; at most two lines per message are kept. Any parse
     *  failure only logs a warning. */
    fun reply(body: String?) {
        // A cheap text check, so replies without an announce list are never parsed as JSON.
        if (body == null || !body.contains("\"announce\"")) return
        try {
            val announce = JSONObject(body).optJSONObject("announce") ?: return
            val items = announce.optJSONArray("messages")
            val sb = StringBuilder()
            var kept = 0
            // A missing "messages" array makes this loop run zero times, so the !! below never
            // sees null.
            for (i in 0 until (items?.length() ?: 0)) {
                val m = items!!.getJSONObject(i)
                val id = m.optString("id")
                // Tabs and newlines would split the row, so such ids are dropped whole.
                if (id.isEmpty() || id.contains('\t') || id.contains('\n')) continue
                sb.append(id).append('\t')
                    .append(if (m.optString("kind") == "quick") "quick" else "message").append('\t')
                    .append(if (m.optBoolean("pinned")) 1 else 0).append('\t')
                    .append(m.optLong("repeat_s", 60)).append('\t')
                    .append(m.optLong("life_s", 0)).append('\t')
                    .append(m.optLong("end_ms", 0))
                val lines = m.optJSONArray("lines")
                // Only the first two entries are looked at: a skipped line is not replaced by a
                // third.
                for (j in 0 until minOf(2, lines?.length() ?: 0)) {
                    val l = lines!!.optString(j)
                    if ('\t' in l || '\n' in l) continue
                    sb.append('\t').append(l)
                }
                sb.append('\n')
                kept++
            }
            // An empty list is still handed over, replacing any earlier one.
            Native.annSet(sb.toString())
            // Set only after annSet returns, so a failed hand-off keeps the previous etag.
            etag = announce.optString("etag")
            lists++
            Log.i(TAG, "announce: $kept message(s) (list $lists, etag $etag)")
        } catch (e: Exception) {
            Log.w(TAG, "announce: ${e.message}")
        }
    }

    /**
     * The seen-ids file is per user; the user name is reduced to a safe file name.
     */
    fun newGame(ctx: Context) {
        val user = Auth.user(ctx) ?: "nobody"
        val f = File(ctx.filesDir,
            "ann_seen_${user.replace(Regex("[^A-Za-z0-9._]"), "_")}.txt")
        Native.annInit(f.absolutePath)
    }
}
