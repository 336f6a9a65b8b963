/*
 * Wires the aadhaar_screen views to an OfflineKycViewModel by hand. Construction looks up every
 * view by id, so bind throws IllegalArgumentException if any view is missing from the layout.
 * Setting vm draws the captcha image and the error text at once, redraws them whenever those
 * observables change, and makes the refresh and get-OTP buttons call the view model.
 */
package cj

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputLayout
import `in`.torvenor.sdk.kyc.offline.loadImage
import `in`.torvenor.sdk.kyc.offline.setErrorMessage
import viewmodel.OfflineKycViewModel
import zi.R

/**
 * Binding of aadhaar_screen: the captcha image (imageBitmap), the captcha error (isError) and the
 * buttons' actions.
 */
class AadhaarScreenBinding private constructor(val root: View) {
    val aadhaarCodeEditText: EditText = ViewCompat.requireViewById(root, R.id.aadhaarCodeEditText)
    val captchaEditText: EditText = ViewCompat.requireViewById(root, R.id.captchaEditText)
    val snackbarContainer: FrameLayout = ViewCompat.requireViewById(root, R.id.snackbarContainer)
    private val captchaImage: ImageView = ViewCompat.requireViewById(root, R.id.captchaImage)
    private val captchaLayout: TextInputLayout = ViewCompat.requireViewById(root, R.id.captchaLayout)

    var vm: OfflineKycViewModel? = null
        set(vm) {
            // A null value returns before anything is stored, so the field keeps its previous view
            // model.
            field = vm ?: return
            // Each run reads the current value from the observable, not the value it had when vm
            // was set.
            vm.captchaImage.bind(root) { loadImage(captchaImage, vm.captchaImage.get()) }
            vm.errorMessage.bind(root) { setErrorMessage(captchaLayout, vm.errorMessage.get()) }
            ViewCompat.requireViewById<View>(root, R.id.refreshCaptcha).setOnClickListener { vm.refreshCaptcha() }
            ViewCompat.requireViewById<View>(root, R.id.getOtp).setOnClickListener { vm.submitAadhaar() }
        }

    companion object {
        @JvmStatic
        fun bind(view: View) = AadhaarScreenBinding(view)
    }
}
