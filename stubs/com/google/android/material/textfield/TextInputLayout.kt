// Stand-in for Material's TextInputLayout (Material is not served): a vertical layout around its field
// that shows the error text, in red, below it.
package com.google.android.material.textfield

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * No floating hint or counter here, only the error text.
 */
class TextInputLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val errorView = TextView(context).apply { setTextColor(Color.RED) }

    init {
        orientation = VERTICAL
    }

    var error: CharSequence?
        get() = if (errorView.parent == null) null else errorView.text
        set(value) {
            if (value.isNullOrEmpty()) removeView(errorView)
            else {
                errorView.text = value
                if (errorView.parent == null) addView(errorView)
            }
        }
}
