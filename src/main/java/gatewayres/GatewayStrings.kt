/*
 * Re-exports the string resource for a workflow closed by the user.
 */
package gatewayres

import resources.R

object GatewayStrings {
    const val closedByUserMessage = R.string.closed_by_user
}
