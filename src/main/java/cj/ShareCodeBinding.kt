/*
 * Wires share_code. The input is exposed to callers, and once a view model is set the download
 * button calls its download.
 */
package cj

import android.view.View
import android.widget.EditText
import androidx.core.view.ViewCompat
import viewmodel.OfflineKycViewModel
import zi.R

/**
 * Binding of share_code: the download button's action.
 */
class ShareCodeBinding private constructor(val root: View) {
    val input: EditText = ViewCompat.requireViewById(root, R.id.input)

    var viewModel: OfflineKycViewModel? = null
        set(vm) {
            // A null view model returns early, so the button keeps whatever listener it had
            // before.
            field = vm ?: return
            ViewCompat.requireViewById<View>(root, R.id.download).setOnClickListener { vm.download() }
        }

    companion object {
        @JvmStatic
        fun bind(view: View) = ShareCodeBinding(view)
    }
}
