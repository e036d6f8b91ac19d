// Plain stand-in for the outside Tracer SDK's native crash handler (tracer-crash-report-native).
package ru.ok.tracer.minidump

import ru.ok.tracer.base.manifest.TracerLiteManifest

object Minidump

class MinidumpManifest : TracerLiteManifest()
