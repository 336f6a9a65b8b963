/*
 * Names the install progress dialog's layout for the signing code.
 */
package esignres

import resources.R

object EsignLayouts {
    const val installProgressDialog = R.layout.install_progress_dialog
}
