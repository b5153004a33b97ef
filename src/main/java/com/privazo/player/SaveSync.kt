package com.privazo.player

import java.util.HashSet
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Каталог сейвов плеера и их синхронизация с облаком.
 *
 * Сейвы лежат в files/save/<аккаунт>; при первом создании каталога аккаунта
 * плоские файлы сейвов из save/ переносятся в него. В облако уходит весь набор
 * (.nv/.srm/.mcr/.brm) одним PUT, состояние синка хранится в <base>.cloud.json.
 *
 * Потоки и локи: однопоточная очередь net сериализует отправки и DELETE;
 * метаданные читаются и правятся под synchronized(lock).
 */
object SaveSync {
    // Контекст приложения: запоминается в dir(), нужен flushed() и reset().
    @Volatile private var app: android.content.Context? = null

/** Каталог сейвов вошедшего аккаунта — save/<user> (save/_ без входа).
*  При создании каталога переносит в него плоские файлы сейвов из save/. */
fun dir(ctx: android.content.Context): java.io.File {
    // flushed() and reset() return without doing anything until dir() has stored this context.
    app = ctx.applicationContext
    val root = java.io.File(ctx.filesDir, "save")
    root.mkdirs()
    // Characters outside the allowed set become "_": "a b/c" gives "a_b_c".
    val sub = Regex("[^A-Za-z0-9._@-]").replace(Auth.user(ctx) ?: "_", "_")
    val d = java.io.File(root, sub)
    // Flat files move only when the account directory is first created.
    if (!d.exists()) {
        d.mkdirs()
        // перенос плоских сейвов под аккаунт
        (root.listFiles() ?: emptyArray()).filter { it.isFile && it.extension in EXT }.forEach {
            android.util.Log.i("PrivaZoPlayer", "save: ${it.name} -> $sub/ (the account's own save dir)")
            it.renameTo(java.io.File(d, it.name))
        }
    }
    return d
}

/** Расширения файлов, составляющих набор сейвов. */
val EXT = arrayOf("nv", "srm", "mcr", "brm")

/** Очередь сетевого синка. */
private val net = java.util.concurrent.Executors.newSingleThreadExecutor()
/** Пары "каталог|base", для которых pull уже выполнен в этом процессе. */
private val pulled = java.util.Collections.synchronizedSet(HashSet<String>())

/** Лок на чтение и правку .cloud.json. */
private val lock = Any()

/** Локальное состояние синка, переживает рестарт. rev — последняя известная
 *  ревизия облака, hash — хеш набора, согласованного с облаком, seen —
 *  последний увиденный локально хеш, updated — время его смены,
 *  reset — сброс, ещё не принятый сервером, gen — поколение сброса. */
private class Meta(val f: java.io.File) {
    var rev = 0
    var hash = ""
    var seen = ""           // последний увиденный хеш — расчёт updated
    var updated = 0L
    var reset = false       // ждёт DELETE, см. deletePending
    var gen = 0             // поколение сброса, см. reset()
    init {
        try {
            JSONObject(f.readText()).let {
                rev = it.optInt("rev")
                hash = it.optString("hash")
                seen = it.optString("seen")
                updated = it.optLong("updated")
                reset = it.optBoolean("reset")
                gen = it.optInt("gen")
            }
        } catch (_: Exception) {}  // нет файла/мусор — начинаем с нуля
    }
    /** Запись через .part и rename. */
    fun save() {
        val tmp = java.io.File("${f.path}.part")
        tmp.writeText(JSONObject().put("rev", rev).put("hash", hash)
            .put("seen", seen).put("updated", updated).put("reset", reset)
            .put("gen", gen).toString())
        // The rename replaces the old file in one step. An interrupted write leaves only the .part
        // file.
        tmp.renameTo(f)
    }
}

private fun meta(dir: java.io.File, base: String) =
    Meta(java.io.File(dir, "$base.cloud.json"))

/** Read-modify-write метаданных под локом. */
private fun <T> edit(dir: java.io.File, base: String, f: Meta.() -> T): T =
    synchronized(lock) { meta(dir, base).let { m -> m.f().also { m.save() } } }

/** Сейвы на диске: расширение -> байты. */
private fun snapshot(dir: java.io.File, base: String): Map<String, ByteArray> {
    val map = mutableMapOf<String, ByteArray>()
    for (e in EXT) {
        val f = java.io.File(dir, "$base.$e")
        if (f.isFile) map[e] = f.readBytes()
    }
    return map
}

/** sha256 набора: расширение и байты в порядке EXT; пустой набор — "". */
private fun hash(snap: Map<String, ByteArray>): String {
    if (snap.isEmpty()) return ""
    val md = java.security.MessageDigest.getInstance("SHA-256")
    // The extension is hashed with its bytes, so the same bytes under a different extension give a
    // different hash.
    for (e in EXT) snap[e]?.let { md.update(e.toByteArray()); md.update(it) }
    // 32 digest bytes become 64 lowercase hex characters.
    return md.digest().joinToString("") { "%02x".format(it) }
}

/** Учёт локально увиденного состояния: при смене хеша запоминает его
 *  и ставит updated на текущее время. */
private fun Meta.look(h: String) {
    // Repeating the same hash keeps the old timestamp. Updated moves only when the files change.
    if (h != seen) { seen = h; updated = System.currentTimeMillis() }
}

/** Адрес сейва на бэкенде, опциональный query ("?backup=1" и т.п.). */
private fun url(base: String, q: String = ""): java.net.URL {
    return java.net.URL(Auth.feedbackUrl("saves/${java.net.URLEncoder.encode(base, "UTF-8").replace("+", "%20")}$q"))
}

/** Запрос с токеном аккаунта через Auth.call; (-1, null) при ошибке —
 *  синка не было, играем локально. ifMatch — If-Match с ревизией. */
private fun call(ctx: android.content.Context, method: String, url: java.net.URL,
        body: ByteArray? = null, ifMatch: Int? = null): Pair<Int, JSONObject?> = try {
    val conn = Auth.call(ctx) { token -> (url.openConnection() as java.net.HttpURLConnection).apply {
        // Both timeouts are in milliseconds.
        connectTimeout = 8000; readTimeout = 20000
        requestMethod = method
        setRequestProperty("X-Install-Id", Feedback.installId(ctx))
        setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
        if (token != null) setRequestProperty("Authorization", "Bearer $token")
        if (ifMatch != null) setRequestProperty("If-Match", "\"$ifMatch\"")
        if (body != null) {
            doOutput = true
            setFixedLengthStreamingMode(body.size)
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body) }
        }
    } }
    val code = conn.responseCode
    // When the stream is null, the text is empty.
    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
        ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    // A body that is not JSON yields null with the real status code still returned.
    code to (try { JSONObject(text) } catch (_: Exception) { null })
} catch (e: Exception) {
    android.util.Log.w("PrivaZoPlayer", "cloud save: $method ${e.message}")
    -1 to null
}

