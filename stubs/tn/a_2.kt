// Stand-in: org.json's JSONArray under the short name the code imports.
package tn

typealias a_2 = org.json.JSONArray
