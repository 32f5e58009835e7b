package tech.ixrador.leafscope

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The spinning-car hero: a draggable "turntable" that scrubs the frame sequence, snaps home
 * (~350 ms ease-out), an optional inertial glide after a fast flick, route transitions,
 * a charging framing blend with a gentle charging-port pulse, and driving road-lines.
 */
class TurntableHeroView(context: Context) : View(context) {

    /** Decodes frame [index] off the main thread; the result is LRU-cached. */
    var frameLoader: ((Int) -> Bitmap?)? = null

    /** Placeholder drawn until a decoded frame is available. */
    var fallbackBitmap: Bitmap? = null
        set(v) {
            field = v; invalidate()
        }

    /** When true the frame is letterboxed inside the view instead of cropped to cover it. */
    var fitInside = false

    /** Whether a per-frame turntable sequence is available. */
    var framesAvailable = false

    // ── animation / interaction state ─────────────────────────────────────────
    private var displayIndex = 0f   // continuous spin position, in float turntable steps
    private var hasDrawn = false    // before the first draw, charge changes skip the blend ramp
    private var chargeAnim = 0f     // 0→1 blend of the charging framing and pulse
    private var animator: ValueAnimator? = null          // the single one-at-a-time display glide
    private var chargeAnimator: ValueAnimator? = null    // charging overlay blend ramp
    private var dragging = false
    private var holdAtTarget = false          // held at a route-transition target; charging won't return home
    private var dragStartX = 0f
    private var dragStartIndex = 0
    private var lastMoveX = 0f
    private var lastMoveT = 0L
    private var velocityPxPerMs = 0f          // smoothed horizontal velocity while dragging

    /** Fires on touch while the route transition is in flight (consume/skip it). */
    var onTransitionTouch: (() -> Unit)? = null

