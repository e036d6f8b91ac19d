/*
 * Runs the sample's OpenTelemetry actions by id and checks the OTLP JSON that the exporters log. A
 * handler on the exporters' java.util.logging logger copies each message into a list, which the
 * tests then search. setUp sets the SDK up before adding the handler, and tearDown removes it, so
 * handlers do not pile up on the shared logger from one test to the next.
 */
package ru.ok.tracer.extras.sample

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry

@RunWith(RobolectricTestRunner::class)
class OpenTelemetryExampleTest {
    /** The exporters write one JSON line each to java.util.logging. */
    private val exporters = Logger.getLogger("io.opentelemetry.exporter.logging.otlp")
    /**
     * publish locks this list because a record may be logged from an exporter's own thread.
     */
    private val exported = ArrayList<String>()
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) { synchronized(exported) { exported += record.message } }
        override fun flush() {}
        override fun close() {}
    }

    @Before
    fun setUp() {
        setupTracer()
        exporters.addHandler(handler)
    }

    @After
    fun tearDown() = exporters.removeHandler(handler)

    @Test
    fun nestedSpansAndEventsAreNamedByTheirLevel() {
        // Two starts, then an event, then one end: only the inner span has ended, so exactly one
        // span line is expected, carrying the level-suffixed name and the event.
        execute("ot-start", "ot-start", "ot-event", "ot-end")
        assertEquals(1, exported.size)
        assertTrue(exported[0].contains("\"name\":\"manual_section.0\""))
        assertTrue(exported[0].contains("\"events\":[{\"timeUnixNano\""))
        assertTrue(exported[0].contains("\"name\":\"manual_event.1.0\""))

        // The second end closes the outer span, which is exported as a second line with the plain
        // name and an empty events list.
        execute("ot-end")
        assertEquals(2, exported.size)
        assertTrue(exported[1].contains("\"name\":\"manual_section\""))
        assertTrue(exported[1].contains("\"events\":[]"))
    }

    @Test
    fun logMeterAndReportEmitTheirRecordCounterAndSpan() {
        execute("ot-log")
        assertTrue(exported.any { it.contains("\"body\":{\"stringValue\":\"OT Log\"}") })
        assertTrue(exported.any { it.contains("\"name\":\"Some Span\"") })

        execute("ot-meter")
        // Counter values are exported on the reader's schedule, so the test forces a flush and
        // waits up to five seconds before looking for the value.
        TracerOpenTelemetry.meterProvider.forceFlush().join(5, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(exported.any { it.contains("\"name\":\"cool-o-meter\"") && it.contains("\"asInt\":\"80\"") })

        execute("ot-crash-report")
        // The crash report action is expected to export its span last and to log exactly one
        // report, with ERROR severity and its tag.
        assertTrue(exported.last().contains("\"name\":\"report_span\""))
        assertTrue(logs("TracerCrashReport").single().startsWith("Report ERROR tag=OT-SPAN-CRASH "))
    }
}
