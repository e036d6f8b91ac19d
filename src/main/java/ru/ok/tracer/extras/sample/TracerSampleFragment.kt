/*
 * Shows a diagnostic screen for the Tracer library. The fragment inflates its layout under an
 * optional theme and adds one button per executable action from TracerSampleManager. It then fills
 * text views with the app token, mapping UUID, device id, environment, previous session state and
 * detected library namespaces. Each value is read so that an unavailable Tracer piece yields null,
 * or "N/A" for the token, and several views are hidden when their value is null. Clicking the ids
 * container copies its children's text to the clipboard.
 */
package ru.ok.tracer.extras.sample

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import ru.ok.tracer.Tracer
import ru.ok.tracer.base.builduuid.BuildUuidUtils
import ru.ok.tracer.base.deviceid.DeviceIdUtils
import ru.ok.tracer.base.manifest.TracerLiteManifestUtils

class TracerSampleFragment : Fragment() {

    companion object {
        private const val ARG_THEME_ID = "theme_id"

        @JvmStatic
        fun newInstance(@StyleRes themeResId: Int = R.style.Theme_TracerSample) =
            TracerSampleFragment().apply {
                // Fragment arguments are restored by the framework on recreation, so the chosen
                // theme survives configuration changes and process death.
                arguments = Bundle().apply {
                    putInt(ARG_THEME_ID, themeResId)
                }
            }
    }

    /**
     * Every view inflated through this fragment's layoutInflater, including the action buttons,
     * inherits the wrapped theme; a stored 0 means no override. requireArguments throws if the
     * fragment was constructed without going through newInstance.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        val themeResId = requireArguments().getInt(ARG_THEME_ID, 0)
        return if (themeResId == 0) {
            inflater
        } else {
            inflater.cloneInContext(ContextThemeWrapper(inflater.context, themeResId))
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager itself adds the returned view to the
        // container.
        return inflater.inflate(R.layout.tracer_sample_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // actions
        val actionsContainer = view.findViewById<ViewGroup>(R.id.tracer_sample_actions_container)
        // Only ExecutableAction entries produce buttons; any other action type is skipped
        // silently.
        TracerSampleManager.actions.forEach { action ->
            if (action is TracerSampleManager.ExecutableAction) {
                val actionView = layoutInflater.inflate(
                        R.layout.tracer_sample_action_button,
                        actionsContainer,
                        false
                )
                actionView.findViewById<Button>(R.id.tracer_sample_action_button).apply {
                    text = action.label
                    // requireActivity is evaluated at click time, not when the button is built.
                    setOnClickListener { action.callback(requireActivity()) }
                }
                actionsContainer.addView(actionView)
            }
        }

        // ids copy listener
        val idsContainer = view.findViewById<ViewGroup>(R.id.tracer_sample_ids_container)
        idsContainer.setOnClickListener {
            val text = buildString {
                // The casts require every child to be a TextView. Texts are joined with no
                // separator in layout order, and ViewGroup.children also yields hidden children,
                // so their text is copied too.
                for (v in (it as ViewGroup).children) {
                    append((v as TextView).text.toString())
                }
            }
            val clip = ClipData.newPlainText("Tracer ids", text)

            // If the clipboard service is unavailable nothing is copied, yet the toast below still
            // appears.
            ContextCompat.getSystemService(requireActivity(), ClipboardManager::class.java)
                    ?.setPrimaryClip(clip)

            Toast.makeText(requireActivity(), "Copied to clipboard", Toast.LENGTH_SHORT)
                    .show()
        }

        // app token
        val appToken = runCatching { Tracer.getAppToken() }.getOrNull()

        view.findViewById<TextView>(R.id.tracer_sample_app_token).apply {
            text = SpannableStringBuilder()
                    .append("App: ")
                    .appendSpanned(appToken ?: "N/A", TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD))
                    .let(::SpannedString)
        }

        // mapping file id
        val mappingUuid = runCatching { BuildUuidUtils.getBuildUuid(requireContext()) }.getOrNull()

        view.findViewById<TextView>(R.id.tracer_sample_build_uuid).apply {
            // The text below is still built when the UUID is null; visibility alone hides it.
            isVisible = mappingUuid != null
            text = SpannableStringBuilder()
                    .append("Mapping: ")
                    .appendSpanned(mappingUuid, TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD))
                    .let(::SpannedString)
        }

        // device id
        val deviceId = DeviceIdUtils.getDeviceId(requireContext())

        view.findViewById<TextView>(R.id.tracer_sample_device_id).apply {
            text = SpannableStringBuilder()
                    .append("Device: ")
                    .appendSpanned(deviceId, TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD))
                    .let(::SpannedString)
        }

        // environment
        val environment = try {
            Tracer.getApplicationInfo().environment
        } catch (e: NoClassDefFoundError) {
            null
        } catch (e: UninitializedPropertyAccessException) {
            null
        }

        view.findViewById<TextView>(R.id.tracer_sample_environment).apply {
            text = SpannableStringBuilder()
                    .append("Environment: ")
                    .appendSpanned(environment, TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD))
                    .let(::SpannedString)
            isVisible = environment != null
        }

        // previous session state
        val lastState = runCatching {
            // A null state still appends its status as the string "null". A non-null status X with
            // maxSeverity Y yields "X (max = Y)".
            val lastSessionState = Tracer.getPrevLaunchSessionState()
            StringBuilder().append(lastSessionState?.status).apply {
                if (lastSessionState?.maxSeverity != null) {
                    append(" (max = ").append(lastSessionState.maxSeverity).append(")")
                }
            }.toString()
        }.getOrNull()

        view.findViewById<TextView>(R.id.tracer_sample_prev_session).apply {
            text = SpannableStringBuilder()
                    .append("Last session: ")
                    .appendSpanned(lastState, TypefaceSpan("monospace"), StyleSpan(Typeface.BOLD))
                    .let(::SpannedString)
        }

        // libs
        val libManifests = TracerLiteManifestUtils.findTracerLiteManifests()
                .sortedBy { it.namespace() }

        view.findViewById<TextView>(R.id.tracer_sample_lib).apply {
            text = SpannableStringBuilder()
                    .apply {
                        for (libManifest in libManifests) {
                            // A newline is written before every entry except the first, so
                            // namespaces a and b render as "Lib: a\nLib: b".
                            if (isNotEmpty()) {
                                append("\n")
                            }
                            append("Lib: ")
                            appendSpanned(
                                    libManifest.namespace(),
                                    TypefaceSpan("monospace"),
                                    StyleSpan(Typeface.BOLD)
                            )
                        }
                    }
                    .let(::SpannedString)
            // With no manifests found the builder stays empty and the view is hidden.
            isVisible = libManifests.isNotEmpty()
        }
    }
}

/**
 * Appends the text with every given span over it; a null text appends nothing.
 */
private fun SpannableStringBuilder.appendSpanned(
        text: CharSequence?,
        vararg spans: Any
): SpannableStringBuilder {
    if (text == null) {
        return this
    }
    val start = length
    append(text)
    for (span in spans) {
        setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return this
}
