/*
 * Keeps the graphics for the current camera frame and draws them over the preview. Callers set the
 * frame size, then clear and add graphics; onDraw works out the scale and offsets that each
 * Graphic's translateRect then uses. The graphics list doubles as the lock for this state, and the
 * setters redraw with postInvalidate, so they can be called off the main thread.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Draws graphics over the camera preview. Graphics give their shapes in the frame's coordinates;
 * the overlay scales them to fill the view, as the preview does, and mirrors them for the front
 * lens.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = ArrayList<Graphic>()
    private var imageWidth = 0
    private var imageHeight = 0
    private var isImageFlipped = false
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    abstract class Graphic(private val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)

        /** The rect in the view's coordinates. */
        fun translateRect(rect: Rect): RectF = with(overlay) {
            val left = rect.left * scale - offsetX
            val right = rect.right * scale - offsetX
            // Mirroring reflects across the view's width: x 10 to 50 at scale 2 and offset 0, in a
            // 400 wide view, becomes 300 to 380.
            if (isImageFlipped) RectF(width - right, rect.top * scale - offsetY, width - left, rect.bottom * scale - offsetY)
            else RectF(left, rect.top * scale - offsetY, right, rect.bottom * scale - offsetY)
        }
    }

    /** The size of the upright frame, and whether it is mirrored. */
    fun setImageSourceInfo(imageWidth: Int, imageHeight: Int, isFlipped: Boolean) {
        synchronized(graphics) {
            this.imageWidth = imageWidth
            this.imageHeight = imageHeight
            isImageFlipped = isFlipped
        }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
    }

    fun clear() {
        synchronized(graphics) { graphics.clear() }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) {
            if (imageWidth > 0 && imageHeight > 0) {
                // maxOf fills the view and crops the overflow. A 480 by 640 frame in a 1080 by
                // 1920 view gives scale 3.0, so the frame is 1440 wide and offsetX is (1440 -
                // 1080) / 2 = 180.
                scale = maxOf(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
                offsetX = (imageWidth * scale - width) / 2
                offsetY = (imageHeight * scale - height) / 2
            }
            graphics.forEach { it.draw(canvas) }
        }
    }
}
