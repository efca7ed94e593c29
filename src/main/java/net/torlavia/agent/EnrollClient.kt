/*
 * Enrolls this app in the VPN: it checks and normalizes the server address, makes a new WireGuard
 * key pair, and POSTs the token and public key as JSON to /api/enroll. It turns the reply into an
 * EnrollResult. The private key is never sent; it is put into the returned config template only on
 * the client. enroll always calls normalizzaServer first, so a bad address fails before any
 * network call.
 */
package net.torlavia.agent

import com.wireguard.crypto.KeyPair
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Arruolamento dell'app nella VPN: genera la chiave WireGuard dedicata
 * all'app, chiama l'API enroll del server (token + pubkey) e ottiene
 * la config WireGuard pronta.
 *
 * La chiave privata non viene inviata al server: la config contiene il marker
 * "__PRIVATE_KEY__", che è sostituito qui lato client.
 */
object EnrollClient {

    /**
     * Solo https:// (niente host nudi, niente http).
     * Normalizzazione: niente path/query/credenziali, host in
     * minuscolo, slash finale rimosso.
     */
    fun normalizzaServer(url: String): String {
        val u = url.trim()
        val senzaSchema = u.removePrefix("https://").trimEnd('/')
        require(u.startsWith("https://")) {
            "il server va indicato con https:// (connessione cifrata)"
        }
        require(senzaSchema.isNotEmpty()) { "indirizzo del server vuoto" }
        // Only host[:port] may remain, so no path, query, fragment or credentials can get into the
        // base URL.
        require(senzaSchema.none { it == '/' || it == '?' || it == '#' || it == '@' || it == ' ' || it == '\\' }) {
            "indirizzo del server non valido (solo https://nome[:porta])"
        }
        return "https://" + senzaSchema.lowercase()
    }

    fun enroll(serverUrl: String, token: String): EnrollResult {
        val base = normalizzaServer(serverUrl)
        // Every call makes a new key pair, so each enrollment registers a different public key.
        val kp = KeyPair()
        val privB64 = kp.privateKey.toBase64()
        val pubB64 = kp.publicKey.toBase64()

        val conn = (URL("$base/api/enroll").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20000
            readTimeout = 20000
            doOutput = true
            // A 3xx reply is not followed and fails as a non-2xx code.
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        val reqBody = JSONObject().put("token", token.trim()).put("publicKey", pubB64).toString()
        conn.outputStream.use { it.write(reqBody.toByteArray()) }

        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null, which leaves text empty.
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            // Il messaggio d'errore del server, se presente, ha la precedenza
            val msg = runCatching { JSONObject(text).optString("errore", "") }.getOrDefault("")
            throw RuntimeException(msg.ifBlank { "arruolamento fallito (HTTP $code)" })
        }

        val o = JSONObject(text)
        val configTemplate = o.optString("config", "")
        require(configTemplate.isNotBlank()) { "config mancante nella risposta" }
        val device = o.optJSONObject("device")
        // If device or its name is missing, deviceName becomes "android"; address can stay empty.
        return EnrollResult(
            configText = configTemplate.replace("__PRIVATE_KEY__", privB64),
            privateKeyB64 = privB64,
            publicKeyB64 = pubB64,
            deviceName = device?.optString("nome").orEmpty().ifBlank { "android" },
            address = device?.optString("address").orEmpty(),
        )
    }
}
