// Stand-in: org.json's JSONObject under the short name the code imports.
package payload

typealias EventPayload = org.json.JSONObject
