// Stand-in for the outside Tracer SDK (tracer-user-sample): files as crash report attachments.
package ru.ok.tracer.sample

import java.io.File
import ru.ok.tracer.base.manifest.TracerLiteManifest
import ru.ok.tracer.crash.report.Attachment

object UserSampleUpload {
    /** Reads the file at once, so the caller may delete it afterwards. */
    fun attachment(file: File, name: String) = Attachment(name, file.readBytes())
}

class UserSampleManifest : TracerLiteManifest()
