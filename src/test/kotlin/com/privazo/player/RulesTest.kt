package com.privazo.player

import android.content.Context
import com.privazo.player.Combos.Act
import com.privazo.stub.StubServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, each case a branch of its own. */
class RulesTest : AppTest() {
    /**
     * A getter rather than a stored val, because StubServer.reset reseeds the accounts map with
     * new Account objects, and a cached reference would point at a stale one; getValue throws if
     * no tester account was seeded.
     */
    private val tester get() = StubServer.accounts.getValue("tester")

    /**
     * Walks one Combos through two chords: the second key of a chord starts feedback only once,
     * releasing the held key first ends it, and the other key's release is then swallowed once.
     */
    @Test fun combos() {
        val c = Combos()
        assertEquals(Act.PASS, c.key(Pad.COIN, true))
        assertEquals(Act.FEEDBACK_ON, c.key(Pad.A, true))
        assertEquals(Act.PASS, c.key(Pad.A, true))                 // no second start
        assertEquals(Act.FEEDBACK_OFF, c.key(Pad.COIN, false))     // select let go first ends it
        assertEquals(Act.NONE, c.key(Pad.A, false))                // the chord key's release is swallowed
        assertEquals(Act.PASS, c.key(Pad.A, false))
        c.key(Pad.COIN, true)
        assertEquals(Act.PROFILE, c.key(Pad.START, true))
        assertEquals(Act.NONE, c.key(Pad.START, false))
        assertEquals(Act.PASS, c.key(Pad.B, true))
        c.key(Pad.A, true)
        assertEquals(Act.FEEDBACK_OFF, c.reset())
        assertEquals(Act.NONE, c.reset())
    }

    @Test fun pauseAndGamepads() {
        var held = false
        val p = Pause { held = it }
        // Two reasons hold the pause; clearing AWAY leaves NOTE, so the callback must still see
        // true until NOTE is cleared too.
        p.set(Pause.AWAY, true); p.set(Pause.NOTE, true); p.set(Pause.AWAY, false)
        assertTrue(held)
        p.set(Pause.NOTE, false)
        assertFalse(held)
        val g = Gamepads()
        assertFalse(g.device(1, Gamepads.SOURCE_GAMEPAD, virtual = true))
        assertFalse(g.device(2, 0x00000400, virtual = false))          // the button class alone is no pad
        assertTrue(g.device(3, Gamepads.SOURCE_JOYSTICK, virtual = false))
        assertFalse(g.input(4, virtual = false, gamepadKey = true, joystick = false))  // a second pad changes nothing
        // Removing pad 3 while pad 4 is still registered gives false; removing 4 afterwards gives
        // true.
        assertFalse(g.removed(3))
        assertTrue(g.removed(4))
        assertFalse(Gamepads.visible("hide", true))
    }

    @Test fun announceRows() {
        // Native.load refuses an empty file with -1, so the game file gets one byte of content
        // before annMeta can report rows.
        Native.load(File(app.filesDir, "g.rom").apply { writeText("g") }.path, app.filesDir.path)
        // The first message has a tab in its id and the second a tab inside a line; the count of 1
        // below shows that only the message with the bad id is left out.
        Announce.reply("{\"announce\":{\"etag\":\"e1\",\"messages\":[{\"id\":\"a\\tb\"}," +
            "{\"id\":\"ok\",\"lines\":[\"one\",\"t\\tab\",\"three\"]}]}}")
        assertEquals("e1", Announce.etag())
        assertTrue("\"messages\":1" in Native.annMeta())
        Announce.reply("{\"announce\":{\"etag\":\"e2\",\"messages\":[{}]}}")    // a message without an id fails nothing
        assertEquals("e2", Announce.etag())
        // A message that is not an object makes the whole reply unusable, so nothing is replaced
        // and the etag stays e2.
        Announce.reply("{\"announce\":{\"etag\":\"e3\",\"messages\":[7]}}")     // unparsable: the old etag stays
        assertEquals("e2", Announce.etag())
        Announce.reply("{\"announce\":{}}")
        assertEquals("-", Announce.etag())
    }

