/*
 * Groups small Runnable tasks, each a value class wrapping one object, that do a single action
 * when run. The actions are posting a job, running a stored runnable once, dispatching pause and
 * stop lifecycle events, loading an emoji font, and saving a file name as a preference. Because
 * the interface is sealed, callers can hand any of them to an executor as a plain Runnable.
 */
package app.fonts

import android.os.Trace
import androidx.activity.h_2
import androidx.core.os.TraceCompat
import androidx.emoji2.text.q_2
import androidx.lifecycle.B_2
import androidx.lifecycle.l_2
import app.emoji.EmojiMetadata
import app.io.BufferUtils
import app.jobs.JobRunnable
import app.scheduling.EventScheduler
import app.typeface.TypefaceHelper
import app.vpn.util.VpnUtils
import com.google.android.gms.internal.ads.G1_2
import java.io.File

sealed interface FontTask : Runnable {
    @JvmInline
    value class NotifyWorkComplete(private val scheduled: ScheduledJob) : FontTask {
        /**
         * Throws ClassCastException unless the job's taskExecutor is an EventScheduler.
         */
        override fun run() { (scheduled.taskExecutor as EventScheduler).execute(JobRunnable(4, scheduled)) }
    }

    @JvmInline
    value class RunUserInitialUpContinuation(
        private val executor: h_2,
    ) : FontTask {
        /**
         * Runs the runnable held in j at most once, then clears it, so a later run does nothing
         * until j is set again.
         */
        override fun run() {
            executor.j?.run()
            executor.j = null
        }
    }

    @JvmInline
    value class DispatchLifecycle(private val owner: B_2) : FontTask {
        /**
         * ON_PAUSE is dispatched only when j is zero, and that branch sets k. ON_STOP additionally
         * needs i to be zero and k to be set.
         */
        override fun run() {
            val registry = owner.n
            if (owner.j == 0) {
                owner.k = true
                registry.d(l_2.ON_PAUSE)
            }
            if (owner.i == 0 && owner.k) {
                registry.d(l_2.ON_STOP)
                owner.l = true
            }
        }
    }

    @JvmInline
    value class ComposeCallback(private val compatConfig: q_2) : FontTask {
        override fun run() {
            // Returns early when h is null, so nothing is fetched.
            synchronized(compatConfig.d) { if (compatConfig.h == null) return }
            try {
                val result = compatConfig.d()
                if (result.result == 2) {
                    synchronized(compatConfig.d) {}
                }
                // Any non-zero result becomes an exception, which the catch below reports.
                if (result.result != 0) throw RuntimeException("fetchFonts result is not OK. (${result.result})")

                // Build the typeface and the emoji metadata from the fetched font file.
                val compat = try {
                    // Two sections open here. The inner finally closes one, and the outer finally
                    // closes the other, so begin and end calls stay balanced.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                    TraceCompat.beginSection("TypefaceCompat.createFromFontInfo")
                    val typeface = try {
                        TypefaceHelper.impl.createFromFontInfo(compatConfig.a, arrayOf(result), 0)
                    } finally {
                        Trace.endSection()
                    }
                    val bytes = BufferUtils.mapFontFile(compatConfig.a, result.fontUri)
                    if (bytes == null || typeface == null) throw RuntimeException("Unable to open file.")
                    try {
                        Trace.beginSection("EmojiCompat.MetadataRepo.create")
                        EmojiMetadata(typeface, VpnUtils.readMetadata(bytes))
                    } finally {
                        Trace.endSection()
                    }
                } finally {
                    Trace.endSection()
                }
                // Both the success path and the failure path report to h under the lock on d, then
                // call b.
                synchronized(compatConfig.d) { compatConfig.h?.i(compat) }
                compatConfig.b()
            } catch (error: Throwable) {
                synchronized(compatConfig.d) { compatConfig.h?.h(error) }
                compatConfig.b()
            }
        }
    }

    @JvmInline
    value class NewApiDeferral(private val activityResult: G1_2) : FontTask {
        override fun run() {
            // Nothing to run for this task.
        }
    }

    @JvmInline
    value class RenameFile(private val file: File) : FontTask {
        override fun run() {
            VpnUtils.putPrefValue(
                VpnUtils.uniqueFile(this.file).name?.replace(".sstp", "") as String,
                "config_name"
            )
        }
    }
}
