/*
 * Thin wrappers over UpiAppUtils: the package list to query, and the JSON built from the apps
 * found.
 */
package upi

import kj.UpiAppInfo
import kj.UpiAppUtils

/** The UPI apps looked up by package for a mandate link, and the page's JSON of the apps found. */
object UpiAppRegistry {
    fun packageNames(): List<String> = UpiAppUtils.packageList(UpiAppInfo.UPI_PACKAGES)

    fun encode(apps: Collection<UpiAppInfo>) = UpiAppUtils.toJson(apps)
}
