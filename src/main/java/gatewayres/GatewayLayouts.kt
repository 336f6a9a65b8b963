/*
 * Re-exports the host activity's layout id as a constant.
 */
package gatewayres

import resources.R

object GatewayLayouts {
    const val torvenorActivity = R.layout.torvenor_activity
}
