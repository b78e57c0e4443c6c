/*
 * Shows and hides an activity's loading overlay and keeps its frame animation looping. Both views
 * are looked up once. If the layout lacks them they are null, so show and hide do nothing and
 * isShowLoadingView is false.
 */
package jp.pelleria.support

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import jp.pelleria.R

class LoadingManager(activity: Activity) {
    private val animationLayout: RelativeLayout? = activity.findViewById(R.id.loadingLayout)
    private val animationView: ImageView? = activity.findViewById(R.id.loadingAnimation)
    private fun startAnimation() {
        // Only an AnimationDrawable background is started; setting isOneShot to false makes it
        // loop instead of stopping on its last frame.
        animationView?.background.let {
            if(it is AnimationDrawable){
                it.isOneShot = false
                it.start()
            }
        }
    }
    init {
        startAnimation()
    }

    val isShowLoadingView: Boolean
        get() = animationLayout != null && animationLayout.visibility == View.VISIBLE

    fun showLoadingView() {
        animationLayout?.run {
            bringToFront()
            visibility = View.VISIBLE
        }
        startAnimation()
    }

    fun hideLoadingView() {
        animationLayout?.visibility = View.GONE
    }
}
