package app.main

import app.util.AppHelpers
import com.alvadex.sstp.MainVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.abs

class TrafficStatsReporter(private val service: MainVpnService) {
    suspend fun run(scope: CoroutineScope) {
        val pendingActions = service.pendingActions

        if (!scope.isActive) {
            return
        }

        delay(DELAY_MILLIS)

        while (true) {
            // Running total that adds this interval's down and up counts; it is not zeroed below.
            service.connectTime.addAndGet(service.lastDownloadBytes.get() + service.lastUploadBytes.get())
            val diff = abs(abs(service.sessionStartBytes.get() - service.uploadBytes.get()))
            pendingActions.add(diff)

            // The jitter average is only reported once enough samples are collected
            val shouldReset = (pendingActions.size == service.maxRetries)
            val avg = if (shouldReset) pendingActions.sum() / pendingActions.size else 0L

            val args = arrayOf(
                AppHelpers.formatBytes(service.lastUploadBytes.get()),
                AppHelpers.formatBytes(service.lastDownloadBytes.get()),
                AppHelpers.formatBytes(service.connectTime.get()),
                AppHelpers.formatDuration(avg.toLong()),
                AppHelpers.formatDuration(service.sessionStartBytes.get()),
                AppHelpers.formatDuration(service.uploadBytes.get()),
                AppHelpers.formatBytes(service.lastNotifyTime.get()),
                AppHelpers.formatBytes(service.layer2DownloadBytes.get()),
                AppHelpers.formatDuration(service.layer2UploadBytes.get()),
                AppHelpers.formatDuration(service.downloadBytes.get()))

            val msg = "Traffic: ↓ %s ↑ %s|Total: %s Jitter: %s|Ping: ↓ %s ↑ %s|Bandwidth: ↓ %s ↑ %s|Throughput: ↓ %s ↑ %s"

            service.showNotification(String.format(msg, *args), -1)

            // Clearing only when the average was taken starts a fresh window of maxRetries
            // samples.
            if (shouldReset) {
                pendingActions.clear()
            }

            // Zeroing after each notice makes every counter cover one delay interval.
            service.lastDownloadBytes.set(0L)
            service.lastUploadBytes.set(0L)
            service.uploadBytes.set(0L)
            service.sessionStartBytes.set(0L)
            service.downloadBytes.set(0L)
            service.layer2UploadBytes.set(0L)
            service.layer2DownloadBytes.set(0L)
            service.lastNotifyTime.set(0L)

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
