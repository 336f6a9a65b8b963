package `in`.torvenor.sdk.esign.ui

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.torvenor.sdk.gateway.enums.TorvenorEnvironment
import esignres.EsignStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles showing and acting on the "download Aadhaar Face RD service" prompt.
 */
internal object DownloadRdServiceDialogContinuation {

    /** Shows the dialog that prompts the user to install or launch the Aadhaar Face RD service. */
    fun show(fragment: EsignFragment) {
        val builder = MaterialAlertDialogBuilder(fragment.requireContext()).apply {
            setTitle(EsignStrings.rdServiceTitle)
            setMessage(
                if (fragment.torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) EsignStrings.rdServiceProductionMessage else EsignStrings.rdServiceNonProductionMessage,
            )
            setPositiveButton("OK") { di, which ->
                handleDownloadRdServiceOk(fragment, di, which)
            }
        }
        fragment.dialog = builder.show()
    }

    /**
     * Handles the OK button click.
     *
     * Dismisses the dialog. In production, launches the eSign flow if the Face RD app is
     * installed, otherwise opens the store to install it and shows the install progress dialog.
     */
    fun handleDownloadRdServiceOk(fragment: EsignFragment, di: DialogInterface, which: Int) {
        // Dismiss first so the prompt closes on every path. Outside production, nothing else
        // happens after this.
        di.dismiss()
        if (fragment.torvenorViewModel.config.environment == TorvenorEnvironment.PRODUCTION) {
            if (!fragment.isFaceRdInstalled()) {
                // Set before leaving for the store. It stays true until the install-progress
                // dialog is dismissed.
                fragment.esignViewModel.isFaceRdInstallPending = true
                try {
                    fragment.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=in.gov.uidai.facerd"),
                        ),
                    )
                    // Dispatchers.Main queues the dialog, so it is shown after this click handler
                    // returns.
                    CoroutineScope(Dispatchers.Main).launch {
                        InstallProgressDialogContinuation.show(fragment)
                    }
                } catch (e: ActivityNotFoundException) {
                    fragment.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=in.gov.uidai.facerd"),
                        ),
                    )
                    CoroutineScope(Dispatchers.Main).launch {
                        InstallProgressDialogContinuation.show(fragment)
                    }
                }
            } else {
                // Only reached in production when the Face RD app is already present.
                fragment.launchNsdlEsign()
            }
        }
    }
}
