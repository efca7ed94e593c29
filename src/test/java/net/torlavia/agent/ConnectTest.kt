/*
 * Checks bringing the WireGuard tunnel up and down from the connect screen, against the stub
 * EnrollServer and the stub GoBackend, whose running map shows which tunnels are up. Each test
 * starts from an enrolled activity and a fresh server, and stops the server afterwards.
 */
package net.torlavia.agent

import android.app.Activity
import com.wireguard.android.backend.GoBackend
import net.torlavia.agent.Screen.enroll
import net.torlavia.agent.Screen.settle
import net.torlavia.agent.Screen.shown
import net.torlavia.agent.Screen.tap
import net.torlavia.agent.Screen.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.EnrollServer

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Port 0 lets the system pick a free port. JUnit builds a new instance for each test, so the
     * one code is unused again every time.
     */
    private val server = EnrollServer(0, listOf("CODICE-1"))
    // TunnelManager keeps one backend for the whole process, so each test starts with the tunnel down.
    private val a = enroll("https://localhost:${server.port}", "CODICE-1").also { TunnelManager.down(it) }

    @After
    fun stop() = server.stop()

    /**
     * True only when the button label, the status text and TunnelManager all agree that the tunnel
     * is up.
     */
    private fun connected() = a.text(R.id.connectButton) == a.getString(R.string.disconnect) &&
        a.text(R.id.statusText) == "Connesso alla PrivateNet" && TunnelManager.isUp(a)

    @Test
    fun connectsAndDisconnects() {
        // With a null prepare result, the stub backend finds consent already given, so the tap
        // connects at once.
        ShadowVpnService.setPrepareResult(null)
        a.tap(R.id.connectButton)
        assertTrue(connected())
        val config = GoBackend.running.values.single()
        assertEquals("10.77.0.2/32", config.`interface`.addresses.single().toString())
        assertEquals("localhost:${server.port}", config.peers.single().endpoint.get().toString())

        a.tap(R.id.connectButton)
        assertEquals(a.getString(R.string.connect), a.text(R.id.connectButton))
        assertEquals(a.getString(R.string.status_idle), a.text(R.id.statusText))
        assertTrue(GoBackend.running.isEmpty())
    }

    @Test
    fun asksForVpnConsent() {
        a.tap(R.id.connectButton)
        // The tap started the system consent activity instead of connecting. Cancelling it must
        // leave the tunnel down.
        var asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permesso VPN negato", a.text(R.id.statusText))
        assertFalse(TunnelManager.isUp(a))

        a.tap(R.id.connectButton)
        asked = shadowOf(a).nextStartedActivityForResult
        // This is set before granting, because the stub backend calls VpnService.prepare again and
        // refuses while it still returns an intent.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
        a.settle()
        assertTrue(connected())
    }

    @Test
    fun badConfigIsNotBroughtUp() {
        // Replaces the saved config with one whose Address cannot be parsed.
        Storage.saveEnrollment(a, EnrollResult("[Interface]\nAddress = nessuno", "", "", "x", ""), "https://x")
        a.tap(R.id.connectButton)
        assertTrue(a.text(R.id.statusText).startsWith("Config non valida: "))
        assertFalse(TunnelManager.isUp(a))
    }

    @Test
    fun resetWhileConnectedWipesAndDisconnects() {
        ShadowVpnService.setPrepareResult(null)
        a.tap(R.id.connectButton)
        a.tap(R.id.resetButton)
        assertFalse(TunnelManager.isUp(a))
        assertNull(Storage.configText(a))
        assertTrue(a.shown(R.id.enrollSection))
        assertEquals(a.getString(R.string.status_idle), a.text(R.id.statusText))
    }
}
