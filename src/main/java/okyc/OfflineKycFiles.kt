/*
 * Creates a uniquely named XML file in the cache's okyc folder and fills it from a stream.
 */
package okyc

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * Files for the downloaded offline eKYC data. They stay in the cache's "okyc" folder, apart from
 * the "torvenor" folder that TorvenorActivity deletes on finishing, so the host can still read them.
 */
object OfflineKycFiles {

    fun createFile(context: Context?): File {
        // A null context throws IllegalArgumentException here, before any folder or file is
        // touched.
        val folder = File(requireNotNull(context).cacheDir, "okyc")
        folder.mkdirs()
        // createTempFile adds a random part between prefix and suffix and only returns a file that
        // did not exist, so downloads never overwrite one another.
        return File.createTempFile("offline_ekyc_", ".xml", folder)
    }

    fun copy(input: InputStream, file: File) {
        // use closes the file's stream even on failure; the input stream is left open for the
        // caller.
        file.outputStream().use { input.copyTo(it) }
    }
}
