package tech.ixrador.leafscope

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/**
 * Renders the hero bitmap through the window chosen by [HeroFraming], either
 * covering the view or fitted inside it. The flap point drives the charging
 * pulse.
 */
class HeroBitmapView(context: Context) : View(context) {

    var bitmap: Bitmap? = null
        set(v) { field = v; invalidate() }

    /** When true, draws the pulsing halo at the flap. */
    var charging: Boolean = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /** Fit-inside mode — draw the whole window inside the view (background
     *  colour around it) instead of the cover crop. */
    var fitInside: Boolean = false
        set(v) { field = v; invalidate() }

    /** Driving marker — the road surface picks up a scrolling dash strip. */
    var driving: Boolean = false
        set(v) { if (field != v) { field = v; invalidate() } }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val roadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 90, 104, 120) // faint tarmac dashes
        style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap
        if (bmp == null) {
            canvas.drawColor(Color.rgb(22, 26, 31))
            return
        }
        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f) return

        val imgW = bmp.width.toFloat()
        val imgH = bmp.height.toFloat()
        // Charging flap position as fractions of the image size.
        val flapX = HeroFraming.FLAP_FX * imgW
        val flapY = HeroFraming.FLAP_FY * imgH

        val win = HeroFraming.window(imgW, imgH, charging, fitInside)
        val src = RectF(win.left, win.top, win.right, win.bottom)

        // Fit-inside leaves bands around the window: clear the whole canvas first.
        if (fitInside) canvas.drawColor(Color.rgb(22, 26, 31))
        // Cover = scale so the window fills the frame; fit-inside = scale so
        // the whole window fits and centres.
        val scale = if (fitInside) minOf(vw / src.width(), vh / src.height())
                    else maxOf(vw / src.width(), vh / src.height())
        val dw = src.width() * scale
        val dh = src.height() * scale
        val dst = RectF((vw - dw) / 2f, (vh - dh) / 2f, (vw + dw) / 2f, (vh + dh) / 2f)

        canvas.drawBitmap(bmp, Rect(src.left.toInt(), src.top.toInt(), src.right.toInt(), src.bottom.toInt()), dst, paint)

        if (driving) {
            drawRoadScroll(canvas, dst)
            if (isAttachedToWindow()) postInvalidateDelayed(50L) // ~20 fps dash roll
        }
        if (charging) {
            // Map the image-space flap point through the same window/scale into screen space.
            val cx = dst.left + (flapX - src.left) * scale
            val cy = dst.top + (flapY - src.top) * scale
            drawPulse(canvas, cx, cy, dw)
            if (isAttachedToWindow()) postInvalidateDelayed(60L)
        }
    }

    /** Faint dashed lanes scrolling along the bottom of the drawn image.
     *  Time-based offset, in screen space. */
    private fun drawRoadScroll(canvas: Canvas, dst: RectF) {
        val groundY = dst.bottom - dst.height() * 0.055f // just above the lower edge
        val dashW = dst.width() * 0.055f
        val gap = dst.width() * 0.045f
        val period = dashW + gap
        val speedPxPerMs = dst.width() * 0.00045f
        val offset = ((System.currentTimeMillis() * speedPxPerMs.toDouble()) % period).toFloat()

        var x = dst.left - offset
        roadPaint.alpha = 110
        while (x < dst.right) {
            canvas.drawRoundRect(x, groundY, x + dashW, groundY + 3.5f, 1.8f, 1.8f, roadPaint)
            x += period
        }
        // Second, fainter and faster lane a little lower for depth.
        roadPaint.alpha = 60
        var x2 = dst.left - offset * 1.35f % period
        val y2 = groundY + dst.height() * 0.045f
        while (x2 < dst.right) {
            canvas.drawRoundRect(x2, y2, x2 + dashW * 0.8f, y2 + 3f, 1.5f, 1.5f, roadPaint)
            x2 += period
        }
        roadPaint.alpha = 110
    }

    /** Pulsing green radial halo at the charging flap. */
    private fun drawPulse(canvas: Canvas, cx: Float, cy: Float, drawnW: Float) {
        val t = ((System.currentTimeMillis() % PULSE_PERIOD_MS) / PULSE_PERIOD_MS.toFloat())
        val phase = 0.5f + 0.5f * kotlin.math.sin(2f * Math.PI.toFloat() * t)
        // Radius and opacity both grow with the phase.
        val coreR = drawnW * 0.045f
        val r = coreR * (0.85f + 0.3f * phase)
        val a = (70 + 110 * phase).toInt().coerceIn(0, 255)
        pulsePaint.shader = RadialGradient(cx, cy, r,
            intArrayOf(Color.argb(a, 53, 208, 127), Color.argb(0, 53, 208, 127)),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r, pulsePaint)
        pulsePaint.shader = null
    }

    companion object {
        const val PULSE_PERIOD_MS = 1700L
    }
}
