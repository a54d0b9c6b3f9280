// Stand-in for the app's backend server, which can't be had here: a small HTTP server on this
// machine that serves every APIService call from its own state and backend.json (site URL, app
// config, campaign links), computing each answer from the request. No part of the app.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class BackendServer(port: Int) {
    data class Subscription(val token: String, val user: String, val appVersion: String?)

    private val data: JsonObject = BackendServer::class.java.getResourceAsStream("/backend.json")!!
        .reader().use { JsonParser.parseReader(it).asJsonObject }
    val site: String = data["site"].asString
    /** The config handed out by initPushLanguage; tests may change it. */
    val config: JsonObject = data["config"].asJsonObject
    val campaigns: JsonObject = data["campaigns"].asJsonObject

    /** Push token to language, as initPushLanguage recorded them. */
    val pushTokens: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())
    val subscriptions: MutableList<Subscription> = Collections.synchronizedList(ArrayList())
    /** The analytics log entries, each with its "kind": request or response. */
    val log: MutableList<Map<String, Any?>> = Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/api/link") { answer(it) { query -> actualLink(query) } }
        server.createContext("/api/push/init") { answer(it) { _ -> initPush(form(it)) } }
        server.createContext("/api/push/subscribe/") { answer(it) { _ -> subscribe(it) } }
        server.createContext("/api/analytics") { answer(it) { query -> analytics(query) } }
        server.createContext("/api/log/") { answer(it) { _ -> appendLog(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun actualLink(query: Map<String, String>): Pair<Int, Any> {
        if (query["deviceUUID"].isNullOrBlank()) return 400 to mapOf("error" to "deviceUUID is required")
        val code = query["playerCode"]
        return 200 to mapOf("link" to if (code == null) site else "${site}?code=$code")
    }

    private fun initPush(form: Map<String, String>): Pair<Int, Any> {
        val token = form["tokenFCM"] ?: return 400 to mapOf("error" to "tokenFCM is required")
        pushTokens[token] = form["lang"].orEmpty()
        return 200 to mapOf("config" to config)
    }

    private fun subscribe(exchange: HttpExchange): Pair<Int, Any> {
        val parts = exchange.requestURI.path.removePrefix("/api/push/subscribe/").split("/")
        if (parts.size != 2 || parts.any { it.isBlank() }) return 400 to mapOf("error" to "token and user are required")
        val body = exchange.requestBody.readBytes().decodeToString()
        // The multipart form's "appversion" part: its value follows the part's blank line.
        val appVersion = Regex("name=\"appversion\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)").find(body)?.groupValues?.get(1)
        subscriptions.add(Subscription(parts[0], parts[1], appVersion))
        return 200 to mapOf("link" to null)
    }

    private fun analytics(query: Map<String, String>): Pair<Int, Any> {
        val link = query["campaignUUID"]?.let { campaigns[it]?.asString }
            ?: return 404 to mapOf("error" to "unknown campaign")
        return 200 to mapOf("link" to link)
    }

    private fun appendLog(exchange: HttpExchange): Pair<Int, Any> {
        val kind = exchange.requestURI.path.removePrefix("/api/log/")
        val entry = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        log.add(mapOf("kind" to kind) + entry.entrySet().associate { it.key to it.value.asString })
        return 200 to mapOf("link" to null)
    }

    private fun form(exchange: HttpExchange) = parse(exchange.requestBody.readBytes().decodeToString())

    private fun parse(encoded: String?): Map<String, String> = encoded.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=").decode() to it.substringAfter("=").decode() }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")

    private fun answer(exchange: HttpExchange, handle: (Map<String, String>) -> Pair<Int, Any>) {
        val (code, body) = try {
            handle(parse(exchange.requestURI.rawQuery))
        } catch (e: Exception) {
            400 to mapOf("error" to e.toString())
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/**
 * Starts the stand-in on its own: the port is the first argument, else the one the app's
 * base_url names (8765).
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    BackendServer(port).start()
    println("Backend stand-in listening on localhost:$port")
}
