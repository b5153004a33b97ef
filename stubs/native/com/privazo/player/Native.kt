// Stand-in for the emulator core's native library: no emulation, no picture, no sound.
// It keeps a 64 KiB RAM window at 0x100000, a frame counter, the input of each frame,
// the battery save (the window's last 256 bytes), and state save/load.
package com.privazo.player

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Native {
    private const val BASE = 0x100000
    private const val SIZE = 0x10000
    private const val NV = SIZE - 0x100
    private val MAGIC = "NSST".toByteArray()

    private val ram = ByteArray(SIZE)
    private var frame = 0L
    private var loaded = false
    private var nvFile: File? = null
    private var nvWritten = ByteArray(0)
    private var chunkStart = 0L
    private val inputs = ArrayList<Int>()
    private val writes = ArrayList<String>()
    private var annPath = ""
    private var annRows = 0

    /** The folder the last [arrLoad] handed over. */
    @Volatile var arrDir: String? = null
        private set

    /** Loads a game file and its battery save from saveDir; 0 = loaded. */
    @Synchronized fun load(rom: String, saveDir: String): Int {
        val f = File(rom)
        if (!f.isFile || f.length() == 0L) return -1
        ram.fill(0); frame = 0; chunkStart = 0; inputs.clear(); writes.clear()
        val nv = File(saveDir, f.nameWithoutExtension + ".nv")
        if (nv.isFile) nv.readBytes().let { it.copyInto(ram, NV, 0, minOf(it.size, 0x100)) }
        nvFile = nv; nvWritten = ram.copyOfRange(NV, SIZE); loaded = true
        return 0
    }

    /** Steps one frame with the key mask. */
    @Synchronized fun step(keys: Int) { frame++; inputs.add(keys) }

    /** Writes the battery save when it changed since the last write; true when written. */
    @Synchronized fun writeSaves(): Boolean {
        val nv = ram.copyOfRange(NV, SIZE)
        val f = nvFile ?: return false
        if (nv.contentEquals(nvWritten)) return false
        f.writeBytes(nv); nvWritten = nv
        return true
    }

    @Synchronized fun ramRead(addr: Int, len: Int): ByteArray? =
        if (addr < BASE || len < 0 || addr + len > BASE + SIZE) null
        else ram.copyOfRange(addr - BASE, addr - BASE + len)

    @Synchronized fun ramInject(addr: Int, bytes: ByteArray) {
        if (addr < BASE || addr + bytes.size > BASE + SIZE) return
        bytes.copyInto(ram, addr - BASE)
        writes.add("{\"addr\":$addr,\"frame\":$frame,\"hex\":\"${bytes.joinToString("") { "%02x".format(it) }}\"}")
    }

    @Synchronized fun ramHash(): Int = ram.contentHashCode()

    @Synchronized fun frame(): Long = frame

    @Synchronized fun state(): ByteArray? {
        if (!loaded) return null
        return ByteBuffer.allocate(12 + SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .put(MAGIC).putLong(frame).put(ram).array()
    }

    /** 0 = loaded; else refused (wrong size or magic). */
    @Synchronized fun loadState(path: String): Int {
        val b = try { File(path).readBytes() } catch (e: Exception) { return -1 }
        if (b.size != 12 + SIZE || !b.copyOfRange(0, 4).contentEquals(MAGIC)) return -2
        frame = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong(4)
        b.copyInto(ram, 0, 12)
        chunkStart = frame; inputs.clear()
        return 0
    }

    /** The frames since the last chunk: start frame, count, state length, 4 bytes of
     *  input per frame, then the state. Null for mode 0 or when no frame is new. */
    @Synchronized fun sessionChunk(mode: Int): ByteArray? {
        if (mode == 0 || inputs.isEmpty()) { chunkStart = frame; inputs.clear(); return null }
        val st = state()!!
        val bb = ByteBuffer.allocate(16 + inputs.size * 4 + st.size).order(ByteOrder.LITTLE_ENDIAN)
        bb.putLong(chunkStart).putInt(inputs.size).putInt(st.size)
        for (k in inputs) bb.putInt(k)
        bb.put(st)
        chunkStart = frame; inputs.clear()
        return bb.array()
    }

    @Synchronized fun sessionWrites(): String = writes.joinToString(",").also { writes.clear() }

    @Synchronized fun annInit(path: String) { annPath = path; File(path).createNewFile() }

    @Synchronized fun annSet(rows: String) { annRows = rows.lines().count { it.isNotEmpty() } }

    @Synchronized fun annMeta(): String = "{\"seen_file\":\"${File(annPath).name}\",\"messages\":$annRows}"

    fun arrLoad(dir: String) { arrDir = dir }

    /** The stand-in plays no music, so it never writes RAM for it. */
    fun arrWrote(): Boolean = false

    fun boot(): String = "stand-in"

    fun region(): String = "none"

    fun systemType(): String = "stand-in"

    /** -1: the host gives no system keys. */
    fun sysKeys(): Int = -1
}
