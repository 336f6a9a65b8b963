/*
 * Formats durations as minutes and seconds for display.
 */
package util

import java.util.Locale

object TimeFormatter {
    /** A time in milliseconds as whole minutes and seconds, "mm:ss": 12500 is "00:12". */
    fun format(ms: Long): String {
        // Integer division truncates, so 12999 ms is still 12 s; minutes do not wrap, so an hour
        // shows as 60:00.
        val seconds = ms / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
