/*
 * Decodes the source image into memory, lets the user adjust the crop window, and writes that part
 * of the image to a new JPEG in the cache directory. Finishing without a result leaves
 * RESULT_CANCELED and no data, which CropImage.getActivityResult turns into a null uri.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import `in`.torvenor.sdk.R
import java.io.File
import java.io.FileOutputStream

/**
 * The crop screen: shows the image with a crop window and, on Crop, saves the window's part as a
 * JPEG and returns its uri. Back returns nothing.
 */
class CropImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.torvenor_crop_image_activity)
        val cropView = findViewById<CropImageView>(R.id.torvenor_crop_image_view)
        val source = IntentCompat.getParcelableExtra(intent, CropImage.CROP_IMAGE_EXTRA_SOURCE, Uri::class.java)
        // Decoded at full size; a missing uri, or data that is not an image, gives null.
        val bitmap = source?.let { uri -> contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
        if (bitmap == null) {
            // finish only schedules the close, so the return keeps the rest of onCreate from
            // running without an image.
            finish()
            return
        }
        cropView.guidelines = CropImageView.Guidelines.valueOf(
            intent.getStringExtra(CropImage.EXTRA_GUIDELINES) ?: CropImageView.Guidelines.ON_TOUCH.name
        )
        cropView.setImageBitmap(
            bitmap,
            intent.getFloatExtra(CropImage.EXTRA_ASPECT_RATIO_X, 1f),
            intent.getFloatExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 1f),
            intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)
        )
        findViewById<Button>(R.id.torvenor_crop_done).setOnClickListener {
            // createTempFile picks a fresh name, so a new crop never overwrites an earlier one.
            val file = File.createTempFile("CROP_", ".jpg", cacheDir)
            FileOutputStream(file).use { cropView.croppedImage.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            setResult(Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file)))
            finish()
        }
    }

    companion object {
        private const val QUALITY = 90
    }
}
