/*
 * Serializable parsed last_state block; screen and state are required, while the other four fields
 * start null until set.
 */
package `in`.torvenor.sdk.esign.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class LastState(
    var screen: String,
    var state: String
) : Serializable {
    var errorCode: String? = null
    var message: String? = null
    var result: SuccessResult? = null
    var success: Boolean? = null
}
