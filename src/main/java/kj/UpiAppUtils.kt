/*
 * Splits a comma list of package names, and turns app entries into the JSON array the page
 * receives.
 */
package kj

import org.json.JSONArray
import org.json.JSONObject

object UpiAppUtils {

    fun packageList(packages: String): List<String> =
        packages.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /** The apps as the page reads them: one object per app, in the order given. */
    fun toJson(apps: Collection<UpiAppInfo>): JSONArray {
        val json = JSONArray()
        for (app in apps) {
            // org.json drops a key whose value is null, so a missing field is simply absent from
            // that app's object.
            json.put(
                JSONObject()
                    .put("packageName", app.packageName)
                    .put("appName", app.appName)
                    .put("versionName", app.versionName)
                    .put("versionCode", app.versionCode)
            )
        }
        return json
    }
}
