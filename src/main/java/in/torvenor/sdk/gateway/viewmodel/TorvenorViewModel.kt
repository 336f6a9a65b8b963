/*
 * Holds shared state for the gateway screens: settings that must be assigned before they are read,
 * optional transaction fields, and an observable current state, plus a helper that turns a colour
 * resource into a hex string.
 */
package `in`.torvenor.sdk.gateway.viewmodel

import android.content.Context
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import java.util.HashMap

@Keep
open class TorvenorViewModel: ViewModel() {

    /**
     * Reading this, documentId or identifier before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: TorvenorConfig

    lateinit var documentId: String

    lateinit var identifier: String

    var txnId: String? = null

    var tokenId: String? = null

    var mode: String? = null

    var navigationGraph: Int = 0

    var additionalData: HashMap<*, *>? = null

    var aarVersion: String = "4.0.8"

    /**
     * Views bound to this field refresh whenever set() stores a new value.
     */
    val currentState: ObservableField<Any> = ObservableField()

    // Resolves a colour resource to a hex string, falling back to a default colour.
    fun getColorObject(context: Context, colorRes: Int): String {
        return try {
            // The "#%08x" format prints all four ARGB bytes in lowercase, so opaque white
            // (0xFFFFFFFF) becomes "#ffffffff".
            val color = ContextCompat.getColor(context, colorRes)
            "#%08x".format(color)
        } catch (e: Exception) {
            "#3F51B5"
        }
    }
}
