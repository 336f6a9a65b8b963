/*
 * Shows the OTP input as a data-bound fragment over the shared view model. While the view lives, a
 * loop copies otpCode into the input every 400 ms with the cursor at the end, and between onStart
 * and onStop each errorMessage change is shown as a short Snackbar. onResume, every focus change
 * and an input already focused at view creation call viewModel.onScreenActive.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import cj.OtpBinding
import com.google.android.material.snackbar.Snackbar
import gj.BaseFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import zi.R

internal class OtpScreen : BaseFragment(R.layout.otp), View.OnFocusChangeListener {
  /**
   * Set in onViewCreated; the sync loop and the error callback skip their work while it is null.
   */
  var binding: OtpBinding? = null
    private set

  override fun onResume() {
    super.onResume()
    viewModel.onScreenActive()
  }

  override fun onStart() {
    super.onStart()
    // Paired with the removal in onStop, so snackbars appear only while the fragment is started.
    viewModel.errorMessage.addOnPropertyChangedCallback(errorObserver)
  }

  override fun onStop() {
    viewModel.errorMessage.removeOnPropertyChangedCallback(errorObserver)
    super.onStop()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding = OtpBinding.bind(view).also {
      it.viewModel = viewModel
      it.input.onFocusChangeListener = this
      viewLifecycleOwner.lifecycle.coroutineScope.launch {
        // Keeps the input field in sync with the OTP held by the view model
        repeat(9999) {
          // At 400 ms per pass, 9999 passes stop syncing after about 4000 s (roughly 67 minutes),
          // unless the view's lifecycle scope is cancelled first.
          delay(400)
          binding?.apply {
            input.isPressed = true
            this@OtpScreen.viewModel.otpCode.get()?.let { otp ->
              input.setText(otp)
              // Moves the cursor after the last digit each time the text is replaced.
              input.setSelection(otp.length)
            }
          }

        }
      }
      if (it.input.isFocused) {
        viewModel.onScreenActive()
      }
    }
  }

  override fun onFocusChange(view: View?, hasFocus: Boolean) {
    // Runs on both gaining and losing focus, since hasFocus is not checked.
    lifecycle.coroutineScope.launch {
      viewModel.onScreenActive()
    }
  }

  private val errorObserver = object : Observable.OnPropertyChangedCallback() {
    override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
      (sender as ObservableField<*>).get()?.let {
        binding?.layout?.let { view ->
          Snackbar.make(view, it.toString(), Snackbar.LENGTH_SHORT).show()
        }
      }
    }

  }
}
