/*
 * Tests voice notes, the notes list and the test queue against the test server. A select+A press
 * bundles a note that is posted at once or, while the server is down, kept as a zip under
 * filesDir/feedback until Feedback.flush sends it. The notes list must show statuses, images and
 * replies, and a reply that failed to send must be sendable again. The profile menu's test queue
 * must run a queued test and upload its result zip. Each test signs in through play(), steers the
 * activity with key events and dialog clicks, and polls server state with waitFor.
 */
package com.privazo.player

import android.graphics.Bitmap
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.privazo.stub.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class FeedbackTest : AppTest() {
    /**
     * Read on each use, because the server's accounts are seeded afresh before every test.
     */
    private val tester get() = StubServer.accounts.getValue("tester")

    /** Holds select+A, then lets go. */
    private fun voiceNote(a: MainActivity) {
        // Select goes down before A and comes up after it, so the chord is held as one
        // combination.
        key(a, KeyEvent.KEYCODE_BUTTON_SELECT, true); key(a, KeyEvent.KEYCODE_BUTTON_A, true)
        key(a, KeyEvent.KEYCODE_BUTTON_A, false); key(a, KeyEvent.KEYCODE_BUTTON_SELECT, false)
    }

    /**
     * The names are sorted so they can be compared with the order in which the notes reach the
     * server; a missing directory yields an empty list.
     */
    private fun zips(dir: File) = dir.list()?.filter { it.endsWith(".zip") }?.sorted() ?: emptyList()

    @Test fun voiceNotesAreBundledAndSent() {
        val a = play()
        val dir = File(app.filesDir, "feedback")
        voiceNote(a)
        // Only notes that carry a bundle are counted.
        waitFor("the note") { tester.notes.any { it.bundle != null } }
        val note = tester.notes.first { it.bundle != null }
        // A voice note has no typed text, and the transcribe endpoint must have been called for
        // it.
        assertEquals("", note.text)
        assertTrue("screen.png" in note.images)
        assertTrue("POST /brawler/feedback/transcribe" in StubServer.requests)
        // A bundle that was posted successfully is deleted from the directory.
        waitFor("the bundle gone") { zips(dir).isEmpty() }
        // With the server down the bundles stay, and the next flush sends them oldest first.
        StubServer.stop()
        voiceNote(a)
        waitFor("a bundle") { zips(dir).size == 1 }
        // The entries are listed in the order they were stored in the zip.
        ZipFile(File(dir, zips(dir)[0])).use { z ->
            assertEquals(listOf("note.json", "note.m4a", "screen.png", "state.bin"), z.entries().toList().map { it.name })
            val j = JSONObject(String(z.getInputStream(z.getEntry("note.json")).readBytes()))
            assertEquals(Feedback.installId(app), j.getString("install_id"))
            // The note carries the sha of the build the core actually loaded, not only the
            // installed one.
            assertEquals(RomFetch.loaded(app).sha, j.getString("rom_sha256"))
            assertEquals(65548, z.getEntry("state.bin").size)
        }
        // Makes the second bundle start at a later moment than the first.
        Thread.sleep(10)
        voiceNote(a)
        waitFor("two bundles") { zips(dir).size == 2 }
        val names = zips(dir).map { it.removeSuffix(".zip") }
        StubServer.start()
        Feedback.flush(app)
        waitFor("the upload") { zips(dir).isEmpty() }
        // drop(1) skips the note sent while the server was up; the two queued bundles must arrive
        // in the same order as their sorted names.
        assertEquals(names, tester.notes.mapNotNull { it.bundle }.drop(1))
    }

    private fun openNotes(a: MainActivity): FeedbackListActivity {
        menu(a, 0)
        val next = shadowOf(a).nextStartedActivity
        // The intent that the menu pick started is replayed into a real FeedbackListActivity.
        return launch(Robolectric.buildActivity(FeedbackListActivity::class.java, next))
    }

    @Test fun myNotes() {
        // A 4x4 PNG lets the list decode and show one image for the seeded note.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Seeds note 50 with status "new", no replies and one screen.png; the list caches the
        // decoded image under "id/name", which is checked below.
        tester.notes.add(StubServer.Note(50, "", "new", ArrayList(), mapOf("screen.png" to png), "b1"))
        val list = openNotes(play())
        // The other texts checked come from the server's own seeded notes for this account.
        waitFor("the notes") { "The timer froze in round 2" in shown(list) }
        for (t in listOf(s(R.string.st_in_progress), "Thanks, we are looking at it", s(R.string.st_new)))
            assertTrue(t, t in shown(list))
        assertNotNull(list.decImages["50/screen.png"])
        // Only the seeded note has an image, so exactly one ImageView is expected.
        assertEquals(1, all(list.window.decorView, ImageView::class.java).size)
        val box = all(list.window.decorView, EditText::class.java)[0]
        val send = all(list.window.decorView, Button::class.java)[0]
        box.setText("It happens in round 3 too")
        send.performClick()
        waitFor("the reply") { s(R.string.reply_sent) in shown(list) }
        assertEquals("It happens in round 3 too", tester.notes[0].replies.last())
        assertTrue("It happens in round 3 too" in shown(list))
        // With the server stopped, the reply fails, the retry message appears and the send button
        // is enabled again.
        StubServer.stop()
        box.setText("And in round 4")
        send.performClick()
        waitFor("the retry") { s(R.string.not_sent_retry) in shown(list) }
        assertTrue(send.isEnabled)
        StubServer.start()
        // The text is still in the box, so the same reply is sent again.
        send.performClick()
        waitFor("the resend") { tester.notes[0].replies.last() == "And in round 4" }
    }

    @Test fun noNotes() {
        // The "quiet" account has no notes, so only the empty-list message is expected.
        val list = openNotes(play("quiet"))
        waitFor("the list") { s(R.string.list_empty) in shown(list) }
    }

    @Test fun testQueue() {
        val a = play()
        menu(a, 1)
        // The queue is a dialog fetched from the server; it counts as shown once the latest dialog
        // carries the queue title.
        waitFor("the queue") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == s(R.string.tm_head) } == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The test is running once the emulator reports testing and the core's RAM holds the
        // expected five-byte marker.
        waitFor("the test") { a.emu?.testing == true && Native.ramRead(0x100010, 5)?.let(::String) == "TEST1" }
        assertTrue(Native.frame() >= 120)
        main.pause().stop()
        // Stopping the activity during a test leaves no resume snapshot.
        assertFalse(File(SaveSync.dir(app), "resume.json").exists())
        main.restart().resume()
        find(a.window.decorView, Button::class.java, s(R.string.tm_leave)).performClick()
        // The result is stored on the server under the id of the test that was picked.
        waitFor("the result") { 1 in tester.results }
        val names = ZipInputStream(ByteArrayInputStream(tester.results[1])).use { z ->
            generateSequence { z.nextEntry?.name }.toList()
        }
        // The result zip holds the start state, the end state and the result JSON.
        assertEquals(listOf("end.state", "result.json", "start.state"), names)
        assertTrue(tester.tests.isEmpty())
        // After leaving the test, the core returns to normal play with a build loaded.
        waitFor("normal play") { a.emu?.testing == false && a.emu?.loadedSha != null }
    }

    @Test fun noTestYet() {
        // The "quiet" account has nothing queued, so picking the queue shows a toast instead of a
        // dialog.
        menu(play("quiet"), 1)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == s(R.string.no_test_yet) }
    }
}