    /** Every 30th chunk of 60 frames carries the state; a re-key request lands on the chunk after next. */
    @Test fun sessionKeyChunks() {
        Auth.login(app, "tester", "secret-pass1")
        Session.init(app)
        val rom = RomFetch.romFile(app).apply { writeText("game") }
        Native.load(rom.path, app.filesDir.path)
        val e = EmuThread(app, rom.absolutePath, app.filesDir.path)
        // Each tick adds 60 frames of input, so Native.sessionChunk never returns null here and
        // every Session.tick yields exactly one chunk; waitFor blocks until the server has stored
        // chunk n.
        fun tick(n: Int) {
            repeat(60) { Native.step(0) }
            Session.tick(e, 1)
            waitFor("chunk $n") { PlayerTest.chunks(tester).size == n }
        }
        fun keys() = PlayerTest.chunks(tester).map { PlayerTest.context(it).getBoolean("key") }
        for (n in 1..31) tick(n)
        // 31 chunks give indices 0..30, and only indices 0 and 30 expect the key flag.
        assertEquals((0..30).map { it % 30 == 0 }, keys())
        Session.keyAfterNext()
        tick(32); tick(33)
        // Chunk 33 has index 32, which is not a multiple of 30, so its key flag comes only from
        // the keyAfterNext request.
        assertEquals(listOf(false, true), keys().takeLast(2))
    }

    @Test fun settingsByTimestamp() {
        Auth.login(app, "tester", "secret-pass1")
        val local = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        local.edit().putString("system", "aes").putFloat("opacity", .5f).commit()
        app.getSharedPreferences("settings_meta", Context.MODE_PRIVATE).edit().putLong("updated", 5000).commit()
        tester.settings = JSONObject().put("settings", JSONObject().put("system", "mvs")).put("updated", 5000)
        // Both sides carry updated = 5000, so pull reports false and neither the local nor the
        // account settings change.
        assertFalse(SettingsSync.pull(app))
        assertEquals("aes", local.getString("system", null))        // equal: nothing changes either way
        assertEquals("mvs", tester.settings!!.getJSONObject("settings").getString("system"))
        tester.settings!!.put("updated", 4000)
        SettingsSync.pull(app)
        // Read again after the pull, because the stub's PUT settings replaces the account's whole
        // settings object.
        val sent = tester.settings!!.getJSONObject("settings")
        assertEquals("aes", sent.getString("system"))                // older on the account: the local one goes up
        assertFalse(sent.has("opacity"))                              // floats are not synced
    }

    @Test fun cloudSaveResetElsewhere() {
        Auth.login(app, "tester", "secret-pass1")
        fun dir(n: String) = File(SaveSync.dir(app), n).apply { mkdirs() }
        val rom = File("brawler.rom")
        val bytes = byteArrayOf(1, 2, 3)
        // Stored as rev 1 with updated 1000; the file name brawler.nv comes from the game file's
        // base name brawler.
        tester.saves["brawler"] = StubServer.Save(1, 1000, JSONObject().put("nv", Base64.getEncoder().encodeToString(bytes)), 3, "")
        val synced = dir("synced")
        SaveSync.pull(app, synced, rom)
        assertArrayEquals(bytes, File(synced, "brawler.nv").readBytes())
        // Reset on another player after this copy was synced: pulling it again erases it.
        tester.saves.clear(); tester.deleted["brawler"] = System.currentTimeMillis()
        val again = dir("again")
        // Copies every file of the synced folder, so again starts from the same state as the
        // synced copy.
        synced.listFiles()!!.forEach { it.copyTo(File(again, it.name)) }
        SaveSync.pull(app, again, rom)
        assertFalse(File(again, "brawler.nv").exists())
        // A set that never reached the server is kept and sent.
        val fresh = dir("fresh")
        File(fresh, "brawler.nv").writeBytes(bytes)
        SaveSync.pull(app, fresh, rom)
        SaveSync.drain()
        assertTrue(File(fresh, "brawler.nv").exists())
        // The saves were cleared, so the server's current rev is 0; the upload must send If-Match
        // 0 and gets stored as rev 1.
        assertEquals(1, tester.saves["brawler"]!!.rev)
    }

