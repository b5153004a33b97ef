// Stand-in for the app's sign-in, feedback, build and music servers (HTTPS, 127.0.0.1:443).
// All data lives in memory, seeded from stubs/server/data/.
package com.privazo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Serves every request on the object's own lock after logging its method and path in requests, so
 * a test that synchronizes on StubServer reads accounts, notes and saves only between handlers;
 * any exception while routing becomes a 500 whose error is the exception text. Paths under /oros/
 * take POSTed JSON for login, signup and password change; /brawler/arranged/ returns the track
 * manifest or a track's bytes; everything under /brawler/feedback/ first maps the bearer token to
 * an account and otherwise answers 401 "signed_out". start seeds the data once and builds the
 * server once, while reset reseeds the in-memory data without restarting the server. A known login
 * answers 429 once it has five failures, counts each wrong password and zeroes the count on
 * success. A save PUT must send the current rev in If-Match (0 when none exists) or gets 409 with
 * the rev; a bundle whose X-Bundle name is already stored returns the earlier note's id instead of
 * a new note.
 */
object StubServer {
    class Account(val login: String, var password: String, var mustChange: Boolean, val banned: Boolean) {
        var fails = 0
        var settings: JSONObject? = null
        val saves = HashMap<String, Save>()
        val deleted = HashMap<String, Long>()
        val backups = ArrayList<JSONObject>()
        val sessions = LinkedHashMap<String, MutableList<ByteArray>>()
        val records = ArrayList<JSONObject>()
        val notes = ArrayList<Note>()
        val tests = ArrayList<TestCase>()
        val results = HashMap<Int, ByteArray>()
    }
    class Save(val rev: Int, val updated: Long, val files: JSONObject, val size: Int, val savedAt: String)
    class Note(val id: Int, val text: String, var status: String, val replies: MutableList<String>, val images: Map<String, ByteArray>, val bundle: String?)
    class TestCase(val id: Int, val title: String, val state: ByteArray)

    val accounts: MutableMap<String, Account> = ConcurrentHashMap()
    val tokens: MutableMap<String, String> = ConcurrentHashMap()
    val codes: MutableMap<String, Int> = ConcurrentHashMap()
    val share: MutableMap<String, ByteArray> = ConcurrentHashMap()
    var latest = JSONObject()
    val arranged: MutableMap<String, ByteArray> = ConcurrentHashMap()
    var manifest = JSONObject()
    var announce: JSONObject? = null
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val data = File("stubs/server/data")
    private var server: HttpsServer? = null
    private var seeded = false
    private var nextNote = 1

