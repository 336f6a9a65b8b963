package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

import java.io.Serializable

/**
 * Carried inside TorvenorConfig, so it must stay Serializable.
 */
@Keep
class OtherParams : Serializable
