/*
 * Exposes graph resource ids as int constants, so a caller puts esign straight into the extra.
 */
package navigation

import resources.R

/**
 * The navigation graphs TorvenorActivity can show, passed to it as the navigation_graph extra.
 * They live in res/xml, which the navigation inflater reads as well as res/navigation.
 */
object NavigationGraph {
    const val esign = R.xml.esign_navigation
}
