/*
 * Starts an HTTP server on a free loopback port when constructed, and stops it on close. Each
 * request is recorded in requests before any route runs. It is then answered by the first route
 * whose key is a prefix of its path, or else with 200 and {}. answerCheckins and serve only
 * install routes, and bodies and checkins parse the recorded bodies of one exact path as JSON.
 */
package mdm.simplifyd.systems

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** A local HTTP server in the test's place of the agent's backend: records requests, answers from [routes]. */
class TestServer : Closeable {
    class Request(val path: String, val auth: String?, val body: String) {
        val json get() = JSONObject(body)
    }

    val requests = CopyOnWriteArrayList<Request>()

    /** Answers by path prefix: a status and a JSONObject, or bytes. Unrouted paths get 200 {}. */
    val routes = ConcurrentHashMap<String, (Request) -> Pair<Int, Any>>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = Request(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes().decodeToString())
            requests += request
            // When several keys match, the winner is whichever one ConcurrentHashMap iterates
            // first, and it promises no order.
            val (code, body) = routes.entries.firstOrNull { request.path.startsWith(it.key) }
                ?.value?.invoke(request) ?: (200 to JSONObject())
            val bytes = body as? ByteArray ?: body.toString().toByteArray()
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${http.address.port}"

    fun bodies(path: String) = requests.filter { it.path == path }.map { it.json }

    fun checkins() = bodies("/api/v1/device/checkin")

    /** Answers the next check-ins with [responses] in turn, then with {}. */
    fun answerCheckins(vararg responses: JSONObject) {
        val queue = ArrayDeque(responses.toList())
        // A new call replaces this route and drops any answers left in the old queue.
        routes["/api/v1/device/checkin"] = { 200 to (queue.removeFirstOrNull() ?: JSONObject()) }
    }

    /** Serves [bytes] as content [contentId]: the lookup answers its url and [checksum]. */
    fun serve(contentId: String, bytes: ByteArray, checksum: String = sha256(bytes)) {
        // The trailing slash keeps content "a" from also matching lookups for content "ab".
        routes["/api/v1/device/content/$contentId/"] = {
            200 to JSONObject().put("url", "$url/files/$contentId").put("checksum", checksum)
        }
        routes["/files/$contentId"] = { 200 to bytes }
    }

    override fun close() = http.stop(0)
}

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
