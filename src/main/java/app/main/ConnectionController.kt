package app.main

import android.os.Process
import app.vpn.util.VpnUtils
import com.alvadex.sstp.MainVpnService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.cancelAndJoin

class ConnectionController(private val service: MainVpnService,
                           private val connectionState: Ref.IntRef
) {
    suspend fun run() {
        if (service.state == "CONNECT") {
            connectionState.element = 1
        } else if (service.state == "RECONNECT") {
            // Only the caller that flips stopped from true to false retries (or any caller while
            // connected); any other caller just gets the notice.
            if (service.stopped.compareAndSet(true, false) || service.connected) {
                service.startTask(service.state)
            } else {
                service.showNotification("Client is already connecting.", -1)
            }
        } else {
            // Both jobs are awaited until finished, so neither is running while the tries counter
            // is reset.
            service.backgroundJob?.let { it.cancelAndJoin() }
            service.connectJob?.let { it.cancelAndJoin() }

            val config = service.vpnConnection
            config.reconnectTries = VpnUtils.getConfigValue(10, "reconnect_tries") as Int
            service.showNotification("Disconnected.", 1)
            service.connected = false

            // Ends the whole app process after disconnecting
            Process.killProcess(Process.myPid())
            connectionState.element = 2
        }
    }
}
