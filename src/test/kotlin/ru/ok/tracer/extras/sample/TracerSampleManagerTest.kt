/*
 * Runs sample actions through the manager and checks their effects on the SDK: the context handed
 * to an action, buttons for actions added without an id, crash reports and their severities,
 * disabling, the last session line after a new setup, crashes, the profilers' three-second window,
 * disk usage and attachments. Each test starts from setupTracer and reads its results from the log
 * tags that the SDK writes.
 */
package ru.ok.tracer.extras.sample

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TracerSampleManagerTest {

    @Before
    fun setUp() = setupTracer()

    private fun reports() = logs("TracerCrashReport")

    private fun lastSession() = launch().findViewById<TextView>(R.id.tracer_sample_prev_session).text.toString()

    @Test
    fun executeByIdRunsTheActionWithTheContextAndRejectsUnknownIds() {
        var received: Context? = null
        TracerSampleManager.add("test-with-id", "With id") { received = it }

        execute("test-with-id")

        assertSame(app, received)
        // An unknown id throws NoSuchElementException instead of doing nothing.
        assertThrows(NoSuchElementException::class.java) { execute("no-such-action") }
    }

    @Test
    fun anActionAddedWithoutIdGetsAButtonOnly() {
        var runs = 0
        TracerSampleManager.add("Without id") { runs++ }

        val activity = launch()
        activity.findViewById<ViewGroup>(R.id.tracer_sample_actions_container).children
            .first { (it as Button).text == "Without id" }.performClick()

        assertEquals(1, runs)
        // Adding an action without an id gives it a button only; its label cannot be used as an
        // id.
        assertThrows(NoSuchElementException::class.java) { execute("Without id") }
    }

    @Test
    fun crashReportsReachTheSdkWithTheirSeverityAndThread() {
        execute("drop", "fatal", "non-fatal", "debug", "report-thread")

        // drop(1) skips the line logged by the first drop. The four lines after it are the three
        // severity reports and the thread report.
        val reports = reports().drop(1)
        assertEquals(4, reports.size)
        listOf("FATAL", "NON_FATAL", "DEBUG").forEachIndexed { i, severity ->
            assertTrue(reports[i].startsWith("Report $severity "))
            assertTrue(reports[i].contains("IllegalArgumentException: Test exception"))
        }
        assertTrue(reports[3].startsWith("Report DEBUG "))
        // The thread report names a thread with the default Thread- prefix.
        assertTrue(reports[3].contains("\nThread Thread-"))
        assertTrue(reports[3].contains("\n\tat ru.ok.tracer.extras.sample.TracerSampleManager.")) // the parked thread's own frame

        execute("drop")
        // Drop logs how many reports were pending, so a count of four shows that every report
        // above was kept.
        assertEquals("Dropped 4 reports", reports().last())
    }

    @Test
    fun nothingIsReportedAfterDisable() {
        // Once disabled, the fatal action is expected to log no report at all.
        execute("disable", "fatal")

        assertTrue(reports().isEmpty())
    }

    @Test
    fun theLastSessionLineShowsWhatThePreviousLaunchRecorded() {
        execute("debug", "non-fatal", "debug")
        // The second setup reads the state saved during the first launch, so the line shows that
        // launch's highest severity: NON_FATAL, above the two DEBUG reports.
        setupTracer() // the next launch

        assertEquals("Last session: OK (max = NON_FATAL)", lastSession())
    }

    @Test
    fun crashThrowsAndMarksTheLaunchCrashed() {
        val error = assertThrows(RuntimeException::class.java) { execute("crash") }
        assertEquals("Test crash", error.message)

        // On a thread of its own the exception reaches the default uncaught handler, which should
        // mark the launch CRASHED with FATAL for the next setup to read. The first call only shows
        // that the action throws.
        thread { execute("crash") }.join() // uncaught, as in an app
        setupTracer()
        assertEquals("Last session: CRASHED (max = FATAL)", lastSession())
    }

    @Test
    fun profilersCommitThreeSecondsAfterTheStart() {
        execute("sampled_trace", "systrace")
        assertEquals(listOf("test_systrace started for 3000 ms"), logs("TracerSystrace"))

        val mainLooper = shadowOf(Looper.getMainLooper())
        // After 2999 ms nothing has been committed yet; one more millisecond reaches the 3000 ms
        // mark, and then both profilers log their commit.
        mainLooper.idleFor(Duration.ofMillis(2999))
        assertTrue(logs("TracerSampling").isEmpty())
        mainLooper.idleFor(Duration.ofMillis(1))

        assertTrue(logs("TracerSampling").single().startsWith("test_sampled_trace commit: "))
        assertEquals("test_systrace committed as commit", logs("TracerSystrace").last())
    }

    @Test
    fun diskUsageRunsAfterTenFilesOfOneMiB() {
        execute("disk_usage")

        val usage = awaitLog("TracerDiskUsage").single()
        for (i in 0 until 10) {
            assertEquals(1024L * 1024, app.filesDir.resolve("test_file_$i.tmp").length())
        }
        // The total is the ten 1 MiB files plus the session file that the SDK keeps in filesDir,
        // which makes eleven files.
        assertTrue(usage, usage.startsWith("Disk usage: ${10 * 1024 * 1024 + app.filesDir.resolve("tracer_session").length()} bytes in 11 files"))
    }

    @Test
    fun attachmentIsReportedWithTheKeyAndDeleted() {
        execute("attachment")

        val report = reports().single()
        // The key set by the action appears in keys, and the attachment's text follows in the same
        // report.
        assertTrue(report.startsWith("Report DEBUG tag=null keys={ABRA=CADABRA}\nattachment ATTACHMENT_TEST: ABRACADABRA\nABRACADABR\n"))
        assertTrue(report.contains("\nA\njava.lang.IllegalArgumentException: Test exception with attachment"))
        // The action deletes its temporary file once it has been reported.
        assertFalse(app.filesDir.resolve("attachment_sample.txt").exists())
    }
}
