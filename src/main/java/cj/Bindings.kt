/*
 * Gives the hand-written bindings one-way updates. The update runs at once on the caller's thread,
 * then again on the view's thread after each property change.
 */
package cj

import android.view.View
import androidx.databinding.Observable

/**
 * Applies a layout expression now and again after each change of the observable, on the view's
 * thread, as a generated binding does.
 */
internal fun Observable.bind(view: View, update: () -> Unit) {
    update()
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Posting instead of calling directly means a change raised on any thread updates the
            // view on the view's own thread.
            view.post(update)
        }
    })
}
