/*
 * Builds a catalogue of demo actions that exercise tracer features such as crashes, reports,
 * profiling, disk usage, heap dumps and OpenTelemetry, and runs one of them by id. The init blocks
 * run in source order on first access to the object, and each one calls the private add with a
 * check lambda that touches a class from the module the action needs. If the check throws, the
 * action is stored as an UnavailableAction that holds the failure; otherwise it is stored as an
 * ExecutableAction. executeById looks an action up by id and either rethrows the stored failure or
 * invokes the callback with the given Context.
 */
package ru.ok.tracer.extras.sample

import android.content.Context
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import ru.ok.tracer.Severity
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.io.FileUtils
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.disk.usage.DiskUsage
import ru.ok.tracer.extras.sample.opentelemetry.OpenTelemetryExample
import ru.ok.tracer.heap.dumps.HeapDumps
import ru.ok.tracer.minidump.Minidump
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry
import ru.ok.tracer.profiler.sampling.SamplingProfiler
import ru.ok.tracer.profiler.systrace.SystraceProfiler
import ru.ok.tracer.sample.UserSampleUpload

object TracerSampleManager {
    /**
     * Declared before the init blocks so it is already initialised when they append to it; entries
     * are only ever appended, and actions returns this same list typed as read-only.
     */
    private val mutableActions = arrayListOf<Action>()
    internal val actions: List<Action>
        get() = mutableActions

    fun executeById(context: Context, id: String) {
        // If ids repeat, the first registered action wins; actions added without an id can never
        // match.
        val action = actions.firstOrNull { it.id == id }
            ?: throw NoSuchElementException("Unable to find sample with id $id")
        if (action is UnavailableAction) {
            // The stored check failure becomes the cause, so the caller sees which dependency was
            // missing.
            throw IllegalStateException("Cannot execute sample with id $id", action.reason)
        } else if (action is ExecutableAction) {
            action.callback.invoke(context)
        }
    }

    /**
     * With a null id the action shows in the list but executeById cannot reach it.
     */
    fun add(label: CharSequence, callback: (context: Context) -> Unit) {
        mutableActions += ExecutableAction(null, label, callback)
    }

    fun add(id: String, label: CharSequence, callback: (context: Context) -> Unit) {
        mutableActions += ExecutableAction(id, label, callback)
    }

    // Registers the action as unavailable when the check fails.
    private inline fun add(
        id: String,
        label: CharSequence,
        check: () -> Unit,
        noinline callback: (context: Context) -> Unit
    ) {
        // Catching Throwable rather than Exception matters: a missing class surfaces as
        // NoClassDefFoundError, which is an Error and would otherwise escape the object's
        // initialisation.
        try {
            check()
            mutableActions += ExecutableAction(id, label, callback)
        } catch (ex: Throwable) {
            mutableActions += UnavailableAction(id, label, ex)
        }
    }

    /**
     * Wraps any failure in a message that names the artifact, which becomes the UnavailableAction
     * reason.
     */
    private inline fun dependency(name: String, block: () -> Unit) {
        try {
            block()
        } catch (ex: Throwable) {
            throw IllegalStateException("Unavailable dependency $name", ex)
        }
    }

    private fun checkCrashReport() {
        dependency("ru.ok.tracer:tracer-crash-report") {
            // Only the class reference matters: it forces the class to load. The name value is
            // thrown away.
            TracerCrashReport::class.java.name
        }
    }

    private fun checkOpenTelemetry() {
        dependency("ru.ok.tracer:tracer-opentelemetry") {
            TracerOpenTelemetry::class.java.name
        }
    }

    init {
        add(
            "disable",
            "💀 Disable",
            { dependency("ru.ok.tracer:tracer-commons") { Tracer::class.java.name } }
        ) {
            Tracer.disable()
        }
        add(
            "crash",
            "Crash",
            ::checkCrashReport
        ) {
            throw RuntimeException("Test crash")
        }
        add(
            "oom",
            "Allocate ∞",
            ::checkCrashReport
        ) {
            val allocations = ArrayList<ByteArray>()
            while (true) {
                // Each pass adds 1 MiB that stays reachable through the list, so the loop ends
                // only with OutOfMemoryError.
                allocations += ByteArray(1024 * 1024)
            }
        }
        add(
            "segfault",
            "Segfault",
            {
                dependency("ru.ok.tracer:tracer-crash-report-native") { Minidump::class.java.name }
                dependency("ru.ok.tracer:tracer-extras-sample-native") {
                    // The native helper is checked by name, next to the Minidump class check.
                    Class.forName("ru.ok.tracer.extras.sample.TracerSampleNative")
                }
            }
        ) {
            TracerSampleNative.segfault()
        }
        add(
            "anr",
            "Block Main",
            ::checkCrashReport
        ) {
            // Sleeps for 10,000 ms on whichever thread runs the callback.
            Thread.sleep(TimeUnit.SECONDS.toMillis(10))
        }
        add(
            "fatal",
            "Report Fatal",
            ::checkCrashReport
        ) {
            TracerCrashReport.report(
                severity = Severity.FATAL,
                throwable = IllegalArgumentException("Test exception"),
            )
        }
        add(
            "non-fatal",
            "Report Non-Fatal",
            ::checkCrashReport
        ) {
            TracerCrashReport.report(
                severity = Severity.NON_FATAL,
                throwable = IllegalArgumentException("Test exception"),
            )
        }
        add(
            "report-thread",
            "Report Thread",
            ::checkCrashReport,
        ) {
            // enterCondition makes sure the new thread is already running before reportThread
            // looks at it. exitCondition keeps that thread parked until the report call returns,
            // and opening it afterwards lets the thread finish.
            val enterCondition = ConditionVariable()
            val exitCondition = ConditionVariable()
            val thread = Thread {
                enterCondition.open()
                exitCondition.block()
            }
            thread.start()
            enterCondition.block()
            TracerCrashReport.reportThread(Severity.DEBUG, thread)
            exitCondition.open()
        }
        add(
            "debug",
            "Report Debug",
            ::checkCrashReport
        ) {
            TracerCrashReport.report(
                severity = Severity.DEBUG,
                throwable = IllegalArgumentException("Test exception"),
            )
        }
    }

