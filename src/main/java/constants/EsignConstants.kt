/*
 * Holds the fixed text of the signing cancel prompt.
 */
package constants

object EsignConstants {
    /** The question EsignFragment's cancel dialog asks when the user presses back. */
    const val CANCELED_MESSAGE = "Do you want to cancel signing the document?"
}
