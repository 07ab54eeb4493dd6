/*
 * Restarts the animated vector drawable each time it ends when repeatAnimation is true, so it
 * loops; otherwise the animation plays only once.
 */
package com.payu.nfc.view

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

class AnimationCallback(val repeatAnimation: Boolean, val avd: AnimatedVectorDrawableCompat) :
    Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        if (repeatAnimation) avd.start()
    }
}
