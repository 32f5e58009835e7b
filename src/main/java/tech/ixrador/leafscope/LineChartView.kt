package tech.ixrador.leafscope

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import java.util.Locale

/**
 * One (x, y) polyline scaled to the view's bounds. Every chart on the screens uses it: time-based
 * series pass epoch ms as x, per-pair series pass the pair index.
 */
class LineChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var points: List<Pair<Double, Double>> = emptyList()
        set(value) { field = value; invalidate() }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4DA3FF"); style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4DA3FF") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#9AA3AD"); textSize = 26f
    }
    private val axisPaint = Paint().apply { color = Color.parseColor("#262C34") }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#161A1F"))

        if (points.isEmpty()) {
            canvas.drawText("NO DATA YET", 16f, height / 2f, textPaint)
            return
        }
        val minX = points.minOf { it.first }
        val maxX = points.maxOf { it.first }
        val minY = points.minOf { it.second }
        val maxY = points.maxOf { it.second }
        // A flat series has no y span; one unit either side keeps the divisor non-zero and the
        // line mid-height.
        val flat = maxY - minY < 1e-9
        val lo = if (flat) minY - 1.0 else minY
        val hi = if (flat) maxY + 1.0 else maxY
        val padTop = 34f; val padBottom = 30f
        val chartH = height - padTop - padBottom
        // A single x (one point, or all at one time) sits at the left edge.
        val spanX = (maxX - minX).takeIf { it > 0.0 } ?: 1.0

        canvas.drawLine(0f, padTop + chartH, width.toFloat(), padTop + chartH, axisPaint)

        val path = Path()
        points.forEachIndexed { i, (x, y) ->
            val px = ((x - minX) / spanX * width).toFloat()
            val py = (padTop + chartH - (y - lo) / (hi - lo) * chartH).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        canvas.drawPath(path, linePaint)
        // A lone point draws no line, so it gets a dot instead.
        if (points.size == 1) {
            val py = padTop + chartH - ((points[0].second - lo) / (hi - lo) * chartH).toFloat()
            canvas.drawCircle(6f, py, 6f, dotPaint)
        }

        canvas.drawText("max ${fmt(maxY)}", 8f, 24f, textPaint)
        canvas.drawText("min ${fmt(minY)}", 8f, height - 8f, textPaint)
    }

    private fun fmt(v: Double) = String.format(Locale.US, "%.1f", v)
}
