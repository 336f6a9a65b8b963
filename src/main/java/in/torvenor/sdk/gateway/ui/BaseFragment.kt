/*
 * Inflates the fragment's layout once and returns that same view on every later call, first
 * detaching it from any parent it still has.
 */
package `in`.torvenor.sdk.gateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Keeps its root view across view re-creations (for example when coming back from another
 * destination), so a loaded page is not reloaded; hasInitializedRootView tells a subclass whether
 * it has already set that view up.
 */
@Keep
open class BaseFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {
    private var persistentView: View? = null
    /**
     * Nothing in this class sets it, so subclasses own its value.
     */
    var hasInitializedRootView = false

    fun getPersistentView(inflater: LayoutInflater, container: ViewGroup?, @LayoutRes layout: Int): View? {
        val view = persistentView
        // A view has only one parent, and adding the cached view to a new container while it is
        // still in the old one would throw, so it is detached first.
        if (view == null) {
            persistentView = inflater.inflate(layout, container, false)
        } else {
            (view.parent as? ViewGroup)?.removeView(view)
        }
        return persistentView
    }
}