    @Synchronized fun start() {
        if (!seeded) seed()
        if (server != null) return
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/keystore.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pw) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        // Robolectric puts Conscrypt first, which breaks SunJSSE's one-time static set-up: do it without Conscrypt.
        val all = Security.getProviders().toList()
        val cons = all.filter { it.name.startsWith("Conscrypt") }
        cons.forEach { Security.removeProvider(it.name) }
        try { ctx.createSSLEngine() } finally { cons.forEach { Security.insertProviderAt(it, all.indexOf(it) + 1) } }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ctx)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
    }

    @Synchronized fun stop() { server?.stop(0); server = null }

    @Synchronized fun reset() = seed()

    private fun seed() {
        fun text(n: String) = File(data, n).readText()
        accounts.clear(); tokens.clear(); codes.clear(); share.clear(); arranged.clear(); requests.clear()
        nextNote = 1
        val acc = JSONObject(text("accounts.json"))
        objs(acc.getJSONArray("accounts")).forEach {
            accounts[it.getString("login")] = Account(it.getString("login"), it.getString("password"), it.optBoolean("must_change"), it.optBoolean("banned"))
        }
        acc.optJSONObject("codes")?.let { c -> for (k in c.keys()) codes[k] = c.getInt(k) }
        announce = File(data, "announce.json").takeIf { it.exists() }?.let {
            val msgs = JSONObject(it.readText()).getJSONArray("messages")
            obj("etag" to sha(msgs.toString().toByteArray()).take(16), "messages" to msgs)
        }
        val s = JSONObject(text("share.json"))
        val f = s.getString("file")
        val rom = File(data, "share/$f").readBytes()
        share[f] = rom
        latest = obj("version" to s.get("version"), "build" to s.get("build"), "file" to f, "size" to rom.size, "sha256" to sha(rom))
        val tracks = JSONArray(text("arranged/tracks.json"))
        objs(tracks).forEach {
            val b = File(data, "arranged/" + it.getString("file")).readBytes()
            arranged[it.getString("file")] = b
            it.put("size", b.size).put("sha256", sha(b))
        }
        manifest = obj("tracks" to tracks)
        val notes = JSONObject(text("notes.json"))
        for (login in notes.keys()) objs(notes.getJSONArray(login)).forEach {
            val replies = it.optJSONArray("replies")?.let { r -> (0 until r.length()).map(r::getString) } ?: emptyList()
            accounts[login]?.notes?.add(Note(nextNote++, it.getString("text"), it.optString("status", "new"), replies.toMutableList(), emptyMap(), null))
        }
        val tests = JSONObject(text("tests.json"))
        for (login in tests.keys()) objs(tests.getJSONArray(login)).forEach {
            val state = GZIPInputStream(File(data, it.getString("state")).inputStream()).use { g -> g.readBytes() }
            accounts[login]?.tests?.add(TestCase(it.getInt("id"), it.getString("title"), state))
        }
        seeded = true
    }

    private class Reply(val code: Int, val body: ByteArray?, val type: String = "application/json")
    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun json(code: Int, o: Any = JSONObject()) = Reply(code, o.toString().toByteArray())
    private fun ok(vararg kv: Pair<String, Any?>) = json(200, obj(*kv))
    private fun err(code: Int, e: String) = json(code, obj("error" to e))
    private fun bin(b: ByteArray?, type: String = "application/octet-stream") = if (b == null) json(404) else Reply(200, b, type)
    private fun objs(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun newToken(login: String) = UUID.randomUUID().toString().also { tokens[it] = login }
    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun handle(ex: HttpExchange) {
        try {
            requests += "${ex.requestMethod} ${ex.requestURI.path}"
            val r = try {
                val body = ex.requestBody.use { it.readBytes() }
                synchronized(this) { route(ex, body) }
            } catch (e: Exception) { err(500, e.toString()) }
            if (r.body != null) ex.responseHeaders.set("Content-Type", r.type)
            ex.sendResponseHeaders(r.code, if (r.body == null || r.body.isEmpty()) -1 else r.body.size.toLong())
            r.body?.let { b -> ex.responseBody.use { it.write(b) } }
        } catch (e: Exception) {
        } finally { ex.close() }
    }

    private fun route(ex: HttpExchange, body: ByteArray): Reply {
        val m = ex.requestMethod
        val p = ex.requestURI.path
        return when {
            p.startsWith("/oros/") && m == "POST" -> oros(p.removePrefix("/oros/"), ex, body)
            p.startsWith("/brawler/arranged/") && m == "GET" -> p.removePrefix("/brawler/arranged/").let {
                if (it == "manifest.json") json(200, manifest) else bin(arranged[it])
            }
            p.startsWith("/brawler/feedback/") -> {
                val a = bearer(ex)?.let(tokens::get)?.let(accounts::get) ?: return err(401, "signed_out")
                feedback(a, m, p.removePrefix("/brawler/feedback/"), ex, body)
            }
            else -> json(404)
        }
    }

    private fun oros(op: String, ex: HttpExchange, body: ByteArray): Reply {
        val j = JSONObject(String(body))
        when (op) {
            "login" -> {
                val a = accounts[j.optString("login")]
                if (a != null && a.fails >= 5) return err(429, "too_many")
                if (a == null || a.password != j.optString("password")) { if (a != null) a.fails++; return err(401, "wrong_password") }
                if (a.banned) return err(403, "banned")
                a.fails = 0
                return ok("token" to newToken(a.login), "must_change" to a.mustChange)
            }
            "signup" -> {
                val code = j.optString("code"); val login = j.optString("login"); val pw = j.optString("password")
                val uses = codes[code] ?: return err(400, "code_unknown")
                if (uses <= 0) return err(409, "code_used_up")
                if (!Regex("^[A-Za-z0-9_]{3,16}$").matches(login)) return err(400, "name_invalid")
                if (accounts.containsKey(login)) return err(409, "name_taken")
                if (pw.length < 8) return err(400, "password_short")
                codes[code] = uses - 1
                accounts[login] = Account(login, pw, false, false)
                return ok("token" to newToken(login))
            }
            "password" -> {
                val t = bearer(ex)
                val a = t?.let(tokens::get)?.let(accounts::get) ?: return err(401, "signed_out")
                val pw = j.optString("password")
                if (pw.length < 8) return err(400, "password_short")
                if (pw == a.password) return err(400, "password_same")
                a.password = pw; a.mustChange = false
                tokens.remove(t)
                return ok("token" to newToken(a.login))
            }
        }
        return json(404)
    }

    private fun feedback(a: Account, m: String, path: String, ex: HttpExchange, body: ByteArray): Reply {
        val s = path.split('/')
        val k = "$m $path"
        fun note() = a.notes.firstOrNull { it.id.toString() == s[1] }
        return when {
            k == "GET settings" -> a.settings?.let { json(200, it) } ?: json(404)
            k == "PUT settings" -> { a.settings = JSONObject(String(body)); ok() }
            s.size == 2 && s[0] == "saves" -> save(a, m, s[1], ex, body)
            k == "POST sessions/chunk" -> {
                if (body.size < 12 || String(body, 0, 4, Charsets.US_ASCII) != "NSCK") return err(400, "bad_chunk")
                val len = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8)
                val list = a.sessions.getOrPut(JSONObject(String(body, 12, len)).optString("session")) { ArrayList() }
                list += body
                ok("stored" to list.size, "announce" to announce)
            }
            k == "POST record" -> { a.records += JSONObject(String(body)); ok("stored" to a.records.size) }
            k == "GET share/latest.json" -> json(200, latest)
            s.size == 2 && k.startsWith("GET share/") -> bin(share[s[1]])
            k == "POST transcribe" -> err(503, "no_speech_to_text")
            k == "POST bundles" -> {
                val name = ex.requestHeaders.getFirst("X-Bundle")
                a.notes.firstOrNull { name != null && it.bundle == name }?.let { return ok("id" to it.id) }
                var text = ""
                val images = LinkedHashMap<String, ByteArray>()
                ZipInputStream(ByteArrayInputStream(body)).use { z ->
                    while (true) {
                        val n = (z.nextEntry ?: break).name.substringAfterLast('/')
                        if (n == "note.json") text = JSONObject(String(z.readBytes())).optString("text")
                        else if (n.endsWith(".png")) images[n] = z.readBytes()
                    }
                }
                val n = Note(nextNote++, text, "new", ArrayList(), images, name)
                a.notes += n
                ok("id" to n.id)
            }
            k == "GET notes" -> ok("notes" to JSONArray(a.notes.map {
                obj("id" to it.id, "text" to it.text, "status" to it.status, "replies" to JSONArray(it.replies), "images" to JSONArray(it.images.keys.toList()))
            }))
            s.size == 3 && k.startsWith("POST notes/") && s[2] == "reply" ->
                note()?.let { it.replies += JSONObject(String(body)).optString("text"); ok() } ?: json(404)
            s.size == 4 && k.startsWith("GET notes/") && s[2] == "images" -> bin(note()?.images?.get(s[3]), "image/png")
            k == "GET tests/mine" -> ok("tests" to JSONArray(a.tests.map { obj("id" to it.id, "title" to it.title) }))
            s.size == 3 && k.startsWith("GET tests/") && s[2] == "state" -> bin(a.tests.firstOrNull { it.id.toString() == s[1] }?.state)
            s.size == 3 && k.startsWith("POST tests/") && s[2] == "result" -> {
                val id = s[1].toIntOrNull() ?: return json(404)
                a.results[id] = body
                a.tests.removeAll { it.id == id }
                ok()
            }
            else -> json(404)
        }
    }

    private fun save(a: Account, m: String, base: String, ex: HttpExchange, body: ByteArray): Reply {
        val cur = a.saves[base]
        val rev = cur?.rev ?: 0
        if (m == "GET") return if (cur == null) json(404, obj("deleted" to a.deleted[base]))
            else ok("rev" to rev, "updated" to cur.updated, "files" to cur.files, "size" to cur.size, "saved_at" to cur.savedAt)
        if (m == "DELETE") { a.saves.remove(base); a.deleted[base] = System.currentTimeMillis(); return ok() }
        if (m != "PUT") return json(404)
        val j = JSONObject(String(body))
        if (ex.requestURI.query?.split('&')?.contains("backup=1") == true) {
            a.backups += j.put("base", base)
            return ok("backup" to a.backups.size)
        }
        if (ex.requestHeaders.getFirst("If-Match")?.trim()?.trim('"')?.toIntOrNull() != rev)
            return json(409, obj("rev" to rev, "updated" to (cur?.updated ?: 0L)))
        val files = j.optJSONObject("files") ?: JSONObject()
        val size = files.keys().asSequence().sumOf { Base64.getMimeDecoder().decode(files.getString(it)).size }
        a.saves[base] = Save(rev + 1, j.optLong("updated"), files, size, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        a.deleted.remove(base)
        return ok("rev" to rev + 1)
    }
}