/** PUT полного набора: base_rev — ревизия, которую считаем облачной, она же
 *  в If-Match; backup=1 отправляется без If-Match. */
private fun put(ctx: android.content.Context, base: String, snap: Map<String, ByteArray>,
        updated: Long, rev: Int, backup: Boolean = false): Pair<Int, JSONObject?> {
    val files = JSONObject()
    for ((e, b) in snap) files.put(e, android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP))
    val body = JSONObject().put("base_rev", rev).put("updated", updated)
        .put("files", files).toString().toByteArray()
    // A backup PUT carries no If-Match, so it is not checked against the revision.
    return call(ctx, "PUT", url(base, if (backup) "?backup=1" else ""), body, if (backup) null else rev)
}

/** Развернуть облачный набор на диск. Каждый файл пишется через .part и
 *  rename, чтобы оборванная запись не выглядела сейвом. Расширения, которых
 *  нет в ответе, удаляются — набор на диске повторяет облачный. */
private fun apply(dir: java.io.File, base: String, m: Meta, reply: JSONObject) {
    val files = reply.getJSONObject("files")
    for (e in EXT) {
        val dst = java.io.File(dir, "$base.$e")
        if (files.has(e)) {
            val tmp = java.io.File("${dst.path}.part")
            tmp.writeBytes(android.util.Base64.decode(files.getString(e), android.util.Base64.NO_WRAP))
            tmp.renameTo(dst)
        } else dst.delete()
    }
    // The hash is recomputed from the files just written, not taken from the reply.
    m.rev = reply.getInt("rev"); m.hash = hash(snapshot(dir, base)); m.seen = m.hash
    m.updated = reply.optLong("updated")
    android.util.Log.i("PrivaZoPlayer", "cloud save: $base rev ${m.rev} from the server (${reply.optInt("size")} bytes, saved ${reply.optString("saved_at")})")
}

/** Отправляет ждущий DELETE сброса. true — сброса нет или сервер ответил 200;
 *  false — маркер остаётся и запрос повторится позже. Маркер снимается, только
 *  если за время запроса не случилось нового reset() (gen не сменился). */
private fun deletePending(ctx: android.content.Context, dir: java.io.File, base: String): Boolean {
    // The gen is read under the lock before the DELETE goes out. A reset() that runs during the
    // request raises gen, so the check after a 200 leaves the newer marker in place.
    val gen = synchronized(lock) { meta(dir, base).also { if (!it.reset) return true }.gen }
    val code = call(ctx, "DELETE", url(base)).first
    if (code != 200) { android.util.Log.w("PrivaZoPlayer", "cloud save: $base delete HTTP $code, retried later"); return false }
    edit(dir, base) { if (this.gen == gen) { reset = false; rev = 0 } }
    android.util.Log.i("PrivaZoPlayer", "cloud save: $base deleted on the server")
    return true
}

