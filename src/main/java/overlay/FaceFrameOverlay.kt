/*
 * A view laid over the camera preview that dims everything outside a centred frame and outlines
 * the frame. The frame's square bounds are recomputed when the size changes or redraw is called,
 * and each result goes to the listener as a fresh copy. onDraw then cuts the frame out of a
 * full-view rectangle with the even-odd rule.
 */
package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Dims the preview outside a frame the user puts the face or document in: a circle of [radius]
 * in the middle, or the square around it when [drawRectangle] is set, outlined in [frameColor].
 * It reports the frame's bounds whenever they change, and a tap on it asks for manual capture.
 */
class FaceFrameOverlay(context: Context, private val listener: Listener) : View(context) {
    /**
     * Half the frame's side in pixels; read only when the shape is recomputed, so set it and then
     * call redraw.
     */
    var radius = 0
    var maskColor = 0
    var drawRectangle = false
    /**
     * Unlike the other settings, a new colour repaints at once, since it leaves the frame's bounds
     * alone.
     */
    var frameColor = 0
        set(value) {
            field = value
            invalidate()
        }
    private val shape = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    interface Listener {
        fun onManualCaptureRequested()
        fun onShapeBoundsChanged(rect: RectF)
    }

    init {
        // A tap anywhere on the overlay, not only inside the frame, asks for capture.
        setOnClickListener { listener.onManualCaptureRequested() }
    }

    /** Takes up new settings: measures the frame again and draws it. */
    fun redraw() {
        updateShape()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShape()
    }

    private fun updateShape() {
        // Before layout the size is 0 and nothing is reported; onSizeChanged runs this again once
        // there is a size.
        if (width == 0 || height == 0) return
        // A 1080×1920 view with radius 400 gives the square from 140,560 to 940,1360.
        shape.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        // A copy, so the listener may keep it while shape is reused.
        listener.onShapeBoundsChanged(RectF(shape))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = Path()
        if (drawRectangle) frame.addRect(shape, Path.Direction.CW) else frame.addOval(shape, Path.Direction.CW)
        val mask = Path().apply {
            // Even-odd leaves unfilled the area covered by both the full rectangle and the frame,
            // which makes the hole.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addPath(frame)
        }
        paint.style = Paint.Style.FILL
        paint.color = maskColor
        canvas.drawPath(mask, paint)
        paint.style = Paint.Style.STROKE
        // The 6-pixel stroke is centred on the frame's edge, so half of it lies over the hole.
        paint.strokeWidth = 6f
        paint.color = frameColor
        canvas.drawPath(frame, paint)
    }
}
