/*
 * Small helpers to show, hide and slide views. The slides start from an offset equal to the view's
 * own height or width, so they need a laid-out view; a size of 0 gives no visible motion.
 */
package com.ixbelor.pro.ext

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/** Drops in from above its place. */
fun View.slideDown(duration: Long) {
    translationY = -height.toFloat()
    animate().translationY(0f).setDuration(duration)
}

/** Slides in from the left. */
fun View.slideLeftToRight(duration: Long) {
    translationX = -width.toFloat()
    animate().translationX(0f).setDuration(duration)
}

/** Slides up out of sight, then runs onEnd. */
fun View.slideUp(duration: Long = 300, onEnd: (() -> Unit)? = null) {
    // The view stays at -height afterwards, so it remains hidden until slideDown brings it back.
    animate().translationY(-height.toFloat()).setDuration(duration).withEndAction { onEnd?.invoke() }
}
