/*
 * Reads the gateway base addresses from system properties on every call, so a property set later
 * takes effect at the next call. If a property is not set, its getter falls back to a fixed
 * address.
 */
package config

/**
 * The gateway's addresses: primaryUrl serves PRODUCTION, secondaryUrl the sandbox. Each is a
 * setting, the system property named beside it, and defaults to the gateway's own address.
 */
object GatewayUrls {
    const val PRIMARY_URL_PROPERTY = "torvenor.gateway.primaryUrl"
    const val SECONDARY_URL_PROPERTY = "torvenor.gateway.secondaryUrl"

    @JvmStatic
    fun primaryUrl(): String = System.getProperty(PRIMARY_URL_PROPERTY) ?: "https://gateway.torvenor.in/"

    @JvmStatic
    fun secondaryUrl(): String = System.getProperty(SECONDARY_URL_PROPERTY) ?: "https://sandbox.torvenor.in/"
}
