// Stand-in for the outside Tracer SDK (tracer-commons).
package ru.ok.tracer.base.deviceid

import android.content.Context
import java.util.UUID

object DeviceIdUtils {
    /** A random UUID made on the first call and kept in the app's SharedPreferences. */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("tracer", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
