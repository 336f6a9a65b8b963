/*
 * Parses one funnel event payload: an optional type string, an optional nested error object and a
 * data object copied into a map.
 */
package `in`.torvenor.sdk.gateway.event.model

import androidx.annotation.Keep

import org.json.JSONObject

@Keep
class FunnelEventPayload(val jsonObject: JSONObject) {
    var data: HashMap<String, Any> = HashMap()
    var type: String? = null
    var error: FunnelEventErrorPayload? = null

    init {
        if (jsonObject.has("type"))
            type = jsonObject.getString("type")
        // getJSONObject throws a JSONException if "error" is present but not an object, so
        // construction fails rather than leaving error null.
        if (jsonObject.has("error")) {
            val errorPayload: JSONObject = jsonObject.getJSONObject("error")
            error = FunnelEventErrorPayload(errorPayload)
        }
        // Only top-level entries are copied; nested objects and arrays stay as JSONObject or
        // JSONArray values in the map.
        if (jsonObject.has("data")) {
            val dataObject: JSONObject = jsonObject.getJSONObject("data")
            val keyIterator = dataObject.keys()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                data[key] = dataObject[key]
            }
        }
    }
}
