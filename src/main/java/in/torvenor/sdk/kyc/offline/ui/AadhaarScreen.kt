/*
 * A fragment screen where the user enters an Aadhaar number and a captcha, both bound to the
 * shared viewModel. When either field gains focus, a coroutine starts. It marks that field as
 * focused in the view model, asks for focus, and then, every 400 ms, keeps that field pressed and
 * writes the model's value into it whenever the two differ. Each new loop cancels the previous one
 * through focusJob, and a loop stops at its next check once the other field's routine clears its
 * flag. Error and main messages are shown as snackbars only between onStart and onStop.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import cj.AadhaarScreenBinding
import com.google.android.material.snackbar.Snackbar
import gj.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import zi.R

class AadhaarScreen : BaseFragment(R.layout.aadhaar_screen), View.OnFocusChangeListener {

    /**
     * Set only between onViewCreated and onDestroyView; every use is a safe call, so a loop that
     * is still running after teardown does nothing.
     */
    private var binding: AadhaarScreenBinding? = null
    /**
     * Holds the one running focus loop, whichever field it belongs to.
     */
    private var focusJob: Job? = null

    /**
     * The flags are set before the focus request, so the loop's first check finds aadhaarFocused
     * true.
     */
    private fun cursorFocusAadhaarCode() {
        // One loop at a time, scoped to the view: a new one ends the running one.
        focusJob?.cancel()
        focusJob = viewLifecycleOwner.lifecycle.coroutineScope.launch {
            viewModel.captchaFocused.set(false)
            viewModel.aadhaarFocused.set(true)
            viewModel.requestAadhaarFocus()
            // Keep the cursor on the field while it stays focused
            repeat(9999) {
                // 9999 rounds of at least 400 ms each come to about 4000 seconds (roughly 67
                // minutes) before the loop ends by itself.
                if(viewModel.aadhaarFocused.get()){
                    delay(400)
                    binding?.captchaEditText?.isPressed = false
                    binding?.aadhaarCodeEditText?.isPressed = true
                    // If the model holds "1234" and the field shows "123", the field becomes
                    // "1234" with the cursor at position 4; equal text is left alone.
                    viewModel.aadhaarNumber.get()?.takeIf { it != binding?.aadhaarCodeEditText?.text?.toString() }?.let {
                        binding?.aadhaarCodeEditText?.setText(it)
                        binding?.aadhaarCodeEditText?.setSelection(it.length)
                    }
                } else
                    return@launch
            }
        }
    }

    /**
     * Works like cursorFocusAadhaarCode for the captcha field; clearing aadhaarFocused here makes
     * a running Aadhaar loop return at its next check.
     */
    private fun cursorFocusCaptcha() {
        focusJob?.cancel()
        focusJob = viewLifecycleOwner.lifecycle.coroutineScope.launch {
            viewModel.aadhaarFocused.set(false)
            viewModel.captchaFocused.set(true)
            viewModel.requestCaptchaFocus()
            // Keep the cursor on the field while it stays focused
            repeat(9999) {
                if(viewModel.captchaFocused.get()){
                    delay(400)
                    binding?.aadhaarCodeEditText?.isPressed = false
                    binding?.captchaEditText?.isPressed = true
                    viewModel.captchaCode.get()?.takeIf { it != binding?.captchaEditText?.text?.toString() }?.let {
                        binding?.captchaEditText?.setText(it)
                        binding?.captchaEditText?.setSelection(it.length)
                    }
                } else
                    return@launch
            }
        }
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Only a field that gains focus starts its routine.
        if (!hasFocus) return
        // Views that match neither id fall through without effect.
        when (view?.id) {
            binding?.aadhaarCodeEditText?.id -> cursorFocusAadhaarCode()
            binding?.captchaEditText?.id -> cursorFocusCaptcha()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on the fragment's lifecycle scope, not the view's, and asks for Aadhaar focus on
        // every resume.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            viewModel.requestAadhaarFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = AadhaarScreenBinding.bind(view)
        // Layout expressions read the same viewModel that the focus loops update.
        binding?.vm = viewModel
        binding?.aadhaarCodeEditText?.onFocusChangeListener = this
        binding?.captchaEditText?.onFocusChangeListener = this
        viewModel.isDownloading.set(false)
        viewModel.aadhaarFocused.set(true)
        binding?.aadhaarCodeEditText?.isPressed = true
        // The loop starts right away only when an Aadhaar number is already stored; because
        // isPressed was just set, the inner check passes while the binding exists.
        viewModel.aadhaarNumber.get()?.let {
            if (binding?.aadhaarCodeEditText?.isPressed == true) {
                cursorFocusAadhaarCode()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view lifecycle scope that focusJob runs in is cancelled when the view is destroyed.
        binding = null
    }

    /**
     * Shared by errorMessage and mainMessage; the sender must be an ObservableField, and a null value
     * shows nothing.
     */
    private val messageCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            (sender as ObservableField<*>).get()?.apply {
                binding?.snackbarContainer?.let {
                    // ObservableField notifies only when its value changes, so the same message
                    // set twice in a row shows once.
                    Snackbar.make(it, toString(), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and removing in onStop keeps snackbars to the time the screen is
        // visible and prevents duplicate callbacks across restarts.
        viewModel.errorMessage.addOnPropertyChangedCallback(messageCallback)
        viewModel.mainMessage.addOnPropertyChangedCallback(messageCallback)
    }

    override fun onStop() {
        viewModel.errorMessage.removeOnPropertyChangedCallback(messageCallback)
        viewModel.mainMessage.removeOnPropertyChangedCallback(messageCallback)
        super.onStop()
    }
}