/** Одна попытка отправки набора (выполняется в очереди net). */
private fun send(ctx: android.content.Context, dir: java.io.File, base: String,
        snap: Map<String, ByteArray>, h: String) {
    val m = synchronized(lock) { meta(dir, base) }
    var (code, body) = put(ctx, base, snap, m.updated, m.rev)
    if (code == 409 && body?.optBoolean("refused") == true) {
        // сервер отказал: прогресса меньше, чем в облаке. base_rev сбрасывается,
        // текущий хеш считается учтённым — повторной отправки не будет.
        android.util.Log.w("PrivaZoPlayer", "cloud save: $base REFUSED by the server (less progress than the cloud's rev ${body?.optInt("rev")}): the next start loads the cloud save")
        edit(dir, base) { rev = 0; hash = h; seen = h }
        return
    }
    if (code == 409 && body != null) {
        // конфликт ревизий: облако новее — наш набор уходит туда бэкапом,
        // иначе перезаписываем облачную ревизию
        val remoteTs = body.optLong("updated")
        // Only a strictly newer cloud timestamp keeps the cloud revision. On a tie the local set
        // replaces it.
        if (m.updated < remoteTs) {
            android.util.Log.i("PrivaZoPlayer", "cloud save: $base conflict, the server's rev ${body.optInt("rev")} is newer: this one kept there as a backup")
            val backup = put(ctx, base, snap, m.updated, m.rev, backup = true).first
            if (backup != 200) { android.util.Log.w("PrivaZoPlayer", "cloud save: $base backup not stored (HTTP $backup), retried at the next flush"); return }
            // Rev stays old, so the next pull sees the cloud ahead. The set counts as handled, and
            // flushed() does not resend it.
            edit(dir, base) { hash = h }
            return
        }
        android.util.Log.i("PrivaZoPlayer", "cloud save: $base conflict, this one is newer: it replaces rev ${body.optInt("rev")}")
        // The server's rev becomes base_rev and If-Match, so this PUT overwrites that revision.
        val forced = put(ctx, base, snap, m.updated, body.optInt("rev"))
        if (forced.first == 409 && forced.second?.optBoolean("refused") == true) {
            // отказ и на перезапись — то же, что выше
            android.util.Log.w("PrivaZoPlayer", "cloud save: $base REFUSED by the server (less progress than the cloud's rev ${forced.second?.optInt("rev")}): the next start loads the cloud save")
            edit(dir, base) { rev = 0; hash = h; seen = h }
            return
        }
        // The forced reply falls through to the 200 handling below.
        code = forced.first; body = forced.second
    }
    if (code == 200 && body != null) {
        val newRev = body.getInt("rev")
        edit(dir, base) { rev = newRev; hash = h }
        val total = snap.values.sumOf { it.size }
        android.util.Log.i("PrivaZoPlayer", "cloud save: $base sent, rev $newRev ($total bytes)")
    } else android.util.Log.w("PrivaZoPlayer", "cloud save: $base not sent (HTTP $code), retried at the next flush")
}

/** Подтянуть облачный набор при открытии игры, один раз на каталог и base
 *  за процесс. GET выполняется синхронно; отправка локального набора
 *  ставится в очередь net. */
