/*
 * Serializable theme values. Colors default to 0 and the strings to empty. The int and hex color
 * fields are stored separately and are not kept in sync.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class TorvenorTheme : Serializable {
    var primaryColor: Int = 0
    var secondaryColor: Int = 0

    var primaryColorHex: String = ""
    var secondaryColorHex: String = ""

    var fontFamily: String = ""
    var fontUrl: String = ""
    var fontFormat: String = ""
}
