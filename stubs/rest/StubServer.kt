// Stand-in for the app's REST server (written for this project, not the real server):
// HTTP on 127.0.0.1 (JDK HttpServer), routing of every APIService path, and login sessions.
// Every path is served under /LawyerDiary/rest/..., the app's base URL's path.
package stubs.rest

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.system.exitProcess

class StubServer(port: Int, seedJson: String) {
    /** A test may swap in a freshly seeded store. */
    var store = StubStore(seedJson)
    /** The bound port once started (the one asked for before that). */
    var port: Int = port
        private set
    private val sessions = ConcurrentHashMap<String, Int>()
    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()

    private val kinds = mapOf("court" to COURT, "caseType" to CASE_TYPE, "client" to CLIENT,
        "partypayment" to PAYMENT, "cases" to CASE)
    private val ops = kinds.keys.flatMap { k -> listOf("get", "add", "edit", "delete").map { "$k/$it" } } +
        listOf("cases/getByClientMobileNo1", "cases/getForPartyEntries", "user/login", "user/logout")

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-rest").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        port = s.address.port
        return this
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        val out: String = try {
            gson.toJson(serve(ex))
        } catch (e: HttpError) {
            code = e.code; gson.toJson(JsonObject().apply { addProperty("error", e.message) })
        } catch (e: Exception) {
            code = 500; gson.toJson(JsonObject().apply { addProperty("error", e.toString()) })
        }
        val bytes = out.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** JSESSIONID values in the Cookie headers; the first one with a live session names the user. */
    private fun tokens(ex: HttpExchange) = (ex.requestHeaders["Cookie"] ?: emptyList()).flatMap { it.split(';') }
        .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 && it[0] == "JSESSIONID" }.map { it[1] }

    private fun serve(ex: HttpExchange): JsonElement {
        val op = ex.requestURI.path.trimEnd('/').removePrefix("/LawyerDiary/rest/")
        if (op !in ops) throw HttpError(404, "no such path: ${ex.requestURI.path}")
        if (ex.requestMethod != "POST") throw HttpError(405, "POST only")
        if (op == "user/logout") {
            tokens(ex).forEach { sessions.remove(it) }
            return store.result("logged out")
        }
        val uid = if (op == "user/login") 0
            else tokens(ex).firstNotNullOfOrNull { sessions[it] } ?: throw HttpError(401, "no session")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else try {
            JsonParser().parse(text).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: JsonParseException) { null } ?: throw HttpError(400, "body is not a JSON object")
        synchronized(store) {
            if (op == "user/login") {
                val user = store.login(body)
                val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02X".format(it) }
                sessions[token] = user.id
                ex.responseHeaders.add("Set-Cookie", "JSESSIONID=$token; Path=/")
                return user.profile.deepCopy()
            }
            val (kind, verb) = op.split('/')
            val k = kinds.getValue(kind)
            return when {
                op == "cases/get" -> store.findCases(body, uid)
                op == "cases/getByClientMobileNo1" -> store.casesByMobile(body)
                op == "cases/getForPartyEntries" -> store.forPartyList()
                verb == "get" -> store.list(k)
                verb == "add" -> store.add(k, body, uid)
                verb == "edit" -> store.edit(k, body, uid)
                else -> store.delete(k, body)
            }
        }
    }
}

/** args: port (0 = any free one) and the seed JSON file; prints the base URL the app should use. */
fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: stubs.rest.StubServerKt <port> <seed.json>"); exitProcess(2)
    }
    val s = StubServer(args[0].toInt(), File(args[1]).readText()).start()
    println("http://127.0.0.1:${s.port}/LawyerDiary/")
    System.out.flush()
}
