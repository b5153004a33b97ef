/*
 * Drives the sign-in screens: the start page, sign-up with a code, sign-in, a forced password
 * change, sign-out after a 401, and settings that follow the account. Each test launches
 * MainActivity without a token and replays the intent it starts into a LoginActivity. Pages are
 * filled through their EditText fields in screen order, and the outcome is read from the TextView
 * shown in the error colour. submit counts a request as answered once the activity is finishing,
 * the page has no fields left, or every button is enabled again.
 */
package com.privazo.player

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.privazo.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LoginTest : AppTest() {

    /** The player, opened with no account, hands over to the sign-in screens. */
    private fun login(): LoginActivity {
        // Without a token, the player starts the login screen instead of a game.
        val main = launch(Robolectric.buildActivity(MainActivity::class.java))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        return launch(Robolectric.buildActivity(LoginActivity::class.java, next))
    }

    /**
     * find takes the first Button whose text matches exactly and throws when there is none.
     */
    private fun click(a: LoginActivity, text: String) { find(a.window.decorView, Button::class.java, text).performClick() }

    private fun fields(a: LoginActivity) = all(a.window.decorView, EditText::class.java)

    /** Fills the page's fields in order, taps [button] and waits for the outcome. */
    private fun submit(a: LoginActivity, button: Int, vararg values: String): String {
        // zip stops at the shorter list, so values beyond the page's fields are ignored.
        fields(a).zip(values).forEach { (f, v) -> f.setText(v) }
        click(a, s(button))
        // Buttons are disabled while a request is in flight, so all of them being enabled again
        // means the reply has been handled.
        waitFor("the reply") { a.isFinishing || fields(a).isEmpty() || all(a.window.decorView, Button::class.java).all { it.isEnabled } }
        return error(a)
    }

    /**
     * The error line is the one TextView drawn in this colour; the first such view is used.
     */
    private fun error(a: LoginActivity) =
        all(a.window.decorView, TextView::class.java).firstOrNull { it.currentTextColor == 0xFFFF6060.toInt() }?.text.toString()

    private fun opensPlayer(a: LoginActivity) {
        // The login activity finishes when it hands over to the player.
        waitFor("the player") { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun startPage() {
        val a = login()
        val t = shown(a)
        for (x in listOf("Brawler", s(R.string.login_welcome), s(R.string.login_have_code), s(R.string.login_have_account),
                s(R.string.login_request_code), "Language / Langue / 言語: English")) assertTrue(x, x in t)
        // Requesting a code opens an ACTION_VIEW intent to the code server's host.
        click(a, s(R.string.login_request_code))
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("code-server.example", view.data!!.host)
        // The about dialog must include the Apache License text.
        click(a, s(R.string.login_about))
        val about = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(texts(about.window!!.decorView).any { "Apache License" in it })
        about.dismiss()
        click(a, "Language / Langue / 言語: English")
        val lang = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The language picker offers exactly three items, listed as their texts.
        assertEquals(listOf("English", "Français", ""), lang.items.map { it.toString() })
        lang.clickOnItem(1)
        // Picking the second item leaves no language stored in the "settings" preferences.
        assertNull(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null))
    }

    @Test fun signUp() {
        val a = login()
        click(a, s(R.string.login_have_code))
        val create = R.string.signup_create
        // These four cases are rejected on the device, in field order: code, name, password,
        // repeat; the check below confirms no request was sent.
        assertEquals(s(R.string.signup_err_code_empty), submit(a, create, "", "neo_1", "password1", "password1"))
        assertEquals(s(R.string.signup_err_name_invalid), submit(a, create, "WELCOME", "ab", "password1", "password1"))
        assertEquals(s(R.string.signup_err_password_short), submit(a, create, "WELCOME", "neo_1", "short", "short"))
        assertEquals(s(R.string.signup_err_mismatch), submit(a, create, "WELCOME", "neo_1", "password1", "password2"))
        assertTrue(StubServer.requests.isEmpty())
        // These three errors come from the server's replies: an unknown code, a used-up code and a
        // name that is taken.
        assertEquals(s(R.string.signup_err_code_unknown), submit(a, create, "NOPE", "neo_1", "password1", "password1"))
        assertEquals(s(R.string.signup_err_code_used_up), submit(a, create, "SPENT", "neo_1", "password1", "password1"))
        assertEquals(s(R.string.signup_err_name_taken), submit(a, create, "WELCOME", "tester", "password1", "password1"))
        submit(a, create, "WELCOME", "neo_1", "password1", "password1")
        opensPlayer(a)
        assertEquals("neo_1", Auth.user(app))
        // The server counts the use of the WELCOME code, and its count ends at 2.
        assertEquals(2, StubServer.codes["WELCOME"])
    }

    @Test fun signIn() {
        val a = login()
        click(a, s(R.string.login_have_account))
        val go = R.string.login_signin
        // An empty password is refused before any request is made.
        assertEquals(s(R.string.login_err_empty), submit(a, go, "tester", ""))
        assertEquals(s(R.string.auth_banned), submit(a, go, "rowdy", "rowdy-pass1"))
        StubServer.stop()
        // With the server stopped, the attempt is reported as offline rather than as a wrong
        // password.
        assertEquals(s(R.string.login_err_offline), submit(a, go, "tester", "secret-pass1"))
        StubServer.start()
        // After five wrong passwords, even the right one is refused as too many tries.
        repeat(5) { assertEquals(s(R.string.login_err_wrong), submit(a, go, "tester", "wrong-pass")) }
        assertEquals(s(R.string.login_err_too_many), submit(a, go, "tester", "secret-pass1"))
        // Clearing the account's failure count lets the right password through.
        StubServer.accounts.getValue("tester").fails = 0
        submit(a, go, "tester", "secret-pass1")
        opensPlayer(a)
    }

    @Test fun mustChangePassword() {
        val a = login()
        click(a, s(R.string.login_have_account))
        submit(a, R.string.login_signin, "newbie", "change-me-1")
        // An account flagged for a password change lands on the change page, which greets it by
        // name.
        assertTrue(app.getString(R.string.pw_intro, "newbie") in shown(a))
        // The new password must differ from the current one.
        assertEquals(s(R.string.pw_err_same), submit(a, R.string.pw_save, "change-me-1", "change-me-1"))
        submit(a, R.string.pw_save, "brand-new-1", "brand-new-1")
        opensPlayer(a)
        assertEquals("brand-new-1", StubServer.accounts.getValue("newbie").password)
    }

    @Test fun signedOutByA401() {
        Auth.login(app, "tester", "secret-pass1")
        // Dropping the server's tokens makes the locally stored token fail, and the player's first
        // request then gets a 401.
        StubServer.tokens.clear()
        val main = launch(Robolectric.buildActivity(MainActivity::class.java))
        waitFor("the sign-out") { Auth.get(app).token == null }
        main.finish()
        val a = login()
        // The login page shows the signed-out error and keeps the last user name in the first
        // field.
        assertEquals(s(R.string.auth_signed_out), error(a))
        assertEquals("tester", fields(a)[0].text.toString())
    }

    @Test fun settingsFollowTheAccount() {
        val tester = StubServer.accounts.getValue("tester")
        // The account's settings are stamped one minute ahead of now, so they count as newer than
        // the local ones and are adopted at sign-in.
        tester.settings = JSONObject().put("settings", JSONObject().put("system", "aes"))
            .put("updated", System.currentTimeMillis() + 60_000)
        val a = login()
        click(a, s(R.string.login_have_account))
        submit(a, R.string.login_signin, "tester", "secret-pass1")
        opensPlayer(a)
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertEquals("aes", settings.getString("system", null))
        // The account has none: the local copy is sent on the next pull.
        val quiet = StubServer.accounts.getValue("quiet")
        Auth.login(app, "quiet", "quiet-pass1")
        SettingsSync.pull(app)
        assertEquals("aes", quiet.settings!!.getJSONObject("settings").getString("system"))
        // Choosing a language is pushed to the account.
        Lang.set(app, "")
        waitFor("the push") { quiet.settings!!.getJSONObject("settings").has("language") }
    }
}
