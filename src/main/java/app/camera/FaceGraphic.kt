/*
 * Draws one face's bounding box as a 4-pixel green outline. The Graphic base's translateRect first
 * maps the box into overlay coordinates.
 */
package app.camera

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import `in`.torvenor.sdk.kyc.mlkit.GraphicOverlay
import com.google.mlkit.vision.face.Face

/** Outlines a detected face on the overlay. */
class FaceGraphic(overlay: GraphicOverlay, private val face: Face) : GraphicOverlay.Graphic(overlay) {
    /**
     * Built once per graphic, so draw allocates nothing.
     */
    private val paint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(translateRect(face.boundingBox), paint)
    }
}
