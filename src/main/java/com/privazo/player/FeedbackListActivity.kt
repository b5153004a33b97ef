/*
 * Lists the signed-in account's notes. On create, a background thread fetches the note list and
 * then each image named by each note, keeping decoded images in decImages. The UI thread then
 * builds one column of views from the result. Every request goes through Auth.call, so a 401 reply
 * signs the account out. Each note gets its own reply box, whose send button posts on a separate
 * thread and, on success, appends the reply under that note without reloading the list.
 */
package com.privazo.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

// "My notes": the account's notes with their status, replies and screenshots,
// and a reply box for each.
class FeedbackListActivity : Activity() {

    /**
     * The context passed to super is the one Lang.wrap returns, so every getString in this
     * activity reads through it; Lang.init then gets the unwrapped base.
     */
    override fun attachBaseContext(base: Context) { super.attachBaseContext(Lang.wrap(base)); Lang.init(base) }

    /** Downloaded note images, keyed "$id/$name". */
    val decImages = ConcurrentHashMap<String, Bitmap>()
    /**
     * The single vertical column inside the ScrollView; show appends every note's views to it in
     * list order.
     */
    private lateinit var col: LinearLayout

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.menu_tickets)
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(col) })
        // Loading runs off the main thread and show is posted back because it touches views; a
        // null list stands for any failure, whether an exception or a non-200 reply.
        Thread {
            val notes = try { load() } catch (e: Exception) { Log.w(TAG, "notes: ${e.message}"); null }
            runOnUiThread { show(notes) }
        }.start()
    }

    /**
     * Each GET carries the current token through Auth.call, so a 401 here signs the account out
     * before the connection is returned.
     */
    private fun get(path: String) =
        Auth.call(this, FeedbackListConnector(URL(Auth.feedbackUrl(path)), this))

    private fun load(): List<JSONObject>? {
        val c = get("notes")
        if (c.responseCode != 200) return null
        // The reply must be an object with a notes array; a missing key throws, which onCreate
        // turns into the unavailable message.
        val a = c.inputStream.use { JSONObject(String(it.readBytes())).getJSONArray("notes") }
        val notes = (0 until a.length()).map { a.getJSONObject(it) }
        for (n in notes) {
            // Notes without an images array are skipped; images are fetched one request at a time,
            // so a note with three images costs three requests before anything shows.
            val imgs = n.optJSONArray("images") ?: continue
            for (i in 0 until imgs.length()) {
                val name = imgs.getString(i)
                val ic = get("notes/${n.getInt("id")}/images/$name")
                // A non-200 reply, or a body decodeStream cannot decode, stores nothing; e.g. a
                // failed notes/7/images/a.png leaves no "7/a.png" entry.
                if (ic.responseCode == 200) ic.inputStream.use { BitmapFactory.decodeStream(it) }
                    ?.let { decImages["${n.getInt("id")}/$name"] = it }
            }
        }
        return notes
    }

    private fun text(t: String, size: Float = 15f) = TextView(this).apply { text = t; textSize = size }

    private fun show(notes: List<JSONObject>?) {
        // Null and empty are told apart: null means the load failed, an empty list means the
        // account has no notes.
        if (notes == null) { col.addView(text(getString(R.string.notes_unavailable))); return }
        if (notes.isEmpty()) { col.addView(text(getString(R.string.list_empty))); return }
        for (n in notes) {
            val id = n.getInt("id")
            col.addView(text(n.optString("text"), 16f))
            col.addView(text(status(n.optString("status")), 13f))
            // Replies get their own column so that reply can append a sent reply under this note
            // rather than at the end of the page.
            val replies = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            n.optJSONArray("replies")?.let { r -> for (i in 0 until r.length()) replies.addView(text(r.getString(i), 14f)) }
            col.addView(replies)
            // An image view is added only when the getter returns a bitmap.
            n.optJSONArray("images")?.let { im ->
                for (i in 0 until im.length()) DecisionImageGetter(this, id, im.getString(i))()?.let { bmp ->
                    col.addView(ImageView(this).apply { setImageBitmap(bmp) })
                }
            }
            val box = EditText(this).apply { hint = getString(R.string.act_reply) }
            val info = text("", 13f)
            val send = Button(this).apply { text = getString(R.string.send) }
            // The listener captures this note's id and views, so each send button posts to its own
            // note.
            send.setOnClickListener { reply(id, box, send, info, replies) }
            col.addView(box); col.addView(send); col.addView(info)
        }
    }

    /**
     * An unknown status word, e.g. "archived", is shown as it came.
     */
    private fun status(s: String) = when (s) {
        "new" -> getString(R.string.st_new)
        "read" -> getString(R.string.st_read)
        "in_progress" -> getString(R.string.st_in_progress)
        "fixed" -> getString(R.string.st_fixed)
        "verified" -> getString(R.string.st_verified)
        "shipped" -> getString(R.string.st_shipped)
        "reopened" -> getString(R.string.st_reopened)
        "duplicate" -> getString(R.string.st_duplicate)
        "wont_do" -> getString(R.string.st_wont_do)
        else -> s
    }

    /** Sends the reply; a failure re-enables the button as Retry. */
    private fun reply(id: Int, box: EditText, btn: Button, info: TextView, replies: LinearLayout) {
        // Blank or whitespace-only text sends nothing and leaves the button as it was.
        val t = box.text.toString().trim()
        if (t.isEmpty()) return
        // The button stays disabled until the reply finishes, so a second tap cannot post the same
        // text twice.
        btn.isEnabled = false; info.text = getString(R.string.sending)
        val body = JSONObject().put("text", t).toString().toByteArray()
        Thread {
            val rc = try {
                // An exception, such as a failed connect, becomes -1 and takes the same path as a
                // non-200 code.
                Auth.call(this, ReplyConnector(URL(Auth.feedbackUrl("notes/$id/reply")), body, this)).responseCode
            } catch (e: Exception) { -1 }
            if (rc != 200) runOnUiThread { RetryEnabler(btn, info, this)() }
            else runOnUiThread {
                // On 200 the reply is appended locally and the box cleared; the list is not
                // reloaded.
                btn.isEnabled = true; info.text = getString(R.string.reply_sent)
                replies.addView(text(t, 14f)); box.setText("")
            }
        }.start()
    }

    companion object { private const val TAG = "PrivaZoPlayer" }
}
