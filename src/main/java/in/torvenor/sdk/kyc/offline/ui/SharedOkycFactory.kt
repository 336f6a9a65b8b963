package `in`.torvenor.sdk.kyc.offline.ui

import androidx.lifecycle.ViewModelProvider
import viewmodel.OkycViewModel

/**
 * Passed as factoryProducer so the shared OkycViewModel is built by its own factory.
 */
internal object SharedOkycFactory : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = OkycViewModel.factory()
}
