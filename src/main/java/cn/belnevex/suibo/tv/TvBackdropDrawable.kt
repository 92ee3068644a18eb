/*
 * Paints the whole bounds as one rectangle filled with a warm radial glow near the lower right
 * that fades into TvStyle.background. The gradient is rebuilt on each bounds change.
 */
package cn.belnevex.suibo.tv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class TvBackdropDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var light: Shader? = null
    /**
     * The centre sits at 85% of the width and 90% of the height, with a radius of 80% of the
     * width. For example, 1000x500 bounds give centre (850, 450) and radius 800. Past the radius,
     * CLAMP holds the final colour.
     */
    override fun onBoundsChange(bounds: Rect) { light = RadialGradient(bounds.width() * 0.85f, bounds.height() * 0.9f, bounds.width() * 0.8f, intArrayOf(Color.rgb(65, 55, 37), Color.rgb(39, 35, 28), TvStyle.background), floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP) }
    override fun draw(canvas: Canvas) { paint.shader = light; canvas.drawRect(bounds, paint) }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    /**
     * The drawable reports itself opaque, and alpha and colour filter calls have no effect.
     */
    @Deprecated("Drawable opacity") override fun getOpacity(): Int = PixelFormat.OPAQUE
}
