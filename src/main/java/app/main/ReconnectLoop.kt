/*
 * Retries a dropped VPN connection until the network returns or the service says to stop. When
 * online, it requests a retry unless a connection attempt is already running, then exits. When
 * offline, it requests a retry and, unless that returns true, waits the configured timeout before
 * checking again. The shared flag makes the reconnect-counter reset happen once per offline
 * stretch.
 */
package app.main

import app.vpn.util.VpnUtils
import com.alvadex.sstp.MainVpnService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

class ReconnectLoop(
    private val service: MainVpnService,
    private val reconnectFlag: Ref.BooleanRef,
    private val reason: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val serviceScope = service.scope
        val config = service.vpnConnection
        // Throws CancellationException if the service scope is already cancelled, so no retry
        // starts for a stopped service.
        serviceScope.coroutineContext.ensureActive()
        while (scope.isActive) {
            val connected = VpnUtils.isNetworkConnected()

            if (connected) {
                reconnectFlag.element = true
                if (!MainVpnService.isConnecting()) {
                    service.retryConnection(reason)
                }
                break
            } else {
                if (reconnectFlag.element) {
                    config.reconnectTries = VpnUtils.getConfigValue(10, "reconnect_tries") as Int
                    service.showNotification("Reconnect counter is reset to ${config.reconnectTries} Waiting for Network.", -1)
                    reconnectFlag.element = false
                }

                val shouldStop = service.retryConnection(reason)
                if (shouldStop) {
                    break
                } else {
                    delay((VpnUtils.getConfigValue(5000, "reconnect_timeout") as Int).toLong())
                }
            }
        }
    }
}
