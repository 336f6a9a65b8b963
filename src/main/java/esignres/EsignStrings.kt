/*
 * Gives the RD service dialog its title and one message each for production and non-production.
 */
package esignres

import resources.R

/** The Face RD dialog's strings. */
object EsignStrings {
    const val rdServiceTitle = R.string.rd_service_title
    const val rdServiceProductionMessage = R.string.rd_service_production_message
    const val rdServiceNonProductionMessage = R.string.rd_service_non_production_message
}
