// Stand-in for the outside Tracer SDK (tracer-commons): setup, keys and the launch state, kept on this device.
package ru.ok.tracer

import android.content.Context
import java.io.File

/**
 * Keeps launch state in filesDir/tracer_session: setup reads the previous launch's status and
 * severity, clears the keys and writes OK; record raises the max severity and returns a copy of
 * the keys unless disabled; the handler set on first setup records a crash as FATAL.
 */
enum class Severity { DEBUG, NON_FATAL, ERROR, FATAL }

enum class SessionStatus { OK, CRASHED }

class SessionState(val status: SessionStatus, val maxSeverity: Severity?)

class ApplicationInfo(val environment: String?)

object Tracer {
    internal lateinit var context: Context
    private lateinit var appToken: String
    private lateinit var applicationInfo: ApplicationInfo
    private lateinit var sessionFile: File
    private var prevLaunchSessionState: SessionState? = null
    private var sessionState = SessionState(SessionStatus.OK, null)
    private val keys = LinkedHashMap<String, String>()
    private var enabled = false

    /** Called by the host app at its start. */
    @Synchronized
    fun setup(context: Context, appToken: String, environment: String?) {
        val firstSetup = !::sessionFile.isInitialized
        this.context = context.applicationContext
        this.appToken = appToken
        applicationInfo = ApplicationInfo(environment)
        sessionFile = this.context.filesDir.resolve("tracer_session")
        prevLaunchSessionState = sessionFile.takeIf { it.exists() }?.readText()?.split(' ')?.let {
            SessionState(SessionStatus.valueOf(it[0]), it.getOrNull(1)?.let(Severity::valueOf))
        }
        keys.clear()
        enabled = true
        save(SessionState(SessionStatus.OK, null))
        if (firstSetup) { // one handler, however often setup is called
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                record(Severity.FATAL, SessionStatus.CRASHED)
                previous?.uncaughtException(thread, throwable)
            }
        }
    }

    fun getAppToken(): String = appToken

    fun getApplicationInfo(): ApplicationInfo = applicationInfo

    fun getPrevLaunchSessionState(): SessionState? = prevLaunchSessionState

    @Synchronized
    fun setKey(key: String, value: String) {
        keys[key] = value
    }

    @Synchronized
    fun disable() {
        enabled = false
    }

    /** Raises this launch's max severity; returns the keys for the report, or null when nothing may be recorded. */
    @Synchronized
    internal fun record(severity: Severity, status: SessionStatus = sessionState.status): Map<String, String>? {
        if (!enabled) return null
        save(SessionState(status, maxOf(severity, sessionState.maxSeverity ?: severity)))
        return keys.toMap()
    }

    private fun save(state: SessionState) {
        sessionState = state
        sessionFile.writeText("${state.status} ${state.maxSeverity ?: ""}".trim())
    }
}
