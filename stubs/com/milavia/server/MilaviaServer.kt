/*
 * Stand-in for the Milavia backend of the Quimera SDK, which is not here: a small HTTP server on loopback serving
 * the endpoints of com.milavia.quimera.backend.InterfaceAPIService. GET init/config answers the game's config from
 * the data file milavia-config.json beside this file; POST init/<event> (purchases/purchase) checks and records an
 * event of that config, and login assigns user ids and remembers them by device. A bad api_token or game_operation,
 * a missing sdk_v or param, an unknown event or user_id get a 4xx body {"data": {"error_value", "code", "msg"}}.
 * Alone: java -cp <class path> com.milavia.server.MilaviaServer <port> [data file]
 */
package com.milavia.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class MilaviaServer(port: Int, dataFile: File = File(DATA_FILE)) {
    private val games = JsonParser.parseString(dataFile.readText()).asJsonObject["games"].asJsonArray.map { it.asJsonObject }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** Device (manufacturer) -> user id. */
    private val users = mutableMapOf<String, String>()
    private val gson = Gson()

    /** Every request as "METHOD path -> status". */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** Every accepted event: its name and the params it came with. */
    val events: MutableList<Pair<String, Map<String, String>>> = CopyOnWriteArrayList()
    val port: Int get() = http.address.port

    init {
        http.createContext("/") { exchange -> respond(exchange) }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, data) = answer(exchange)
        val body = gson.toJson(mapOf("data" to data)).toByteArray()
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path} -> $status")
        println("Milavia backend: ${requests.last()} ${String(body)}")
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun error(status: Int, value: String, msg: String) =
        status to mapOf("error_value" to value, "code" to "$status", "msg" to msg)

    private fun answer(exchange: HttpExchange): Pair<Int, Any> {
        val header = { name: String -> exchange.requestHeaders.getFirst(name).orEmpty() }
        val path = exchange.requestURI.path
        val name = path.substringAfterLast('/')
        val game = games.firstOrNull { it["api_token"].asString == header("api_token") }
            ?: return error(401, "001", "unknown api_token")
        if (game["game_operation"].asString != header("game_operation")) return error(403, "002", "game_operation does not match api_token")
        if (header("sdk_v").isEmpty()) return error(400, "003", "sdk_v missing")
        if (exchange.requestMethod == "GET" && path == "/init/config") {
            return 200 to mapOf("json_version" to game["json_version"], "events_list" to game["events_list"])
        }
        val event = game["events_list"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["name"].asString == name }
        val module = if (name == "purchase") "purchases" else "init"
        if (exchange.requestMethod != "POST" || event == null || path != "/$module/$name") return error(404, "005", "unknown event $path")

        val type = object : TypeToken<Map<String, String>>() {}.type
        val params: Map<String, String> = gson.fromJson(exchange.requestBody.reader().readText(), type) ?: emptyMap()
        val missing = event["params"].asJsonArray.map { it.asString }.filter { it !in params }
        if (missing.isNotEmpty()) return error(422, "004", "missing params $missing")
        val userId = params["user_id"]
        if (name != "login" && userId != null && userId !in users.values) return error(404, "006", "unknown user_id '$userId'")

        events.add(name to params)
        if (name == "login") {
            val device = params.getValue("manufacturer")
            val id = users[params["old_manufacturer"]] ?: users[device] ?: "U%05d".format(users.values.toSet().size + 1)
            users[device] = id
            return 200 to mapOf("user_id" to id)
        }
        return 200 to JsonObject()
    }

    companion object {
        const val DATA_FILE = "stubs/com/milavia/server/milavia-config.json"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = MilaviaServer(args[0].toInt(), File(args.getOrElse(1) { DATA_FILE })).start()
            println("Milavia backend stand-in on http://127.0.0.1:${server.port}/")
        }
    }
}
