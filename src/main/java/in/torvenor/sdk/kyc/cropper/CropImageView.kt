/*
 * A view holding one bitmap and a crop window. onDraw fits the whole bitmap in the view, centred,
 * and draws in image pixels; onTouchEvent maps touches back the same way, so cropRect does not
 * depend on the view's size. setImageBitmap must come first: before it nothing is drawn and
 * touches are refused.
 */
package `in`.torvenor.sdk.kyc.cropper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Shows an image with a crop window over it. Dragging inside the window moves it; dragging a
 * corner resizes it, keeping the aspect ratio when that is fixed.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    enum class Guidelines { OFF, ON_TOUCH, ON }

    var guidelines = Guidelines.ON_TOUCH
    private var bitmap: Bitmap? = null
    private var aspectRatio = 1f
    private var fixAspectRatio = false

    /** The crop window, in the image's pixels. */
    val cropRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var touching = false
    /**
     * 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right; -1 means the touch began away
     * from every corner, so the drag moves the window.
     */
    private var dragCorner = -1
    private var lastX = 0f
    private var lastY = 0f

    fun setImageBitmap(bitmap: Bitmap, aspectRatioX: Float, aspectRatioY: Float, fixAspectRatio: Boolean) {
        this.bitmap = bitmap
        aspectRatio = aspectRatioX / aspectRatioY
        this.fixAspectRatio = fixAspectRatio
        // The largest window of the aspect ratio, in the middle of the image.
        val w = minOf(bitmap.width.toFloat(), bitmap.height * aspectRatio)
        // For a 1000 by 800 image at ratio 1: w = min(1000, 800) = 800 and h = 800, giving the
        // window (100, 0, 900, 800).
        val h = w / aspectRatio
        cropRect.set((bitmap.width - w) / 2, (bitmap.height - h) / 2, (bitmap.width + w) / 2, (bitmap.height + h) / 2)
        invalidate()
    }

    /**
     * Edges are truncated to whole pixels, and the at-least-1 sizes keep createBitmap from
     * rejecting zero. Reading this before setImageBitmap throws.
     */
    val croppedImage: Bitmap
        get() = Bitmap.createBitmap(
            bitmap!!, cropRect.left.toInt(), cropRect.top.toInt(),
            cropRect.width().toInt().coerceAtLeast(1), cropRect.height().toInt().coerceAtLeast(1)
        )

    /**
     * Fits the whole bitmap: a 1000 by 800 bitmap in a 500 by 500 view gives min(0.5, 0.625) =
     * 0.5.
     */
    private val scale get() = bitmap?.let { minOf(width.toFloat() / it.width, height.toFloat() / it.height) } ?: 1f
    /**
     * Centring: in that example the bitmap shows at 500 by 400, so offsetX is 0 and offsetY is
     * (500 - 400) / 2 = 50.
     */
    private val offsetX get() = (width - (bitmap?.width ?: 0) * scale) / 2
    private val offsetY get() = (height - (bitmap?.height ?: 0) * scale) / 2

    override fun onDraw(canvas: Canvas) {
        val bitmap = bitmap ?: return
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3 / scale
        paint.color = Color.WHITE
        canvas.drawRect(cropRect, paint)
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (i in 1..2) {
                val x = cropRect.left + cropRect.width() * i / 3
                val y = cropRect.top + cropRect.height() * i / 3
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, paint)
                canvas.drawLine(cropRect.left, y, cropRect.right, y, paint)
            }
        }
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bitmap = bitmap ?: return false
        // The inverse of onDraw's translate and scale: in that example a touch at (250, 250) is
        // image point (500, 400).
        val x = (event.x - offsetX) / scale
        val y = (event.y - offsetY) / scale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                // 24 dp converted to image pixels, so the grab area feels the same at any zoom.
                val reach = CORNER_REACH * resources.displayMetrics.density / scale
                val corners = listOf(cropRect.left to cropRect.top, cropRect.right to cropRect.top,
                    cropRect.left to cropRect.bottom, cropRect.right to cropRect.bottom)
                dragCorner = corners.indexOfFirst { (cx, cy) -> Math.abs(x - cx) < reach && Math.abs(y - cy) < reach }
            }
            MotionEvent.ACTION_MOVE -> if (dragCorner >= 0) resize(x, y, bitmap) else move(x - lastX, y - lastY, bitmap)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touching = false
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }

    private fun move(dx: Float, dy: Float, bitmap: Bitmap) {
        // Clamps the shift so the window stays inside the image: with left at 100, a dx of -150
        // becomes -100.
        val moveX = dx.coerceIn(-cropRect.left, bitmap.width - cropRect.right)
        val moveY = dy.coerceIn(-cropRect.top, bitmap.height - cropRect.bottom)
        cropRect.offset(moveX, moveY)
    }

    /** Moves the dragged corner to (x, y); the opposite corner stays. */
    private fun resize(x: Float, y: Float, bitmap: Bitmap) {
        // Even corners are on the left, so their anchor is the right edge; corners 0 and 1 are on
        // top, so they are anchored at the bottom.
        val anchorX = if (dragCorner % 2 == 0) cropRect.right else cropRect.left
        val anchorY = if (dragCorner < 2) cropRect.bottom else cropRect.top
        val min = MIN_SIZE / scale
        var w = Math.abs(x.coerceIn(0f, bitmap.width.toFloat()) - anchorX).coerceAtLeast(min)
        var h = Math.abs(y.coerceIn(0f, bitmap.height.toFloat()) - anchorY).coerceAtLeast(min)
        if (fixAspectRatio) {
            val roomX = if (dragCorner % 2 == 0) anchorX else bitmap.width - anchorX
            val roomY = if (dragCorner < 2) anchorY else bitmap.height - anchorY
            // With a locked ratio the larger side wins, capped by the room to the image edges.
            // Example: ratio 1, anchor (100, 100) in a 1000 by 800 image, dragged to (700, 500).
            // That gives w 600 and h 400, max 600, and room 900 and 700, so the result is a 600
            // square.
            w = minOf(maxOf(w, h * aspectRatio), roomX, roomY * aspectRatio)
            h = w / aspectRatio
        }
        val left = if (dragCorner % 2 == 0) anchorX - w else anchorX
        val top = if (dragCorner < 2) anchorY - h else anchorY
        cropRect.set(left, top, left + w, top + h)
    }

    companion object {
        private const val CORNER_REACH = 24
        private const val MIN_SIZE = 48
    }
}
