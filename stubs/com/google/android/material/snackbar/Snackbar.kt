// Stand-in for Material's Snackbar (Material is not served): shows the text as a dark bar in the
// given container, or the view's parent, for the bar's duration.
package com.google.android.material.snackbar

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class Snackbar private constructor(private val parent: ViewGroup, private val text: CharSequence) {

    fun show() {
        val bar = TextView(parent.context).apply {
            text = this@Snackbar.text
            setBackgroundColor(Color.DKGRAY)
            setTextColor(Color.WHITE)
        }
        parent.addView(bar)
        // Always 1.5 seconds here, whatever duration make got; Material honours that duration.
        bar.postDelayed({ parent.removeView(bar) }, 1500)
    }

    companion object {
        const val LENGTH_SHORT = -1

        @JvmStatic
        fun make(view: View, text: CharSequence, duration: Int): Snackbar =
            Snackbar(view as? ViewGroup ?: view.parent as ViewGroup, text)
    }
}
