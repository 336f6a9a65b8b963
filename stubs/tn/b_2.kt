// Stand-in: org.json's JSONException under the short name the code imports.
package tn

typealias b_2 = org.json.JSONException