    init {
        add(
            "sampled_trace",
            "Run Sampled Trace",
            { dependency("ru.ok.tracer:tracer-profiling-sampling") { SamplingProfiler::class.java.name } }
        ) {
            // The commit is posted 3 s (3000 ms) later, the same figure passed to start.
            SamplingProfiler.start("test_sampled_trace", 3000)
            Handler(Looper.getMainLooper()).postDelayed({
                SamplingProfiler.commit("commit")
            }, TimeUnit.SECONDS.toMillis(3))
        }

        add(
            "systrace",
            "Run Systrace",
            { dependency("ru.ok.tracer:tracer-profiling-systrace") { SystraceProfiler::class.java.name } }
        ) {
            SystraceProfiler.start("test_systrace", 3000)
            Handler(Looper.getMainLooper()).postDelayed({
                SystraceProfiler.commit("commit")
            }, TimeUnit.SECONDS.toMillis(3))
        }
    }

    init {
        add(
            "disk_usage",
            "Run Disk Usage",
            { dependency("ru.ok.tracer:tracer-disk-usage") { DiskUsage::class.java.name }}
        ) { context ->
            Thread {
                // Writes 10 files of 1 MiB of random bytes each, 10 MiB in total, on a background
                // thread. Existing files with the same names are overwritten.
                repeat(10) {
                    context.filesDir.resolve("test_file_$it.tmp").writeBytes(Random.nextBytes(1024 * 1024))
                }
                // This is posted only after every write has finished, so the disk-usage run
                // happens on the main looper after all test files exist.
                Handler(Looper.getMainLooper()).post { DiskUsage.runNow() }
            }.start()
        }
        add(
            "heap_dump",
            "Collect Heap Dump",
            { dependency("ru.ok.tracer:tracer-heap-dumps") { HeapDumps::class.java.name } }
        ) {
            HeapDumps.runNow("example")
        }
        add(
            "attachment",
            "Attachment",
            {
                dependency("ru.ok.tracer:tracer-user-sample") { UserSampleUpload::class.java.name }
                dependency("ru.ok.tracer:tracer-crash-report") { TracerCrashReport::class.java.name }
            }
        ) { context ->
            val file = context.filesDir.resolve("attachment_sample.txt")
            // The file is written, wrapped as an attachment and reported, then deleted once the
            // report call returns.
            file.writeText(generateAbracadabra())
            val crashReportAttachment = UserSampleUpload.attachment(
                file = file,
                name = "ATTACHMENT_TEST",
            )
            Tracer.setKey("ABRA", "CADABRA")
            TracerCrashReport.report(
                Severity.DEBUG,
                throwable = IllegalArgumentException("Test exception with attachment"),
                attachment = crashReportAttachment,
            )
            FileUtils.deleteChecked(file)
        }
    }

    init {
        add(
            "ot-log",
            "OT Log",
            ::checkOpenTelemetry
        ) {
            OpenTelemetryExample.log()
        }
        add(
            "ot-meter",
            "OT Meter",
            ::checkOpenTelemetry
        ) {
            OpenTelemetryExample.meter()
        }
        add(
            "ot-start",
            "OT Start",
            ::checkOpenTelemetry,
        ) {
            OpenTelemetryExample.startSpan()
        }

        add(
            "ot-event",
            "OT Event",
            ::checkOpenTelemetry
        ) {
            OpenTelemetryExample.event()
        }

        // Both checks run in order, and the first one that throws becomes the reason the action is
        // unavailable.
        add(
            "ot-crash-report",
            "OT Report",
            { checkOpenTelemetry(); checkCrashReport() }
        ) {
            OpenTelemetryExample.reportInSpan()
        }

        add(
            "ot-end",
            "OT End",
            ::checkOpenTelemetry
        ) {
            OpenTelemetryExample.endSpan()
        }
    }

    init {
        // Registered in the last init block, so it comes last in the list.
        add(
            "drop",
            "Drop",
            ::checkCrashReport
        ) {
            TracerCrashReport.drop()
        }
    }

    /**
     * Because the class is sealed, the two branches in executeById cover every kind of action.
     */
    sealed class Action {
        abstract val id: String?
        abstract val label: CharSequence
    }

    /**
     * The private add always passes the caught throwable as reason, so it is non-null for the
     * entries built here.
     */
    class UnavailableAction(
        override val id: String?,
        override val label: CharSequence,
        val reason: Throwable?
    ) : Action()

    /**
     * The callback gets the Context given to executeById. The disk-usage and attachment actions
     * use it for filesDir.
     */
    class ExecutableAction(
        override val id: String?,
        override val label: CharSequence,
        val callback: (context: Context) -> Unit
    ) : Action()
}

/**
 * The text of the attachment sample: the word ABRACADABRA written as the old charm, one letter
 * shorter on each line.
 */
private fun generateAbracadabra(): String {
    val word = "ABRACADABRA"
    return word.indices.joinToString("\n") { word.dropLast(it) }
}
