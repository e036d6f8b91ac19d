// Plain stand-in for the outside Tracer SDK (tracer-profiling-systrace): an android.os.Trace section, nothing recorded.
package ru.ok.tracer.profiler.systrace

import android.os.Trace
import android.util.Log
import ru.ok.tracer.base.manifest.TracerLiteManifest

/**
 * start opens an android.os.Trace section that commit closes; commit without a start does nothing.
 */
object SystraceProfiler {
    private var tag: String? = null

    fun start(tag: String, durationMs: Long) {
        Trace.beginSection(tag)
        this.tag = tag
        Log.i("TracerSystrace", "$tag started for $durationMs ms")
    }

    fun commit(name: String) {
        val tag = tag ?: return
        this.tag = null
        Trace.endSection()
        Log.i("TracerSystrace", "$tag committed as $name")
    }
}

class SystraceManifest : TracerLiteManifest()
