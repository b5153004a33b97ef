package com.privazo.player

// Button bits, one per RetroArch retropad id.
object Pad {
    /**
     * Each value is a separate single bit, so keys combine with or into one mask. The letters do
     * not follow the retropad letters.
     */
    const val A = 1                       // RETRO_DEVICE_ID_JOYPAD_B
    const val C = 2                       // RETRO_DEVICE_ID_JOYPAD_Y
    const val COIN = 4                    // RETRO_DEVICE_ID_JOYPAD_SELECT
    const val START = 8                   // RETRO_DEVICE_ID_JOYPAD_START
    const val UP = 16                     // RETRO_DEVICE_ID_JOYPAD_UP
    const val DOWN = 32                   // RETRO_DEVICE_ID_JOYPAD_DOWN
    const val LEFT = 64                   // RETRO_DEVICE_ID_JOYPAD_LEFT
    const val RIGHT = 128                 // RETRO_DEVICE_ID_JOYPAD_RIGHT
    const val B = 256                     // RETRO_DEVICE_ID_JOYPAD_A
    const val D = 512                     // RETRO_DEVICE_ID_JOYPAD_X
}
