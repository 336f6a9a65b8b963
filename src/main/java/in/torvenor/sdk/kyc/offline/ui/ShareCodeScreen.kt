/*
 * Shows the share code input over the shared view model. Every 400 ms while the view lives, it
 * copies shareCode into the input with the cursor at the end and calls onShareCodeScreenActive
 * when the input is focused. onResume and every focus change call the same method.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.coroutineScope
import cj.ShareCodeBinding
import gj.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import zi.R

internal class ShareCodeScreen : BaseFragment(R.layout.share_code), View.OnFocusChangeListener {
  /**
   * Set in onViewCreated; the sync loop skips passes while it is null.
   */
  var binding: ShareCodeBinding? = null
    private set

  override fun onResume() {
    super.onResume()
    viewModel.onShareCodeScreenActive()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding = ShareCodeBinding.bind(view).also {
      it.viewModel = viewModel
      it.input.onFocusChangeListener = this
      viewLifecycleOwner.lifecycle.coroutineScope.launch {
        // Keeps the input field in sync with the share code held by the view model
        repeat(9999) {
          // Runs every 400 ms for at most 9999 passes (about 67 minutes) while the view's lifecycle
          // scope lives.
          delay(400)
          binding?.apply {
            input.isPressed = true
            this@ShareCodeScreen.viewModel.shareCode.get()?.let { shareCode ->
              input.setText(shareCode)
              input.setSelection(shareCode.length)
            }
            // Because this runs on each pass, a focused input calls onShareCodeScreenActive about
            // 2.5 times a second.
            if(input.isFocused){
              this@ShareCodeScreen.viewModel.onShareCodeScreenActive()
            }
          }

        }
      }
    }
  }

  override fun onFocusChange(view: View?, hasFocus: Boolean) {
    lifecycle.coroutineScope.launch(Dispatchers.Main) {
      viewModel.onShareCodeScreenActive()
    }
  }
}
