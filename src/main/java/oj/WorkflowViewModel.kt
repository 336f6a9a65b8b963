/*
 * Holds the workflow page's latest reported states so they outlive re-creations of the screen that
 * owns the model; both stay null until the page reports.
 */
package oj

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import `in`.torvenor.sdk.kyc.workflow.TorvenorCameraStateObject
import `in`.torvenor.sdk.kyc.workflow.TorvenorStateObject

/**
 * The last state and camera state the workflow page reported.
 */
class WorkflowViewModel : ViewModel() {
    var stateObject: TorvenorStateObject? = null
    var cameraStateObject: TorvenorCameraStateObject? = null

    companion object {
        /**
         * Ignores modelClass and always builds a WorkflowViewModel, so it is only meant to be
         * asked for that class.
         */
        fun factory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = WorkflowViewModel() as T
        }
    }
}
