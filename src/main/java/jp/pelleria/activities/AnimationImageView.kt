/*
 * Plays a frame animation once: startAnimation runs a thread that starts the drawable on the main
 * thread, sleeps for its summed frame durations, then calls onAnimationCompleteListener on that
 * thread.
 */
package jp.pelleria.activities

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

class AnimationImageView(context: Context, animation: Drawable) : ImageView(context) {

    var onAnimationCompleteListener: () -> Unit = {}
    internal val mainHandler = Handler(Looper.getMainLooper())

    private val animator = Thread {
        // Any other drawable ends the thread without calling the listener.
        if (animation !is AnimationDrawable) {
            return@Thread
        }
        mainHandler.post { animation.start() }
        var duration = 0L
        (0 until animation.numberOfFrames).forEach {
            duration += animation.getDuration(it)
        }
        Thread.sleep(duration)
        onAnimationCompleteListener()
    }

    fun startAnimation() = animator.start()

}
