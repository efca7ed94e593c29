/*
 * Switches the screen between an enrollment form and a connect section, depending on whether
 * Storage holds an enrollment. Enrolling sends the typed server and code through EnrollClient on
 * the IO dispatcher, saves the response, then rebuilds the screen. Connecting reads the saved
 * config text, parses it, asks for system VPN consent through VpnService.prepare when needed, and
 * starts the tunnel off the main thread. The pendingConfig field carries the parsed config across
 * the consent dialog to the result callback.
 */
package net.torlavia.agent

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.torlavia.agent.databinding.ActivityMainBinding

/**
 * Schermata principale: prima si attiva il dispositivo con il codice di
 * enrollment, poi si connette o disconnette il tunnel.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    /**
     * Set only while the VPN consent dialog is open, and cleared in its callback whatever the
     * outcome.
     */
    private var pendingConfig: Config? = null

    // Server proposto quando nello storage non ce n'è uno salvato.
    private val defaultServer = "https://vpn.company.example"

    /**
     * Registered as a field initializer, since result launchers must be registered before the
     * activity starts; on approval the stored config is brought up.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        if (res.resultCode == RESULT_OK) pendingConfig?.let(::bringUp)
        else setStatus("Permesso VPN negato")
        // Cleared on both branches, so a later grant cannot bring up a stale config.
        pendingConfig = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Mostra il server salvato, altrimenti quello predefinito.
        b.serverField.setText(Storage.server(this) ?: defaultServer)

        b.enrollButton.setOnClickListener { doEnroll() }
        b.connectButton.setOnClickListener { toggleConnect() }
        // Wipes the saved enrollment and stops the tunnel, then redraws both sections from the new
        // storage state.
        b.resetButton.setOnClickListener {
            Storage.clear(this)
            TunnelManager.down(this)
            setStatus(getString(R.string.status_idle))
            refreshUi()
        }

        refreshUi()
    }

    /**
     * Re-reads the tunnel state, so the label follows changes made while the screen was not
     * visible.
     */
    override fun onResume() {
        super.onResume()
        refreshConnectLabel()
    }

    private fun refreshUi() {
        val enrolled = Storage.isEnrolled(this)
        b.enrollSection.visibility = if (enrolled) View.GONE else View.VISIBLE
        b.connectSection.visibility = if (enrolled) View.VISIBLE else View.GONE
        if (enrolled) {
            val name = Storage.deviceName(this) ?: "dispositivo"
            val addr = Storage.address(this) ?: ""
            b.deviceText.text =
                if (addr.isNotBlank()) "$name  ·  $addr" else name
            refreshConnectLabel()
        }
    }

    private fun refreshConnectLabel() {
        // The connect section is hidden when not enrolled, so there is nothing to update.
        if (!Storage.isEnrolled(this)) return
        val up = TunnelManager.isUp(this)
        b.connectButton.text = getString(if (up) R.string.disconnect else R.string.connect)
        setStatus(
            if (up) "Connesso alla PrivateNet"
            else getString(R.string.status_idle),
        )
    }

    private fun doEnroll() {
        val server = b.serverField.text.toString().trim()
        val code = b.codeField.text.toString().trim()
        if (code.isBlank()) {
            toast("Inserisci il codice di attivazione")
            return
        }
        // Disabled during the request so a second enrollment cannot start; it is enabled again
        // once the call returns, on success or failure.
        b.enrollButton.isEnabled = false
        setStatus("Attivazione in corso…")
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns exceptions into a Result, so errors reach onFailure and show
                // in the status instead of ending the coroutine.
                runCatching { EnrollClient.enroll(server, code) }
            }
            b.enrollButton.isEnabled = true
            // The server is saved in normalized form next to the enrollment response.
            result.onSuccess { r ->
                Storage.saveEnrollment(this@MainActivity, r, EnrollClient.normalizzaServer(server))
                b.codeField.setText("")
                refreshUi()
                setStatus("Dispositivo attivato")
            }.onFailure { err ->
                setStatus("Errore: ${err.message}")
            }
        }
    }

    private fun toggleConnect() {
        // When the tunnel is up, it is taken down on IO, then the label is refreshed back on the
        // main thread.
        if (TunnelManager.isUp(this)) {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { TunnelManager.down(this@MainActivity) }
                refreshConnectLabel()
            }
            return
        }
        val conf = Storage.configText(this)
        if (conf == null) {
            toast("Nessuna configurazione")
            return
        }
        // On a parse error this shows the message and leaves toggleConnect through the non-local
        // return in the lambda.
        val config = runCatching { TunnelManager.parseConfig(conf) }
            .getOrElse { err -> setStatus("Config non valida: ${err.message}"); return }

        // prepare returns an Intent when user consent is still needed and null when it is already
        // granted.
        val prepare = VpnService.prepare(this)
        if (prepare != null) {
            pendingConfig = config
            vpnPermission.launch(prepare)
        } else {
            bringUp(config)
        }
    }

    private fun bringUp(config: Config) {
        setStatus("Connessione…")
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { TunnelManager.up(this@MainActivity, config) }
            }
            r.onSuccess { refreshConnectLabel() }
                .onFailure { e -> setStatus("Errore connessione: ${e.message}") }
        }
    }

    private fun setStatus(s: String) { b.statusText.text = s }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
