/*
 * Parses the JSON string sent from the web page into an event. The string fields are read only
 * when their key is present. A "payload" object is passed on to FunnelEventPayload, which in turn
 * builds a FunnelEventErrorPayload, so one constructor call parses the whole tree.
 */
package `in`.torvenor.sdk.gateway.event.model

import androidx.annotation.Keep

import org.json.JSONObject

@Keep
class GatewayEvent (val jsonObject: JSONObject) {

    var documentId: String? = null
    var txnId: String? = null
    var entity: String? = null
    var identifier: String? = null
    var event: String? = null
    var payload: FunnelEventPayload? = null

    init {
        if (jsonObject.has("documentId"))
            documentId = jsonObject.getString("documentId")
        if (jsonObject.has("txnId"))
            txnId = jsonObject.getString("txnId")
        if (jsonObject.has("entity"))
            entity = jsonObject.getString("entity")
        if (jsonObject.has("identifier"))
            identifier = jsonObject.getString("identifier")
        if (jsonObject.has("event"))
            event = jsonObject.getString("event")
        // A payload that is not a JSON object makes getJSONObject throw, and this constructor
        // throws with it.
        if (jsonObject.has("payload")) {
            val payloadObject: JSONObject = jsonObject.getJSONObject("payload")
            payload = FunnelEventPayload(payloadObject)
        }
    }
}
