/*
 * JavaScript bridge for the signing flow: the page calls sendEsignEvent with seven nullable
 * values, and each is handed on unchanged and in the same order to the EsignEventListener given at
 * construction.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface

import androidx.annotation.Keep

@Keep
class EsignListener(
    var listener: EsignEventListener
) {
    @JavascriptInterface
    fun sendEsignEvent(
        txnId: String?,
        docId: String?,
        xml: String?,
        aadhaarId: String?,
        type: String?,
        sdi: String?,
        provider: String?
    ) {
        listener.sendEsignEvent2(txnId, docId, xml, aadhaarId, type, sdi, provider)
    }

    interface EsignEventListener {
        fun sendEsignEvent2(
            txnId: String?,
            docId: String?,
            xml: String?,
            aadhaarId: String?,
            type: String?,
            sdi: String?,
            provider: String?
        )
    }
}
