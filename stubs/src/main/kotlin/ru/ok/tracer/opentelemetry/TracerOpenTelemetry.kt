// Stand-in for the outside Tracer SDK (tracer-opentelemetry): the OpenTelemetry SDK, exporting to java.util.logging as OTLP JSON.
package ru.ok.tracer.opentelemetry

import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingLogRecordExporter
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingMetricExporter
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingSpanExporter
import io.opentelemetry.sdk.common.InternalTelemetryVersion
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.data.AggregationTemporality
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import java.time.Duration
import ru.ok.tracer.base.manifest.TracerLiteManifest

/**
 * Builds three OpenTelemetry providers on first use: log records and spans are exported one at a
 * time as they finish, and metrics every second as deltas.
 */
object TracerOpenTelemetry {
    val logsBridge: SdkLoggerProvider = SdkLoggerProvider.builder()
        .addLogRecordProcessor(SimpleLogRecordProcessor.create(OtlpJsonLoggingLogRecordExporter.create()))
        .build()

    /** Exports each change of a counter about a second after it happens. */
    val meterProvider: SdkMeterProvider = SdkMeterProvider.builder()
        .registerMetricReader(
            PeriodicMetricReader.builder(OtlpJsonLoggingMetricExporter.create(AggregationTemporality.DELTA))
                .setInterval(Duration.ofSeconds(1))
                .setInternalTelemetryVersion(InternalTelemetryVersion.LEGACY) // no metrics of the reader itself
                .build()
        )
        .build()

    val tracerProvider: SdkTracerProvider = SdkTracerProvider.builder()
        .addSpanProcessor(SimpleSpanProcessor.create(OtlpJsonLoggingSpanExporter.create()))
        .build()
}

class OpenTelemetryManifest : TracerLiteManifest()
