// Stand-in for CameraX's UseCase (CameraX is not served): what a use case is bound to.
package androidx.camera.core

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner

abstract class UseCase {
    /** The camera and the lifecycle this use case is bound to, or null while unbound. */
    internal var camera: ProcessCameraProvider? = null
    internal var owner: LifecycleOwner? = null
}
