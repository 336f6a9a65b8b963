/*
 * Vibrates for 100 ms at the default strength. It uses VibrationEffect from API 26 and the older
 * duration call below that.
 */
package haptics

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/** A short buzz when a liveness challenge is met. */
object Haptics {
    private const val DURATION_MS = 100L

    @JvmStatic
    fun vibrate(context: Context) {
        // The nullable cast makes the method return quietly when there is no vibrator service,
        // instead of throwing.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(DURATION_MS)
        }
    }
}
