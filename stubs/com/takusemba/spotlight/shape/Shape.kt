// Stand-in for the Spotlight tour library: hole shapes, drawn centred at (x, y).
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint

interface Shape {
    /**
     * Drawn full size at once; real shapes grow with an animation.
     */
    fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint)
}

class Circle(private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) = canvas.drawCircle(x, y, radius, paint)
}

class RoundedRectangle(private val height: Float, private val width: Float, private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) =
        canvas.drawRoundRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2, radius, radius, paint)
}
