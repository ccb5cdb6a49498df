package net.lanretra.animemaker.extensions

import android.content.pm.PackageManager

/**
 * The installed version as "name (code)", e.g. "1.0 (1)".
 */
fun PackageManager.getVersionString(packageName: String): String {
    // Throws NameNotFoundException when packageName is not installed.
    val info = getPackageInfo(packageName, 0)
    return "${info.versionName} (${info.longVersionCode})"
}
