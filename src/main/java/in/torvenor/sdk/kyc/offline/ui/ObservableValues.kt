/*
 * Gives ObservableField, ObservableBoolean and ObservableInt a read-write value property that just
 * calls get and set, so writing it notifies observers as set does.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt

// The web view reads and writes the observables as `value`.

internal var <T> ObservableField<T>.value: T?
    get() = get()
    set(value) = set(value)

internal var ObservableBoolean.value: Boolean
    get() = get()
    set(value) = set(value)

internal var ObservableInt.value: Int
    get() = get()
    set(value) = set(value)
