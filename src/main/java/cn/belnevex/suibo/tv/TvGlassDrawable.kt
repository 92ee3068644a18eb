/*
 * Draws a rounded, translucent glass tile in two passes: a diagonal fill gradient, then a vertical
 * rim stroke. Both shaders are rebuilt from the bounds whenever they change and reused on every
 * draw. The panel flag chooses the most opaque fill palette and larger corners, and it overrides
 * focused for the fill. Focused still sets the gold-topped rim and the thicker stroke.
 */
package cn.belnevex.suibo.tv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class TvGlassDrawable(private val density: Float, private val focused: Boolean = false, private val panel: Boolean = false) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var fill: Shader? = null
    private var rim: Shader? = null
    override fun onBoundsChange(bounds: Rect) {
        // Height is floored at 1 so the vertical rim gradient never gets identical start and end
        // points on an empty rect.
        val h = bounds.height().toFloat().coerceAtLeast(1f); val w = bounds.width().toFloat()
        val base = if (panel) intArrayOf(Color.argb(235, 54, 49, 40), Color.argb(222, 33, 31, 27), Color.argb(232, 28, 27, 24))
            else if (focused) intArrayOf(Color.argb(225, 87, 72, 42), Color.argb(200, 58, 51, 36), Color.argb(210, 48, 43, 33))
            else intArrayOf(Color.argb(165, 63, 59, 51), Color.argb(130, 45, 42, 36), Color.argb(150, 41, 39, 34))
        fill = LinearGradient(0f, 0f, w, h, base, null, Shader.TileMode.CLAMP)
        rim = LinearGradient(0f, 0f, 0f, h, intArrayOf(if (focused) TvStyle.gold else Color.argb(85, 244, 239, 229), Color.argb(22, 244, 239, 229), if (focused) Color.argb(125, 225, 179, 84) else Color.argb(38, 244, 239, 229)), floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP)
    }
    override fun draw(canvas: Canvas) {
        // The stroke is centred on the path, so insetting by one density unit keeps even the
        // 2-unit focused rim inside the bounds.
        rect.set(bounds); rect.inset(density, density)
        // For example, density 2 gives a 40px corner radius for panels and 32px otherwise.
        val r = (if (panel) 20f else 16f) * density
        paint.style = Paint.Style.FILL; paint.shader = fill; canvas.drawRoundRect(rect, r, r, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = density * if (focused) 2f else 0.8f; paint.shader = rim; canvas.drawRoundRect(rect, r, r, paint); paint.shader = null
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Drawable opacity") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
