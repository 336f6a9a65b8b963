// Stand-in: org.json's JSONObject under the short name the code imports.
package tn

typealias c_2 = org.json.JSONObject
