package com.privazo.player

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privazo.stub.StubServer
import java.util.concurrent.ThreadPoolExecutor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Runs each test against a freshly seeded stand-in server; activities it starts are destroyed after. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<*>>()

    @Before fun server() {
        StubServer.reset(); StubServer.start()
        // The sender thread outlives a test: point it at this test's app and out of an earlier test's backoff.
        Session.init(app); Session.flushSpool()
    }

    @After fun close() {
        StubServer.start()
        for (c in started.reversed()) try { c.pause().stop().destroy() } catch (_: Exception) {}
        SaveSync.drain()
        // Posting what this test's game packed, replies included, ends here: else the next test's
        // app and account get them.
        waitFor("the session sender") { senderIdle() }
    }

    /** The session packer is done, the outbox empty and the sender parked on it. */
    private fun senderIdle(): Boolean {
        fun field(n: String) = Session::class.java.getDeclaredField(n).apply { isAccessible = true }.get(Session)
        val packer = field("packer") as ThreadPoolExecutor
        val sender = Thread.getAllStackTraces().keys.firstOrNull { it.name == "PrivaZo-Session" } ?: return true
        return packer.completedTaskCount == packer.taskCount && (field("outbox") as Collection<*>).isEmpty() &&
            sender.state != Thread.State.RUNNABLE && sender.stackTrace.any { it.methodName == "takeFirst" || it.methodName == "pollFirst" }
    }

    fun waitFor(what: String, ms: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // The server's handlers change its state under its lock.
        while (!synchronized(StubServer) { cond() }) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> launch(c: ActivityController<T>): T = c.setup().also { started.add(it) }.get()

    /** The controller of the activity launched last. */
    val launched get() = started.last()

    lateinit var main: ActivityController<MainActivity>

    fun key(a: Activity, code: Int, down: Boolean) =
        a.dispatchKeyEvent(KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code))

    /** Signs in as [login] and opens the player, waiting for the game to run. */
    fun play(login: String = "tester", pw: String = PASSWORDS.getValue(login)): MainActivity {
        check(Auth.login(app, login, pw) == Auth.Result.OK)
        main = Robolectric.buildActivity(MainActivity::class.java)
        val a = launch(main)
        waitFor("the game") { a.emu?.loadedSha != null && Native.frame() > 5 }
        return a
    }

    /** Opens the profile menu with select+start and picks [item]. */
    fun menu(a: Activity, item: Int) {
        key(a, KeyEvent.KEYCODE_BUTTON_SELECT, true); key(a, KeyEvent.KEYCODE_BUTTON_START, true)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        key(a, KeyEvent.KEYCODE_BUTTON_START, false); key(a, KeyEvent.KEYCODE_BUTTON_SELECT, false)
    }

    /** Taps a button of the dialog shown last. */
    fun answer(which: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun shown(a: Activity) = texts(a.window.decorView)

    fun <T : View> find(v: View, type: Class<T>, text: String): T = all(v, type).first {
        (it as? TextView)?.text?.toString() == text
    }

    fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    fun s(id: Int): String = app.getString(id)

    companion object {
        val PASSWORDS = mapOf("tester" to "secret-pass1", "newbie" to "change-me-1", "quiet" to "quiet-pass1")
    }
}
