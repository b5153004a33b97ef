/*
 * Builds each authentication screen in code by filling one scrolling column, so moving to another
 * screen means calling another page method that replaces the whole content view. onCreate picks
 * the first screen from Auth state, and the page field records which screen is shown so Back can
 * step between them. Sign-up, sign-in and password change each check input on the UI thread, call
 * Auth on a background Thread, then hand the Auth.Result to done() back on the UI thread. done()
 * either shows a message, switches to the password-change screen, or on OK runs SettingsSync.pull
 * before starting MainActivity and finishing.
 */
package com.privazo.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

// Sign-in screens: start, sign-up, sign-in and password change.
// On success the password is committed to Autofill.
class LoginActivity : Activity() {

    /**
     * Runs before onCreate: the activity's context is Lang.wrap(base), while Lang.init is given
     * the unwrapped base.
     */
    override fun attachBaseContext(base: Context) { super.attachBaseContext(Lang.wrap(base)); Lang.init(base) }

    /**
     * Read on every access, not cached; sizes in dp are multiplied by it and truncated by toInt(),
     * so 24 dp at density 2.75 gives 66 px.
     */
    private val dp get() = resources.displayMetrics.density
    /**
     * Reassigned by shell() on every page change; page builders add to whichever column is
     * current, so shell() must run before any addView.
     */
    private lateinit var col: LinearLayout
    // Which screen we're on — for the Back button, which returns to the
    // previous screen where there is one.
    private var page = ""

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        title = getString(R.string.app_signin)
        val reason = Auth.takeRefusal(this)                 // refusal reason, if any
        when {
            // && binds tighter than ||, so the signin extra is consulted only when no user is
            // stored. A refusal reason always leads to sign-in showing it. With no user and no
            // extra, the start page is shown. A stored user with no refusal gets sign-in with no
            // message.
            reason != null || Auth.user(this) == null && intent.getBooleanExtra("signin", false) -> signInPage(reason)
            Auth.user(this) == null -> startPage()          // the first page
            else -> signInPage(null)
        }
    }

    // A scrolling column headed by the app title.
    private fun shell(): LinearLayout {
        // Sides and bottom get 24 dp and the top gets double; at density 2 that is 48 px on the
        // sides and 96 px on top.
        val p = (24 * dp).toInt()
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p * 2, p, p)
            gravity = Gravity.CENTER_HORIZONTAL
            addView(TextView(this@LoginActivity).apply {
                text = "Brawler" ; textSize = 26f ; setTypeface(typeface, Typeface.BOLD)
            })
        }
        // Replacing the content view drops the previous page's views and their listeners in one
        // step.
        setContentView(ScrollView(this).apply { addView(col) })
        return col
    }

    // Hints: one style.
    private fun line(t: String, size: Float = 14f, top: Int = 8, bottom: Int = 16) = TextView(this).apply {
        // top and bottom are in dp; the defaults give 8 dp above and 16 dp below.
        text = t ; textSize = size ; alpha = .75f; setPadding(0, (top * dp).toInt(), 0, (bottom * dp).toInt())
    }

    private fun field(hint: String, pass: Boolean = false) = EditText(this).apply {
        this.hint = hint; isSingleLine = true
        // Password fields mask input, and other fields switch suggestions off. A password
        // variation sets a monospace typeface, so the typeface is set back to the default after
        // inputType.
        inputType = if (pass) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        typeface = Typeface.DEFAULT
    }

    /**
     * The lambda runs on every click; pages pass an empty one and replace the listener once their
     * submit exists.
     */
    private fun big(t: String, f: () -> Unit) = Button(this).apply {
        text = t; textSize = 17f; isAllCaps = false; setOnClickListener { f() }
    }

    private fun small(t: String, f: () -> Unit) =
        Button(this, null, android.R.attr.borderlessButtonStyle).apply {
        text = t; textSize = 14f; isAllCaps = false; setOnClickListener { f() }
    }

    // Red error line.
    private fun errLine() = TextView(this).apply {
        // 0xFFFF6060 is a Long literal because it exceeds Int range, so toInt() is needed to get
        // the ARGB colour int.
        textSize = 14f; setTextColor(0xFFFF6060.toInt()); setPadding(0, (10 * dp).toInt(), 0, 0)
    }

    // Opens the server's code-request page in the browser.
    private fun requestCode() {
        // Any failure to launch, such as no app able to handle the intent, is caught, and the tap
        // then does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code-server.example/request"))) } catch (_: Exception) {}
    }

    // Licences: the text ships INSIDE the app (assets/NOTICES.txt), so it
    // works with no network. A dialog with a scrolling, selectable mono block.
    private fun about() {
        val txt = try {
            // use closes the asset stream after the whole file is read as one string.
            assets.open("NOTICES.txt").bufferedReader().use { it.readText() }
        } catch (e: Exception) { "" }
        val view = TextView(this).apply {
            text = txt; textSize = 11f; typeface = Typeface.MONOSPACE
            setTextIsSelectable(true); setPadding((16 * dp).toInt(), (12 * dp).toInt(),
                                                  (16 * dp).toInt(), (12 * dp).toInt())
        }
        // The positive button has no listener, so OK only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.login_about))
            .setView(ScrollView(this).apply { addView(view) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun footer() {
        // Appended after everything else because addView is called without an index, so each page
        // calls it last.
        col.addView(TextView(this).apply {
            text = "Brawler ${BuildConfig.VERSION_NAME}"
            textSize = 12f; alpha = .5f
            setPadding(0, (24 * dp).toInt(), 0, 0)
        })
    }

    /**
     * Full width, wrapped height. top is in dp, so lp(16) at density 2 gives a 32 px margin.
     */
    private fun lp(top: Int = 0) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (top * dp).toInt() }

    // ── Start ────────────────────────────────────────────────────────────
    // A new user isn't "signing in", they're "creating an account": the main
    // button is about a code, not a password (passwords don't exist yet).
    // Having an account means having a password — the button says that too.
    private fun startPage() {
        // Each builder sets page first; onBackPressed matches these exact strings.
        page = "start"
        shell()
        col.addView(line(getString(R.string.login_welcome), size = 15f, top = 8, bottom = 24))
        col.addView(big(getString(R.string.login_have_code)) { signUpPage() }, lp())
        col.addView(big(getString(R.string.login_have_account)) { signInPage(null) }, lp(12))
        col.addView(small(getString(R.string.login_request_code)) { requestCode() }, lp(12))
        // Licences.
        col.addView(small(getString(R.string.login_about)) { about() }, lp(4))
        // The language can be chosen before signing in.
        col.addView(small("Language / Langue / 言語: ${Lang.name(Lang.current(this))}") {
            // The callback stores the choice and recreate() restarts the activity. onCreate then
            // chooses the page again, which is not always this one; for example, the signin extra
            // with no stored user leads to sign-in.
            Lang.dialog(this) { Lang.set(this, it); recreate() }.show()
        }, lp(28))
        footer()
    }

    // ── Sign-up ──────────────────────────────────────────────────────────
    // Creating an account with a code; server errors are turned into messages.
    private fun signUpPage() {
        page = "signup"
        shell()
        col.addView(line(getString(R.string.signup_intro)))
        // inputType is replaced to add CAP_CHARACTERS, so the keyboard suggests capitals; the code
        // is only trimmed when read.
        val code = field(getString(R.string.signup_code)).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        val login = field(getString(R.string.signup_login)).apply { setAutofillHints("username") }
        val pw = field(getString(R.string.signup_password), pass = true).apply { setAutofillHints("newPassword") }
        val pw2 = field(getString(R.string.signup_password2), pass = true).apply { imeOptions = EditorInfo.IME_ACTION_DONE }
        val hint = TextView(this).apply { textSize = 12f; alpha = .7f; text = getString(R.string.signup_rules) }
        val err = errLine()
        val spin = ProgressBar(this).apply { visibility = View.GONE }
        // Built with an empty action because submit does not exist yet; its click listener is set
        // below.
        val go = big(getString(R.string.signup_create)) {}

        // Kept as a lambda value so both the button and the keyboard Done action can call it.
        val submit = {
            fun say(s: String) { err.text = s }
            val c = login.text.toString().trim()
            val p = pw.text.toString()
            when {
                // The checks run in order and only the first failure is shown. Name "ab" fails the
                // 3 to 16 letters, digits or underscore rule before the password is looked at, and
                // a 7-character password fails even if both entries match. The name is trimmed;
                // the password is taken as typed.
                code.text.toString().trim().isEmpty() -> say(getString(R.string.signup_err_code_empty))
                !c.matches(Regex("^[A-Za-z0-9_]{3,16}$")) -> say(getString(R.string.signup_err_name_invalid))
                p.length < 8 -> say(getString(R.string.signup_err_password_short))
                p != pw2.text.toString() -> say(getString(R.string.signup_err_mismatch))
                else -> {
                    // Disabling the button blocks a second submission while the request runs.
                    go.isEnabled = false; spin.visibility = View.VISIBLE; err.text = ""
                    Thread {
                        // Auth.signup runs on a plain Thread, and views are touched only inside
                        // runOnUiThread.
                        val r = Auth.signup(this, code.text.toString().trim(), c, p)
                        runOnUiThread {
                            // On OK the button stays disabled and the spinner stays visible while
                            // done() pulls settings; any other result re-enables the button and
                            // hides the spinner.
                            go.isEnabled = r != Auth.Result.OK; if (r != Auth.Result.OK) spin.visibility = View.GONE
                            // SIGNUP is mapped through signupWords using Auth.signupError, and
                            // every other result goes to done().
                            if (r == Auth.Result.SIGNUP) say(signupWords(Auth.signupError))
                            else done(r, err, c, p)
                        }
                    }.start()
                }
            }
        }

        go.setOnClickListener { submit() }
        // Returns true only for Done, so other editor actions keep their default handling.
        pw2.setOnEditorActionListener { _, a, _ ->
            if (a == EditorInfo.IME_ACTION_DONE) { submit(); true } else false }
        // The fields are added in on-screen order; lp() with no argument gives them no top margin.
        listOf(code, login, pw, pw2).forEach { col.addView(it, lp()) }
        col.addView(hint, lp(4)); col.addView(err, lp()); col.addView(go, lp(16)); col.addView(spin)
        col.addView(line(getString(R.string.signup_recorded), size = 13f, top = 16, bottom = 0))
        col.addView(small(getString(R.string.signup_have_account)) { signInPage(null) }, lp(16))
        col.addView(small(getString(R.string.login_request_code)) { requestCode() }, lp(4))
        footer()
    }

    // The one-word codes the server replies with → user-facing messages.
    private fun signupWords(e: String): String = getString(when (e) {
        "code_off" -> R.string.signup_err_code_off
        "code_unknown" -> R.string.signup_err_code_unknown
        "code_used_up" -> R.string.signup_err_code_used_up
        "ip_blocked" -> R.string.signup_err_ip_blocked
        "too_many" -> R.string.signup_err_too_many
        "name_invalid" -> R.string.signup_err_name_invalid
        "name_taken" -> R.string.signup_err_name_taken
        "name_rude" -> R.string.signup_err_name_rude
        "wrong_password" -> R.string.pw_err_wrong
        "password_short" -> R.string.signup_err_password_short
        "password_same" -> R.string.pw_err_same
        else -> R.string.signup_err_server
    })

    // ── Sign-in ──────────────────────────────────────────────────────────
    private fun signInPage(refused: String?) {
        page = "signin"
        shell()
        col.addView(line(getString(R.string.login_intro_brawler)))

        val user = field(getString(R.string.login_username))
        // Prefilled with the stored user when there is one, so a returning user usually only types
        // the password.
        user.setText(Auth.user(this) ?: "")
        user.setAutofillHints("username")
        val pw = field(getString(R.string.login_password), pass = true).apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            setAutofillHints("password")
        }
        val err = errLine()
        val spin = ProgressBar(this).apply { visibility = View.GONE }
        val go = big(getString(R.string.login_signin)) {}

        fun submit() {
            val u = user.text.toString().trim(); val p = pw.text.toString()
            // Only emptiness is checked here. The name is trimmed, and the password is sent
            // exactly as typed.
            if (u.isEmpty() || p.isEmpty()) { err.text = getString(R.string.login_err_empty); return }
            go.isEnabled = false; spin.visibility = View.VISIBLE; err.text = ""
            Thread {
                val r = Auth.login(this, u, p)
                runOnUiThread {
                    // On success done() pulls the settings first: the button stays off and the spinner on.
                    go.isEnabled = r != Auth.Result.OK; if (r != Auth.Result.OK) spin.visibility = View.GONE
                    done(r, err, u, p)
                }
            }.start()
        }

        // A reason passed in from onCreate or from the password change is shown as soon as the
        // page appears.
        refused?.let { err.text = it }
        go.setOnClickListener { submit() }
        // Keyboard «Done» acts as the button.
        pw.setOnEditorActionListener { _, a, _ ->
            if (a == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
        }
        col.addView(user, lp()); col.addView(pw, lp()); col.addView(err, lp()); col.addView(go, lp(16)); col.addView(spin)
        col.addView(line(getString(R.string.login_recorded), size = 13f, top = 16, bottom = 0))
        col.addView(small(getString(R.string.login_have_code)) { signUpPage() }, lp(16))
        footer()
    }

    // ── Password change ──────────────────────────────────────────────────
    private fun newPasswordPage(login: String) {
        page = "password"
        shell()
        // pw_intro is formatted with the login, so the screen names the account being changed.
        col.addView(line(getString(R.string.pw_intro, login)))

        val pw = field(getString(R.string.pw_new), pass = true).apply { setAutofillHints("newPassword") }
        val pw2 = field(getString(R.string.signup_password2), pass = true).apply { imeOptions = EditorInfo.IME_ACTION_DONE }
        val hint = TextView(this).apply {
            textSize = 12f; alpha = .7f; text = getString(R.string.pw_rules)
        }
        val err = errLine()
        val spin = ProgressBar(this).apply { visibility = View.GONE }
        val go = big(getString(R.string.pw_save)) {}

        val submit = {
            fun say(s: String) { err.text = s }
            val p = pw.text.toString()
            when {
                // Same length and match rules as sign-up, with no name or code to check.
                p.length < 8 -> say(getString(R.string.signup_err_password_short))
                p != pw2.text.toString() -> say(getString(R.string.signup_err_mismatch))
                else -> {
                    go.isEnabled = false; spin.visibility = View.VISIBLE; err.text = ""
                    Thread {
                        // Only the new password is passed; login is used just for the intro text
                        // and for done().
                        val r = Auth.changePassword(this, p)
                        runOnUiThread {
                            go.isEnabled = r != Auth.Result.OK; if (r != Auth.Result.OK) spin.visibility = View.GONE
                            // BAD_CREDENTIALS is handled here, before done(), so it leads back to
                            // sign-in with pw_expired rather than the wrong-password line.
                            when (r) {
                                // No longer accepted: back to sign-in with a message.
                                Auth.Result.BAD_CREDENTIALS -> signInPage(getString(R.string.pw_expired))
                                Auth.Result.SIGNUP -> say(signupWords(Auth.signupError))
                                else -> done(r, err, login, p)
                            }
                        }
                    }.start()
                }
            }
        }

        go.setOnClickListener { submit() }
        pw2.setOnEditorActionListener { _, a, _ ->
            if (a == EditorInfo.IME_ACTION_DONE) { submit(); true } else false }
        col.addView(pw, lp()); col.addView(pw2, lp()); col.addView(hint, lp(4)); col.addView(err, lp()); col.addView(go, lp(16)); col.addView(spin)
        footer()
    }

    // ── Outcome of sign-in, sign-up or password change ───────────────────
    // On success the password is committed to Autofill and the player opens.
    private fun done(r: Auth.Result, err: TextView, login: String, pw: String) {
        // err is the calling page's error line, so messages appear on that page; MUST_CHANGE
        // replaces the page instead.
        when (r) {
            Auth.Result.BAD_CREDENTIALS -> {
                err.text = getString(R.string.login_err_wrong)
            }
            Auth.Result.OK -> {
                // commit() marks the autofill session as submitted, which lets a service offer to
                // save the hinted fields; a null manager skips it.
                getSystemService(AutofillManager::class.java)?.commit()
                err.text = ""
                // Pull the saved settings before opening the player.
                Thread { SettingsSync.pull(this)
                    runOnUiThread {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                }.start()
            }
            // The login carries over to the password-change screen, which shows it and passes it
            // back to done().
            Auth.Result.MUST_CHANGE -> newPasswordPage(login)
            Auth.Result.TOO_MANY -> {
                err.text = getString(R.string.login_err_too_many)
            }

            Auth.Result.OFFLINE -> {
                err.text = getString(R.string.login_err_offline)
            }
            // Any other refusal is shown as text.
            else -> err.text = Auth.refusal(r)
        }
    }

    // Back returns to the previous page where there is one.
    @Deprecated("back: the previous page")
    @Suppress("DEPRECATION")
    override fun onBackPressed() = when (page) {
        "signup" -> if (Auth.user(this) == null) startPage() else signInPage(null)
        "signin" -> if (Auth.user(this) == null) startPage() else super.onBackPressed()
        "password" -> signInPage(null)
        else -> super.onBackPressed()
    }
}
