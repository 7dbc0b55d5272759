// Stand-in of the site's server for tests and the start command: NOT the real backend.
// A small HTTP server on the JDK's com.sun.net.httpserver that answers the app's requests
// (book_api.php, app_api.php?type=user_login, app_ping.php, la_radio.php, la_audio.php, la_author_mark.php,
// la_mark_card.php) from the in-memory StubState.
package ru.eldeto.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Start with `val server = StubServer().start()`, point the app at it with
 * `System.setProperty("eldeto.base", server.base)`, and `server.stop()` when done.
 */
class StubServer(seedFile: File = File("stubs/seed.json")) {
    /** The in-memory state; public and mutable so a test can change it directly. */
    val state: StubState = StubState.load(seedFile)

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)

    /** The root URL, e.g. "http://127.0.0.1:54321/"; known as soon as the server is constructed. */
    val base: String = "http://127.0.0.1:${http.address.port}/"

    private val bookActions = BookActions(state, base)
    private val radioActions = RadioActions(state, base)
    private val markActions = MarkActions(state, base)

    init {
        http.executor = pool
        http.createContext("/book_api.php") { serve(it) { p -> api(bookActions.actions, p) } }
        http.createContext("/la_radio.php") { serve(it) { p -> api(radioActions.actions, p) } }
        http.createContext("/la_audio.php", ::audio)
        http.createContext("/la_author_mark.php") { serve(it) { p -> api(markActions.actions, p) } }
        http.createContext("/la_mark_card.php", ::markCard)
        http.createContext("/app_api.php") { serve(it, ::appApi) }
        http.createContext("/app_ping.php") { serve(it) { Reply(200, appVersion()) } }
        http.createContext("/") { serve(it) { Reply(404, errorJson("not_found", "Нет такого адреса")) } }
    }

    fun start(): StubServer = apply { http.start() }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** book_api.php, la_radio.php, la_author_mark.php: one handler per action, looked up in the Book/Radio/MarkActions map. */
    private fun api(actions: Map<String, (Req) -> JsonObject>, p: Map<String, String>): Reply {
        val action = p["action"].orEmpty()
        val handler = actions[action]
            ?: return Reply(404, errorJson("unknown", "Неизвестное действие: $action"))
        return try {
            Reply(200, handler(Req(p, state.userByToken(p["access_token"]))))
        } catch (e: ApiFail) {
            Reply(200, errorJson(e.code, e.msg))
        }
    }

    /** app_api.php: only type=user_login; application/server_key are ignored. */
    private fun appApi(p: Map<String, String>): Reply {
        if (p["type"] != "user_login") return Reply(404, errorJson("unknown", "Неизвестный тип: ${p["type"].orEmpty()}"))
        val username = p["username"].orEmpty().trim()
        val password = p["password"].orEmpty()
        val token = if (username.isEmpty() || password.isEmpty()) null else state.login(username, password)
        return Reply(200, if (token != null) obj("api_status" to "200", "access_token" to token)
        else obj("api_status" to "400", "errors" to obj("error_text" to
            if (username.isEmpty() || password.isEmpty()) "Введите логин и пароль" else "Неверный логин или пароль")))
    }

    /** app_ping.php?d=<device>&v=<version>: the latest version from the state, whatever the caller runs. */
    private fun appVersion(): JsonObject = state.latest.let {
        obj("version_code" to it.version_code, "version_name" to it.version_name,
            "apk_url" to absUrl(base, it.apk_url), "notes" to it.notes)
    }

    /** la_audio.php?chapter=<id>[&voice=<n>]: a WAV clip of a chapter that can be heard, else a JSON 404. */
    private fun audio(ex: HttpExchange) = ex.use {
        val p = parseForm(ex.requestURI.rawQuery)
        val ok = synchronized(state) { state.voicedById(p["chapter"]?.toIntOrNull() ?: 0) != null }
        val bytes = if (ok) toneWav(220 + 40 * (p["voice"]?.toIntOrNull() ?: 0))
        else errorJson("not_found", "У этой главы нет звука").toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", if (ok) "audio/wav" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (ok) 200 else 404, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** la_mark_card.php?no=<mark>: the card picture of an issued mark, else a JSON 404. */
    private fun markCard(ex: HttpExchange) = ex.use {
        val png = synchronized(state) { markActions.card(parseForm(ex.requestURI.rawQuery)["no"].orEmpty()) }
        val bytes = png ?: errorJson("not_found", "Нет такого знака").toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", if (png != null) "image/png" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (png != null) 200 else 404, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private class Reply(val status: Int, val body: JsonObject)

    /** Reads query + (for POST) form parameters, runs [handle] under the state's lock, writes JSON. */
    private fun serve(ex: HttpExchange, handle: (Map<String, String>) -> Reply) {
        ex.use {
            val reply = try {
                val params = parseForm(ex.requestURI.rawQuery) +
                    (if (ex.requestMethod == "POST") parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap())
                synchronized(state) { handle(params) }
            } catch (e: Exception) {
                Reply(500, errorJson("server", e.toString()))
            }
            val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    private fun parseForm(s: String?): Map<String, String> =
        s.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val k = pair.substringBefore('=')
            val v = if ('=' in pair) pair.substringAfter('=') else ""
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
}

/** The request as a handler sees it: merged parameters and the signed-in user, if any. */
class Req(val params: Map<String, String>, val user: StubState.User?) {
    fun str(name: String): String = params[name].orEmpty().trim()
    fun int(name: String): Int = str(name).toIntOrNull() ?: 0
    /** The signed-in user, or an "auth" failure. */
    fun needUser(): StubState.User = user ?: throw ApiFail("auth", "Нужно войти")
}

/** Thrown by a handler to answer {"ok":false,"error":{"code":...,"msg":...}} with HTTP 200. */
class ApiFail(val code: String, val msg: String) : RuntimeException(msg)

internal fun errorJson(code: String, msg: String): JsonObject = obj("ok" to false, "error" to obj("code" to code, "msg" to msg))

/** A JSON object with the keys written out: obj("ok" to true, "items" to listOf(...)). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to json(v) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> error("not JSON: ${v::class}")
}

/** 1 for true, 0 for false: the site's flags are integers. */
internal val Boolean.i: Int get() = if (this) 1 else 0

/** A relative URL from the seed is served under the stub's base; empty and absolute ones stay. */
internal fun absUrl(base: String, u: String): String = if (u.isEmpty() || u.startsWith("http")) u else base + u.removePrefix("/")
