/*
 * Defines the TV colour palette and builds rounded fills and focus-aware button backgrounds.
 */
package cn.belnevex.suibo.tv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

object TvStyle {
    val background = Color.rgb(33, 31, 27); val surface = Color.rgb(48, 44, 37); val gold = Color.rgb(225, 179, 84); val muted = Color.rgb(194, 185, 170); val text = Color.rgb(244, 239, 229)
    /**
     * The corner radius is 12 pixels and is not density-scaled; the default stroke width of zero
     * draws no border.
     */
    fun shape(fill: Int, stroke: Int = 0, width: Int = 0) = GradientDrawable().apply { setColor(fill); cornerRadius = 12f; setStroke(width, stroke) }
    /**
     * Focused or pressed views get the highlighted glass drawable; the empty state set matches
     * everything, so it must stay last.
     */
    fun focus(context: Context) = StateListDrawable().apply { addState(intArrayOf(android.R.attr.state_focused), TvGlassDrawable(context.resources.displayMetrics.density, true)); addState(intArrayOf(android.R.attr.state_pressed), TvGlassDrawable(context.resources.displayMetrics.density, true)); addState(intArrayOf(), TvGlassDrawable(context.resources.displayMetrics.density)) }
}
