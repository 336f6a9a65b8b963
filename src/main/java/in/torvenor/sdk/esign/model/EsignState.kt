/*
 * Serializable snapshot that StateChangeListener assigns to EsignViewModel.esignState; lastState
 * is its only stored property.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class EsignState(
    txnId: String,
    docId: String,
    lastState: LastState?
) : Serializable {
    var lastState: LastState? = null

    init {
        this.lastState = lastState
    }
}
