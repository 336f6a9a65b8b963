// Stand-in for Material Components' FloatingActionButton (not served), with the members the project
// calls: a round image button that shows and hides.
package com.google.android.material.floatingactionbutton

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

class FloatingActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageButton(context, attrs) {

    /**
     * No animation here, unlike Material's show and hide.
     */
    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }
}
