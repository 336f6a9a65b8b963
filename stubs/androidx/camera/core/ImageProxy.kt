// Stand-in for CameraX's ImageProxy (CameraX is not served): a frame from the camera. The host,
// standing in for the lens, writes the frames it hands to ProcessCameraProvider.deliverFrame.
package androidx.camera.core

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    override fun close()
}
