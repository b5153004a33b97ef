package com.privazo.player

// Watches guest RAM for the "NSPH" request block the running game writes and
// reports whether the touch pad should be shown and which keys it wants.
object PadHint {
    // Bit masks (Pad bits) of the keys the game asks for and of the keys it
    // marks as crossed out.
    @Volatile var want = 0
        private set
    @Volatile var crossed = 0
        private set
    /**
     * The signature is five bytes. The state byte follows at TAG.size, and keysPoll reads the key
     * fields at TAG.size+2 to TAG.size+7.
     */
    private val TAG = byteArrayOf(0x4E, 0x53, 0x50, 0x48, 0x01)
    private var addr = -1
    private var scanIn = 0
    @Volatile var shown = true
        private set
    @Volatile var blinking = false
        private set
    // Fired when shown or blinking change, from poll()'s thread.
    @Volatile var onChange: ((show: Boolean, blink: Boolean) -> Unit)? = null
    // Fired on every change to want/crossed, from poll()'s thread.
    @Volatile var onKeys: ((want: Int, crossed: Int) -> Unit)? = null
    private var frame = 0
    private var keyFrame = 0
    private const val RESCAN = 8      // skipped polls between full scans while the block is missing
    private const val EVERY = 15      // ticks between block polls
    private const val KEY_EVERY = 1   // ticks between key polls
    private const val HIDE_POLLS = 4  // polls reading zero before hiding
    private var zeros = 0
    private const val RAM = 1048576   // base address of the guest RAM window

    /**
     * Counters and addr are plain fields, so poll is meant to be driven from one thread.
     */
    fun poll() {
        keysPoll()
        if (++frame < EVERY) return
        frame = 0
        var stateZero = false
        var blink = false
        if (addr >= 0) {
            // The tag is checked again on every read. If it no longer matches, addr resets and the
            // next stage rescans.
            val b = Native.ramRead(addr, TAG.size + 2)
            if (b != null && tagAt(b, 0)) {
                stateZero = b[TAG.size] == 0.toByte()
                // A state byte of 0 asks to hide, 2 asks to blink, and any other value shows the
                // pad steadily.
                blink = b[TAG.size] == 2.toByte()
            } else addr = -1
        }
        if (addr < 0) {
            // Back off the rescan after a miss so the 64 KiB copy is not
            // paid on every poll while the block is missing.
            if (scanIn > 0) scanIn--
            else {
                // With RESCAN 8 and EVERY 15, a missing block is searched for once every 9 block
                // polls, which is every 135 ticks.
                scanIn = RESCAN
                Native.ramRead(RAM, 0x10000)?.let { buf ->
                    val start = TAG.size + 2
                    // The bound keeps the tag and the state byte inside the buffer, so the last
                    // start is 0x10000 - 7.
                    for (i in 0..(buf.size - start)) {
                        if (tagAt(buf, i)) {
                            addr = RAM + i
                            stateZero = buf[TAG.size + i] == 0.toByte()
                            blink = buf[i + TAG.size] == 2.toByte()
                            break
                        }
                    }
                }
            }
        }
        // A missing or unreadable block leaves stateZero false, so the pad stays shown.
        val raise = !stateZero
        // Hide only after the state byte has read zero for HIDE_POLLS polls.
        zeros = if (raise) 0 else zeros + 1
        // Hiding needs 4 zero polls in a row, which at EVERY 15 is 60 ticks.
        val show = raise || zeros < HIDE_POLLS
        if (show != shown || blink != blinking) { shown = show; blinking = blink; onChange?.invoke(show, blink) }
    }

    private fun keysPoll() {
        if (++keyFrame < KEY_EVERY) return
        keyFrame = 0
        var k = 0
        var sys = 0
        var crossKeys = 0
        if (addr >= 0) {
            val b = Native.ramRead(addr, TAG.size + 8)
            // Key fields count only when the two bytes after the state byte hold these exact
            // values. Otherwise all keys read as zero.
            if (b != null && tagAt(b, 0) && b[TAG.size + 2] == 0x4B.toByte() && b[TAG.size + 3] == 1.toByte()) {
                k = b[TAG.size + 4].toInt() and 0xFF
                sys = b[TAG.size + 5].toInt() and 0xFF
                crossKeys = b[TAG.size + 7].toInt() and 0xFF
            }
        }
        // System keys reported by the host take precedence over the block's.
        val host = Native.sysKeys()
        // A negative Native.sysKeys() result means the host gives no value.
        var sysKeys = if (host >= 0) host else sys
        // A music switch on offer adds the START request.
        // Bit 2 is the system bit that padBits maps to START.
        if (musicSwitchOffered()) sysKeys = sysKeys or 2
        val new = padBits(k, sysKeys)
        // Crossed keys never include keys that are also wanted.
        val supportedCrossed = padBits(crossKeys, 0) and new.inv()
        if (new != want || supportedCrossed != crossed) {
            want = new
            crossed = supportedCrossed
            onKeys?.invoke(want, crossed)
        }
    }

    // True when the "NSGM" block points at an "NSMU" block whose flag byte
    // is set.
    private fun musicSwitchOffered(): Boolean {
        // 0x100500 is offset 0x500 into the RAM window.
        val nsgm = Native.ramRead(0x100500, 12) ?: return false
        if (nsgm[0] != 0x4E.toByte() || nsgm[1] != 0x53.toByte() || nsgm[2] != 0x47.toByte() ||
            nsgm[3] != 0x4D.toByte() || nsgm[4] != 1.toByte()) return false
        // Bytes 10 and 11 form a big-endian offset from RAM. For example, 0x12 0x34 gives RAM +
        // 0x1234.
        val offset = ((nsgm[10].toInt() and 0xFF) shl 8) or (nsgm[11].toInt() and 0xFF)
        if (offset == 0 || offset + 32 > 0x10000) return false
        val block = Native.ramRead(offset + RAM, 27) ?: return false
        return block[0] == 0x4E.toByte() && block[1] == 0x53.toByte() && block[2] == 0x4D.toByte() &&
            block[3] == 0x55.toByte() && block[4] == 1.toByte() && block[26] == 1.toByte()
    }

    /**
     * An index past the end of buf throws, so callers must leave TAG.size bytes from at.
     */
    private fun tagAt(buf: ByteArray, at: Int): Boolean {
        for (j in TAG.indices) if (buf[at + j] != TAG[j]) return false
        return true
    }

    // Maps the block's key byte and system byte to Pad bits.
    fun padBits(keys: Int, sys: Int): Int {
        var new = 0
        if (keys and 0x01 != 0) new = new or Pad.UP
        if (keys and 0x02 != 0) new = new or Pad.DOWN
        if (keys and 0x04 != 0) new = new or Pad.LEFT
        if (keys and 0x08 != 0) new = new or Pad.RIGHT
        if (keys and 0x10 != 0) new = new or Pad.A
        if (keys and 0x20 != 0) new = new or Pad.B
        if (keys and 0x40 != 0) new = new or Pad.C
        if (keys and 0x80 != 0) new = new or Pad.D
        if (sys and 0x01 != 0) new = new or Pad.COIN
        if (sys and 0x02 != 0) new = new or Pad.START
        return new
    }
}
