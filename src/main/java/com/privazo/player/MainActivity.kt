/*
 * Hosts the game. On create, an account without a token is sent to LoginActivity; otherwise the
 * helpers are set up, a frame is built with the game view and its overlays, and the game is
 * fetched on a thread before play starts an EmuThread. Hardware keys map through KEYS to bit
 * masks, and Combos decides whether a press reaches the game, opens the profile menu, or starts or
 * stops a voice note; the touch pad feeds the same hold path. Pause is given a callback that
 * writes emu.paused, and notes, dialogs, tests and leaving the screen each set their own flag in
 * it. A test replaces the game with one started from a downloaded state and posts its result on
 * leaving.
 */
package com.privazo.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.input.InputManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

// The player: fetches the game, runs it on an EmuThread and maps keys, the touch
// pad and the profile menu onto it.
class MainActivity : Activity(), InputManager.InputDeviceListener {

    /**
     * Every getString here resolves through the context Lang.wrap returns; Lang.init gets the
     * unwrapped base.
     */
    override fun attachBaseContext(base: Context) { super.attachBaseContext(Lang.wrap(base)); Lang.init(base) }

    /** The running game, if any. */
    var emu: EmuThread? = null
        /**
         * Only play and stopGame replace the thread.
         */
        private set
    /** The game's picture. */
    lateinit var game: View
        /**
         * Feedback.start draws this view into the note's screenshot.
         */
        private set
    private lateinit var status: TextView
    private lateinit var indicator: TextView
    private lateinit var pad: LinearLayout
    private lateinit var leaveTest: Button
    private lateinit var saveDir: File
    private val combos = Combos()
    private val gamepads = Gamepads()
    private val pause = Pause { emu?.paused = it }
    /**
     * The held-key bit mask is kept here as well as in the thread, so a new EmuThread starts with
     * the keys already held, e.g. UP held across a test start.
     */
    private var keys = 0
    /** The id of the test being played, if any. */
    private var testId: Int? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Without a token, the login screen opens and this activity finishes before anything below
        // is set up, so the lateinit fields stay unset.
        if (Auth.get(this).token == null) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        // Feedback.flush queues the sending of bundles left over from earlier notes.
        Session.init(this); NetRank.init(this); Resume.init(this); Arranged.init(this); Feedback.flush(this)
        saveDir = SaveSync.dir(this)
        val root = FrameLayout(this)
        game = View(this).apply { setBackgroundColor(Color.BLACK) }
        status = TextView(this).apply { setTextColor(Color.WHITE); setPadding(24, 24, 24, 24) }
        indicator = TextView(this).apply {
            text = getString(R.string.pad_controller); setTextColor(Color.WHITE); visibility = View.GONE
        }
        pad = LinearLayout(this).apply { visibility = if (PadHint.shown) View.VISIBLE else View.GONE }
        leaveTest = Button(this).apply {
            text = getString(R.string.tm_leave); visibility = View.GONE; setOnClickListener { endTest() }
        }
        root.addView(game, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START))
        root.addView(indicator, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        root.addView(pad, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        root.addView(leaveTest, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        setContentView(root)
        Assembly(this, root) { _, _ -> }
        CharacterLab(this, root, { emu }, {}, { Rect() }, {})
        // The callbacks are wrapped in runOnUiThread because they change views and may arrive off
        // the main thread.
        PadHint.onKeys = { w, c -> runOnUiThread { padKeys(w, c) } }
        PadHint.onChange = { show, _ -> runOnUiThread { pad.visibility = if (show) View.VISIBLE else View.GONE } }
        // Builds the pad once from the current masks, so it is correct before the first callback.
        padKeys(PadHint.want, PadHint.crossed)
        Session.padInfo = { JSONObject().put("want", PadHint.want).put("crossed", PadHint.crossed).put("shown", PadHint.shown) }
        // After registering, every current device is replayed through onInputDeviceAdded, so
        // controllers attached before start are counted too.
        getSystemService(InputManager::class.java)!!.registerInputDeviceListener(this, null)
        for (id in InputDevice.getDeviceIds()) onInputDeviceAdded(id)
        status.text = getString(R.string.main_checking)
        Thread {
            val ok = RomFetch.fetch(this)
            // The isDestroyed check skips play if the activity ended while the fetch ran.
            runOnUiThread { if (!isDestroyed) { if (ok) play() else status.text = getString(R.string.main_no_game) } }
        }.start()
    }

    /** Starts the game; with [state], as a test from that start state. */
    private fun play(state: File? = null) {
        status.text = ""
        // Passing testing = state != null makes the thread load the start state instead of taking
        // a resume snapshot, and skip writing saves; the new thread copies the current pause and
        // keys before it starts.
        emu = EmuThread(this, RomFetch.romFile(this).absolutePath, saveDir.absolutePath, state != null,
            state?.absolutePath) { runOnUiThread { status.text = it } }
            .apply { paused = pause.paused; keys = this@MainActivity.keys; start() }
    }

    /**
     * quit waits up to five seconds for the saves; emu is cleared so later events do not reach the
     * old thread.
     */
    private fun stopGame() { emu?.quit(); emu = null }

    // ── Keys ─────────────────────────────────────────────────────────────
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Keys outside KEYS go to the system; every mapped key is consumed, whether down or up.
        val bit = KEYS[e.keyCode] ?: return super.dispatchKeyEvent(e)
        if (gamepads.input(e.deviceId, e.device?.isVirtual ?: true, KeyEvent.isGamepadButton(e.keyCode),
                e.isFromSource(InputDevice.SOURCE_JOYSTICK))) indicator()
        // Auto-repeats and ACTION_MULTIPLE are dropped, so each physical press yields one down and
        // one up.
        if (e.repeatCount == 0 && e.action != KeyEvent.ACTION_MULTIPLE) key(bit, e.action == KeyEvent.ACTION_DOWN)
        return true
    }

    private fun key(bit: Int, down: Boolean) {
        // Only PASS reaches the game's key mask; the other outcomes act on the player.
        when (combos.key(bit, down)) {
            Combos.Act.PASS -> hold(bit, down)
            Combos.Act.PROFILE -> profile()
            // The note pause flag is set before recording starts, so the game holds still while
            // the note is taken.
            Combos.Act.FEEDBACK_ON -> { pause.set(Pause.NOTE, true); Feedback.start(this, FeedbackStartCallback) }
            Combos.Act.FEEDBACK_OFF -> noteOff()
            Combos.Act.NONE -> {}
        }
    }

    private fun hold(bit: Int, down: Boolean) {
        // Sets or clears one bit: with keys 0b0101 and bit 0b0100 released, keys becomes 0b0001;
        // the mask is then pushed to the running thread.
        keys = if (down) keys or bit else keys and bit.inv()
        emu?.keys = keys
    }

    /**
     * The note is stopped and handed off for bundling before the note pause is lifted.
     */
    private fun noteOff() { Feedback.stop(this); pause.set(Pause.NOTE, false) }

    // ── Controller indicator ─────────────────────────────────────────────
    private fun indicator() {
        // The gamepads setting defaults to "show"; Gamepads.visible combines it with the connected
        // state.
        val mode = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("gamepads", "show")!!
        val show = Gamepads.visible(mode, gamepads.connected)
        indicator.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onInputDeviceAdded(id: Int) {
        val d = InputDevice.getDevice(id) ?: return
        if (gamepads.device(id, d.sources, d.isVirtual)) indicator()
    }

    /**
     * A changed device is handled like a newly added one.
     */
    override fun onInputDeviceChanged(id: Int) = onInputDeviceAdded(id)

    override fun onInputDeviceRemoved(id: Int) { if (gamepads.removed(id)) indicator() }

    // ── Touch pad: the keys the game asks for; crossed ones shown struck out ──
    private fun padKeys(want: Int, crossed: Int) {
        // Rebuilds the pad from scratch: a key appears if it is wanted or crossed, e.g. want A and
        // crossed B shows a live A and a struck-out, disabled B.
        pad.removeAllViews()
        for ((bit, name) in NAMES) if ((want or crossed) and bit != 0) pad.addView(Button(this).apply {
            text = name; tag = bit
            if (crossed and bit != 0) { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG; isEnabled = false }
            else setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> hold(bit, true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hold(bit, false)
                }
                // Returning false leaves the button to handle the touch itself as well.
                false
            }
        })
    }

    // ── Profile menu ─────────────────────────────────────────────────────
    private fun profile() {
        // The dialog reports a position, so items maps it back to a string id; logging out is the
        // else branch.
        val items = arrayOf(R.string.menu_tickets, R.string.menu_test_queue, R.string.menu_reset_save, R.string.menu_logout)
        AlertDialog.Builder(this).setTitle(getString(R.string.menu_head))
            .setItems(items.map { getString(it) }.toTypedArray()) { _, i ->
                when (items[i]) {
                    R.string.menu_tickets -> startActivity(Intent(this, FeedbackListActivity::class.java))
                    R.string.menu_test_queue -> testQueue()
                    R.string.menu_reset_save -> confirm(R.string.reset_title, R.string.reset_msg, R.string.reset_erase) { resetSave() }
                    else -> confirm(R.string.logout_title, R.string.logout_msg, R.string.menu_logout) { logOut() }
                }
            }.show()
    }

    private fun confirm(title: Int, msg: Int, yes: Int, f: () -> Unit) {
        AlertDialog.Builder(this).setTitle(getString(title)).setMessage(getString(msg))
            .setPositiveButton(getString(yes)) { _, _ -> f() }
            .setNegativeButton(getString(R.string.cancel), null).show()
    }

    /** Erases the game's saves here and on the server, then plays on from a clean save. */
    private fun resetSave() {
        val rom = RomFetch.romFile(this)
        // stopGame comes first because quitting writes the saves one last time; deleting before
        // that would let them be written again.
        stopGame(); testId = null; leaveTest.visibility = View.GONE
        // One file per extension in SaveSync.EXT, named after the game file without its extension.
        for (e in SaveSync.EXT) File(saveDir, "${rom.nameWithoutExtension}.$e").delete()
        SaveSync.reset(saveDir, rom)
        // Play restarts only if the game file is still there.
        if (rom.isFile) play()
    }

    private fun logOut() {
        stopGame()
        // Signing out without a reason leaves no refusal text for the sign-in page.
        Auth.signOut(this)
        startActivity(Intent(this, LoginActivity::class.java).putExtra("signin", true))
        finish()
    }

    // ── Test queue ───────────────────────────────────────────────────────
    private fun testQueue() = Thread {
        // Any failure gives null, and TestQueue.pending gets the list or null either way.
        val list = try {
            val c = Auth.call(this, MineConnector(URL(Auth.feedbackUrl("tests/mine")), this))
            if (c.responseCode != 200) null
            else c.inputStream.use { JSONObject(String(it.readBytes())).getJSONArray("tests") }
                .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        } catch (e: Exception) { Log.w(TAG, "tests: ${e.message}"); null }
        TestQueue.pending = list
        runOnUiThread {
            // Null and empty both show the no-test toast.
            if (list.isNullOrEmpty()) Toast.makeText(this, getString(R.string.no_test_yet), Toast.LENGTH_LONG).show()
            else pickTest(list)
        }
    }.start()

    private fun pickTest(list: List<JSONObject>) {
        // The test pause holds while the picker is open; dismissing it, by a choice or a cancel,
        // lifts the flag.
        pause.set(Pause.TEST, true)
        AlertDialog.Builder(this).setTitle(getString(R.string.tm_head))
            .setItems(list.map { it.optString("title") }.toTypedArray()) { _, i -> startTest(list[i].getInt("id")) }
            .setOnDismissListener { pause.set(Pause.TEST, false) }
            .show()
    }

    private fun testDir(id: Int) = File(filesDir, "tests/$id")

    private fun startTest(id: Int) = Thread {
        // The test folder is wiped first, so files from an earlier run of the same id do not go up
        // with this one.
        val start = File(testDir(id).apply { deleteRecursively(); mkdirs() }, "start.state")
        val ok = try {
            val c = Auth.call(this, ScenarioStateConnector(URL(Auth.feedbackUrl("tests/$id/state")), this))
            // Success needs a 200 and at least one byte copied; an empty state counts as a
            // failure.
            c.responseCode == 200 && c.inputStream.use { i -> start.outputStream().use { i.copyTo(it) } } > 0
        } catch (e: Exception) { false }
        runOnUiThread {
            if (!ok) { Toast.makeText(this, getString(R.string.tm_bad_state), Toast.LENGTH_LONG).show(); return@runOnUiThread }
            // The running game is stopped only once the state is on disk, so a failed download
            // leaves play untouched.
            stopGame()
            testId = id
            leaveTest.visibility = View.VISIBLE
            play(start)
        }
    }.start()

    /** Leaves the test: its start state, end state and result go up, normal play resumes. */
    private fun endTest() {
        // Outside a test, this does nothing.
        val id = testId ?: return
        stopGame(); testId = null; leaveTest.visibility = View.GONE
        val dir = testDir(id)
        // The state is read after the thread has quit; an absent state is written as an empty
        // end.state.
        File(dir, "end.state").writeBytes(Native.state() ?: ByteArray(0))
        File(dir, "result.json").writeText(JSONObject().put("id", id).put("frame", Native.frame())
            .put("session", Session.current() ?: "").put("install_id", Feedback.installId(this)).toString())
        // The zip is built in memory on the main thread from every file in the test folder,
        // ordered by PostTestNameComparator.
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z ->
                for (f in dir.listFiles()!!.sortedWith(PostTestNameComparator())) {
                    z.putNextEntry(ZipEntry(f.name)); z.write(f.readBytes()); z.closeEntry()
                }
            }
        }.toByteArray()
        Thread {
            val rc = try {
                Auth.call(this, PostTestConnector(URL(Auth.feedbackUrl("tests/$id/result")), zip, this)).responseCode
            } catch (e: Exception) { -1 }
            Log.i(TAG, "tests: $id result HTTP $rc")
            // On any failure the folder is kept until the next startTest of the same id wipes it.
            if (rc == 200) dir.deleteRecursively()
        }.start()
        // Normal play restarts at once, without waiting for the upload.
        play()
    }

    // ── Lifecycle ────────────────────────────────────────────────────────
    override fun onResume() {
        super.onResume()
        // Clears the away flag that onPause sets.
        pause.set(Pause.AWAY, false)
        // Back to the running game: its snapshot is stale. A new start restores it instead.
        if (emu != null) Resume.drop(saveDir.absolutePath)
    }

    override fun onPause() {
        super.onPause()
        pause.set(Pause.AWAY, true)
        // A feedback chord still held when the screen goes away ends the note, so recording does
        // not continue in the background.
        if (combos.reset() == Combos.Act.FEEDBACK_OFF) noteOff()
    }

    override fun onStop() {
        super.onStop()
        // A snapshot is saved on every stop; onResume drops it if the same game is still running,
        // so only a fresh start restores it.
        emu?.let { Resume.save(it, saveDir.absolutePath) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops listening for devices, then ends the game, which writes its saves.
        getSystemService(InputManager::class.java)!!.unregisterInputDeviceListener(this)
        stopGame()
    }

    @Deprecated("back: the leave dialog")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The game stays paused while the leave dialog shows; leaving stops the game and calls
        // SaveSync.drain before finishing.
        pause.set(Pause.QUIT, true)
        AlertDialog.Builder(this).setTitle(getString(R.string.leave_title)).setMessage(getString(R.string.leave_msg))
            .setPositiveButton(getString(R.string.leave_yes)) { _, _ -> stopGame(); SaveSync.drain(); finish() }
            .setNegativeButton(getString(R.string.leave_no), null)
            .setOnDismissListener { pause.set(Pause.QUIT, false) }
            .show()
    }

    companion object {
        private const val TAG = "PrivaZoPlayer"
        /**
         * The X and Y buttons map to C and D; unlisted keys pass to the system.
         */
        private val KEYS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to Pad.UP, KeyEvent.KEYCODE_DPAD_DOWN to Pad.DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to Pad.LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to Pad.RIGHT,
            KeyEvent.KEYCODE_BUTTON_A to Pad.A, KeyEvent.KEYCODE_BUTTON_B to Pad.B,
            KeyEvent.KEYCODE_BUTTON_X to Pad.C, KeyEvent.KEYCODE_BUTTON_Y to Pad.D,
            KeyEvent.KEYCODE_BUTTON_SELECT to Pad.COIN, KeyEvent.KEYCODE_BUTTON_START to Pad.START)
        /**
         * The order of this list sets the order of the pad's buttons.
         */
        private val NAMES = listOf(Pad.UP to "↑", Pad.DOWN to "↓", Pad.LEFT to "←", Pad.RIGHT to "→",
            Pad.A to "A", Pad.B to "B", Pad.C to "C", Pad.D to "D", Pad.COIN to "COIN", Pad.START to "START")
    }
}
