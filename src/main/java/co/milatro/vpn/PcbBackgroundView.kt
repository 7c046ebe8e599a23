/*
 * Draws a faint circuit-board pattern of line traces and junction dots, and pulses their
 * brightness while connected. Each size change makes generateTraces rebuild the trace and dot
 * lists from a fixed-seed generator, and onDraw strokes them. Setting isConnected starts or
 * cancels an endless three-second animator whose progress goes into pulseOffset and asks for a
 * redraw on every frame. The three Paint objects are shared by all traces, and onDraw sets their
 * alpha again on every pass.
 */
package co.milatro.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.sin
import kotlin.random.Random

class PcbBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * An ordered polyline; isBlue chooses bluePaint over greenPaint for every segment of the
     * trace.
     */
    private data class Trace(val points: List<Pair<Float, Float>>, val isBlue: Boolean)

    private val greenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00ff41"); style = Paint.Style.STROKE; strokeWidth = 1.5f; alpha = 40
    }
    private val bluePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00aaff"); style = Paint.Style.STROKE; strokeWidth = 1f; alpha = 25
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00ff41"); style = Paint.Style.FILL; alpha = 60
    }

    private var traces: List<Trace> = emptyList()
    private var dots: List<Pair<Float, Float>> = emptyList()
    private var pulseOffset = 0f
    var isConnected = false
        set(value) {
            field = value
            // Cancelling leaves pulseOffset where it stopped, and the explicit invalidate repaints
            // with the dim alphas; starting needs no invalidate because the update listener
            // redraws on each frame.
            if (value) pulseAnimator.start() else {
                pulseAnimator.cancel()
                invalidate()
            }
        }

    private val pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 3000; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { pulseOffset = it.animatedValue as Float; invalidate() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        generateTraces(w, h)
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite animator so it no longer calls invalidate once the view is off
        // screen.
        pulseAnimator.cancel()
        super.onDetachedFromWindow()
    }

    private fun generateTraces(w: Int, h: Int) {
        // Fixed seed: the same trace pattern is produced for a given size
        val rng = Random(42)
        val tList = mutableListOf<Trace>()
        val dList = mutableListOf<Pair<Float, Float>>()
        // Builds 18 traces, each with 2 to 4 segments, since the upper bound of nextInt is
        // exclusive; each segment moves along one axis only, by up to ±15% of that dimension, e.g.
        // ±150 px when w is 1000, so points can fall outside the view.
        for (i in 0 until 18) {
            var x = rng.nextFloat() * w
            var y = rng.nextFloat() * h
            val pts = mutableListOf(Pair(x, y))
            val segs = rng.nextInt(2, 5)
            for (s in 0 until segs) {
                if (rng.nextBoolean()) x += (rng.nextFloat() - 0.5f) * w * 0.3f
                else y += (rng.nextFloat() - 0.5f) * h * 0.3f
                pts.add(Pair(x, y))
                // A dot marks each bend and end point, but not the start point.
                dList.add(Pair(x, y))
            }
            tList.add(Trace(pts, rng.nextBoolean()))
        }
        traces = tList
        dots = dList
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (trace in traces) {
            val p = if (trace.isBlue) bluePaint else greenPaint
            if (isConnected) {
                // All traces pulse together: at offset 0.25 the alpha is 30+25 = 55, and at 0.75
                // it is 30−25 = 5, so the value stays within 5..55.
                val alpha = (30f + 25f * sin(pulseOffset * 2 * Math.PI).toFloat()).toInt().coerceIn(5, 80)
                p.alpha = alpha
            } else p.alpha = 20
            // A trace of n points draws n−1 connected segments.
            for (i in 0 until trace.points.size - 1)
                canvas.drawLine(trace.points[i].first, trace.points[i].second,
                    trace.points[i + 1].first, trace.points[i + 1].second, p)
        }
        dotPaint.alpha = if (isConnected) 70 else 30
        for (dot in dots) canvas.drawCircle(dot.first, dot.second, 2.5f, dotPaint)
    }
}
