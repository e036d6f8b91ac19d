/*
 * Plays the host app under Robolectric: sets the SDK up, shows the sample screen, copies the ids
 * and runs a few actions, printing what comes back. Run it with the command in README.md.
 */
package ru.ok.tracer.extras.sample

import android.content.ClipboardManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.ok.tracer.Tracer

@RunWith(RobolectricTestRunner::class)
class TracerSampleExample {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        Tracer.setup(app, "example-app-token", "staging")

        val activity = launch()

        val ids = activity.findViewById<ViewGroup>(R.id.tracer_sample_ids_container)
        for (line in ids.children) {
            println("[${if (line.isVisible) "shown" else "hidden"}] ${(line as TextView).text}")
        }
        val buttons = activity.findViewById<ViewGroup>(R.id.tracer_sample_actions_container)
            .children.map { it as Button }.toList()
        println("Buttons: " + buttons.joinToString { it.text })

        ids.performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        println("Clipboard: ${clipboard.primaryClip?.getItemAt(0)?.text}")

        for (label in listOf("Report Fatal", "Attachment", "Run Disk Usage", "OT Start", "OT Event", "OT End")) {
            println("Click: $label")
            buttons.first { it.text == label }.performClick()
        }
        TracerSampleManager.executeById(activity, "non-fatal")
        // the disk usage writes its files on a thread of its own, then posts to the main looper
        awaitLog("TracerDiskUsage")
    }
}
