/*
 * Drives one fixed-name WireGuard tunnel through a GoBackend that is built once and shared. A
 * config text is parsed into a Config, which up() passes to the backend. isUp() and down() swallow
 * backend errors, but up() lets them reach the caller.
 */
package net.torlavia.agent

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader

/**
 * WireGuard tunnel control. The GoBackend (wireguard-android) owns the userspace
 * WireGuard engine and the VpnService lifecycle; we just hand it a parsed config
 * and flip the tunnel UP/DOWN.
 */
object TunnelManager {
    private const val TUNNEL_NAME = "gsnet"

    // Created lazily on first use from the application context.
    @Volatile private var backend: Backend? = null

    private val tunnel = object : Tunnel {
        override fun getName() = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) { /* no-op */ }
    }

    /**
     * The application context of the first caller builds the GoBackend, and every later call
     * reuses it.
     */
    private fun backend(ctx: Context): Backend = backend ?: GoBackend(ctx.applicationContext).also { backend = it }

    /** Parse a full WireGuard config into a Config. */
    fun parseConfig(text: String): Config = Config.parse(BufferedReader(StringReader(text)))

    /**
     * Any exception from getState is reported as not up.
     */
    fun isUp(ctx: Context): Boolean = runCatching { backend(ctx).getState(tunnel) == Tunnel.State.UP }.getOrDefault(false)

    /** Bring the tunnel up with the given config. */
    fun up(ctx: Context, config: Config) {
        // Failures from setState propagate to the caller.
        backend(ctx).setState(tunnel, Tunnel.State.UP, config)
    }

    fun down(ctx: Context) {
        // No config is passed for DOWN, and any failure is silently ignored.
        runCatching { backend(ctx).setState(tunnel, Tunnel.State.DOWN, null) }
    }
}