fun pull(ctx: android.content.Context, dir: java.io.File, rom: java.io.File) {
    // "game.v1.sfc" gives "game.v1". A name without a dot is kept whole.
    val base = rom.name.substringBeforeLast('.')
    // The key includes the directory. The same ROM under another account's directory is pulled
    // again.
    if (!pulled.add("${dir.path}|$base")) return
    val snap = snapshot(dir, base); val h = hash(snap)
    // первое наблюдение локального набора
    edit(dir, base) { look(h) }
    // пока сброс не принят сервером, облако не читаем
    if (!deletePending(ctx, dir, base)) return
    // Read after deletePending, so it holds the rev 0 that an accepted DELETE wrote.
    val meta = synchronized(lock) { meta(dir, base) }
    val (code, body) = call(ctx, "GET", url(base))
    if (code == 404) {
        // набора на сервере нет. Локальный стирается, только если его сбросили
        // на сервере и он не менялся с последней синхронизации: тот же хеш,
        // а сброс не раньше локального updated.
        val deletedAt = body?.optLong("deleted") ?: 0L
        // A rev above 0 means this set was synced before. A local set that never reached the
        // server is kept and pushed, even if the cloud copy was deleted.
        val purge = meta.rev > 0 && deletedAt > 0 && h == meta.hash &&
            deletedAt >= meta.updated
        if (purge) {
            for (e in EXT) java.io.File(dir, "$base.$e").delete()
            android.util.Log.i("PrivaZoPlayer", "cloud save: $base was reset on another Player: the local one erased")
        }
        // After a 404, rev 0 and an empty hash make the local set count as unsent, and the next
        // PUT carries base_rev 0. Seen is cleared only when the files were erased.
        edit(dir, base) { rev = 0; hash = ""; if (purge) seen = "" }
        // сохранившийся локальный прогресс — на сервер
        if (!purge && snap.isNotEmpty()) net.execute { send(ctx, dir, base, snap, h) }
        else android.util.Log.i("PrivaZoPlayer", "cloud save: $base none on the server")
        return
    }
    if (code != 200 || body == null) {
        android.util.Log.w("PrivaZoPlayer", "cloud save: $base GET HTTP $code: the local save plays (offline)")
        return
    }
    val remoteRev = body.getInt("rev")
    if (remoteRev == meta.rev) {
        // облако не менялось; изменившийся локальный набор отправляется
        android.util.Log.i("PrivaZoPlayer", "cloud save: $base rev $remoteRev, in sync")
        if (h != meta.hash && snap.isNotEmpty())
            net.execute { send(ctx, dir, base, snap, h) }
        return
    }
    // облако ушло вперёд. Если и локальный набор менялся, решает updated:
    // облако новее — наш набор уходит туда бэкапом и грузится облачный,
    // иначе отправляется наш.
    if (snap.isNotEmpty() && h != meta.hash) {
        // On equal timestamps the cloud wins.
        if (body.optLong("updated") >= meta.updated) {
            android.util.Log.i("PrivaZoPlayer", "cloud save: $base both changed, the server's rev $remoteRev is newer: this one kept there as a backup")
            // The backup PUT runs on the calling thread and must be stored before apply() overwrites
            // the local files it carries. Else the local set plays and a later flush offers it again.
            val backup = put(ctx, base, snap, meta.updated, meta.rev, backup = true).first
            if (backup != 200) { android.util.Log.w("PrivaZoPlayer", "cloud save: $base backup not stored (HTTP $backup): the local save plays"); return }
            edit(dir, base) { if (!reset) apply(dir, base, this, body) }
            return
        }
        android.util.Log.i("PrivaZoPlayer", "cloud save: $base both changed, this one is newer")
        net.execute { send(ctx, dir, base, snap, h) }
        return
    }
    // A reset() made during the GET keeps its marker, and the cloud set is not read.
    edit(dir, base) { if (!reset) apply(dir, base, this, body) }
}

/** Вызывается после записи сейвов на диск. Только для игр, по которым уже
 *  был pull: учитывает увиденный хеш и, если набор изменился или ждёт сброс,
 *  ставит в очередь net сначала DELETE сброса, затем PUT. */
fun flushed(saveDir: String, rom: String) {
    val ctx = app ?: return
    val dir = java.io.File(saveDir)
    val base = java.io.File(rom).name.substringBeforeLast('.')
    if ("${dir.path}|$base" !in pulled) return
    val snap = snapshot(dir, base); val h = hash(snap)
    val (dirty, flushGen) = edit(dir, base) {
        look(h)
        ((h != hash && snap.isNotEmpty()) || reset) to gen
    }
    if (dirty) net.execute {
        // reset() после этого вызова делает отправку устаревшей
        val gen = synchronized(lock) { meta(dir, base).gen }
        if (gen == flushGen && deletePending(ctx, dir, base) && snap.isNotEmpty()) {
            // An earlier queued send may already have stored this hash. Reading it again here
            // keeps a second flush of the same files from sending them twice.
            val sent = synchronized(lock) { meta(dir, base).hash }
            if (h != sent) send(ctx, dir, base, snap, h)
        }
    }
}

/** Сброс облачного прогресса: маркер reset в .cloud.json синхронно,
 *  DELETE — в очереди net после ранее поставленных отправок. */
fun reset(dir: java.io.File, rom: java.io.File) {
    val ctx = app ?: return
    val base = rom.name.substringBeforeLast('.')
    edit(dir, base) {
        reset = true; hash = ""; seen = ""; updated = System.currentTimeMillis()
        gen++   // отправки, поставленные в очередь до сброса, устаревают
    }
    net.execute { deletePending(ctx, dir, base) }
}

/** Ждёт опустошения очереди net не дольше ms миллисекунд. */
fun drain(ms: Long = 4000) {
    try {
        // The single thread runs tasks in order. When this empty task finishes, every earlier send
        // and DELETE has finished too.
        net.submit {}.get(ms, TimeUnit.MILLISECONDS)
    } catch (_: Exception) { /* таймаут/интеррапт — выходим */ }
}

}
