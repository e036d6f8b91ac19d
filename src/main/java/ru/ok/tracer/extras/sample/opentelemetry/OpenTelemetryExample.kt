/*
 * Shows how to emit OpenTelemetry spans, span events, log records and metrics through providers
 * taken from TracerOpenTelemetry. startSpan, event and endSpan share a deque of open spans whose
 * tail is the innermost. They build each name from per-level counters, so calls must nest, with
 * every startSpan matched by a later endSpan. log and reportInSpan each open a short-lived span,
 * make it current around one action, then close its scope and end it. meter changes an up-down
 * counter.
 */
package ru.ok.tracer.extras.sample.opentelemetry

import io.opentelemetry.api.logs.Logger
import io.opentelemetry.api.metrics.LongUpDownCounter
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.context.Context
import java.util.ArrayDeque
import ru.ok.tracer.Severity
import ru.ok.tracer.crash.report.TracerCrashReport
import ru.ok.tracer.opentelemetry.TracerOpenTelemetry

object OpenTelemetryExample {

    private val otLogger: Logger = TracerOpenTelemetry.logsBridge
        .loggerBuilder("ru.ok.tracer:tracer-extras-sample")
        .setInstrumentationVersion("1.4.0")
        .build()

    private val otMeter: Meter = TracerOpenTelemetry.meterProvider
        .meterBuilder("ru.ok.tracer:tracer-extras-sample")
        .setInstrumentationVersion("1.4.0")
        .build()

    private val otCounter: LongUpDownCounter = otMeter.upDownCounterBuilder("cool-o-meter").build()

    private val otTracer: Tracer = TracerOpenTelemetry.tracerProvider
        .tracerBuilder("ru.ok.tracer:tracer-extras-sample")
        .setInstrumentationVersion("1.4.0")
        .build()

    /**
     * Counts the child spans and events started directly under this span, which gives them the
     * last part of their name suffix.
     */
    private class Record(val span: Span) {
        var counter = 0
    }

    private val stack = ArrayDeque<Record>()

    // Builds a dotted suffix from the counters of all open spans, outermost first.
    private fun getSuffix(): String {
        val sb = StringBuilder()
        // The deque iterates from the head, so the outermost open span's counter is appended first.
        stack.forEach {
            sb.append('.').append(it.counter)
        }
        return sb.toString()
    }

    private fun incrementCounter() {
        stack.peekLast()?.let { it.counter += 1 }
    }

    fun startSpan() {
        // The suffix is read before the parent counter is bumped: from an empty stack, two
        // startSpan calls give manual_section then manual_section.0, and a following event is
        // named manual_event.1.0.
        val suffix = getSuffix()
        incrementCounter()
        val spanName = "manual_section$suffix"
        val span = otTracer.spanBuilder(spanName).setSpanKind(SpanKind.CLIENT).startSpan()
        stack.add(Record(span))
        span.makeCurrent()
    }

    fun event() {
        val suffix = getSuffix()
        incrementCounter()
        val eventName = "manual_event$suffix"
        stack.peekLast()?.span?.addEvent(eventName)
    }

    fun endSpan() {
        stack.pollLast()?.span?.end()
        // Makes the new innermost span current, or the root context when none remain; on an empty
        // stack nothing is ended.
        stack.peekLast()?.span?.makeCurrent() ?: Context.root().makeCurrent()
    }

    fun log() {
        val span = otTracer.spanBuilder("Some Span").startSpan()
        val scope = span.makeCurrent()
        // Context.current() holds the span made current above, which links this log record to it.
        otLogger.logRecordBuilder()
            .setBody("OT Log")
            .setContext(Context.current())
            .emit()
        scope.close()
        span.end()
    }

    fun meter() {
        // The net change to the counter is +80.
        otCounter.add(100L)
        otCounter.add(-20L)
    }

    fun reportInSpan() {
        val span = otTracer.spanBuilder("report_span").startSpan()
        val scope = span.makeCurrent()
        try {
            TracerCrashReport.report(
                Severity.ERROR,
                IllegalStateException("Test exception in OpenTelemetry span context"),
                "OT-SPAN-CRASH"
            )
        } finally {
            // Runs even if report throws, so the span is always ended.
            scope.close()
            span.end()
        }
    }
}
