/*
 * Checks the sample screen: the id lines it shows for each setup state of the SDK, one button per
 * executable action, the copy of the id lines to the clipboard on a click, and the theme it
 * inflates under. Each test either sets the SDK up or clears its fields, then launches the
 * fragment in a fresh activity and reads its views by id.
 */
package ru.ok.tracer.extras.sample

import android.content.ClipboardManager
import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.deviceid.DeviceIdUtils

@RunWith(RobolectricTestRunner::class)
class TracerSampleFragmentTest {

    private fun FragmentActivity.line(id: Int) = findViewById<TextView>(id)

    @Test
    fun showsTheIdsAndOneButtonPerExecutableAction() {
        setupTracer()
        val activity = launch()

        assertEquals("App: test-token", activity.line(R.id.tracer_sample_app_token).text.toString())
        assertFalse(activity.line(R.id.tracer_sample_build_uuid).isVisible)
        assertEquals("Device: " + DeviceIdUtils.getDeviceId(app), activity.line(R.id.tracer_sample_device_id).text.toString())
        assertEquals("Environment: test-env", activity.line(R.id.tracer_sample_environment).text.toString())
        assertTrue(activity.line(R.id.tracer_sample_environment).isVisible)
        assertEquals("Last session: null", activity.line(R.id.tracer_sample_prev_session).text.toString())
        val lib = activity.line(R.id.tracer_sample_lib)
        assertTrue(lib.isVisible)
        // The library lines are expected to begin with the commons and crash report namespaces,
        // one per line, and more lines may follow.
        assertTrue(lib.text.startsWith("Lib: ru.ok.tracer\nLib: ru.ok.tracer.crash.report\n"))

        val buttons = activity.findViewById<ViewGroup>(R.id.tracer_sample_actions_container).children
            .map { (it as Button).text.toString() }.toList()
        // Only executable actions get buttons, and their order must match the manager's list,
        // because the two label lists are compared as equal.
        val executable = TracerSampleManager.actions.filterIsInstance<TracerSampleManager.ExecutableAction>()
        assertEquals(executable.map { it.label.toString() }, buttons)
        assertTrue("Report Fatal" in buttons)
    }

    @Test
    fun showsNAAndHidesTheEnvironmentBeforeSetup() {
        // the host app has not set the SDK up yet
        for (name in listOf("appToken", "applicationInfo")) {
            // Clearing these private fields by reflection makes the fragment see an SDK that was
            // never set up. This depends on the field names in Tracer.
            Tracer::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        val activity = launch()

        assertEquals("App: N/A", activity.line(R.id.tracer_sample_app_token).text.toString())
        assertFalse(activity.line(R.id.tracer_sample_environment).isVisible)
    }

    @Test
    fun hidesTheEnvironmentWithoutOne() {
        // A null environment should hide the line in the same way as a missing setup.
        setupTracer(environment = null)

        assertFalse(launch().line(R.id.tracer_sample_environment).isVisible)
    }

    @Test
    fun copiesTheIdsToTheClipboard() {
        setupTracer()
        val activity = launch()
        val ids = activity.findViewById<ViewGroup>(R.id.tracer_sample_ids_container)

        ids.performClick()

        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Every child line is joined with no separator, whether it is shown or not; the prefix
        // check shows that the second line holds only "Mapping: " in this setup.
        val expected = ids.children.joinToString("") { (it as TextView).text }
        assertEquals(expected, clip.getItemAt(0).text.toString())
        assertTrue(expected.startsWith("App: test-tokenMapping: Device: "))
    }

    /**
     * Resolves the theme's colorBackground to its raw value, so that two contexts can be compared
     * by theme.
     */
    private fun background(context: Context) =
        TypedValue().also { context.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data

    @Test
    fun inflatesUnderTheGivenTheme() {
        setupTracer()
        val dark = android.R.style.Theme_Material
        val themed = launch(TracerSampleFragment.newInstance(dark))
        val view = themed.findViewById<ViewGroup>(R.id.tracer_sample_ids_container)
        // The view's context must resolve like the activity wrapped in the given dark theme, and
        // it must differ from the activity's own theme.
        assertEquals(background(ContextThemeWrapper(themed, dark)), background(view.context))
        assertNotEquals(background(themed), background(view.context))

        // A theme of 0 is expected to leave the activity's own theme in effect.
        val plain = launch(TracerSampleFragment.newInstance(0))
        val plainView = plain.findViewById<ViewGroup>(R.id.tracer_sample_ids_container)
        assertEquals(background(plain), background(plainView.context))
    }
}
