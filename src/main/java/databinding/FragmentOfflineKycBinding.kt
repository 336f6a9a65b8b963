/*
 * Looks up the fragment_offline_kyc views by id when bound and throws if any is missing. It
 * exposes the icons frame, the nav host container and the share-code field to the fragment.
 * setViewModel keeps the header text in step with the view model's headerText through the shared
 * bind helper.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentContainerView
import cj.bind
import resources.R
import viewmodel.OfflineKycViewModel

/**
 * Binding of fragment_offline_kyc: the header text.
 */
class FragmentOfflineKycBinding private constructor(val root: View) {
    val flIcons: FrameLayout = ViewCompat.requireViewById(root, R.id.flIcons)
    val navHostContainer: FragmentContainerView = ViewCompat.requireViewById(root, R.id.navHostContainer)
    val etShareCode: EditText = ViewCompat.requireViewById(root, R.id.etShareCode)
    private val okycHeader: TextView = ViewCompat.requireViewById(root, R.id.okycHeader)

    fun setViewModel(viewModel: OfflineKycViewModel?) {
        // A null view model does nothing, and no view model is stored here; only the callback
        // refers to it.
        viewModel ?: return
        viewModel.headerText.bind(root) { okycHeader.text = viewModel.headerText.get() }
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentOfflineKycBinding(view)
    }
}
