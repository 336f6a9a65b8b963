/*
 * Chooses between the two KYC flows the SDK can run: WORKFLOW or OKYC.
 */
package `in`.torvenor.sdk.gateway.enums

import androidx.annotation.Keep

@Keep
enum class KycMode {
    WORKFLOW,
    OKYC
}
