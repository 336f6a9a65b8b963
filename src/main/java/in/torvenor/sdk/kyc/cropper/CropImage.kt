/*
 * Builds the intent that opens CropImageActivity and reads its answer. A caller chains
 * activity(uri) with the setters, then start launches the intent through a launcher registered for
 * activity results, and that launcher's result callback passes its Intent to getActivityResult.
 * The extra names are the only link to CropImageActivity, which reads them back with matching
 * defaults.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.IntentCompat
import androidx.fragment.app.Fragment

/** Opens the SDK's crop screen (CropImageActivity) on an image and reads the cropped image's uri. */
object CropImage {
    /**
     * Shared with CropImageActivity: a key changed on one side only sends the activity back to its
     * defaults, or, for the source, makes it finish.
     */
    const val CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    const val CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"
    const val EXTRA_ASPECT_RATIO_X = "CROP_IMAGE_EXTRA_ASPECT_RATIO_X"
    const val EXTRA_ASPECT_RATIO_Y = "CROP_IMAGE_EXTRA_ASPECT_RATIO_Y"
    const val EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO"
    const val EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES"

    @JvmStatic
    fun activity(uri: Uri) = ActivityBuilder(uri)

    /** The crop screen's result; its uri is null when nothing was cropped. */
    @JvmStatic
    fun getActivityResult(data: Intent?) =
        ActivityResult(data?.let { IntentCompat.getParcelableExtra(it, CROP_IMAGE_EXTRA_RESULT, Uri::class.java) })

    class ActivityResult(val uri: Uri?)

    class ActivityBuilder(private val source: Uri) {
        // These match the activity's defaults: ratio 1:1, free resizing, grid while touching.
        private var aspectRatioX = 1f
        private var aspectRatioY = 1f
        private var fixAspectRatio = false
        private var guidelines = CropImageView.Guidelines.ON_TOUCH

        fun setAspectRatio(x: Float, y: Float) = apply {
            aspectRatioX = x
            aspectRatioY = y
        }

        fun setFixAspectRatio(fixAspectRatio: Boolean) = apply { this.fixAspectRatio = fixAspectRatio }

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply { this.guidelines = guidelines }

        // Guidelines travels as its name, which the activity turns back into a constant with
        // valueOf.
        fun getIntent(context: Context): Intent = Intent(context, CropImageActivity::class.java)
            .putExtra(CROP_IMAGE_EXTRA_SOURCE, source)
            .putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX)
            .putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY)
            .putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio)
            .putExtra(EXTRA_GUIDELINES, guidelines.name)

        /** Opens the crop screen through the fragment's launcher; the result comes back to it. */
        fun start(launcher: ActivityResultLauncher<Intent>, activity: Activity, fragment: Fragment) {
            launcher.launch(getIntent(activity))
        }
    }
}
