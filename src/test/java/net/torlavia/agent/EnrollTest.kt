/*
 * Checks enrollment through the form against the stub EnrollServer: the success path with its
 * encrypted storage and a relaunch, and the refusals shown in the status.
 */
package net.torlavia.agent

import net.torlavia.agent.Screen.shown
import net.torlavia.agent.Screen.enroll
import net.torlavia.agent.Screen.text
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.EnrollServer

@RunWith(RobolectricTestRunner::class)
class EnrollTest {
    private val server = EnrollServer(0, listOf("CODICE-1"))

    @After
    fun stop() = server.stop()

    @Test
    fun enrollsAndKeepsTheConfigEncrypted() {
        // The host is mixed-case and has a trailing slash. The relaunch below expects the saved
        // URL lowercased and without the slash.
        val a = enroll("https://LocalHost:${server.port}/", "CODICE-1")
        assertTrue(a.shown(R.id.connectSection))
        assertEquals("android-2  ·  10.77.0.2", a.text(R.id.deviceText))
        assertEquals("Dispositivo attivato", a.text(R.id.statusText))

        val config = TunnelManager.parseConfig(Storage.configText(a)!!)
        val keys = config.`interface`.keyPair
        assertEquals("localhost:${server.port}", config.peers.single().endpoint.get().toString())
        // The server saw only the token and the public key. That key matches the key pair in the
        // stored config, so the private key is never sent.
        val sent = JSONObject(server.received.single())
        assertEquals(setOf("token", "publicKey"), sent.keys().asSequence().toSet())
        assertEquals(keys.publicKey.toBase64(), sent.getString("publicKey"))
        // The raw preferences must hold neither the private key nor the config text in the clear.
        val onDisk = a.getSharedPreferences("gsnet_secure", 0).all.toString()
        assertFalse(onDisk.contains(keys.privateKey.toBase64()) || onDisk.contains("[Interface]"))

        val again = Screen.launch().get()
        assertTrue(again.shown(R.id.connectSection))
        assertEquals("https://localhost:${server.port}", again.text(R.id.serverField))
    }

    @Test
    fun refusalsShowInTheStatus() {
        val a = enroll("https://localhost:${server.port}", "SBAGLIATO")
        assertEquals("Errore: codice di attivazione non valido o già usato", a.text(R.id.statusText))
        assertTrue(a.shown(R.id.enrollSection))

        server.received.clear()
        // Plain http is refused before any request reaches the server, which is why the list was
        // cleared first.
        val b = enroll("http://localhost:${server.port}", "CODICE-1")
        assertEquals("Errore: il server va indicato con https:// (connessione cifrata)", b.text(R.id.statusText))
        assertTrue(server.received.isEmpty())
    }
}
