/*
 * Shared helpers for the Robolectric tests: set the SDK up on the test application, host the
 * sample fragment in an activity, run sample actions by id and read back what was logged under a
 * tag.
 */
package ru.ok.tracer.extras.sample

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.ok.tracer.Tracer

val app get() = RuntimeEnvironment.getApplication()

fun setupTracer(environment: String? = "test-env") = Tracer.setup(app, "test-token", environment)

/** Hosts the fragment the way an app does. */
fun launch(fragment: TracerSampleFragment = TracerSampleFragment.newInstance()): FragmentActivity =
    Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
        // commitNow adds the fragment synchronously, so its views can be found as soon as launch
        // returns.
        it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

/**
 * Runs the actions in the order given, all on the application context; an unknown id makes the
 * call throw.
 */
fun execute(vararg ids: String) = ids.forEach { TracerSampleManager.executeById(app, it) }

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** Runs the main looper until a background job has logged under the tag. */
fun awaitLog(tag: String): List<String> {
    // Up to 100 rounds with 50 ms sleeps, roughly five seconds, before the helper gives up with an
    // error.
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        logs(tag).takeIf { it.isNotEmpty() }?.let { return it }
        Thread.sleep(50)
    }
    error("nothing logged under $tag")
}
