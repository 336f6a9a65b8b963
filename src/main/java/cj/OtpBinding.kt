/*
 * Wires the otp views to OfflineKycViewModel. The resend button's enabled state and label follow
 * resendSeconds, and the resend and verify buttons call the view model.
 */
package cj

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import viewmodel.OfflineKycViewModel
import zi.R

/**
 * Binding of otp: the resend button follows the portal's countdown; the buttons' actions.
 */
class OtpBinding private constructor(val root: View) {
    val input: EditText = ViewCompat.requireViewById(root, R.id.input)
    val layout: LinearLayout = ViewCompat.requireViewById(root, R.id.layout)
    private val resendOtp: Button = ViewCompat.requireViewById(root, R.id.resendOtp)

    var viewModel: OfflineKycViewModel? = null
        set(vm) {
            // A null value returns early and leaves the field and the wiring unchanged.
            field = vm ?: return
            vm.resendSeconds.bind(root) {
                val seconds = vm.resendSeconds.get()
                // A count of zero or less enables resend and shows the plain label. A positive
                // count, for example 30, keeps the button disabled and formats okyc_resend_otp_in
                // with 30.
                resendOtp.isEnabled = seconds <= 0
                resendOtp.text = if (seconds > 0) root.context.getString(R.string.okyc_resend_otp_in, seconds)
                else root.context.getString(R.string.okyc_resend_otp)
            }
            resendOtp.setOnClickListener { vm.resendOtp() }
            ViewCompat.requireViewById<View>(root, R.id.verifyOtp).setOnClickListener { vm.submitOtp() }
        }

    companion object {
        @JvmStatic
        fun bind(view: View) = OtpBinding(view)
    }
}
