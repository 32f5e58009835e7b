/*
 * Draws one bar per cell voltage on a dark background, scaled to a y range derived from the
 * non-null values. The lowest cell is red and cells within 15 mV of it are amber. Setting cellsMv
 * redraws; null cells are skipped but keep their slot.
 */
package tech.ixrador.leafscope

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/** 96 cell bars (min-highlighted) drawn on a Canvas. */
class CellChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var cellsMv: List<Int?> = emptyList()
        set(value) { field = value; invalidate() }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#9AA3AD"); textSize = 26f
    }
    private val axisPaint = Paint().apply { color = Color.parseColor("#262C34") }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#161A1F"))

        val valid = cellsMv.filterNotNull()
        if (valid.isEmpty()) {
            canvas.drawText("NO CELL DATA — read the battery first", 16f, height / 2f, textPaint)
            return
        }
        val minMv = valid.minOrNull()!!
        val maxMv = valid.maxOrNull()!!
        // y-axis range: 40 mV margin around the data, at least 150 mV wide (centered)
        var lo = minMv - 40
        var hi = maxMv + 40
        // For example, cells of 3700–3720 mV give 3660–3760, only 100 wide, so the range widens to
        // 3635–3785 around the midpoint 3710.
        if (hi - lo < 150) {
            val mid = (hi + lo) / 2
            lo = mid - 75
            hi = mid + 75
        }
        val padTop = 34f; val padBottom = 30f
        val chartH = height - padTop - padBottom
        // The width is split into exactly 96 slots whatever the list length; entries past index 95
        // are not drawn, and missing ones leave a gap.
        val barW = width / 96f

        // axis line
        canvas.drawLine(0f, padTop + chartH, width.toFloat(), padTop + chartH, axisPaint)

        for (i in 0 until 96) {
            val mv = cellsMv.getOrNull(i)
            if (mv == null) continue
            val frac = (mv - lo).toFloat() / (hi - lo)  // normalized: top = hi
            // Height floors at 2 px; frac stays within 0..1 because lo and hi always enclose every
            // value.
            val h = max(2f, frac * chartH)
            barPaint.color = when {
                mv == minMv -> Color.parseColor("#FF5C5C")          // weakest cell
                mv <= minMv + 15 -> Color.parseColor("#FFB84D")
                else -> Color.parseColor("#4DA3FF")
            }
            val left = i * barW + 0.5f
            canvas.drawRect(left, padTop + chartH - h, left + barW - 1f, padTop + chartH, barPaint)
        }

        canvas.drawText("max ${maxMv} mV", 8f, 24f, textPaint)
        canvas.drawText("min ${minMv} mV  spread ${maxMv - minMv} mV", 8f, height - 8f, textPaint)
        // Reports the first cell holding the minimum, as a 1-based number.
        val minIdx = cellsMv.indexOfFirst { it == minMv } + 1
        val idxLabel = "weakest: cell #$minIdx"
        val w = textPaint.measureText(idxLabel)
        // Right-aligned, but clamped to 8 px from the left edge when the label is wider than the
        // view.
        canvas.drawText(idxLabel, (width - w - 8f).coerceAtLeast(8f), height - 8f, textPaint)
    }
}
