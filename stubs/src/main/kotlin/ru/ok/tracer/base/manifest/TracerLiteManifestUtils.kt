// Stand-in for the outside Tracer SDK (tracer-commons): libraries register their manifest with java.util.ServiceLoader.
package ru.ok.tracer.base.manifest

import java.util.ServiceLoader

abstract class TracerLiteManifest {
    /** The package of the library's manifest class. */
    open fun namespace(): String = javaClass.name.substringBeforeLast('.')
}

class CommonsManifest : TracerLiteManifest() {
    override fun namespace() = "ru.ok.tracer"
}

object TracerLiteManifestUtils {
    fun findTracerLiteManifests(): List<TracerLiteManifest> =
        ServiceLoader.load(TracerLiteManifest::class.java, TracerLiteManifest::class.java.classLoader).toList()
}
