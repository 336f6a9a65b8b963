/*
 * Re-exports the navigation host, close and FAQ ids from the shared R class as compile-time
 * constants.
 */
package gatewayres

import resources.R

/** TorvenorActivity's view ids. */
object GatewayIds {
    const val navHostFragment = R.id.nav_host_fragment
    const val closeButton = R.id.close_button
    const val faqButton = R.id.faq_button
}
