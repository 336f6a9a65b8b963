// Stand-in for CameraX's ImageAnalysis use case (CameraX is not served): hands each frame the
// camera delivers to the analyzer, on the analyzer's executor.
package androidx.camera.core

import android.util.Size
import java.util.concurrent.Executor

class ImageAnalysis private constructor(val targetResolution: Size?) : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    internal fun analyze(image: ImageProxy) {
        val analyzer = analyzer ?: return image.close()
        // Every frame is queued here; CameraX's default keep-only-latest strategy drops frames
        // while the analyzer holds one.
        executor!!.execute { analyzer.analyze(image) }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var targetResolution: Size? = null

        fun setTargetResolution(resolution: Size) = apply { targetResolution = resolution }
        fun build() = ImageAnalysis(targetResolution)
    }
}
