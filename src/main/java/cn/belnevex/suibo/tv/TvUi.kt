/*
 * Context and Activity helpers that build styled TV labels and focusable buttons, hide the system
 * bars, and format playback times.
 */
package cn.belnevex.suibo.tv

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * Truncates toward zero, so at density 1.5, dp(15) is 22 pixels.
 */
fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
fun Context.label(value: String, size: Float = 18f, muted: Boolean = false) = TextView(this).apply { text = value; textSize = size; setTextColor(if (muted) TvStyle.muted else TvStyle.text); includeFontPadding = false }
fun Context.action(value: String, onClick: () -> Unit) = TextView(this).apply { text = value; textSize = 17f; setTextColor(TvStyle.text); gravity = Gravity.CENTER; minHeight = dp(48); setPadding(dp(18), dp(12), dp(18), dp(12)); isFocusable = true; isClickable = true; background = TvStyle.focus(this@action); setOnClickListener { onClick() } }
/**
 * Draws content behind the status and navigation bars and hides them, letting them reappear
 * briefly on a swipe.
 */
fun Activity.immersive() { window.statusBarColor = Color.BLACK; window.navigationBarColor = Color.BLACK; window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY }
/**
 * Negative times count as zero; under an hour gives mm:ss (59000 is "00:59"), otherwise h:mm:ss
 * (3725000 is "1:02:05").
 */
fun timeLabel(ms: Long): String { val s = ms.coerceAtLeast(0) / 1000; return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60) }
