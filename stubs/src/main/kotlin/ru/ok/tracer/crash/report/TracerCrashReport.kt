// Stand-in for the outside Tracer SDK (tracer-crash-report): reports are kept and logged here, never sent.
package ru.ok.tracer.crash.report

import android.util.Log
import ru.ok.tracer.Severity
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.manifest.TracerLiteManifest

/**
 * Reports go through Tracer.record and are dropped when it returns null; otherwise they are kept
 * in a locked list until drop and logged, with attachment bytes decoded as text.
 */
class Attachment(val name: String, val bytes: ByteArray)

class Report(
    val severity: Severity,
    val tag: String?,
    val keys: Map<String, String>,
    val stackTrace: String,
    val attachment: Attachment?
)

object TracerCrashReport {
    private const val TAG = "TracerCrashReport"
    private val pending = ArrayList<Report>()

    fun report(severity: Severity, throwable: Throwable, tag: String? = null, attachment: Attachment? = null) {
        add(severity, tag, Log.getStackTraceString(throwable), attachment)
    }

    fun reportThread(severity: Severity, thread: Thread) {
        val stack = thread.stackTrace.joinToString("") { "\n\tat $it" }
        add(severity, null, "Thread ${thread.name}$stack", null)
    }

    fun drop() {
        synchronized(pending) {
            Log.i(TAG, "Dropped ${pending.size} reports")
            pending.clear()
        }
    }

    private fun add(severity: Severity, tag: String?, stackTrace: String, attachment: Attachment?) {
        val keys = Tracer.record(severity) ?: return
        synchronized(pending) { pending += Report(severity, tag, keys, stackTrace, attachment) }
        val attached = attachment?.let { "\nattachment ${it.name}: ${String(it.bytes)}" } ?: ""
        Log.i(TAG, "Report $severity tag=$tag keys=$keys$attached\n$stackTrace")
    }
}

class CrashReportManifest : TracerLiteManifest()
