// Stand-in for the tour overlay library: a coloured cover with a hole over each target in turn.
package r8

import android.animation.TimeInterpolator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import t8.c_2 as Shape

/** Tour listener: a() on start, b() on end. */
interface a_2 {
    fun a()
    fun b()
}

/** Target listener: a() when its target shows, b() when it leaves. */
interface b_2 {
    fun a()
    fun b()
}

class e_2 {
    var anchor: View? = null
    lateinit var shape: Shape
    var overlay: View? = null
    var listener: b_2? = null

    class a_2 {
        private val t = e_2()
        fun d(anchor: View) = apply { t.anchor = anchor }
        fun g(shape: Shape) = apply { t.shape = shape }
        fun f(overlay: View) = apply { t.overlay = overlay }
        fun e(listener: b_2) = apply { t.listener = listener }
        fun a() = t
    }
}

class c_2 private constructor(private val activity: Activity) {
    private lateinit var targets: List<e_2>
    private var color = 0
    private var duration = 0L
    private var interpolator: TimeInterpolator? = null
    private var listener: r8.a_2? = null
    private var index = 0
    private var frame: FrameLayout? = null

    fun m() {
        val bg = activity.getColor(color)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        val f = object : FrameLayout(activity) {
            override fun onDraw(canvas: Canvas) {
                canvas.drawColor(bg)
                val t = targets[index]
                val v = t.anchor ?: return
                val a = IntArray(2)
                val o = IntArray(2)
                v.getLocationInWindow(a)
                getLocationInWindow(o)
                t.shape.draw(canvas, a[0] - o[0] + v.width / 2f, a[1] - o[1] + v.height / 2f, paint)
            }
        }
        f.setWillNotDraw(false)
        f.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        f.alpha = 0f
        activity.findViewById<ViewGroup>(android.R.id.content).addView(f)
        f.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator)
        frame = f
        listener?.a()
        enter()
    }

    /** Next target; after the last the tour ends. */
    fun k() {
        if (frame == null) return
        targets[index].listener?.b()
        if (++index < targets.size) enter() else end()
    }

    fun i() {
        if (frame == null) return
        targets[index].listener?.b()
        end()
    }

    private fun enter() {
        val f = frame!!
        f.removeAllViews()
        targets[index].overlay?.let(f::addView)
        f.invalidate()
        targets[index].listener?.a()
    }

    private fun end() {
        (frame?.parent as ViewGroup).removeView(frame)
        frame = null
        listener?.b()
    }

    class a_2(activity: Activity) {
        private val t = c_2(activity)
        fun f(targets: List<e_2>) = apply { t.targets = targets }
        fun c(colorRes: Int) = apply { t.color = colorRes }
        fun d(duration: Long) = apply { t.duration = duration }
        fun b(interpolator: TimeInterpolator) = apply { t.interpolator = interpolator }
        fun e(listener: r8.a_2) = apply { t.listener = listener }
        fun a() = t
    }
}
