/*
 * Decodes a photo file and writes it again as JPEG at quality 80. The new file is named
 * compressed_ plus the original name and sits in the original's folder, or in the cache folder if
 * there is no parent.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Re-encodes a captured photo as a smaller JPEG beside it. */
class ImageCompressor(private val context: Context) {

    fun compress(file: File?): File {
        // A null file and a file the decoder cannot read both end in IOException, so callers
        // handle a single error.
        val bitmap = file?.let { BitmapFactory.decodeFile(it.path) }
            ?: throw IOException("Cannot read the image $file")
        // For example, photo.jpg becomes compressed_photo.jpg beside it. An existing file of that
        // name is overwritten, as FileOutputStream truncates it.
        val compressed = File(file.parentFile ?: context.cacheDir, "compressed_" + file.name)
        FileOutputStream(compressed).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return compressed
    }

    companion object {
        private const val QUALITY = 80
    }
}
