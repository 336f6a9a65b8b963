package `in`.torvenor.sdk.esign.ui

import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import esignres.EsignLayouts

/**
 * Handles showing the progress dialog shown while the Aadhaar Face RD app is being installed,
 * and the callback triggered when that dialog is dismissed.
 */
internal object InstallProgressDialogContinuation {

    /**
     * Shows the progress dialog displayed while the Face RD app is being installed.
     */
    fun show(fragment: EsignFragment) {
        val builder = MaterialAlertDialogBuilder(fragment.requireContext()).apply {
            setView(EsignLayouts.installProgressDialog)
        }
        // Replaces any earlier reference held in fragment.progressDialog.
        fragment.progressDialog = builder.create()
        // Attached before show, so every dismissal of this dialog clears the pending-install flag.
        fragment.progressDialog?.setOnDismissListener { di ->
            handleInstallDialogDismiss(fragment, di)
        }
        fragment.progressDialog?.show()
    }

    /**
     * Called when the install-progress dialog is dismissed; clears the pending-install flag.
     */
    fun handleInstallDialogDismiss(fragment: EsignFragment, di: DialogInterface) {
        fragment.esignViewModel.isFaceRdInstallPending = false
    }
}
