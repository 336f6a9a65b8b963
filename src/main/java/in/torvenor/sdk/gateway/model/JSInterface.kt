/*
 * Pairs a JavaScript global name with the object that loadUrl exposes under it.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

@Keep
class JSInterface(val name: String, val interfaceObject: Any)
