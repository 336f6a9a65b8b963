/*
 * Fades views in and out over 300 ms, and checks that all of a set of runtime permissions are
 * granted.
 */
package helpers

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat

object Utils {
    private const val ANIMATION_MS = 300L

    /** Fades the view in. */
    fun animateIn(view: View) {
        // Alpha is reset to zero first, so the fade always starts from invisible whatever the view
        // showed before.
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(ANIMATION_MS).start()
    }

    /** Fades the view out. */
    fun animateOut(view: View) {
        // Only the alpha changes: the view stays in the layout and still receives touches.
        view.animate().alpha(0f).setDuration(ANIMATION_MS).start()
    }

    /** Whether every one of the permissions is granted. */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean = permissions.all {
        // An empty array gives true, since all holds when there are no elements.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
