// Stand-in for the outside Tracer SDK (tracer-commons).
package ru.ok.tracer.base.builduuid

import android.content.Context
import android.content.pm.PackageManager

object BuildUuidUtils {
    /** The build UUID that the app declares in its manifest meta-data, or null. */
    fun getBuildUuid(context: Context): String? = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("ru.ok.tracer.BUILD_UUID")
}