    // ── frame cache ───────────────────────────────────────────────────────────
    private val cache = object : LinkedHashMap<Int, Bitmap>(16, 0.75f, true) {
        // Access order (the third constructor argument is true) makes every read in frame()
        // refresh an entry, so this drops the least recently used bitmap once more than CACHE_SIZE
        // frames are held.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>) =
            size > CACHE_SIZE
    }
    private val pending = HashSet<Int>()
    private val decodeExecutor = Executors.newSingleThreadExecutor() // serial = bounded memory

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val roadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 90, 104, 120); style = Paint.Style.FILL
    }

    /** Charging: slow gentle pulse on the fuel-flap while the plug is in. Only acts on the
     *  default hero pose. */
    var charging = false
        set(v) {
            // Setting the same value again would restart the blend ramp, so it returns early.
            if (field == v) return
            field = v
            // Plugging in returns to the home pose unless a drag or a held transition owns it;
            // the charging framing and pulse then blend in or out.
            if (v && !dragging && !holdAtTarget) returnHome()
            // Before the first frame there is nothing to animate from, so the blend jumps straight
            // to its end value.
            if (!hasDrawn) {
                chargeAnim = if (v) 1f else 0f
            } else {
                animateChargeBlend(if (v) 1f else 0f)
            }
            invalidate()
        }

    /** Driving: road lines scroll along the bottom ground level while in motion. */
    var driving = false
        set(v) {
            if (field == v) return
            field = v
            invalidate()
        }

    val currentIndex: Int get() = TurntableMath.wrap(displayIndex.roundToInt())

    /** Returns the frame for [index], or the nearest cached neighbour / [fallbackBitmap] while it decodes. */
    fun frame(index: Int): Bitmap? {
        val i = TurntableMath.wrap(index)
        synchronized(cache) { cache[i] }?.let { return it }
        requestDecode(i)
        // Draw something decent immediately: nearest already-cached neighbor, else fallback.
        for (d in 1..12) {
            synchronized(cache) { cache[TurntableMath.wrap(i - d)] }?.let { return it }
            synchronized(cache) { cache[TurntableMath.wrap(i + d)] }?.let { return it }
        }
        return fallbackBitmap
    }

    private fun requestDecode(index: Int) {
        val loader = frameLoader ?: return
        // Lock order is pending, then cache. The decode thread takes them one after the other,
        // never nested, so the two locks cannot deadlock.
        synchronized(pending) {
            if (pending.contains(index)) return
            if (synchronized(cache) { cache.containsKey(index) }) return
            pending.add(index)
        }
        decodeExecutor.execute {
            // A throwing loader counts as a miss: nothing is cached and the index leaves pending,
            // so a later frame() call queues it again.
            val bmp = try {
                loader(index)
            } catch (t: Throwable) {
                null
            }
            synchronized(pending) { pending.remove(index) }
            if (bmp != null) {
                synchronized(cache) { cache[index] = bmp }
                // The decode runs on the executor thread, so the redraw is posted back to the UI
                // thread.
                post { invalidate() }
            }
        }
    }

    /** Prefetches the neighbouring frames at rest. */
    private fun prefetchAround(index: Int) {
        for (d in intArrayOf(1, -1, 2, -2)) requestDecode(TurntableMath.wrap(index + d))
    }

    // ── display-index animation (the ONE builder every motion uses) ───────────
    private fun animateDisplayTo(targetSteps: Float, durationMs: Long, onEnd: (() -> Unit)? = null) {
        // Replaces any in-flight animation: do NOT fire its callback.
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        val from = displayIndex
        // With zero duration or no distance to cover, the position applies at once and onEnd runs
        // on the calling thread.
        if (durationMs <= 0L || from == targetSteps) {
            displayIndex = targetSteps
            invalidate()
            onEnd?.invoke()
            return
        }
        // Cancelling a running ValueAnimator reports onAnimationCancel and then onAnimationEnd, so
        // this flag keeps the prefetch and onEnd to a single run.
        var ended = false
        // One end funnel: BOTH onAnimationEnd and onAnimationCancel run the callback exactly once.
        val fireEnd = {
            if (!ended) {
                ended = true
                animator = null
                prefetchAround(currentIndex)
                onEnd?.invoke()
            }
        }
        animator = ValueAnimator.ofFloat(from, targetSteps).apply {
            duration = durationMs
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                displayIndex = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) = fireEnd()
                override fun onAnimationCancel(animation: android.animation.Animator) = fireEnd()
            })
            start()
        }
    }

    private fun animateChargeBlend(target: Float) {
        chargeAnimator?.removeAllListeners()
        chargeAnimator?.cancel()
        chargeAnimator = null
        val from = chargeAnim
        if (from == target) return
        chargeAnimator = ValueAnimator.ofFloat(from, target).apply {
            duration = CHARGE_BLEND_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                chargeAnim = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** Glide from the current position to the nearest authored frame 0. */
    fun returnHome() {
        holdAtTarget = false
        val cur = displayIndex
        // Algebraically target equals cur + delta, so any fractional part is kept. If
        // shortestDelta gives -2 for cur 2.3, the glide ends at 0.3, which still rounds to frame
        // 0.
        val delta = TurntableMath.shortestDelta(TurntableMath.wrap(cur.roundToInt()), 0)
        val base = cur - TurntableMath.wrap(cur.roundToInt())
        val target = TurntableMath.wrap(cur.roundToInt()) + base + delta
        animateDisplayTo(target, RETURN_MS)
    }

    /**
     * Route transition: keep rotating the shortest way to frame [target], then [onDone].
     * Holds the target pose until it is released (e.g. by [resetToDefault]).
     */
    fun animateToFrame(target: Int, durationMs: Long, onDone: () -> Unit) {
        // Set before the glide starts, so a charging change during the flight does not pull the
        // car home.
        holdAtTarget = true
        val cur = displayIndex
        val delta = TurntableMath.shortestDelta(TurntableMath.wrap(cur.roundToInt()), target)
        val base = cur - TurntableMath.wrap(cur.roundToInt())
        val dest = TurntableMath.wrap(cur.roundToInt()) + base + delta
        animateDisplayTo(dest, durationMs, onDone)
    }

    /** Reset to the authored default pose without firing the pending end callback. */
    fun resetToDefault() {
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        holdAtTarget = false
        displayIndex = 0f
        invalidate()
    }

    /** Cancel every scheduled animation without firing its end callback. */
    fun cancelAnimations() {
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        chargeAnimator?.removeAllListeners()
        chargeAnimator?.cancel()
        chargeAnimator = null
    }

    // ── interaction ───────────────────────────────────────────────────────────
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While a transition runs with a handler set, every touch is swallowed. The handler fires
        // only on ACTION_DOWN, so one press gives one call.
        if (onTransitionTouch != null && animator != null) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) onTransitionTouch?.invoke()
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A grabbed press stops the display glide without firing its end callback.
                animator?.removeAllListeners()
                animator?.cancel()
                animator = null
                dragging = true
                holdAtTarget = false
                dragStartX = event.x
                // The drag restarts from the rounded frame, and each move is measured against this
                // fixed start, not added to the last move.
                dragStartIndex = currentIndex
                displayIndex = dragStartIndex.toFloat()
                lastMoveX = event.x; lastMoveT = event.eventTime; velocityPxPerMs = 0f
                // Keeps a parent scroller from taking over the horizontal drag until the finger
                // lifts.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                val t = event.eventTime
                // Two events can share a timestamp; the 1 ms floor avoids dividing by zero.
                val dt = (t - lastMoveT).coerceAtLeast(1L)
                val v = (event.x - lastMoveX) / dt
                // Exponential smoothing: each move adds 30% of its instant velocity, so one
                // jittery event cannot fake a flick.
                velocityPxPerMs = velocityPxPerMs * 0.7f + v * 0.3f
                lastMoveX = event.x; lastMoveT = t
                displayIndex = TurntableMath.frameForDrag(dragStartIndex, event.x - dragStartX, pxPerFrame()).toFloat()
                invalidate()
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
                glideThenHome()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * With the 24 px floor a very narrow view still needs a real drag per frame. At 1080 px wide,
     * one frame is 108 px.
     */
    private fun pxPerFrame(): Float = max(24f, width / 10f)  // ~10 frames per screen width

    private fun glideThenHome() {
        // Inertial glide: a fast flick coasts extra frames for ~220 ms, then settles home.
        val glideFrames = (velocityPxPerMs * GLIDE_MS / pxPerFrame()).coerceIn(-6f, 6f)
        if (abs(glideFrames) < 0.5f) {
            returnHome()
            return
        }
        animateDisplayTo(displayIndex + glideFrames, GLIDE_MS) { returnHome() }
    }

    // ── drawing ───────────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        hasDrawn = true
        val idx = currentIndex
        val bmp = frame(idx)
        if (bmp == null) {
            canvas.drawColor(Color.rgb(22, 26, 31))
            return
        }
        val vw = width.toFloat()
        val vh = height.toFloat()
        // Before layout the view has zero size and the scale math would divide by zero.
        if (vw <= 0 || vh <= 0) return
        val bw = bmp.width.toFloat()
        val bh = bmp.height.toFloat()

        val atDefault = idx == 0
        // The charging blend is scaled by how close the spin position is to the charging pose.
        val proximity = TurntableMath.chargeProximity(displayIndex)
        val overlayStrength = chargeAnim * proximity

        // Source window: the full frame, blended toward the hero framing window by the overlay strength.
        val full = HeroFraming.Window(0f, 0f, bw, bh)
        val win =
            if (overlayStrength <= 0f) full
            else TurntableMath.lerpWindow(
                full,
                HeroFraming.window(bw, bh, true, fitInside),
                overlayStrength,
            )
        val src = RectF(win.left, win.top, win.right, win.bottom)

        if (fitInside) canvas.drawColor(Color.rgb(22, 26, 31))

        // Inside or cover scale, then a centred destination rect.
        val scale =
            if (fitInside) min(vw / src.width(), vh / src.height())
            else max(vw / src.width(), vh / src.height())
        val dw = src.width() * scale
        val dh = src.height() * scale
        val dst = RectF((vw - dw) / 2f, (vh - dh) / 2f, (vw + dw) / 2f, (vh + dh) / 2f)
        canvas.drawBitmap(
            bmp,
            Rect(src.left.toInt(), src.top.toInt(), src.right.toInt(), src.bottom.toInt()),
            dst,
            paint,
        )

        if (driving) {
            drawRoadScroll(canvas, dst)
            // This self-schedules about 20 redraws a second for as long as driving stays on and
            // the view is attached.
            if (isAttachedToWindow()) postInvalidateDelayed(50)
        }
        if (charging && atDefault) {
            // Fuel-flap location as a fraction of the frame size.
            val flapX = bw * HeroFraming.FLAP_FX
            val flapY = bh * HeroFraming.FLAP_FY
            drawPulse(
                canvas,
                dst.left + (flapX - src.left) * scale,
                dst.top + (flapY - src.top) * scale,
                dw,
                overlayStrength,
            )
            if (isAttachedToWindow()) postInvalidateDelayed(60)
        }
    }

    private fun drawRoadScroll(canvas: Canvas, dst: RectF) {
        // Cheap scrolling dashed lines near the ground strip + a fainter set just below.
        val groundY = dst.bottom - dst.height() * 0.055f
        val dashW = dst.width() * 0.055f
        val gap = dst.width() * 0.045f
        val period = dashW + gap
        // Dashes stream leftward at road speed.
        val speedPxPerMs = dst.width() * 0.00045f
        // Using the wall clock keeps the dash speed the same whatever the redraw rate. The modulo
        // keeps the first dash at most one period left of dst.left.
        val offset = ((System.currentTimeMillis() * speedPxPerMs.toDouble()) % period).toFloat()
        var x = dst.left - offset
        roadPaint.alpha = 110
        while (x < dst.right) {
            canvas.drawRoundRect(x, groundY, x + dashW, groundY + 3.5f, 1.8f, 1.8f, roadPaint)
            x += period
        }
        // a fainter, faster set just below the ground line
        roadPaint.alpha = 60
        var x2 = dst.left - (offset * 1.35f) % period
        val y2 = groundY + dst.height() * 0.045f
        while (x2 < dst.right) {
            canvas.drawRoundRect(x2, y2, x2 + dashW * 0.8f, y2 + 3f, 1.5f, 1.5f, roadPaint)
            x2 += period
        }
        // Restores the alpha the first dash set expects on the next draw.
        roadPaint.alpha = 110
    }

    /** Soft green radial pulse on a 1700 ms cycle, sized to the drawn width and faded by [blend]. */
    private fun drawPulse(canvas: Canvas, cx: Float, cy: Float, drawnW: Float, blend: Float = 1f) {
        val t = (System.currentTimeMillis() % HeroBitmapView.PULSE_PERIOD_MS) / HeroBitmapView.PULSE_PERIOD_MS.toFloat()
        val phase = sin(2f * t * PI.toFloat()) * 0.5f + 0.5f
        // The radius swings between 0.85 and 1.15 of 4.5% of the drawn width. Alpha runs from 70
        // to 180, scaled by blend.
        val radius = 0.045f * drawnW * (0.3f * phase + 0.85f)
        val alpha = ((70 + 110 * phase) * blend.coerceIn(0f, 1f)).toInt().coerceIn(0, 255)
        pulsePaint.shader = RadialGradient(
            cx, cy, radius,
            intArrayOf(Color.argb(alpha, 53, 208, 127), Color.argb(0, 53, 208, 127)),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, radius, pulsePaint)
        // The gradient is rebuilt on every draw, so the shader is cleared rather than left holding
        // the old one.
        pulsePaint.shader = null
    }

    companion object {
        private const val CACHE_SIZE = 7
        private const val CHARGE_BLEND_MS = 300L
        private const val GLIDE_MS = 220L
        private const val RETURN_MS = 350L
    }
}
