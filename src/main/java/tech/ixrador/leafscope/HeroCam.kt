package tech.ixrador.leafscope

import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.tan

/** Hero camera presets: two fixed perspective postures and the maths for
 *  orbit clamping and distance fitting. Engine-free. */
object HeroCam {

    /** The two fixed perspective postures. */
    enum class Preset {
        /** Idle parked pose. */
        PARKED,

        /** Charging pose: a touch closer and lower, nose-biased. */
        CHARGING,
    }

    fun presetFor(charging: Boolean): Preset =
        if (charging) Preset.CHARGING else Preset.PARKED

    /** Clamp the user's orbit azimuth to ±[MAX_ORBIT_DEG]. */
    const val MAX_ORBIT_DEG = 55f
    fun clampOrbit(deg: Float): Float = deg.coerceIn(-MAX_ORBIT_DEG, MAX_ORBIT_DEG)

    /** Base azimuth and elevation per preset, in degrees. */
    fun baseAzimuthDeg(preset: Preset): Float =
        if (preset == Preset.CHARGING) 16f else 36f
    fun elevationDeg(preset: Preset): Float =
        if (preset == Preset.CHARGING) 9f else 13f

    /** Distance scale applied on top of the fitted distance; CHARGING pulls
     *  in ~6%, PARKED is unscaled. */
    fun distanceScale(preset: Preset): Float =
        if (preset == Preset.CHARGING) 0.94f else 1.0f

    /** Azimuth bias toward the front of the car per preset. */
    fun noseBias(preset: Preset): Float =
        if (preset == Preset.CHARGING) 0.45f else 0.1f

    /**
     * Solve the camera distance so both the body's width and height fit the
     * [FOV_DEG] vertical field of view (horizontal half-angle derived from
     * [aspect]), take the larger, and add 6% margin.
     */
    fun fitDistance(halfWidth: Float, halfHeight: Float, aspect: Float): Float {
        val vHalf = Math.toRadians(FOV_DEG / 2.0)
        val hHalf = atan2(tan(vHalf) * aspect.toDouble(), 1.0)
        val dH = halfHeight / tan(vHalf).toFloat()
        val dW = halfWidth / tan(hHalf).toFloat()
        return max(dH, dW) * 1.06f
    }

    /** Camera vertical FOV in degrees. */
    const val FOV_DEG = 32.0
}
