package tech.ixrador.leafscope

/**
 * Window math for the hero photo. Constants are fractions of image width or height, so results
 * scale with any image size.
 */
internal object HeroFraming {

    // Car cluster on the charging photo in normalized image coordinates.
    const val CAR_LEFT_FX = 0.21f
    const val CAR_RIGHT_FX = 0.89f
    const val CAR_TOP_FY = 0.25f
    const val CAR_BOTTOM_FY = 0.77f

    // Door midpoint on the charging photo, in normalized image coordinates.
    const val FLAP_FX = 0.816f
    const val FLAP_FY = 0.544f

    // Fraction of each image dimension kept by the charging crop when it
    // does not have to fit the car cluster.
    const val CHARGE_ZOOM = 0.84f

    data class Window(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
    ) {
        val right: Float get() = left + width
        val bottom: Float get() = top + height
    }

    // Returns the crop window in image-pixel coords.
    // Non-charging performs no crop. Charging centers on the door
    // midpoint. fitInside keeps the car cluster inside a window of at
    // least 0.68 of the image; otherwise the window is only clamped to
    // the image bounds.
    fun window(
        imgW: Float,
        imgH: Float,
        charging: Boolean,
        fitInside: Boolean,
    ): Window {
        if (!charging) return Window(0f, 0f, imgW, imgH)
        val flapX = FLAP_FX * imgW
        val flapY = FLAP_FY * imgH
        if (!fitInside) {
            // Fixed zoom centered on the door, clamped to the image.
            val w = CHARGE_ZOOM * imgW
            val h = CHARGE_ZOOM * imgH
            // imgW=1000: w=840, door centering gives 396, clamped to 160, so the right edge meets
            // the image edge.
            val left = (flapX - w / 2f).coerceIn(0f, imgW - w)
            val top = (flapY - h / 2f).coerceIn(0f, imgH - h)
            return Window(left, top, w, h)
        }
        // Evaluates to 0.68, the car cluster's width span (0.89 − 0.21), so the window is just
        // wide enough to hold the car horizontally.
        val f = maxOf(0.68f, 0.52f).coerceAtMost(1f)
        val w = imgW * f
        val h = imgH * f
        val carL = CAR_LEFT_FX * imgW
        val carR = CAR_RIGHT_FX * imgW
        val carT = CAR_TOP_FY * imgH
        val carB = CAR_BOTTOM_FY * imgH
        // Car clamp first, image clamp second, so the image bounds win. With w equal to the car
        // span the car range is one point: imgW=1000 gives w=680 and left=210.
        val left = (flapX - w / 2f).coerceIn(carR - w, carL).coerceIn(0f, imgW - w)
        // Car height span is 0.52, smaller than 0.68, so the door centering survives: imgH=1000
        // gives h=680 and top=544−340=204, inside [90, 250].
        val top = (flapY - h / 2f).coerceIn(carB - h, carT).coerceIn(0f, imgH - h)
        return Window(left, top, w, h)
    }
}
