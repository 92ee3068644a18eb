/*
 * Shows a titled overlay panel at the end edge of a FrameLayout root, with a close action in a
 * header row and a scrollable body that callers fill through button(). The focus that was current
 * when the panel was built is remembered, so close() can hand it back after removing the panel and
 * calling dismissed. show() puts initial focus inside the panel once it is laid out. moveFocus
 * lets the host route D-pad keys so focus searches stay within the panel.
 */
package cn.belnevex.suibo.tv

import android.app.Activity
import android.graphics.Typeface
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

internal class TvPanel(private val activity: Activity, private val root: FrameLayout, title: String, compact: Boolean = false, val dismissed: () -> Unit) {
    /**
     * Not focusable itself, so focus searches land on its children rather than the panel
     * background.
     */
    val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(18)); background = TvGlassDrawable(resources.displayMetrics.density, panel = true); isFocusable = false }
    val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Read at construction time, before show() moves focus into the panel, so it holds the view to
     * return to on close.
     */
    private val previous = activity.currentFocus
    init {
        container.addView(LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; addView(activity.label(title, 22f).apply { setTypeface(null, Typeface.BOLD) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); addView(activity.action("关闭") { close() }.apply { contentDescription = "关闭面板" }, LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(48))) })
        container.addView(ScrollView(activity).apply { isFillViewport = false; addView(body); clipToPadding = false }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = activity.dp(14) })
        // Width is dp(360), or dp(320) when compact, capped at three fifths of the screen width;
        // at density 2 on a 1000 px wide screen, 720 px becomes 600. A compact panel is dp(244)
        // tall, capped at screen height minus dp(32), and centred vertically; otherwise it fills
        // the height from the top.
        root.addView(container, FrameLayout.LayoutParams(activity.dp(if (compact) 320 else 360).coerceAtMost(activity.resources.displayMetrics.widthPixels * 3 / 5), if (compact) activity.dp(244).coerceAtMost(activity.resources.displayMetrics.heightPixels - activity.dp(32)) else MATCH_PARENT, Gravity.END or if (compact) Gravity.CENTER_VERTICAL else Gravity.TOP).apply { setMargins(0, activity.dp(12), activity.dp(12), activity.dp(12)) })
    }
    fun button(text: String, action: () -> Unit = {}) = activity.action(text, action).also { body.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = activity.dp(8) }) }
    /**
     * Posting lets the request run after layout. If the body has no focusable view, focus falls
     * back to the header, where the close action sits.
     */
    fun show() { container.post { (firstFocusable(body) ?: firstFocusable(container))?.requestFocus() } }
    /**
     * Depth-first search that returns the first focusable, enabled, visible view in child order,
     * checking the view itself before its children.
     */
    private fun firstFocusable(view: View): View? = if (view.isFocusable && view.isEnabled && view.visibility == View.VISIBLE) view else (view as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { firstFocusable(group.getChildAt(it)) }.firstOrNull() }
    /**
     * The parent check makes a second close() a no-op, so dismissed runs once per removal. Focus
     * is restored only if the earlier view is still attached.
     */
    fun close() { if (container.parent != null) { root.removeView(container); dismissed(); previous?.takeIf(View::isAttachedToWindow)?.requestFocus() } }
    // Moves focus inside the panel for D-pad keys; returns false when the key is not handled.
    fun moveFocus(key: Int): Boolean {
        val direction = when (key) { KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN; KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT; else -> return false }
        // The search is scoped to container, so focus cannot leave the panel. The key counts as
        // handled whenever something has focus, even if no next view exists; without a current
        // focus it returns false.
        return activity.currentFocus?.let { current -> FocusFinder.getInstance().findNextFocus(container, current, direction)?.requestFocus(); true } ?: false
    }
}
