/*
 * Tests MainVpnService's reconnect and disconnect handling through VpnHarness, which starts the
 * service with config pairs against a loopback SSTP server. A link is lost by dropping the
 * server's sessions or closing the server. The device goes offline when the active network is set
 * to null. Actions reach the service through onStartCommand, with the intent the notification or
 * the receiver produced. Every connect sets reconnect_timeout to 300, so retries and offline
 * checks come quickly. The assertions read the harness's log lines, above all the "attempt/s left
 * to reconnect" countdown.
 */
package com.alvadex.sstp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Process
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowProcess
import session.ShadowVpnBuilder
import session.VpnHarness
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for the stand-in server
class ReconnectTest {
    private val vpn = VpnHarness()
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    /**
     * The original network info, kept so that offline tests can restore it after setting null.
     */
    private val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    @After
    fun tearDown() = vpn.close()

    private fun connect(vararg settings: Pair<String, Any>): MainVpnService {
        // Caller pairs follow reconnect_timeout 300 and add to it.
        val service = vpn.start("reconnect_timeout" to 300, *settings)
        assertTrue(vpn.await { service.connected })
        return service
    }

    // The notification's action, sent as the system does: the PendingIntent starts the service with its intent.
    private fun notificationAction(title: String): Intent {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The service's notification has id 1; sending an action's PendingIntent records a service
        // start, which is then taken off the queue.
        manager.getNotification(1).actions.first { it.title == title }.actionIntent.send()
        return shadowOf(app).nextStartedService
    }

    // A session that reconnects on its own loses its link while the device is offline: the retry loop waits.
    private fun waitingForNetwork(): MainVpnService {
        val service = connect("auto_reconnect" to true)
        connectivity.setActiveNetworkInfo(null)
        vpn.server.dropSessions()
        assertTrue(vpn.awaitLog("Waiting for Network."))
        return service
    }

    /**
     * Only the countdown lines, so a test can see how many retries were counted and with what
     * number.
     */
    private fun attemptsLeft() = vpn.logs().filter { it.contains("attempt/s left to reconnect") }

    /**
     * True once the service has broadcast UPDATE carrying start=false; an UPDATE without a start
     * extra does not count.
     */
    private fun startFalseSent() = shadowOf(app).broadcastIntents.any { it.action == "UPDATE" && it.hasExtra("start") && !it.getBooleanExtra("start", true) }

    @Test
    fun disconnectFromTheNotificationTearsDown() {
        val service = connect()
        val intent = notificationAction("DISCONNECT")
        assertEquals("DISCONNECT", intent.action)
        // The 2 returned is Service.START_NOT_STICKY.
        assertEquals(2, service.onStartCommand(intent, 0, 2))
        assertTrue(vpn.server.await("connection closed", 5000))
        assertTrue(vpn.logs().contains("Disconnected."))
        // Teardown must clear the session, leave the foreground, stop the service, broadcast
        // start=false and kill the process, which ShadowProcess only records.
        assertNull(service.vpnSession)
        assertFalse(service.connected)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(startFalseSent())
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun aLostLinkReconnectsWhenTheServerAnswers() {
        val service = connect("auto_reconnect" to true, "reconnect_tries" to 3)
        vpn.server.dropSessions()
        // Two connected calls: the first session and the one made after the drop.
        assertTrue(vpn.await { vpn.server.callsConnected.get() == 2 && service.connected })
        assertTrue(vpn.logs().any { it.startsWith("Connection lost") })
        // With reconnect_tries 3, the first retry logs 2 left, and because it succeeds no second
        // countdown line follows.
        assertEquals(listOf("2 attempt/s left to reconnect, please wait... "), attemptsLeft())
        assertTrue(vpn.logs().contains("Reconnecting..."))
    }

    @Test
    fun withTheServerGoneTheTriesRunOut() {
        val service = connect("auto_reconnect" to true, "reconnect_tries" to 2)
        // With the server closed, every try fails.
        vpn.server.close()
        assertTrue(vpn.awaitLog("Failed to reconnect", 30000))
        // With reconnect_tries 2, a single countdown line reads 1 left, and once it runs out
        // "Failed to reconnect" is logged.
        assertEquals(listOf("1 attempt/s left to reconnect, please wait... "), attemptsLeft())
        // After giving up, the service stops and broadcasts start=false.
        assertTrue(vpn.await { service.stopped.get() && startFalseSent() })
    }

    @Test
    fun reconnectFromTheNotificationStartsANewSession() {
        val service = connect()
        service.onStartCommand(notificationAction("RECONNECT"), 0, 2)
        assertTrue(vpn.await { vpn.server.callsConnected.get() == 2 && service.connected })
        // The same tries-minus-one count as with 3 giving 2 left, here taken from the default
        // config's reconnect_tries because none was set.
        assertEquals(listOf("9 attempt/s left to reconnect, please wait... "), attemptsLeft())
    }

    @Test
    fun reconnectWhileConnectingIsRefused() {
        // A socket that listens but never accepts leaves the TLS handshake unanswered, so the
        // service stays in its connecting step.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val service = vpn.start("remote_port" to silent.localPort)
            // A RECONNECT that arrives while connecting is refused with a log line and starts no
            // countdown.
            assertEquals(2, service.onStartCommand(Intent("RECONNECT"), 0, 2))
            assertTrue(vpn.logs().contains("Client is already connecting."))
            assertTrue(attemptsLeft().isEmpty())
        }
    }

    @Test
    fun theReceiversReconnectStartsTheStoppedServiceAgain() {
        Robolectric.buildService(MainTileService::class.java).create() // registers MainReceiver
        val service = connect("auto_reconnect" to false)
        connectivity.setActiveNetworkInfo(null)
        vpn.server.dropSessions()
        // the failed session tears down and the service stops itself; the receiver's RECONNECT starts a new one
        assertTrue(vpn.await { vpn.logs().any { it.startsWith("Failed to connect") } && service.stopped.get() })
        // The receiver gets CONNECTIVITY_ACTION and asks the system to start the service with
        // RECONNECT.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(vpn.await { shadowOf(app).peekNextStartedService() != null })
        val intent = shadowOf(app).nextStartedService
        assertEquals("RECONNECT", intent.action)
        // The network is restored before the new service runs, so its connect can succeed.
        connectivity.setActiveNetworkInfo(network)
        // The receiver's intent goes to the harness, which starts the next service with it.
        val next = vpn.startAgain(intent)
        assertTrue(vpn.await { vpn.server.callsConnected.get() >= 2 && next.connected })
    }

    @Test
    fun offlineTheReconnectWaitsForTheNetworkThenConnects() {
        val service = waitingForNetwork()
        // offline: it waits reconnect_timeout between checks, off the main thread, and tries nothing
        assertFalse(vpn.await(1500) { vpn.server.connectionsAccepted.get() > 1 })
        connectivity.setActiveNetworkInfo(network)
        assertTrue(vpn.await { vpn.server.callsConnected.get() == 2 && service.connected })
        // Once the network is back, the retry connects on its first try.
        assertEquals(listOf("9 attempt/s left to reconnect, please wait... "), attemptsLeft())
    }

    @Test
    fun disconnectEndsAWaitingReconnect() {
        val service = waitingForNetwork()
        // The reconnect loop's job, taken while the loop waits for the network.
        val loop = service.connectJob!!
        service.onStartCommand(Intent("DISCONNECT"), 0, 3)
        // DISCONNECT must cancel the waiting loop and have it completed by the time onStartCommand
        // returns.
        assertTrue(loop.isCancelled && loop.isCompleted)
        assertTrue(vpn.logs().contains("Disconnected."))
    }
}
