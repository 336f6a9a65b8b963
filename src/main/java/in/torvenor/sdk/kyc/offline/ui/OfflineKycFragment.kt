/*
 * Runs the offline KYC flow from a view model shared across the activity. On creation it resets
 * that view model's form state and forwards results posted under "offline_ekyc_result" to a key
 * chosen by KYC mode. On view creation it binds the layout and sizes the icon frame. Between
 * onStart and onStop, two observable callbacks react to isDownloading by resizing the icon frame
 * and to screen by swapping the nested navigation host to the matching step.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.coroutineScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import databinding.FragmentOfflineKycBinding
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resources.R
import viewmodel.OfflineKycViewModel

class OfflineKycFragment : Fragment(R.layout.fragment_offline_kyc) {

    /**
     * This is a shared ViewModel hoisted at the Activity level.
     */
    private val okycViewModel: OfflineKycViewModel by activityViewModels(factoryProducer = SharedOkycFactory)

    /**
     * Shared at activity level; only its config.kycMode is read here, to pick the forwarding key
     * for the result.
     */
    private val torvenorViewModel by activityViewModels<TorvenorViewModel>()


    /**
     * Keeps the icon frame's current width and scales its height from screen height: on a 2000px
     * display that is 300px while downloading and 600px otherwise.
     */
    private val loadingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // View changes are posted to the main dispatcher on this fragment's lifecycle scope.
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                // Shrink the icon area while loading.
                binding?.flIcons?.layoutParams = RelativeLayout.LayoutParams(
                    binding?.flIcons?.layoutParams!!.width,
                    (screenHeight * if (okycViewModel.isDownloading.get()) 0.15 else 0.3).toInt()
                )
            }
        }
    }
    /**
     * This is a callback to be called when we navigate between screens.
     */
    private val navigationCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                // Popping before navigating means each step change replaces the top entry of the
                // nested back stack instead of stacking on it.
                binding?.navHostContainer?.findNavController()?.popBackStack()
                // A null or unlisted screen falls back to the Aadhaar step.
                when (okycViewModel.screen.get()) {
                    OkycScreen.AADHAAR -> binding?.navHostContainer?.findNavController()?.navigate(R.id.aadhaarFragment)
                    OkycScreen.OTP -> binding?.navHostContainer?.findNavController()?.navigate(R.id.otpFragment)
                    OkycScreen.SHARE_CODE -> {
                        binding?.navHostContainer?.findNavController()?.navigate(R.id.shareCodeFragment)
                        // Focus goes to the share-code field after the navigation call.
                        binding?.etShareCode?.requestFocus()
                    }
                    else -> binding?.navHostContainer?.findNavController()?.navigate(R.id.aadhaarFragment)
                }
            }
        }
    }

    /**
     * This is the binding variable that lets us easily work with our components and views.
     */
    var binding: FragmentOfflineKycBinding? = null
        /**
         * Assigned only in onViewCreated and never cleared here.
         */
        private set

    /**
     * Read from the system resources' display metrics, so it is the display height in pixels, not
     * the size of this fragment's view.
     */
    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize screen state variables
        okycViewModel.isDownloading.set(false)
        // The view model outlives this fragment, so values left by an earlier run are cleared
        // here; screen itself is not reset.
        okycViewModel.response.set(null)
        okycViewModel.aadhaarNumber.set("")
        okycViewModel.otpCode.set("")
        okycViewModel.shareCode.set("")
        okycViewModel.aadhaarEntered.set(false)
        okycViewModel.otpEntered.set(false)
        okycViewModel.shareCodeEntered.set(false)
        // The resend countdown starts from 60 on each creation.
        okycViewModel.resendSeconds.set(60)
        okycViewModel.headerText.set(getString(R.string.txt_enter_your_aadhaar_details))

        // Registered on the activity's fragment manager, tied to this fragment's lifecycle. The
        // result is forwarded as "torvenor_result" in OKYC mode, otherwise as
        // "offline_ekyc_workflow_result".
        requireActivity().supportFragmentManager.setFragmentResultListener("offline_ekyc_result", this){_, result ->
            requireActivity().supportFragmentManager.setFragmentResult(if(torvenorViewModel.config.kycMode==KycMode.OKYC) "torvenor_result" else "offline_ekyc_workflow_result", result)
            // Uses this fragment's own nav controller, not the nested host, so the whole offline
            // KYC flow is left after forwarding.
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                findNavController().navigateUp()
            }
        }
    }

    /**
     * Attached only while started, so view-model changes made while stopped are not applied to the
     * views.
     */
    override fun onStart() {
        super.onStart()
        // Add Observable Listeners
        okycViewModel.isDownloading.addOnPropertyChangedCallback(loadingCallback)

        // Add Observable Listeners
        okycViewModel.screen.addOnPropertyChangedCallback(navigationCallback)
    }

    override fun onStop() {
        // Delete Observable Listeners
        okycViewModel.isDownloading.removeOnPropertyChangedCallback(loadingCallback)

        // Delete Observable Listeners
        okycViewModel.screen.removeOnPropertyChangedCallback(navigationCallback)
        // Both callbacks are detached before the superclass stop runs.
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentOfflineKycBinding.bind(view)
        binding?.setViewModel(okycViewModel)
        // Starts at 30% of screen height, the same size the loading callback uses when not
        // downloading.
        binding?.flIcons?.layoutParams = RelativeLayout.LayoutParams(
            binding?.flIcons?.layoutParams!!.width,
            (screenHeight * 0.3).toInt()
        )
    }
}
