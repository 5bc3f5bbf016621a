// Stand-in for the club server, for the README's start and the tests: on a loopback port it serves
// the profile of one member, the seasons and each season's teams from stubs/club.json, and keeps
// the notification preferences that are saved, in memory.
package de.valvitor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** [member]: the key in club.json of the member who is logged in; [port] 0 takes a free one. */
class ClubServer(member: String, port: Int = 0) : AutoCloseable {
    private val data = JSONObject(File("stubs/club.json").readText())
    private val profile = data.getJSONObject("members").getJSONObject(member)
    private val seasons = data.getJSONObject("seasons")

    @Volatile
    private var stored = data.getJSONObject("preferences").toString()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://${server.address.hostString}:${server.address.port}/"

    /** The notification preferences as last saved. */
    val preferences get() = JSONObject(stored)

    init {
        server.createContext("/api/profile") { it.reply(profile.toString()) }
        server.createContext("/api/seasons") { it.reply(JSONArray(seasons.keys().asSequence().toList()).toString()) }
        server.createContext("/api/mannschaften") { exchange ->
            val season = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("season="), "UTF-8")
            val teams = seasons.optJSONArray(season)
            if (teams == null) exchange.reply("{}", 404) else exchange.reply(teams.toString())
        }
        server.createContext("/api/notification-preferences") { exchange ->
            if (exchange.requestMethod == "PUT") {
                stored = JSONObject(exchange.requestBody.bufferedReader().readText()).toString()
            }
            exchange.reply(stored)
        }
        server.start()
    }

    private fun HttpExchange.reply(body: String, status: Int = 200) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
