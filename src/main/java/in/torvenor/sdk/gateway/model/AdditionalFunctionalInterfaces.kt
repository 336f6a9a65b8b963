/*
 * Generic over the state type, so each flow reports its own page state, which may be null.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

/**
 * Host callbacks for the toolbar's FAQ and close buttons, given the page's current state.
 */
@Keep
interface AdditionalFunctionalInterfaces<T> {
    fun onFaqClick(currentState: T?)
    fun onCloseClick(currentState: T?)
}
