// Stand-in for the outside Tracer SDK (tracer-profiling-sampling): samples the main thread here, never sends.
package ru.ok.tracer.profiler.sampling

import android.os.Looper
import android.util.Log
import kotlin.concurrent.thread
import ru.ok.tracer.base.manifest.TracerLiteManifest

/**
 * start samples the main thread's top frame every 5 ms on its own thread until the deadline;
 * commit interrupts and joins that thread, then logs the most common frame.
 */
object SamplingProfiler {
    private class Session(val tag: String, val samples: MutableList<StackTraceElement?>, val sampler: Thread)

    private var session: Session? = null

    fun start(tag: String, durationMs: Long) {
        val main = Looper.getMainLooper().thread
        val samples = ArrayList<StackTraceElement?>()
        val deadline = System.nanoTime() + durationMs * 1_000_000
        val sampler = thread(name = "tracer-sampling") {
            try {
                while (System.nanoTime() < deadline) {
                    val top = main.stackTrace.firstOrNull()
                    synchronized(samples) { samples += top }
                    Thread.sleep(5)
                }
            } catch (_: InterruptedException) {
            }
        }
        session = Session(tag, samples, sampler)
    }

    fun commit(name: String) {
        val session = session ?: return
        this.session = null
        session.sampler.interrupt()
        session.sampler.join()
        val top = session.samples.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        Log.i("TracerSampling", "${session.tag} $name: ${session.samples.size} samples, top frame $top")
    }
}

class SamplingManifest : TracerLiteManifest()
