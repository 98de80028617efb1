/*
 * The loading overlay's animation: three rounded blocks in the theme's gradient colours that drop
 * in turn and bounce, each with a soft shadow below. updateColors takes the three theme colour
 * strings (a bad one falls back to a shade of the one before it); startAnimation and
 * stopAnimation drive a repeating ValueAnimator, which also stops when the view is detached.
 */
package com.soltavio.wsl.sdk.core

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.soltavio.wsl.sdk.WSLChromeTheme
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

internal class LoadingDotsView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val blockSizePx = 12f * density
    private val gapPx = 8f * density
    private val blocks = listOf(
        BlockSpec(colorStart, 0f, 0f, 14f * density),
        BlockSpec(ColorUtils.darken(colorStart), 1f / 3f, 0f, 14f * density),
        BlockSpec(ColorUtils.darken(ColorUtils.darken(colorStart)), 2f / 3f, 0f, 14f * density),
    )
    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var progress = 0f
    private var animator: ValueAnimator? = null

    fun updateColors(start: String, mid: String, end: String) {
        val first = ColorUtils.parseColorOrNull(start) ?: colorStart
        val second = ColorUtils.parseColorOrNull(mid) ?: ColorUtils.darken(first)
        val third = ColorUtils.parseColorOrNull(end) ?: ColorUtils.darken(second)
        blocks[0].color = first
        blocks[1].color = second
        blocks[2].color = third
        invalidate()
    }

    fun startAnimation() {
        if (animator?.isStarted == true) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = CYCLE_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val lift = blocks.maxOf { it.bounceHeightPx }
        val w = (blockSizePx * blocks.size + gapPx * (blocks.size - 1)).toInt() + paddingLeft + paddingRight
        val h = (blockSizePx + lift + blockSizePx / 2f).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val lift = blocks.maxOf { it.bounceHeightPx }
        val floor = paddingTop + lift + blockSizePx
        blocks.forEachIndexed { index, block ->
            // Each block runs the same cycle shifted by its phase: it falls to the floor and
            // bounces back up to its bounce height.
            val phase = (progress + block.phaseOffset) % 1f
            val height = block.bounceHeightPx * abs(cos(phase * PI.toFloat()))
            val left = paddingLeft + index * (blockSizePx + gapPx)
            val top = floor - blockSizePx - height
            val shadowAlpha = (1f - height / block.bounceHeightPx.coerceAtLeast(1f)).coerceIn(0.2f, 1f)
            shadowPaint.color = ColorUtils.lighten(block.color)
            shadowPaint.alpha = (90 * shadowAlpha).toInt()
            rect.set(left, floor + blockSizePx / 8f, left + blockSizePx, floor + blockSizePx / 3f)
            canvas.drawOval(rect, shadowPaint)
            blockPaint.color = block.color
            rect.set(left, top, left + blockSizePx, top + blockSizePx)
            canvas.drawRoundRect(rect, blockSizePx / 4f, blockSizePx / 4f, blockPaint)
        }
    }

    companion object {
        /** Colour of the first block until the theme's colours arrive. */
        @JvmField
        val colorStart: Int = Color.parseColor(WSLChromeTheme.DEFAULT_GRADIENT_START)

        private const val CYCLE_MS = 1_200L
    }
}
