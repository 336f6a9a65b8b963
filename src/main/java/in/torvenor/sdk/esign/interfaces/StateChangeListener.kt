/*
 * Receives the page's current state as a JSON string and records it in two view models. The raw
 * string, wrapped in TorvenorEsignStateObject, goes to torvenorViewModel.currentState. A parsed
 * EsignState, with an optional LastState and SuccessResult, replaces viewModel.esignState.
 */
package `in`.torvenor.sdk.esign.interfaces

import android.webkit.JavascriptInterface

import androidx.annotation.Keep

import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.esign.model.LastState
import `in`.torvenor.sdk.esign.model.SuccessResult
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel

import org.json.JSONObject

import viewmodel.EsignViewModel

@Keep
class StateChangeListener(val viewModel: EsignViewModel, val torvenorViewModel: TorvenorViewModel) {

    @JavascriptInterface
    fun sendCurrentState(stateObject: String) {
        // The toolbar's FAQ and close buttons report this state to the host.
        torvenorViewModel.currentState.set(TorvenorEsignStateObject(stateObject))
        // Parsing runs after currentState is set, so a malformed payload still updates
        // currentState with its default-filled fields but leaves viewModel.esignState at its
        // previous value.
        try {
            with(JSONObject(stateObject)) {
                var lastState: LastState? = null
                // Missing keys become empty strings and a missing or non-boolean success becomes
                // false, so these fields are never null after this path.
                if (this.has("last_state")) {
                    // getJSONObject throws if last_state is present but not an object, which skips
                    // the whole esignState update through the catch below.
                    with(this.getJSONObject("last_state")) {
                        lastState = LastState(
                            if (this.has("screen")) this.getString("screen") else "",
                            if (this.has("state")) this.getString("state") else ""
                        )
                        lastState?.success = optBoolean("success")
                        lastState?.message = if (has("message")) getString("message") else ""
                        lastState?.errorCode =
                            if (has("error_code")) getString("error_code") else ""
                        // optJSONObject gives null for a missing or non-object result, so such a
                        // result leaves lastState.result null instead of aborting the update.
                        if (this.optJSONObject("result") != null) {
                            with(this.getJSONObject("result")) {
                                lastState?.result = SuccessResult(
                                    if (this.has("txn_id")) this.getString("txn_id") else "",
                                    if (this.has("torvenor_doc_id")) this.getString("torvenor_doc_id") else "",
                                    if (this.has("message")) this.getString("message") else ""
                                )
                            }
                        }

                    }
                }
                // For {"txn_id":"t1","last_state":{"screen":"s"}}, this assigns an EsignState
                // whose lastState has screen s, an empty state, success false and a null result.
                viewModel.esignState = EsignState(
                    if (this.has("txn_id")) this.getString("txn_id") else "",
                    if (this.has("torvenor_doc_id")) this.getString("torvenor_doc_id") else "",
                    lastState
                )
            }
        } catch (e: Exception) {
            // a malformed state object is ignored
        }


    }
}
