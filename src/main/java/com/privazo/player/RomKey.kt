package com.privazo.player

import java.io.File

/** The fixed header at the start of an encrypted game build: magic, flag byte,
 *  then the 32-byte sha256 of the build. */
object RomKey {
    private val MAGIC = "NSEB".toByteArray()

    class Header(val enc: Boolean, val buildSha: String)

    /** The header, or null when the file does not start with the magic. */
    fun header(file: File): Header? {
        val b = ByteArray(MAGIC.size + 1 + 32)
        val n = file.inputStream().use { it.readNBytes(b, 0, b.size) }
        if (n < b.size || !b.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        return Header(b[MAGIC.size].toInt() and 1 != 0,
            b.copyOfRange(MAGIC.size + 1, b.size).joinToString("", transform = HexByteFormatter))
    }
}
