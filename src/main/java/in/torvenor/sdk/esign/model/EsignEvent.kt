/*
 * Mutable holder for the seven values that EsignListener.sendEsignEvent receives, same order.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep

@Keep
class EsignEvent(
    var txnId: String?,
    var docId: String?,
    var xml: String?,
    var aadhaarId: String?,
    var type: String?,
    var sdi: String?,
    var provider: String?
)
