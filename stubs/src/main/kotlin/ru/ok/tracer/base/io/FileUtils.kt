// Stand-in for the outside Tracer SDK (tracer-commons).
package ru.ok.tracer.base.io

import java.io.File
import java.io.IOException

object FileUtils {
    @Throws(IOException::class)
    fun deleteChecked(file: File) {
        if (!file.delete() && file.exists()) throw IOException("Unable to delete $file")
    }
}
