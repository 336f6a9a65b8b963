package `in`.torvenor.sdk.kyc.offline.ui

import androidx.lifecycle.ViewModelProvider
import viewmodel.OfflineKycViewModel

/**
 * Passed as factoryProducer so the shared OfflineKycViewModel is built by its own factory.
 */
internal object SharedOkycFactory : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = OfflineKycViewModel.factory()
}
