package tech.ixrador.leafscope

import kotlin.math.cos
import kotlin.math.sin

/**
 * Render-side math for wheel rotation.
 */
object WheelSpin {

    /** Wheel radius in manifest metres. */
    const val WHEEL_RADIUS_M = 0.332

    /** Sign of wheel omega vs forward speed. */
    const val SPIN_SIGN = -1.0

    val CORNERS = listOf("FL", "FR", "RL", "RR")
    val PARTS = listOf("tire", "rim", "accent", "chrome_metal", "trim_dark")

    /**
     * Four corners times five parts gives 20 names, such as "wheel_FL__tire".
     */
    fun nodeNames(): List<String> =
        CORNERS.flatMap { corner -> PARTS.map { part -> "wheel_${corner}__$part" } }

    /**
     * Wheel centre in manifest metres for [corner]; Y is the wheel radius.
     */
    fun centerFor(corner: String): FloatArray = when (corner) {
        "FL" -> floatArrayOf(-0.76f, WHEEL_RADIUS_M.toFloat(), -1.2705f)
        "FR" -> floatArrayOf(0.76f, WHEEL_RADIUS_M.toFloat(), -1.2705f)
        "RL" -> floatArrayOf(-0.76f, WHEEL_RADIUS_M.toFloat(), 1.4295f)
        else -> floatArrayOf(0.76f, WHEEL_RADIUS_M.toFloat(), 1.4295f)
    }

    /**
     * "wheel_RR__rim" gives "RR"; a name without "__" yields the whole remainder.
     */
    fun cornerOf(nodeName: String): String =
        nodeName.removePrefix("wheel_").substringBefore("__")

    /**
     * SPIN_SIGN is not applied here; 10 m/s gives about 30.1 rad/s.
     */
    fun omegaRadPerSec(speedMps: Double): Double = speedMps / WHEEL_RADIUS_M

    fun composeSpin(
        base: FloatArray,
        cx: Float,
        cy: Float,
        cz: Float,
        angleRad: Float,
    ): FloatArray {
        // Rx(angle), column-major.
        val c = cos(angleRad)
        val s = sin(angleRad)
        // The last column translates by (cx, cy, cz), so base is applied first, then rotated about
        // X through the origin and moved to the centre.
        val rx = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, c,  s,  0f,
            0f, -s, c,  0f,
            cx, cy, cz, 1f,
        )
        // out = rx * base (column-major 4x4 multiply).
        val out = FloatArray(16)
        for (col in 0 until 4) {
            for (row in 0 until 4) {
                var sum = 0f
                for (k in 0 until 4) {
                    sum += rx[k * 4 + row] * base[col * 4 + k]
                }
                out[col * 4 + row] = sum
            }
        }
        return out
    }
}
