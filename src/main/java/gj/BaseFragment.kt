/*
 * Base for offline-KYC screens. It inflates the given layout, and its viewModel is scoped to the
 * activity and built by SharedOkycFactory, so every screen in that activity shares one instance.
 */
package gj

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import `in`.torvenor.sdk.kyc.offline.ui.SharedOkycFactory
import viewmodel.OfflineKycViewModel

/**
 * An offline-KYC screen: its layout and the shared offline-KYC state.
 */
open class BaseFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {
    val viewModel: OfflineKycViewModel by activityViewModels(factoryProducer = SharedOkycFactory)
}
