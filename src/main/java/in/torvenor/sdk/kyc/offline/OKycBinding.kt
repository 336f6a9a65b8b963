/*
 * Two data-binding adapters: "isError" sets a TextInputLayout's error text, and "imageBitmap" sets
 * an ImageView's bitmap.
 */
package `in`.torvenor.sdk.kyc.offline

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.databinding.BindingAdapter
import com.google.android.material.textfield.TextInputLayout

@Keep
@BindingAdapter("isError")
fun setErrorMessage(view: TextInputLayout, string: String?) {
    // A null string clears the error shown under the field.
    view.error = string
}

@Keep
@BindingAdapter("imageBitmap")
fun loadImage(imageView: ImageView, bitmap: Bitmap?) = imageView.setImageBitmap(bitmap)
