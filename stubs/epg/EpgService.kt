// Replacement for the EPG service (iptv_service.php), which can't be had here. It answers an HTTP
// POST of the form fields h, u, p, d and e by running the SQL in e on database d, and returns the
// rows as a JSON array of objects (column name to value); a failing query or an unknown database
// gives status 500. Its one database, "epg", is SQLite in memory, built at start from epg.sql
// beside this file. Host, user and password (h, u, p) are not checked. It listens on 127.0.0.1 only;
// the tests and the start point the app at it with the system property iptv.epg.url.
package epgservice

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Statement

class EpgService(schema: File = File("stubs/epg/epg.sql")) : AutoCloseable {
    private val databases = mapOf("epg" to DriverManager.getConnection("jdbc:sqlite::memory:").apply {
        createStatement().use { it.executeUpdate(schema.readText()) }
    })
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/iptv_service.php"

    init {
        server.createContext("/iptv_service.php") { exchange ->
            val campi = String(exchange.requestBody.readBytes()).split("&").filter { it.isNotEmpty() }.associate { campo ->
                val (nome, valore) = (campo.split("=", limit = 2) + "").map { URLDecoder.decode(it, "UTF-8") }
                nome to valore
            }
            val (status, risposta) = try {
                val database = databases[campi["d"]] ?: throw SQLException("unknown database ${campi["d"]}")
                200 to database.createStatement().use { righe(it, campi["e"] ?: "") }
            } catch (e: SQLException) {
                500 to (e.message ?: "query failed")
            }
            val corpo = risposta.toByteArray()
            exchange.sendResponseHeaders(status, corpo.size.toLong())
            exchange.responseBody.use { it.write(corpo) }
        }
        server.start()
    }

    private fun righe(statement: Statement, sql: String): String {
        val array = JsonArray()
        if (statement.execute(sql)) {
            val risultato = statement.resultSet
            val colonne = risultato.metaData
            while (risultato.next()) {
                val riga = JsonObject()
                for (i in 1..colonne.columnCount) {
                    when (val valore = risultato.getObject(i)) {
                        null -> riga.add(colonne.getColumnLabel(i), JsonNull.INSTANCE)
                        is Number -> riga.addProperty(colonne.getColumnLabel(i), valore)
                        else -> riga.addProperty(colonne.getColumnLabel(i), valore.toString())
                    }
                }
                array.add(riga)
            }
        }
        return array.toString()
    }

    override fun close() {
        server.stop(0)
        databases.values.forEach { it.close() }
    }
}
