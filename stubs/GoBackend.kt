/*
 * Stand-in for WireGuard's GoBackend, whose userspace engine is a native Android library that cannot
 * load here. Compiled into the test classes, it wins over the AAR's class. It keeps each tunnel's
 * state and config, and refuses what the real engine refuses: bringing a tunnel up with no config, or
 * before the user has given VPN consent.
 */
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config

class GoBackend(private val context: Context) : Backend {
    companion object {
        /** The tunnels that are up, with their configs; like the VPN service, they outlive the app's objects. */
        val running: MutableMap<String, Config> = java.util.concurrent.ConcurrentHashMap()
    }

    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            running[tunnel.name] = config
        } else {
            running.remove(tunnel.name)
        }
        val now = getState(tunnel)
        tunnel.onStateChange(now)
        return now
    }

    override fun getState(tunnel: Tunnel): Tunnel.State = Tunnel.State.of(tunnel.name in running)

    override fun getRunningTunnelNames(): Set<String> = running.keys.toSet()

    override fun getStatistics(tunnel: Tunnel) = Statistics()

    override fun getVersion() = "stand-in"

    override fun isAlwaysOn() = false

    override fun isLockdownEnabled() = false
}
