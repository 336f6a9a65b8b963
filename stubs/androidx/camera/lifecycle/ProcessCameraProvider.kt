// Stand-in for CameraX's ProcessCameraProvider (CameraX is not served). A device is not rebuilt:
// this one camera takes what the host, standing in for the lens, hands in: deliverFrame passes a
// frame to the analysis use cases bound to a started lifecycle and to the bound video captures,
// and stillPhoto is what ImageCapture.takePicture saves.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.VideoCapture
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class ProcessCameraProvider private constructor() {
    private val bound = LinkedHashSet<UseCase>()

    /** The photo (JPEG bytes) the camera takes next. */
    @Volatile
    var stillPhoto: ByteArray? = null

    /**
     * cameraSelector is ignored in this stub, so every use case lands on this one camera; CameraX
     * picks the camera the selector names and throws IllegalArgumentException when none matches.
     */
    fun bindToLifecycle(owner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?) {
        for (useCase in useCases.filterNotNull()) {
            useCase.camera = this
            useCase.owner = owner
            bound.add(useCase)
        }
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                unbind(*bound.filter { it.owner === owner }.toTypedArray())
            }
        })
    }

    fun unbind(vararg useCases: UseCase?) {
        for (useCase in useCases.filterNotNull()) {
            useCase.camera = null
            useCase.owner = null
            bound.remove(useCase)
        }
    }

    /** The lens sees a frame: each video capture records it, each analysis bound to a started lifecycle gets it. */
    fun deliverFrame(image: ImageProxy) {
        bound.filterIsInstance<VideoCapture>().forEach { it.record(image) }
        val analyses = bound.filterIsInstance<ImageAnalysis>()
            .filter { it.owner!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        if (analyses.isEmpty()) image.close()
        analyses.forEach { it.analyze(image) }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}
