// Stand-in for CameraX's ImageInfo (CameraX is not served): a frame's metadata.
package androidx.camera.core

interface ImageInfo {
    val rotationDegrees: Int
}
