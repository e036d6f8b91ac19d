// Stand-in for the outside Tracer SDK (tracer-disk-usage): measured and logged here, never sent.
package ru.ok.tracer.disk.usage

import android.util.Log
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.manifest.TracerLiteManifest

object DiskUsage {
    fun runNow() {
        val files = Tracer.context.filesDir.walk().filter { it.isFile }.sortedByDescending { it.length() }.toList()
        val biggest = files.take(5).joinToString { "${it.name} ${it.length()}" }
        Log.i("TracerDiskUsage", "Disk usage: ${files.sumOf { it.length() }} bytes in ${files.size} files; biggest: $biggest")
    }
}

class DiskUsageManifest : TracerLiteManifest()
