package tech.ixrador.leafscope

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure maths behind the drag→turntable experience. No SceneView, no Android.
 * The turntable is a 24-FRAME loop, one frame per step.
 */
object TurntableMath {
    const val FRAME_COUNT = 24
    const val DEFAULT_INDEX = 0
    const val SIDE_INDEX = 3
    const val BLEND_FRAMES = 3f

    /** Wrap [index] onto [0, frameCount). */
    fun wrap(index: Int): Int = ((index % FRAME_COUNT) + FRAME_COUNT) % FRAME_COUNT

    /**
     * Map a drag to a loop frame. [startIndex] is the frame when the drag
     * began; [dxPx] is the finger's horizontal travel; [pxPerFrame] is how many
     * screen pixels one frame-step costs. Leftward drag advances the loop.
     */
    fun frameForDrag(startIndex: Int, dxPx: Float, pxPerFrame: Float): Int {
        // A zero or negative step size would divide by zero or reverse the drag, so the start
        // frame is kept.
        if (pxPerFrame <= 0f) return wrap(startIndex)
        // Leftward drag is negative dx: start 5, dx -130, 40 px per frame gives 3.25, which rounds
        // to 3, so frame 8.
        return wrap(startIndex + (-dxPx / pxPerFrame).roundToInt())
    }

    /** Shortest signed step [from] → [to] on the loop, in [-12, 12]. */
    fun shortestDelta(from: Int, to: Int): Int {
        val fw = wrap(from)
        val tw = wrap(to)
        var d = tw - fw
        // For example 22 → 1 gives -21, folded to 3; exactly ±12 stays unchanged.
        if (d > FRAME_COUNT / 2) d -= FRAME_COUNT
        if (d < -FRAME_COUNT / 2) d += FRAME_COUNT
        return d
    }

    /**
     * 0..1 "charge proximity": how near the turntable sits to frame 0 of the
     * loop. 1 at frame 0, 0 beyond [BLEND_FRAMES] away, smooth S-ease between.
     */
    fun chargeProximity(displayIndex: Float): Float {
        val period = FRAME_COUNT.toFloat()
        val m = ((displayIndex % period) + period) % period
        // Distance to frame 0 either way round: 23.0 and 1.0 both give 1; d = 1.5 gives t = 0.5,
        // and smoothstep keeps 0.5.
        val d = min(m, period - m)
        val t = (1f - d / BLEND_FRAMES).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t) // smoothstep
    }

    /** Component-wise interpolation of two framings; [t] 0 = full, 1 = charge. */
    internal fun lerpWindow(full: HeroFraming.Window, charge: HeroFraming.Window, t: Float): HeroFraming.Window {
        if (t <= 0f) return full
        if (t >= 1f) return charge
        return HeroFraming.Window(
            left = full.left + (charge.left - full.left) * t,
            top = full.top + (charge.top - full.top) * t,
            width = full.width + (charge.width - full.width) * t,
            height = full.height + (charge.height - full.height) * t,
        )
    }
}
