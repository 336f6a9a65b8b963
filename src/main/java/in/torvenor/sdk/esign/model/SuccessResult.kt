/*
 * Serializable value that StateChangeListener builds from the last_state result object.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class SuccessResult(
    txnId: String,
    docId: String,
    message: String
) : Serializable