    /** Runs [f] while the server answers every backup PUT with 503. */
    private fun failBackups(f: () -> Unit) {
        // Reflection reaches the stub's private server and handle, so the test can replace the
        // root context without changing StubServer.
        val server = StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(StubServer) as HttpsServer
        val handle = StubServer::class.java.getDeclaredMethod("handle", HttpExchange::class.java).apply { isAccessible = true }
        server.removeContext("/")
        // Only a query that is exactly backup=1 gets the 503; every other request goes to the
        // normal handler.
        server.createContext("/") { ex -> if (ex.requestURI.query == "backup=1") { ex.sendResponseHeaders(503, -1); ex.close() } else handle.invoke(StubServer, ex) }
        // The finally puts the normal handler back even when f throws, so later tests still reach
        // a working server.
        try { f() } finally { server.removeContext("/"); server.createContext("/") { handle.invoke(StubServer, it) } }
    }

    /** A backup the server did not store neither lets the cloud set replace the local one nor counts as sent. */
    @Test fun cloudSaveBackupFails() {
        Auth.login(app, "tester", "secret-pass1")
        fun dir(n: String) = File(SaveSync.dir(app), n).apply { mkdirs() }
        fun set(vararg b: Byte) = JSONObject().put("nv", Base64.getEncoder().encodeToString(b))
        val rom = File("brawler.rom")
        tester.saves["brawler"] = StubServer.Save(1, 1000, set(1, 2, 3), 3, "")
        val synced = dir("synced")
        SaveSync.pull(app, synced, rom)
        val both = dir("both")
        synced.listFiles()!!.forEach { it.copyTo(File(both, it.name)) }
        File(both, "brawler.nv").writeBytes(byteArrayOf(4))
        // Rev 2, stamped a minute in the future, makes the server copy newer than the local change
        // to byte 4.
        tester.saves["brawler"] = StubServer.Save(2, System.currentTimeMillis() + 60_000, set(5), 1, "")
        failBackups {
            SaveSync.pull(app, both, rom)                       // both changed and the server's is newer
            assertArrayEquals(byteArrayOf(4), File(both, "brawler.nv").readBytes())
            SaveSync.flushed(both.path, rom.path)               // the same conflict from a flush
            SaveSync.drain()
        }
        SaveSync.flushed(both.path, rom.path)
        SaveSync.drain()
        // single() also proves that the two failed attempts left nothing in backups, because the
        // stub answers 503 before it reaches the code that appends; only the upload after the
        // handler is restored is stored.
        assertEquals(set(4).getString("nv"), tester.backups.single().getJSONObject("files").getString("nv"))
    }

    @Test fun arrangedKeepsOnlyVerifiedTracks() {
        Auth.login(app, "tester", "secret-pass1")
        val good = StubServer.manifest.getJSONArray("tracks").getJSONObject(0)
        val bad = JSONObject(good.toString()).put("file", "a01-t02.ogg").put("track", 2)
        StubServer.arranged["a01-t02.ogg"] = "changed".toByteArray()
        // The declared size of 7 matches the served bytes of changed, but the hash belongs to
        // other!!, so only the hash check can reject this track.
        bad.put("size", 7).put("sha256", MessageDigest.getInstance("SHA-256").digest("other!!".toByteArray())
            .joinToString("") { "%02x".format(it) })
        // Same size and hash as the good track, but its file name climbs out of the folder.
        val escape = JSONObject(good.toString()).put("file", "../x.ogg")
        StubServer.manifest.getJSONArray("tracks").put(bad).put(escape)
        Arranged.init(app)
        val index = File(Arranged.dir(app), "tracks.txt")
        waitFor("the index") { index.exists() }
        // Each index line ends with the file name after its last space; only the first, verified
        // track is listed.
        assertEquals(listOf("a01-t01.ogg"), index.readLines().map { it.substringAfterLast(' ') })
        // Neither the finished file nor its .part download may remain for the rejected track.
        assertFalse(File(Arranged.dir(app), "a01-t02.ogg").exists() || File(Arranged.dir(app), "a01-t02.ogg.part").exists())
    }
}
