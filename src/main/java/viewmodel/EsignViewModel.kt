package viewmodel

import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.esign.model.EsignState

/**
 * The eSign flow's state, kept across EsignFragment's view re-creations.
 */
class EsignViewModel : ViewModel() {
    /** The last state the page reported through androidStateChangeListener. */
    var esignState: EsignState? = null
}
