// Stand-in host for the web services the app calls, which are not reachable here: one JDK HTTP
// server on 127.0.0.1 at a free port. Each stand-in service adds its routes to it (NrelStations
// answers NREL's nearest.json), and the app is pointed at baseUrl through that service's system
// property.
package tech.ixrador.leafscope.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LocalServer {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Scheme, host and port, no trailing slash: "http://127.0.0.1:40123". */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    /**
     * Answers requests whose path starts with [path] (the JDK server matches by prefix). The
     * exchange is closed after [handler] returns, and a handler that throws answers HTTP 500.
     */
    fun route(path: String, handler: (HttpExchange) -> Unit): LocalServer {
        http.createContext(path) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                reply(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        return this
    }

    fun start(): LocalServer {
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    companion object {
        /** Sends the whole answer with its length, so clients see a complete body. */
        fun reply(ex: HttpExchange, status: Int, contentType: String, body: ByteArray) {
            ex.responseHeaders.set("Content-Type", contentType)
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.write(body)
        }

        /** The query string's parameters, decoded; a repeated name keeps its last value. */
        fun query(ex: HttpExchange): Map<String, String> =
            (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
    }
}
