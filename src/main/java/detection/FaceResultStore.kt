/*
 * Single process-wide store for the faces of the latest frame. setFaces replaces the list and
 * tells every registered listener; clear empties it and sends onDetectionReset instead. Listeners
 * are held in a weak set, so a listener with no other references drops out without unregister.
 */
package detection

import com.google.mlkit.vision.face.Face
import java.util.Collections
import java.util.WeakHashMap

/**
 * Holds the faces of the latest analysed frame and hands them to the registered screens. A
 * screen is held weakly, so one that is gone drops out.
 */
class FaceResultStore private constructor() {
    /**
     * A set, so registering the same listener twice leaves one entry.
     */
    private val listeners = Collections.newSetFromMap(WeakHashMap<Listener, Boolean>())

    var faces: List<Face> = emptyList()
        private set

    fun register(listener: Listener) {
        listeners.add(listener)
    }

    fun unregister(listener: Listener) {
        listeners.remove(listener)
    }

    fun setFaces(faces: List<Face>) {
        this.faces = faces
        // Iterates over a copy, so a listener can register or unregister during its callback
        // without breaking the loop.
        listeners.toList().forEach { it.onFacesDetected(faces) }
    }

    fun clear() {
        faces = emptyList()
        listeners.toList().forEach { it.onDetectionReset() }
    }

    interface Listener {
        fun onFacesDetected(faces: List<Face>)

        /** The faces stored before are dropped, as detection failed. */
        fun onDetectionReset() {}
    }

    companion object {
        private val instance = FaceResultStore()

        @JvmStatic
        fun getInstance() = instance
    }
}
