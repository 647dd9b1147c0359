// Stand-in for the directions web API, which can't be reached here: a small HTTP server on loopback
// answering GET <path>?origin=…&destination=…&key=… in the API's JSON form. An origin or destination
// is "lat,lng" as it is, or a place from the table below; anything else answers "NOT_FOUND".
// Distance is the straight-line distance, time that distance at AVERAGE_KMH.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object DirectionsStub {

    const val AVERAGE_KMH = 30.0

    /** Matched as substrings of the lowercased query. */
    private val places = mapOf(
        "piața victoriei" to (44.4522 to 26.0864),
        "piața unirii" to (44.4268 to 26.1025),
        "gara de nord" to (44.4467 to 26.0747),
        "aeroportul henri coandă" to (44.5711 to 26.0850)
    )

    /** Starts the server on 127.0.0.1; port 0 picks a free one (see server.address.port). */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { ex ->
            val params = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                val (k, v) = it.split("=", limit = 2)
                k to URLDecoder.decode(v, "UTF-8")
            }
            val body = answer(params["origin"] ?: "", params["destination"] ?: "").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    private fun locate(query: String): Pair<Double, Double>? {
        Regex("""\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*""").matchEntire(query)?.let {
            return it.groupValues[1].toDouble() to it.groupValues[2].toDouble()
        }
        val lc = query.lowercase()
        return places.entries.firstOrNull { lc.contains(it.key) }?.value
    }

    private fun answer(origin: String, destination: String): String {
        val a = locate(origin)
        val b = locate(destination)
        if (a == null || b == null) return """{"status":"NOT_FOUND","routes":[]}"""
        val metres = Math.round(haversineKm(a, b) * 1000)
        val seconds = Math.round(metres / (AVERAGE_KMH / 3.6))
        return String.format(
            Locale.ROOT,
            """{"status":"OK","routes":[{"legs":[{"distance":{"value":%d,"text":"%.1f km"},"duration":{"value":%d,"text":"%d min"}}]}]}""",
            metres, metres / 1000.0, seconds, Math.round(seconds / 60.0)
        )
    }

    private fun haversineKm(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val (lat1, lng1) = Math.toRadians(a.first) to Math.toRadians(a.second)
        val (lat2, lng2) = Math.toRadians(b.first) to Math.toRadians(b.second)
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8765)
        println("directions stand-in on http://127.0.0.1:${server.address.port}/")
    }
}
