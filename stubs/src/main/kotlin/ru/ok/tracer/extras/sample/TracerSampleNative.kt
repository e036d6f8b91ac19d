// Plain stand-in for the outside native helper (tracer-extras-sample-native).
package ru.ok.tracer.extras.sample

import android.os.Process
import android.system.OsConstants

object TracerSampleNative {
    fun segfault() = Process.sendSignal(Process.myPid(), OsConstants.SIGSEGV)
}
