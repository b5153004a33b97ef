package com.privazo.player

/**
 * Tracks which physical controllers are connected, so the connection indicator can be shown.
 */
class Gamepads {
    private val ids = HashSet<Int>()

    val connected get() = ids.isNotEmpty()

    val count get() = ids.size

    fun device(id: Int, sources: Int, virtual: Boolean): Boolean {
        val before = connected
        // A known device whose sources no longer qualify is dropped.
        if (isPad(sources, virtual)) ids.add(id) else ids.remove(id)
        // True only when connected flips, so adding a second pad returns false.
        return connected != before
    }

    /** Only physical key/axis input may activate a device. */
    fun input(id: Int, virtual: Boolean, gamepadKey: Boolean, joystick: Boolean): Boolean {
        if (virtual || !(gamepadKey || joystick)) return false
        // An already tracked id cannot change connected.
        if (id in ids) return false
        val before = connected
        ids.add(id)
        return connected != before
    }

    fun removed(id: Int): Boolean {
        val before = connected
        ids.remove(id)
        return connected != before
    }

    companion object {
        const val SOURCE_GAMEPAD = 0x00000401
        const val SOURCE_JOYSTICK = 0x01000010

        /** Indicator modes; any mode other than "hide" shows the indicator while a pad is connected. */
        val MODES = listOf("show", "hide")

        fun visible(mode: String, connected: Boolean) = connected && mode != "hide"

        /**
         * Every bit of a mask must be present, so a device sharing only the class bits with a pad
         * source is not counted.
         */
        fun isPad(sources: Int, virtual: Boolean) =
            !virtual &&
                ((sources and SOURCE_GAMEPAD) == SOURCE_GAMEPAD ||
                    (sources and SOURCE_JOYSTICK) == SOURCE_JOYSTICK)
    }
}
