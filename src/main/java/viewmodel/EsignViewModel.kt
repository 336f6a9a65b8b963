/*
 * Plain properties that live as long as the view model, so they outlast EsignFragment's view and
 * configuration changes but not the process.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import `in`.torvenor.sdk.esign.model.EsignEvent
import `in`.torvenor.sdk.esign.model.EsignState

/**
 * The eSign flow's state, kept across EsignFragment's view re-creations.
 */
class EsignViewModel : ViewModel() {
    /** The last sendEsignEvent from the page, read again when the provider app answers. */
    var event: EsignEvent? = null

    /** The last state the page reported through androidStateChangeListener. */
    var esignState: EsignState? = null

    /** Set when the user was sent to install the Face RD app; onResume then waits for it. */
    var isFaceRdInstallPending = false

    companion object {
        /**
         * The provider calls the initializer only when the owner's store has no EsignViewModel
         * yet; later requests get the same instance.
         */
        val Factory = viewModelFactory { initializer { EsignViewModel() } }
    }
}
