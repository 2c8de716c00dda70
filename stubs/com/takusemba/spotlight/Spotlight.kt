// Stand-in for the Spotlight tour library: a coloured cover with a hole over each target in turn.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.takusemba.spotlight.shape.Shape

interface OnSpotlightListener {
    fun onStarted()
    fun onEnded()
}

/** onStarted() when its target shows, onEnded() when it leaves. */
interface OnTargetListener {
    fun onStarted()
    fun onEnded()
}

class Target {
    var anchor: View? = null
    lateinit var shape: Shape
    var overlay: View? = null
    var listener: OnTargetListener? = null

    class Builder {
        private val t = Target()
        fun setAnchor(anchor: View) = apply { t.anchor = anchor }
        fun setShape(shape: Shape) = apply { t.shape = shape }
        fun setOverlay(overlay: View) = apply { t.overlay = overlay }
        fun setOnTargetListener(listener: OnTargetListener) = apply { t.listener = listener }
        fun build() = t
    }
}

class Spotlight private constructor(private val activity: Activity) {
    private lateinit var targets: List<Target>
    private var color = 0
    private var duration = 0L
    private var interpolator: TimeInterpolator? = null
    private var listener: OnSpotlightListener? = null
    private var index = 0
    private var frame: FrameLayout? = null

    fun start() {
        val bg = activity.getColor(color)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        val f = object : FrameLayout(activity) {
            override fun onDraw(canvas: Canvas) {
                canvas.drawColor(bg)
                val t = targets[index]
                val v = t.anchor ?: return
                val anchorAt = IntArray(2)
                val coverAt = IntArray(2)
                v.getLocationInWindow(anchorAt)
                getLocationInWindow(coverAt)
                t.shape.draw(canvas, anchorAt[0] - coverAt[0] + v.width / 2f, anchorAt[1] - coverAt[1] + v.height / 2f, paint)
            }
        }
        f.setWillNotDraw(false)
        f.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        f.alpha = 0f
        activity.findViewById<ViewGroup>(android.R.id.content).addView(f)
        f.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator)
        frame = f
        listener?.onStarted()
        enter()
    }

    /** Next target; after the last the tour ends. */
    fun next() {
        if (frame == null) return
        targets[index].listener?.onEnded()
        if (++index < targets.size) enter() else end()
    }

    fun finish() {
        if (frame == null) return
        targets[index].listener?.onEnded()
        end()
    }

    /**
     * Swaps the overlay and hole at once; the real library animates each target in and out.
     */
    private fun enter() {
        val f = frame!!
        f.removeAllViews()
        targets[index].overlay?.let(f::addView)
        f.invalidate()
        targets[index].listener?.onStarted()
    }

    /**
     * Removes the cover at once; the real library fades it out over the set duration before
     * onEnded.
     */
    private fun end() {
        (frame?.parent as ViewGroup).removeView(frame)
        frame = null
        listener?.onEnded()
    }

    class Builder(activity: Activity) {
        private val t = Spotlight(activity)
        fun setTargets(targets: List<Target>) = apply { t.targets = targets }
        fun setBackgroundColorRes(colorRes: Int) = apply { t.color = colorRes }
        fun setDuration(duration: Long) = apply { t.duration = duration }
        fun setAnimation(interpolator: TimeInterpolator) = apply { t.interpolator = interpolator }
        fun setOnSpotlightListener(listener: OnSpotlightListener) = apply { t.listener = listener }
        fun build() = t
    }
}
