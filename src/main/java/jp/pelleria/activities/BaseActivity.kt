package jp.pelleria.activities

import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import kotlin.math.roundToInt

abstract class BaseActivity : Crz7UnityPlayerActivity() {

    internal val mainHandler = Handler(Looper.getMainLooper())
    internal var tapLayout: RelativeLayout? = null

    /*
     *  tap effect
     *
     *  NOTE:
     *  現状はアニメーション対応のみ。
     */
    private var hitView: View? = null
    private val imageRectBase = RectF()
    /**
     * getIdentifier returns 0 when no drawable named "effect" exists, so the tap effect is then
     * disabled.
     */
    private fun canUseEffect(): Boolean = getTapEffectAnimationId() > 0

    private fun getLayoutId(): Int {
        return resources.getIdentifier("tap_layout", "id", packageName)
    }

    fun setTapLayout() {
        val layout = findViewById<RelativeLayout>(getLayoutId()) ?: return
        tapLayout = layout
        setTapLayout(layout)
    }

    fun setTapLayout(viewGroup: ViewGroup?) {
        if (!canUseEffect()) return
        // The effect view takes the drawable's own size, in pixel, so it is shifted by half of it.
        val effect = createAnimation()
        imageRectBase.offset(-(effect?.intrinsicWidth ?: 0) / 2f, -(effect?.intrinsicHeight ?: 0) / 2f)
        viewGroup?.let { layout ->
            layout.setOnTouchListener { _, event ->
                onTouchLayoutClickListener(event)
                // The listener returns true for every event, so the layout consumes all touches.
                // onTouchLayoutClickListener sees each event, but only ACTION_DOWN adds an effect
                // view.
                if (isEffectCreationIgnored(event)) return@setOnTouchListener true
                val imageView = createEffectView(event)
                layout.addView(imageView)
                layout.bringChildToFront(imageView)
                true
            }
            // Raised above its siblings so it receives touches first.
            layout.bringToFront()
        }
    }

    abstract fun onTouchLayoutClickListener(event: MotionEvent)

    internal fun createEffectView(event: MotionEvent): ImageView {
        val drawable = createAnimation()
            ?: return ImageView(applicationContext)  // 空のImageViewを返しておく
        val rect = RectF(imageRectBase).apply {
            offset(event.x, event.y)
        }
        val imageView = AnimationImageView(applicationContext, drawable).apply {
            setImageDrawable(drawable)
            // Places the view's corner at the centre of the base rect shifted to the touch point, so
            // the view is centred on the touch point.
            translationX = rect.centerX()
            translationY = rect.centerY()
            scaleType = ImageView.ScaleType.FIT_XY
            isClickable = false
        }
        // remove the effect view once its animation has finished
        imageView.onAnimationCompleteListener = {
            mainHandler.post {
                (imageView.parent as? ViewGroup)?.removeView(imageView)
            }
        }
        // The completion callback fires on the animator thread, so removal is posted to the main
        // thread. The listener must be set before this start.
        imageView.startAnimation()
        return imageView
    }

    private fun getTapEffectAnimationId(): Int {
        return resources.getIdentifier("effect", "drawable", packageName)
    }

    private fun createAnimation(): Drawable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resources.getDrawable(getTapEffectAnimationId(), null)
        } else {
            null
        }
    }

    internal fun isEffectCreationIgnored(event: MotionEvent): Boolean {
        return (event.action != MotionEvent.ACTION_DOWN)
    }

    /**
     * Reports a tap only on ACTION_UP for the view that received the ACTION_DOWN while the touch
     * is still inside it. Moving outside, or ACTION_CANCEL, cancels the tap. The hit rect is in
     * parent coordinates, so the event must be too.
     */
    protected fun isTouchView(view: View, event: MotionEvent): Boolean {
        if (view.visibility != View.VISIBLE) return false

        Rect().also { view.getHitRect(it) }.let {
            val isInside = it.contains(event.x.roundToInt(), event.y.roundToInt())
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The first visible view that claims the DOWN keeps it until it is released or
                    // left.
                    if (hitView == null && isInside) {
                        hitView = view
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (hitView == view && !isInside) {
                        hitView = null
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (hitView == view) {
                        hitView = null
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (hitView == view) {
                        hitView = null
                        return isInside
                    }
                }
            }
        }
        return false
    }

}
