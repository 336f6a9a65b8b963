/*
 * Mutable, serializable settings holder. Environment, service mode and KYC mode default to
 * PRODUCTION, OTP and WORKFLOW. The logo, button, theme and extra-parameter fields stay null
 * unless they are set.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import `in`.torvenor.sdk.gateway.enums.TorvenorServiceMode
import `in`.torvenor.sdk.gateway.enums.KycMode

import java.io.Serializable

@Keep
class TorvenorConfig : Serializable {
    var environment: TorvenorEnvironment = TorvenorEnvironment.PRODUCTION
    var serviceMode: TorvenorServiceMode = TorvenorServiceMode.OTP
    var kycMode: KycMode = KycMode.WORKFLOW
    var logo: String? = null
    var closeButton: Int? = null
    var faqButton: Int? = null
    var theme: TorvenorTheme? = null
    var otherParams: OtherParams? = null
}
