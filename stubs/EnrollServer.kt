/*
 * Stand-in for the company's enrollment server, which these machines lack: HTTPS on this machine
 * only (certificate stubs/localhost.p12), on the port given at start, with the activation codes given
 * at start. POST /api/enroll {token, publicKey}: each code works once; the device gets the next free
 * address of 10.77.0.0/24 and a WireGuard config template with the server's own key as its peer.
 * Start it by itself: EnrollServerKt <port> <code>...
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class EnrollServer(port: Int, codes: Collection<String>) {
    private val unused = codes.toMutableSet()
    private val keys = KeyPair()
    private var nextHost = 2

    /** The request bodies received, in order (read by tests from another thread). */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        val password = "torlavia".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) })
        // No executor is set, so requests are answered one at a time on the server's own thread.
        createContext("/api/enroll") { ex -> try { answer(ex) } finally { ex.close() } }
        start()
    }

    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.bufferedReader().readText()
        println("richiesta: $body")
        received += body
        val req = runCatching { JSONObject(body) }.getOrNull() ?: return refuse(ex, 400, "richiesta non valida")
        if (runCatching { Key.fromBase64(req.optString("publicKey")) }.isFailure) {
            return refuse(ex, 400, "chiave pubblica mancante o non valida")
        }
        val token = req.optString("token")
        if (token !in unused) return refuse(ex, 403, "codice di attivazione non valido o già usato")
        if (nextHost > 254) return refuse(ex, 503, "indirizzi esauriti")
        unused -= token
        val address = "10.77.0.${nextHost++}"
        val config = """
            [Interface]
            PrivateKey = __PRIVATE_KEY__
            Address = $address/32

            [Peer]
            PublicKey = ${keys.publicKey.toBase64()}
            AllowedIPs = 10.77.0.0/24
            Endpoint = localhost:$port
        """.trimIndent()
        val device = JSONObject().put("nome", "android-" + address.substringAfterLast('.')).put("address", address)
        reply(ex, 200, JSONObject().put("config", config).put("device", device))
    }

    private fun refuse(ex: HttpExchange, code: Int, errore: String) = reply(ex, code, JSONObject().put("errore", errore))

    private fun reply(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = EnrollServer(args[0].toInt(), args.drop(1))
    println("server di arruolamento su https://localhost:${server.port}, codici: ${args.drop(1)}")
}
