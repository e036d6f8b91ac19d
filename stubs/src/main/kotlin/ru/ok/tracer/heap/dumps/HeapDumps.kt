// Plain stand-in for the outside Tracer SDK (tracer-heap-dumps): the VM writes the dump; nothing is sent.
package ru.ok.tracer.heap.dumps

import android.os.Debug
import android.util.Log
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.manifest.TracerLiteManifest

object HeapDumps {
    fun runNow(tag: String) {
        val file = Tracer.context.filesDir.resolve("$tag.hprof")
        Debug.dumpHprofData(file.path)
        Log.i("TracerHeapDumps", "Heap dump $tag: $file, ${file.length()} bytes")
    }
}

class HeapDumpsManifest : TracerLiteManifest()
