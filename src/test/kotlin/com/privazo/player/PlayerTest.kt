/*
 * Plays the game against the test server and checks what the app does around the running core. The
 * tests cover the ROM fetch and its refusal, session chunks and their offline spool,
 * announcements, cloud saves with backups, reset, resume snapshots, arranged music, the RAM-driven
 * touch pad, keys, pause and the controller indicator, a failing rankings poll, sign-out, and
 * quitting with back. Most tests start with play() and then write into the core's RAM with
 * Native.ramInject or change server state, polling with waitFor until the app reacts. Chunks are
 * read only for the current session, and context() parses the JSON header that each chunk carries.
 */
package com.privazo.player

import android.content.DialogInterface
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.privazo.stub.StubServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class PlayerTest : AppTest() {
    private val tester get() = StubServer.accounts.getValue("tester")
    /**
     * The battery save file that SaveSync keeps and uploads.
     */
    private val nv get() = File(SaveSync.dir(app), "brawler.nv")

    private fun chunks() = chunks(tester)

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /**
     * The installed ROM must hash to the published sha, carry version 0.1, be the file the
     * emulator opened, and be recorded as loaded.
     */
    @Test fun fetchesTheGameAndPlaysIt() {
        val a = play()
        val rom = RomFetch.romFile(app)
        assertEquals(StubServer.latest.getString("sha256"), Feedback.sha(rom))
        assertEquals("0.1", RomFetch.installed(app))
        assertEquals(rom.absolutePath, a.emu!!.rom)
        assertEquals(StubServer.latest.getString("sha256"), RomFetch.loaded(app).sha)
    }

    @Test fun aWrongShaInstallsNothing() {
        // Replacing the share's file makes its size and sha differ from latest.json, so the check
        // fails.
        StubServer.share["brawler-0.1.rom"] = "tampered".toByteArray()
        Auth.login(app, "tester", "secret-pass1")
        val a = launch(Robolectric.buildActivity(MainActivity::class.java))
        // No game is shown, no ROM or .part file remains, and no emulator is started.
        waitFor("the refusal") { s(R.string.main_no_game) in shown(a) }
        assertFalse(RomFetch.romFile(app).exists())
        assertFalse(File(app.filesDir, "brawler.rom.part").exists())
        assertNull(a.emu)
    }

    @Test fun sessionChunksAndTheSpool() {
        play()
        waitFor("two chunks") { chunks().size >= 2 }
        val (first, second) = chunks().map(::context)
        // The first chunk starts with the NSCK magic and is a key chunk with gzip state; the
        // second is not a key chunk.
        assertTrue(String(chunks()[0], 0, 4) == "NSCK" && first.getBoolean("key") && first.getString("state") == "gzip")
        assertFalse(second.getBoolean("key"))
        StubServer.stop()
        val spool = File(app.filesDir, "spool")
        // While the server is down, at least two chunk files and a JSON record pile up in the
        // spool.
        waitFor("the spool") { (spool.list()?.count { it.endsWith(".nsck") } ?: 0) >= 2 && spool.list()!!.any { it.endsWith(".json") } }
        StubServer.start()
        // Clearing the request log leaves only the requests made by this flush for the order
        // check.
        StubServer.requests.clear()
        Session.flushSpool()
        waitFor("the record") { tester.records.isNotEmpty() }
        val posts = StubServer.requests.filter { it.startsWith("POST") }
        val record = posts.indexOf("POST /brawler/feedback/record")
        // Every spooled chunk is posted before the record, and at least two of them precede it.
        assertTrue(posts.toString(), record >= 2 && posts.take(record).all { it.endsWith("/sessions/chunk") })
        // The record sent from the spool is marked offline.
        assertTrue(tester.records[0].getBoolean("offline"))
        val seqs = chunks().map { context(it).getInt("seq") }
        // Chunks reach the server in ascending seq order.
        assertEquals(seqs.sorted(), seqs)
    }

    @Test fun announcementsReachTheCore() {
        // A fresh etag per run makes the list look changed to the app.
        StubServer.announce!!.put("etag", "etag-${System.nanoTime()}")
        play()
        waitFor("the list") { Announce.etag() == StubServer.announce!!.getString("etag") }
        // The core's announcement metadata reports the one message the server holds.
        assertTrue("\"messages\":1" in Native.annMeta())
        // The seen list is kept in a file per signed-in user.
        assertTrue(File(app.filesDir, "ann_seen_tester.txt").exists())
    }

    @Test fun cloudSaves() {
        // 256 bytes of 7 stored as revision 1 with an old timestamp are pulled at start into both
        // the save file and the core's RAM.
        val pulled = ByteArray(256) { 7 }
        tester.saves["brawler"] = StubServer.Save(1, 1000L, JSONObject().put("nv", b64(pulled)), 256, "")
        play()
        assertArrayEquals(pulled, nv.readBytes())
        assertArrayEquals(pulled, Native.ramRead(NV, 256))
        // Changing the save in RAM triggers an upload that raises the revision to 2.
        Native.ramInject(NV, byteArrayOf(1, 2, 3))
        waitFor("the upload") { tester.saves["brawler"]!!.rev == 2 }
        assertEquals(b64(nv.readBytes()), tester.saves["brawler"]!!.files.getString("nv"))
        // A newer cloud set: this one is kept there as a backup.
        tester.saves["brawler"] = StubServer.Save(9, System.currentTimeMillis() + 60_000, JSONObject(), 0, "")
        Native.ramInject(NV, byteArrayOf(4))
        waitFor("the backup") { tester.backups.isNotEmpty() }
        assertEquals(b64(nv.readBytes()), tester.backups[0].getJSONObject("files").getString("nv"))
        assertEquals(9, tester.saves["brawler"]!!.rev)
    }

    /**
     * Picking the third menu item and confirming deletes the save on the server and on the device,
     * then the game loads again.
     */
    @Test fun resetErasesTheSave() {
        tester.saves["brawler"] = StubServer.Save(1, 1000L, JSONObject().put("nv", b64(ByteArray(256) { 7 })), 256, "")
        val a = play()
        menu(a, 2)
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor("the delete") { "brawler" in tester.deleted }
        assertFalse(nv.exists())
        assertNull(tester.saves["brawler"])
        waitFor("the game again") { a.emu?.loadedSha != null }
    }

    @Test fun resumeAfterHome() {
        play()
        // After more than 120 frames, stopping the activity writes the snapshot and its JSON, and
        // resuming the same activity deletes both.
        waitFor("some play") { Native.frame() > 120 }
        main.pause().stop()
        val dir = SaveSync.dir(app)
        val state = File(dir, "resume.state"); val json = File(dir, "resume.json")
        assertTrue(state.exists() && json.exists())
        main.restart().resume()
        assertFalse(state.exists() || json.exists())
        main.pause().stop()
        // The frame stored in the JSON is the point the next launch must resume from.
        val frame = JSONObject(json.readText()).getLong("frame")
        main.destroy()
        val a = launch(Robolectric.buildActivity(MainActivity::class.java))
        waitFor("the restore") { a.emu?.loadedSha != null && Native.frame() > 5 }    // the core steps once the snapshot is taken
        // The restored core continues from at least the saved frame, the snapshot JSON is
        // consumed, and a chunk reports that frame as resumed_frame.
        assertTrue(Native.frame() >= frame)
        assertFalse(json.exists())
        waitFor("a resumed chunk") { chunks().any { context(it).optLong("resumed_frame") == frame } }
        // A save changed since the quit discards the snapshot.
        launched.pause().stop()
        launched.destroy()
        assertTrue(json.exists())
        // Writing a different save after the quit makes the snapshot stale.
        nv.writeBytes(byteArrayOf(9))
        val b = launch(Robolectric.buildActivity(MainActivity::class.java))
        waitFor("a new boot") { b.emu?.loadedSha != null && Native.frame() > 5 }
        // A fresh boot starts below the saved frame, and both snapshot files are deleted.
        assertTrue(Native.frame() < frame)
        assertFalse(json.exists() || state.exists())
    }

    @Test fun arrangedMusic() {
        play()
        val dir = Arranged.dir(app)
        waitFor("the tracks") { Native.arrDir == dir.absolutePath }
        // The track listing holds one line for the single arranged track, and the track file is
        // copied byte for byte.
        assertEquals("1 1 44100 1 0 22050 1.0 a01-t01.ogg\n", File(dir, "tracks.txt").readText())
        assertArrayEquals(StubServer.arranged["a01-t01.ogg"], File(dir, "a01-t01.ogg").readBytes())
    }

    @Test fun touchPad() {
        val a = play()
        // NSPH block: tag, state 1, then 'K' 1, keys UP|A, system 0, -, crossed B.
        Native.ramInject(0x102000, byteArrayOf(0x4E, 0x53, 0x50, 0x48, 1, 1, 0, 0x4B, 1, 0x11, 0, 0, 0x20))
        // The pad appears once the hint wants UP|A and a B button exists.
        waitFor("the pad") { PadHint.want == Pad.UP or Pad.A && all(a.window.decorView, Button::class.java).any { it.text == "B" } }
        // Only the pad's buttons carry an Int tag, which keeps the other buttons out of the list.
        val buttons = all(a.window.decorView, Button::class.java).filter { it.tag is Int }
        assertEquals(listOf("↑", "A", "B"), buttons.map { it.text.toString() })
        // The crossed B is shown but disabled.
        assertEquals(listOf(true, true, false), buttons.map { it.isEnabled })
        val pad = buttons[0].parent as View
        assertEquals(View.VISIBLE, pad.visibility)
        // Pressing the A button sets exactly Pad.A on the emulator, and releasing it clears the
        // keys.
        buttons[1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(Pad.A, a.emu!!.keys)
        buttons[1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(0, a.emu!!.keys)
        // Writing 0 at offset 5 clears the block's state byte, which hides the pad.
        Native.ramInject(0x102005, byteArrayOf(0))
        waitFor("the pad hidden") { pad.visibility == View.GONE }
    }

    @Test fun keysPadsAndPause() {
        val a = play()
        val e = a.emu!!
        key(a, KeyEvent.KEYCODE_BUTTON_A, true)
        assertEquals(Pad.A, e.keys)
        key(a, KeyEvent.KEYCODE_BUTTON_A, false)
        assertEquals(0, e.keys)
        // Holding select+A pauses the game while A is down, and releasing A resumes it.
        key(a, KeyEvent.KEYCODE_BUTTON_SELECT, true); key(a, KeyEvent.KEYCODE_BUTTON_A, true)
        assertTrue(e.paused)
        key(a, KeyEvent.KEYCODE_BUTTON_A, false)
        assertFalse(e.paused)
        // Start on its own opens the menu dialog.
        key(a, KeyEvent.KEYCODE_BUTTON_START, true)
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(s(R.string.menu_head), shadowOf(menu).title)
        menu.dismiss()
        val indicator = find(a.window.decorView, TextView::class.java, s(R.string.pad_controller))
        // The indicator shows only while an input device with a gamepad source is connected.
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(
            InputDevice.Builder().setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build())
        a.onInputDeviceAdded(7)
        assertEquals(View.VISIBLE, indicator.visibility)
        a.onInputDeviceRemoved(7)
        assertEquals(View.GONE, indicator.visibility)
        // Pausing the activity pauses the emulator, and resuming it resumes the emulator.
        main.pause()
        assertTrue(e.paused)
        main.resume()
        assertFalse(e.paused)
        // Back pauses the game behind a dialog; the negative answer resumes play.
        @Suppress("DEPRECATION") a.onBackPressed()
        assertTrue(e.paused)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(e.paused)
    }

    @Test fun rankingsFailWithoutStoppingPlay() {
        val a = play()
        // The test waits for a logged rankings poll and then checks that at least 30 more frames
        // run.
        waitFor("a rankings poll") { ShadowLog.getLogsForTag("PrivaZoPlayer").any { "emu: rankings" in it.msg } }
        val f = Native.frame()
        waitFor("more play") { Native.frame() > f + 30 }
        assertTrue(a.emu!!.isAlive)
        // No ranking write succeeded.
        assertEquals(0, NetRank.writes)
    }

    @Test fun logOut() {
        val a = play()
        // The fourth menu item signs out after confirmation: the token is dropped, the user name
        // is kept, and the login screen opens with the signin extra.
        menu(a, 3)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertNull(Auth.get(app).token)
        assertEquals("tester", Auth.user(app))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("signin", false) && a.isFinishing)
    }

    @Test fun backLeavesTheGame() {
        val a = play()
        val e = a.emu!!
        // A RAM save change made just before quitting must still reach the server.
        Native.ramInject(NV, byteArrayOf(5))
        @Suppress("DEPRECATION") a.onBackPressed()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Confirming back ends the emulator thread and finishes the activity, and the uploaded
        // save equals the file on disk.
        assertFalse(e.isAlive)
        assertTrue(a.isFinishing)
        assertEquals(b64(nv.readBytes()), tester.saves["brawler"]!!.files.getString("nv"))
    }

    companion object {
        /** The stand-in core's battery save: the RAM window's last 256 bytes. */
        const val NV = 0x10FF00

        /** The chunks of the session now playing: the sender may still post an earlier test's, under this test's account. */
        fun chunks(a: StubServer.Account) = synchronized(StubServer) { a.sessions[Session.current()]?.toList() ?: emptyList() }

        /**
         * The bytes at offsets 8 to 11 hold the JSON length in little-endian order, and the JSON
         * starts at offset 12; a length of 40 reads bytes 12 to 51.
         */
        fun context(chunk: ByteArray): JSONObject {
            val len = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(8)
            return JSONObject(String(chunk, 12, len))
        }
    }
}
