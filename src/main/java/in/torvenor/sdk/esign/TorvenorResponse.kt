package `in`.torvenor.sdk.esign

import androidx.annotation.Keep
import `in`.torvenor.sdk.esign.model.EsignState

/**
 * Filled by Torvenor.onActivityResult. Without result data, only documentId, code, errorCode and
 * message are set, plus screen on the general failure path.
 */
@Keep
class TorvenorResponse {
    /*documentId : assigned document id of the document to be signed*/
    var documentId: String? = null

    /*screen : screen name from where user exited process*/
    var screen: String? = null

    /*message : message for the exit process*/
    var message: String? = null

    /*code  : status code for the exit process*/
    var code: Int? = null

    /*errorCode : error code for the exit process*/
    var errorCode: Int? = null

    var txnId: String? = null

    var npciTxnId: String? = null

    /**
     * Null when the result intent carried no esign_state.
     */
    var esignState: EsignState? = null

    var failingUrl: String? = null

    var stackTrace: String? = null

    override fun toString(): String {
        return "TorvenorResponse(documentId=$documentId, screen=$screen, message=$message, code=$code, errorCode=$errorCode, txnId=$txnId, npciTxnId=$npciTxnId, esignState=$esignState, failingUrl=$failingUrl, stackTrace=$stackTrace)"
    }
}
