package example

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Stand-in for the site's API servers, which are not part of this app: `api.example` (login check
 * and subscription verification, called by SubscriptionAPI) and `drawing-app.example` (anime upload,
 * called by APIClient). It serves HTTPS on port 443 of this machine; the test JVM's
 * `jdk.net.hosts.file` setting points both hosts here, and [start] makes the JVM trust its own
 * certificate (made by keytool for both names; the JVM needs
 * `--add-exports java.base/sun.security.tools.keytool=ALL-UNNAMED`).
 *
 * A request is logged in only when it carries a session cookie in [sessions]. It never verifies a
 * purchase token. Uploads are stored as received; a frame larger than [maxFrameBytes] is refused.
 */
class SiteServer(private val sessions: Set<String>, private val maxFrameBytes: Int = 10_000_000) {

    /** Anime id to the speed its info update sent. */
    val speeds = mutableMapOf<String, Int>()

    /** Anime id to its frames' files, by index. */
    val frames = mutableMapOf<String, MutableMap<Int, ByteArray>>()

    private lateinit var server: HttpsServer

    fun start(): SiteServer {
        val password = "site-server".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(keyStoreFile()).inputStream().use { load(it, password) } }
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("site", keys.getCertificate("site"))
        }
        val context = SSLContext.getInstance("TLS")
        context.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers,
            null
        )
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/api/is_login") { reply(it, 200, """{"result":${isLoggedIn(it)}}""") }
        server.createContext("/api/verify_subscription_token") {
            if (isLoggedIn(it)) reply(it, 200, """{"result":false}""") else reply(it, 403, """{"error":"login required"}""")
        }
        server.createContext("/api/update_anime_info") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").associate { pair ->
                pair.split("=", limit = 2).let { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            }
            speeds[form.getValue("anime_id")] = form.getValue("speed").toInt()
            reply(exchange, 200, "{}")
        }
        server.createContext("/api/upload_frame") { exchange ->
            val parts = multipart(exchange)
            val file = parts.getValue("file")
            if (file.size > maxFrameBytes) {
                reply(exchange, 413, """{"error":"frame too large"}""")
            } else {
                frames.getOrPut(text(parts.getValue("anime_id"))) { mutableMapOf() }[text(parts.getValue("index")).toInt()] = file
                reply(exchange, 200, "{}")
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun isLoggedIn(exchange: HttpExchange): Boolean =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }
            .any { it.size == 2 && it[0] == "_animemaker_session" && it[1] in sessions }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** A form part's value; simple values arrive as JSON (a quoted string or a number). */
    private fun text(part: ByteArray) = String(part).trim().removeSurrounding("\"")

    /** The parts of a multipart/form-data body, by name. */
    private fun multipart(exchange: HttpExchange): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val body = exchange.requestBody.readBytes()
        val delimiter = "\r\n--$boundary".toByteArray()
        val data = "\r\n".toByteArray() + body
        val parts = mutableMapOf<String, ByteArray>()
        var start = indexOf(data, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size
            val next = indexOf(data, delimiter, partStart)
            if (next < 0) break
            val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), partStart)
            val headers = String(data, partStart, headerEnd - partStart)
            Regex("name=\"([^\"]*)\"").find(headers)?.let { parts[it.groupValues[1]] = data.copyOfRange(headerEnd + 4, next) }
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int =
        (from..data.size - pattern.size).firstOrNull { i -> pattern.indices.all { data[i + it] == pattern[it] } } ?: -1

    /** A new key and certificate for both host names, made by the JDK's keytool in this JVM. */
    private fun keyStoreFile(): String {
        val file = File(Files.createTempDirectory("site-server").toFile(), "site.p12")
        val arguments = arrayOf(
            "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=api.example", "-ext", "SAN=dns:api.example,dns:drawing-app.example",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "site-server", "-keypass", "site-server"
        )
        Class.forName("sun.security.tools.keytool.Main").getMethod("main", Array<String>::class.java).invoke(null, arguments)
        return file.path
    }
}
