// Stand-in for CameraX's Preview use case (CameraX is not served): the stand-in camera draws no
// picture, so the surface provider is only kept.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    /** What shows the preview's frames (a PreviewView). */
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}
