// Stand-in: the served androidx.preference's default shared preferences under the short name the
// code calls.
package y1

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

object b_2 {
    @JvmStatic
    fun a(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
