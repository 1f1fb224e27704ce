/*
 * Posts a traffic notification once per second while the scope is active. Each pass adds the
 * interval's sent and received bytes to a running total and records one jitter sample. It then
 * formats the interval counters and zeroes them, so the next report covers only the following
 * second.
 */
package app.main

import app.util.AppHelpers
import com.alvadex.sstp.MainVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.abs

class TrafficStatsReporter(private val service: MainVpnService) {
    suspend fun run(scope: CoroutineScope) {
        val jitterSamples = service.jitterSamples

        // Returns without reporting if the scope was cancelled before the first interval.
        if (!scope.isActive) {
            return
        }

        delay(DELAY_MILLIS)

        while (true) {
            service.totalBytes.addAndGet(service.sentBytes.get() + service.receivedBytes.get())
            // The jitter sample is the absolute gap between this interval's two echo times; for
            // example, 40 and 25 ms give 15.
            val diff = abs(abs(service.lcpEchoMillis.get() - service.sstpEchoMillis.get()))
            jitterSamples.add(diff)

            // The jitter average is only reported once enough samples are collected
            val shouldReset = (jitterSamples.size == service.jitterWindow)
            // With a window of 4 and samples 10, 20, 30 and 40, the sum of 100 divides to 25;
            // until the window fills, the report shows 0.
            val avg = if (shouldReset) jitterSamples.sum() / jitterSamples.size else 0L

            val args = arrayOf(
                AppHelpers.formatBytes(service.receivedBytes.get()),
                AppHelpers.formatBytes(service.sentBytes.get()),
                AppHelpers.formatBytes(service.totalBytes.get()),
                AppHelpers.formatDuration(avg.toLong()),
                AppHelpers.formatDuration(service.lcpEchoMillis.get()),
                AppHelpers.formatDuration(service.sstpEchoMillis.get()),
                AppHelpers.formatBytes(service.socketReceivedBytes.get()),
                AppHelpers.formatBytes(service.socketSentBytes.get()),
                AppHelpers.formatDuration(service.receivedPackets.get()),
                AppHelpers.formatDuration(service.sentPackets.get()))

            val msg = "Traffic: ↓ %s ↑ %s|Total: %s Jitter: %s|Ping: ↓ %s ↑ %s|Bandwidth: ↓ %s ↑ %s|Throughput: ↓ %s ↑ %s"

            service.showNotification(String.format(msg, *args), -1)

            // Clearing only when the average was taken starts a fresh window of jitterWindow
            // samples.
            if (shouldReset) {
                jitterSamples.clear()
            }

            // Only per-interval counters are zeroed here; totalBytes keeps accumulating across
            // reports.
            service.sentBytes.set(0L)
            service.receivedBytes.set(0L)
            service.sstpEchoMillis.set(0L)
            service.lcpEchoMillis.set(0L)
            service.sentPackets.set(0L)
            service.receivedPackets.set(0L)
            service.socketSentBytes.set(0L)
            service.socketReceivedBytes.set(0L)

            // Checked after the reset, so a cancelled run stops before the next delay.
            if (!scope.isActive) {
                return
            }

            delay(DELAY_MILLIS)
        }
    }

    companion object {
        // One report per second; the counters cover one interval each.
        const val DELAY_MILLIS = 1000L
    }
}
