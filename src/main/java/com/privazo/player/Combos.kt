package com.privazo.player

/**
 * Chords on the select key ([Pad.COIN]):
 *  - select + [Pad.A] turns feedback on; releasing that key or select turns it off.
 *  - select + [Pad.START] opens the profile.
 * Select press/release always PASS. Each chord swallows the release of the key
 * it consumed.
 */
class Combos {
    enum class Act { NONE, PASS, PROFILE, FEEDBACK_ON, FEEDBACK_OFF }

    private var select = false
    private var mic = false
    /** bits whose next release is consumed here */
    private var swallow = 0

    fun key(bit: Int, down: Boolean): Act {
        // Select is never swallowed; both its press and release pass through.
        if (bit == Pad.COIN) {
            select = down
            // Releasing select ends feedback even with Pad.A still held; that key's later release
            // is still swallowed and yields NONE.
            if (!down && mic) { mic = false; return Act.FEEDBACK_OFF }
            return Act.PASS
        }
        // The !mic check stops a second press from turning feedback on again.
        if (down && select && bit == Pad.A && !mic) {      // feedback chord
            swallow = swallow or bit; mic = true
            return Act.FEEDBACK_ON
        }
        if (down && select && bit == Pad.START) {       // profile chord
            swallow = swallow or bit
            return Act.PROFILE
        }
        // Infix `and` binds tighter than `!=`, so this tests (swallow and bit) != 0.
        if (!down && swallow and bit != 0) {
            swallow = swallow and bit.inv()
            if (bit == Pad.A && mic) { mic = false; return Act.FEEDBACK_OFF }
            return Act.NONE
        }
        return Act.PASS
    }

    /** Clears the chord state and turns off running feedback. */
    fun reset(): Act {
        select = false
        swallow = 0
        // FEEDBACK_OFF is returned only when feedback was on, so the caller stops it exactly once.
        if (mic) { mic = false; return Act.FEEDBACK_OFF }
        return Act.NONE
    }
}
