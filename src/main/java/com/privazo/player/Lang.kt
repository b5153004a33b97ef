package com.privazo.player

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

// Selectable app language. It only changes the string resources the UI reads.
//
// The chosen code is stored under the "language" preference and applied by
// wrapping a Context in that Locale (see wrap()); strings are then read from
// that wrapped Context (see s()).

object Lang {
    // (language code, native display name, the language code handed to the game)
    data class L(val code: String, val name: String, val game: Int)

    val LANGS = listOf(
        L("", "English", 1),
        L("", "Français", 2),
        L("", "", 3),
    )

    val CODES = LANGS.map { it.code }

    const val TITLE = "Language / Langue / 言語"

    // The saved choice, or null for "follow the device locale".
    fun chosen(ctx: Context): String? {
        val code = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("language", null)
        return code?.takeIf { it in CODES }
    }

    // The code whose strings to use: the explicit choice, else the device locale
    // if it is one of CODES, else "".
    fun current(ctx: Context): String =
        chosen(ctx) ?: Locale.getDefault().language.takeIf { it in CODES }.orEmpty()

    // The native display name for a code (unknown → the code itself).
    fun name(code: String) = LANGS.find { it.code == code }?.name ?: code

    // The game's language code for the effective language, 0 if none matches.
    fun gameCode(ctx: Context): Int =
        LANGS.find { it.code == current(ctx) }?.game ?: 0

    // Persist the choice and rebuild the localized resources.
    fun set(ctx: Context, code: String) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("language", code).commit() // commit + rebuild below
        SettingsSync.touched(ctx)
        res = null               // rebuild against the new language
        init(ctx)
    }

    // The language picker: a single-choice dialog naming each language in itself
    // with the current one checked; [chosen] is called only when a different
    // language is picked.
    fun dialog(ctx: Context, chosen: (String) -> Unit): AlertDialog.Builder {
        val cur = current(ctx)
        return AlertDialog.Builder(ctx)
            .setTitle(TITLE)
            .setSingleChoiceItems(LANGS.map { it.name }.toTypedArray(), CODES.indexOf(cur)) { dlg, i ->
                dlg.dismiss()
                if (CODES[i] != cur) chosen.invoke(CODES[i])
            }
    }

    // Wrap a base Context in the right Locale so resources resolve to its values-*.
    fun wrap(base: Context): Context {
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(Locale(current(base)))
        return base.createConfigurationContext(cfg)
    }

    @Volatile private var res: Context? = null
    // The game's language code ([gameCode]) for the effective language.
    @Volatile var game: Int = 0
        private set
    fun init(ctx: Context) {
        if (res == null) res = wrap(ctx.applicationContext ?: ctx)
        game = gameCode(ctx)
    }
    fun s(id: Int, vararg a: Any): String =
        (res ?: error("Lang.init first")).getString(id, *a)
}

// Resolve a localized string from the right language's values-* (set by Lang.init).
fun tr(id: Int, vararg a: Any): String = Lang.s(id, *a)
