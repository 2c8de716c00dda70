// Stand-in for the tour overlay library: hole shapes, drawn centred at (x, y).
package t8

import android.graphics.Canvas
import android.graphics.Paint

interface c_2 {
    fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint)
}

/** Circle. */
class a_2(private val radius: Float) : c_2 {
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) = canvas.drawCircle(x, y, radius, paint)
}

/** Rounded rectangle. */
class b_2(private val height: Float, private val width: Float, private val radius: Float) : c_2 {
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) =
        canvas.drawRoundRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2, radius, radius, paint)
}
